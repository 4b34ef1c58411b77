/*
 * Wraps the speech SDK's "asr" event manager. The constructor creates the manager and registers an
 * adapter that forwards its events to the callback. start sends its params as one JSON string,
 * while stop and cancel send bare commands.
 */
package ctrip.android.voice.recognizer;

import android.content.Context;

import com.baidu.speech.EventListener;
import com.baidu.speech.EventManager;
import com.baidu.speech.EventManagerFactory;

import org.json.JSONObject;

import java.util.Map;

/**
 * Drives the speech SDK's "asr" event manager and hands its events to a RecognitionEventAdapter.
 */
public class SpeechEngine {
    private EventManager asr;
    private EventListener eventListener;

    public SpeechEngine(Context context, RecognitionCallback callback) {
        asr = EventManagerFactory.create(context, "asr");
        eventListener = new RecognitionEventAdapter(callback);
        asr.registerListener(eventListener);
    }

    public void start(Map<String, Object> params) {
        asr.send("asr.start", new JSONObject(params).toString(), null, 0, 0);
    }

    public void stop() {
        asr.send("asr.stop", null, null, 0, 0);
    }

    public void cancel() {
        asr.send("asr.cancel", null, null, 0, 0);
    }

    /**
     * Cancels before unregistering, so a running session is ended while its listener is still
     * attached.
     */
    public void release() {
        cancel();
        asr.unregisterListener(eventListener);
    }
}
