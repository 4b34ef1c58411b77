package com.baidu.speech;

import android.content.Context;

/**
 * Stand-in for the Baidu speech SDK's factory; only the "asr" recognizer is served.
 */
public class EventManagerFactory {
    public static EventManager create(Context context, String name) {
        if (!"asr".equals(name)) {
            throw new IllegalArgumentException("no event manager " + name);
        }
        return new AsrEventManager();
    }
}
