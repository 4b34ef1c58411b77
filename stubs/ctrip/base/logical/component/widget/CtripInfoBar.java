package ctrip.base.logical.component.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Stand-in for the host's info bar: one row of icon, label, value and arrow. Arrow type 1 points
 * down, type 2 up.
 */
public class CtripInfoBar extends LinearLayout {
    private final ImageView icon;
    private final TextView label;
    private final TextView value;
    private final TextView arrow;

    public CtripInfoBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        icon = new ImageView(context);
        label = new TextView(context);
        value = new TextView(context);
        arrow = new TextView(context);
        label.setTextColor(Color.BLACK);
        value.setTextColor(Color.DKGRAY);
        arrow.setTextColor(Color.DKGRAY);
        arrow.setText("\u25BC");
        addView(icon);
        addView(label);
        addView(value, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(arrow);
    }

    public void setIconDrawable(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setLabelText(CharSequence text) {
        label.setText(text);
    }

    public void setValueText(CharSequence text) {
        value.setText(text);
    }

    public void setLabelWidth(int width) {
        label.setWidth(width);
    }

    public void setValueSingleLine(boolean singleLine) {
        value.setSingleLine(singleLine);
    }

    public void setValueGravity(int gravity) {
        value.setGravity(gravity);
    }

    public void setWeight(float labelWeight, float valueWeight) {
        label.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, labelWeight));
        value.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, valueWeight));
    }

    public void setArrowType(int type) {
        arrow.setRotation(type == 2 ? 180f : 0f);
    }
}
