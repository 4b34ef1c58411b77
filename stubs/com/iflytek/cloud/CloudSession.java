package com.iflytek.cloud;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * What the iFlytek stand-ins share: their parameters, and callbacks posted to the main thread that
 * a newer session drops.
 */
abstract class CloudSession {
    final Map<String, String> parameters = new HashMap<>();
    int session;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    void post(final int current, long delay, final Runnable runnable) {
        handler.postDelayed(new Runnable() {
            public void run() {
                if (current == session) {
                    runnable.run();
                }
            }
        }, delay);
    }
}
