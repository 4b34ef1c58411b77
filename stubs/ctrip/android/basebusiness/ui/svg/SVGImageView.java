package ctrip.android.basebusiness.ui.svg;

import android.content.Context;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Plain stand-in for the host's SVG image view: it renders no SVG; setSvgSrc shows a dot in the
 * paint colour in place of the source it is given.
 */
public class SVGImageView extends ImageView {
    private int svgPaintColor;

    public SVGImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSvgPaintColor(int color) {
        svgPaintColor = color;
    }

    public void setSvgSrc(int rawResId, Context context) {
        ShapeDrawable dot = new ShapeDrawable(new OvalShape());
        dot.getPaint().setColor(svgPaintColor);
        dot.setIntrinsicWidth(24);
        dot.setIntrinsicHeight(24);
        setImageDrawable(dot);
    }
}
