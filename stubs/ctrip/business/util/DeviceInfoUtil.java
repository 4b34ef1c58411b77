package ctrip.business.util;

import android.util.DisplayMetrics;
import android.util.TypedValue;

import ctrip.base.component.CtripBaseApplication;

/**
 * Stand-in for the host's device helpers: dip to pixels.
 */
public class DeviceInfoUtil {
    public static int getPixelFromDip(float dip) {
        return getPixelFromDip(CtripBaseApplication.getInstance().getResources().getDisplayMetrics(), dip);
    }

    public static int getPixelFromDip(DisplayMetrics metrics, float dip) {
        return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, metrics) + 0.5f);
    }
}
