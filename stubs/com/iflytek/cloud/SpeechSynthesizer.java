package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the iFlytek cloud synthesizer and the speaker: startSpeaking "speaks" the text, one
 * character every 100 ms, reporting begin, buffer and speak progress, then completion, on the main
 * thread. An empty text is refused, and so is any text once the synthesizer is destroyed.
 */
public class SpeechSynthesizer extends CloudSession {
    private static final long STEP = 100;
    private SynthesizerListener listener;
    private boolean speaking;
    private boolean destroyed;

    public static SpeechSynthesizer createSynthesizer(Context context, InitListener initListener) {
        if (initListener != null) {
            initListener.onInit(0);
        }
        return new SpeechSynthesizer();
    }

    public int startSpeaking(final String text, SynthesizerListener synthesizerListener) {
        if (destroyed || text == null || text.length() == 0) {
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
        destroyed = true;
        return true;
    }
}
