package ctrip.foundation.util.threadUtils;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the host's thread helpers.
 */
public class ThreadUtils {
    public static void runOnUiThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            new Handler(Looper.getMainLooper()).post(runnable);
        }
    }
}
