package com.iflytek.cloud;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the iFlytek cloud synthesizer and the speaker: startSpeaking "speaks" the text, one
 * character every 100 ms, reporting begin, buffer and speak progress, then completion, on the main
 * thread. An empty text is refused.
 */
public class SpeechSynthesizer {
    private static final long STEP = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, String> parameters = new HashMap<>();
    private SynthesizerListener listener;
    private boolean speaking;
    private int session;

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        if (initListener != null) {
            initListener.onInit(0);
        }
        return new SpeechSynthesizer();
    }

    public boolean setParameter(String key, String value) {
        if ("params".equals(key) && value == null) {
            parameters.clear();
        } else {
            parameters.put(key, value);
        }
        return true;
    }

    public int startSpeaking(final String text, SynthesizerListener synthesizerListener) {
        if (text == null || text.length() == 0) {
            return 1;
        }
        listener = synthesizerListener;
        final int current = ++session;
        speaking = true;
        post(current, 0, new Runnable() {
            public void run() {
                listener.onSpeakBegin();
            }
        });
        for (int i = 1; i <= text.length(); i++) {
            final int position = i;
            post(current, STEP * i, new Runnable() {
                public void run() {
                    int percent = position * 100 / text.length();
                    listener.onBufferProgress(percent, 0, position, null);
                    listener.onSpeakProgress(percent, 0, position);
                }
            });
        }
        post(current, STEP * (text.length() + 1), new Runnable() {
            public void run() {
                speaking = false;
                listener.onCompleted(null);
            }
        });
        return 0;
    }

    public void pauseSpeaking() {
        if (speaking) {
            speaking = false;
            session++;
            listener.onSpeakPaused();
        }
    }

    public void stopSpeaking() {
        speaking = false;
        session++;
    }

    public boolean destroy() {
        stopSpeaking();
        return true;
    }

    private void post(final int current, long delay, final Runnable runnable) {
        handler.postDelayed(new Runnable() {
            public void run() {
                if (current == session) {
                    runnable.run();
                }
            }
        }, delay);
    }
}
