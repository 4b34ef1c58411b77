package ctrip.business.ubt;

import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the host's usage log: writes each event to the Android log under this class's name.
 */
public class CtripActionLogUtil {
    public static void logCode(String code) {
        logCode(code, null);
    }

    public static void logCode(String code, Map<String, Object> data) {
        Log.i("CtripActionLogUtil", code + (data == null ? "" : " " + data));
    }
}
