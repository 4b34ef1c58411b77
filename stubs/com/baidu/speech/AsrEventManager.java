/*
 * Every start, stop and cancel bumps session, and each posted event and the auto-end timer check
 * it when they run, so anything still queued from an older utterance is dropped; stop, for
 * example, discards volume events not yet delivered.
 */
package com.baidu.speech;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import microphone.Microphone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Baidu cloud recognizer and the microphone. "asr.start" listens to what
 * Microphone says: ready, begin, one volume event per character every 100 ms, then end, the final
 * result, finish and exit, all on the main thread. In "touch" vad mode the utterance ends at
 * "asr.stop"; otherwise it ends by itself after vad.endpoint-timeout ms of silence (800 by
 * default), and "asr.stop" ends it early. Nothing said finishes with error 6 (no speech).
 * "asr.cancel" drops the utterance and exits.
 */
class AsrEventManager implements EventManager {
    private static final long STEP = 100;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<EventListener> listeners = new ArrayList<>();
    private int session;
    private boolean running;
    private String text;

    @Override
    public void send(String name, String params, byte[] data, int offset, int length) {
        Log.d("AsrEventManager", name + " " + params);
        if ("asr.start".equals(name)) {
            start(params);
        } else if ("asr.stop".equals(name) && running) {
            finish(++session);
        } else if ("asr.cancel".equals(name) && running) {
            running = false;
            emit(++session, 0, "asr.exit", "{}");
        }
    }

    @Override
    public void registerListener(EventListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(EventListener listener) {
        listeners.remove(listener);
    }

    private void start(String params) {
        JSONObject options = parse(params);
        final int current = ++session;
        running = true;
        text = Microphone.takeText();
        int percent = Math.max(0, Math.min(100, Microphone.loudness()));
        emit(current, 0, "asr.ready", "{}");
        if (text.length() > 0) {
            emit(current, STEP, "asr.begin", "{}");
        }
        for (int i = 0; i < text.length(); i++) {
            emit(current, STEP * (i + 1), "asr.volume", "{\"volume-percent\":" + percent + ",\"volume\":" + percent + "}");
        }
        if (!"touch".equals(options.optString("vad"))) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (current == session && running) {
                        finish(current);
                    }
                }
            }, STEP * (text.length() + 1) + options.optLong("vad.endpoint-timeout", 800));
        }
    }

    private void finish(int current) {
        running = false;
        try {
            if (text.length() > 0) {
                emit(current, 0, "asr.end", "{}");
                JSONObject result = new JSONObject().put("results_recognition", new JSONArray().put(text))
                        .put("best_result", text).put("result_type", "final_result").put("error", 0);
                emit(current, 0, "asr.partial", result.toString());
                emit(current, 0, "asr.finish", "{\"error\":0,\"sub_error\":0,\"desc\":\"Speech Recognize success.\"}");
            } else {
                emit(current, 0, "asr.finish", "{\"error\":6,\"sub_error\":6001,\"desc\":\"No speech\"}");
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        emit(current, 0, "asr.exit", "{}");
    }

    private void emit(final int current, long delay, final String name, final String params) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (current == session) {
                    for (EventListener listener : new ArrayList<>(listeners)) {
                        listener.onEvent(name, params, null, 0, 0);
                    }
                }
            }
        }, delay);
    }

    private static JSONObject parse(String params) {
        try {
            return new JSONObject(params);
        } catch (Exception e) {
            return new JSONObject();
        }
    }
}
