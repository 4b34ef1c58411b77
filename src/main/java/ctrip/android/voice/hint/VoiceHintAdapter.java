/*
 * Fills a list with at most four hint strings taken from a string-array resource. The constructor
 * loads every hint into allHints, but the list stays empty until refresh is called. Each refresh
 * fills shownHints with the next four hints and moves rotateIndex forward, wrapping around the
 * full list. getView reuses rows through a holder kept in each view's tag.
 */
package ctrip.android.voice.hint;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ctrip.android.voice.R;

import java.util.ArrayList;
import java.util.List;

public class VoiceHintAdapter extends BaseAdapter
{
    private class HintViewHolder
    {
        public TextView textView = null;
    }


    private Context context;
    private LayoutInflater inflater;
    private List<String> shownHints;
    private List<String> allHints;
    /**
     * Index of the next hint to show. It persists between refresh calls and wraps to 0 once it
     * passes the end.
     */
    private int rotateIndex;

    public VoiceHintAdapter(Context ctx)
    {
        shownHints = new ArrayList<>();
        allHints = new ArrayList<>();
        rotateIndex = 0;
        context = ctx;
        inflater = LayoutInflater.from(context);
        loadHints();
    }

    public int getCount()
    {
        return shownHints.size();
    }

    public Object getItem(int position)
    {
        return position >= 0 && position < shownHints.size() ? shownHints.get(position) : null;
    }

    public long getItemId(int position)
    {
        return position;
    }

    public int getItemViewType(int position)
    {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View view = convertView;
        HintViewHolder holder;
        if (view == null)
        {
            // Inflated without a parent, so layout params on the item's XML root are not applied.
            view = inflater.inflate(R.layout.voice_hint_view_item, null);
            holder = new HintViewHolder();
            holder.textView = (TextView) view.findViewById(R.id.voice_hint_text);
            view.setTag(holder);
        } else
        {
            holder = (HintViewHolder)view.getTag();
        }
        String text = (String) getItem(position);
        holder.textView.setText(text);
        return view;
    }

    public int getViewTypeCount()
    {
        return 1;
    }

    private void loadHints()
    {
        String[] hints = context.getResources().getStringArray(R.array.voice_hint_items);
        for (String hint : hints)
        {
            allHints.add(hint);
        }

    }

    public void refresh()
    {
        shownHints.clear();
        // With four or fewer hints all are shown and rotateIndex is left unchanged. An empty array
        // gives an empty list.
        if (allHints.size() <= 4)
        {
            shownHints.addAll(allHints);
            return;
        }
        // show the next four hints, wrapping around the full list
        for (; shownHints.size() < 4; rotateIndex++)
        {
            if (rotateIndex >= allHints.size())
            {
                rotateIndex = 0;
            }
            shownHints.add(allHints.get(rotateIndex));
        }

    }
}
