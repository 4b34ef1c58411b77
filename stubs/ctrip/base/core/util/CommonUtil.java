package ctrip.base.core.util;

import android.widget.Toast;

import ctrip.base.component.CtripBaseApplication;

/**
 * Stand-in for the host's common helpers: a short toast.
 */
public class CommonUtil {
    public static void showToast(String text) {
        Toast.makeText(CtripBaseApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
