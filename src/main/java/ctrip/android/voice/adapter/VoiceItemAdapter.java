/*
 * Shows a list with at most four strings at a time, taken from a string array resource that the
 * constructor copies into allItems. The list shows nothing until refreshItems fills visibleItems.
 * Each later call moves a shared cursor forward, so repeated calls rotate through the full list.
 * getView binds one string to each recycled row.
 */
package ctrip.android.voice.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class VoiceItemAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater inflater = null;

    private List<String> visibleItems = new ArrayList<>();
    private List<String> allItems = new ArrayList<>();

    /**
     * Index in allItems of the next string to show. It is kept between refreshItems calls and
     * wraps to 0 at the end of the list.
     */
    private int cursor = 0;

    public VoiceItemAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        loadItems();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return visibleItems.size();
    }

    @Override
    public Object getItem(int position) {
        // Positions out of range give null instead of throwing.
        if (position >= 0 && position < visibleItems.size()) {
            return visibleItems.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, final View contentView, final ViewGroup parent) {
        ViewHolder holder;
        View cell = contentView;
        // Each row is inflated once and its TextView is cached in the row's tag, so recycled rows
        // reuse the holder without another lookup.
        if (cell == null) {
            cell = inflater.inflate(1426259969, null);
            holder = new ViewHolder();
            holder.textView = (TextView) cell.findViewById(1426653201);
            cell.setTag(holder);
        } else {
            holder = (ViewHolder) cell.getTag();
        }
        String item = (String) getItem(position);
        holder.textView.setText(item);

        return cell;
    }

    private void loadItems() {
        String[] items = context.getResources().getStringArray(1426456576);
        for (String item : items) {
            allItems.add(item);
        }
    }

    /**
     * 每次循环取四条 总数不超过四条就都输出到页面上
     */
    public void refreshItems() {
        visibleItems.clear();
        // With four or fewer items, all of them are shown and the cursor is left as it is; an
        // empty list also ends here, so the loop below never spins.
        if (allItems.size() <= 4) {
            visibleItems.addAll(allItems);
        } else {
            // With six items and cursor 4, this adds items 4 and 5, wraps, then adds 0 and 1,
            // leaving the cursor at 2.
            while (visibleItems.size() < 4) {
                if (cursor >= allItems.size()) {
                    cursor = 0;
                }
                visibleItems.add(allItems.get(cursor++));
            }
        }
    }

    private class ViewHolder {
        public TextView textView = null;
    }
}
