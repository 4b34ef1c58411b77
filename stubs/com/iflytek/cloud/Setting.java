package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek SDK's global settings.
 */
public class Setting {
    private static boolean showLog = true;

    public static void setShowLog(boolean show) {
        showLog = show;
    }
}
