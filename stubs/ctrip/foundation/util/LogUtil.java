package ctrip.foundation.util;

import android.util.Log;

/**
 * Stand-in for the host's logger, over the Android log.
 */
public class LogUtil {
    public static void d(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void d(String tag, Throwable throwable) {
        Log.d(tag, String.valueOf(throwable), throwable);
    }

    public static void e(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void e(String tag, Throwable throwable) {
        Log.e(tag, String.valueOf(throwable), throwable);
    }
}
