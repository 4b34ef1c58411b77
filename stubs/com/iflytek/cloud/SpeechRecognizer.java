package com.iflytek.cloud;

import android.content.Context;

import microphone.Microphone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the iFlytek cloud recognizer and the microphone. startListening hears what
 * Microphone says: begin of speech, a volume change (0 to 30) per character every 100 ms, then,
 * when the caller stops listening or "speech_timeout" ms have passed, end of speech and the last
 * result, on the main thread. Nothing said ends with error 10118 (no speech). cancel drops the
 * utterance. The result JSON has the layout that the caller's parser reads: an array of entries,
 * each with an array of candidate words, under the keys RESULT_KEYS names.
 */
public class SpeechRecognizer extends CloudSession {
    /** The keys of the entry array, the word array and the word, as the caller's parser reads them. */
    static final String[] RESULT_KEYS = {"", "", ""};
    private static final long STEP = 100;
    private RecognizerListener listener;
    private String text;
    private boolean listening;

    public static SpeechRecognizer createRecognizer(Context context, InitListener initListener) {
        if (initListener != null) {
            initListener.onInit(0);
        }
        return new SpeechRecognizer();
    }

    public int startListening(RecognizerListener recognizerListener) {
        listener = recognizerListener;
        final int current = ++session;
        listening = true;
        text = Microphone.takeText();
        final int volume = Math.max(0, Math.min(100, Microphone.loudness())) * 30 / 100;
        post(current, 0, new Runnable() {
            public void run() {
                listener.onBeginOfSpeech();
            }
        });
        for (int i = 0; i < text.length(); i++) {
            post(current, STEP * (i + 1), new Runnable() {
                public void run() {
                    listener.onVolumeChanged(volume, new byte[0]);
                }
            });
        }
        post(current, speechTimeout(), new Runnable() {
            public void run() {
                finish(current);
            }
        });
        return 0;
    }

    public void stopListening() {
        if (listening) {
            final int current = ++session;
            post(current, 0, new Runnable() {
                public void run() {
                    finish(current);
                }
            });
        }
    }

    public void cancel() {
        listening = false;
        session++;
    }

    private void finish(int current) {
        if (current != session || !listening) {
            return;
        }
        listening = false;
        if (text.length() == 0) {
            listener.onError(new SpeechError(10118, "no speech"));
            return;
        }
        listener.onEndOfSpeech();
        try {
            JSONObject word = new JSONObject().put(RESULT_KEYS[2], text);
            JSONObject entry = new JSONObject().put(RESULT_KEYS[1], new JSONArray().put(word));
            JSONObject result = new JSONObject().put(RESULT_KEYS[0], new JSONArray().put(entry));
            listener.onResult(new RecognizerResult(result.toString()), true);
        } catch (JSONException e) {
            listener.onError(new SpeechError(10118, e.getMessage()));
        }
    }

    private long speechTimeout() {
        try {
            return Long.parseLong(parameters.get("speech_timeout"));
        } catch (NumberFormatException e) {
            return 60000;
        }
    }
}
