/*
 * Tests the React Native plugin registered as "Voice" by calling it through the plugin manager, as
 * the script bridge does. Three outputs are checked: the arguments passed to the plugin's
 * callback, the JSON messages broadcast on the event center under one event name, and the
 * "asr.start" params logged under the "AsrEventManager" tag. Microphone.say sets what the fake
 * microphone will hear and at what volume, and idle advances the main looper so the recognition
 * runs. Each test builds its host through VoiceTestSupport.host, which clears the logs and the
 * recognizer singletons first.
 */
package ctrip.android.voice;

import static ctrip.android.voice.VoiceTestSupport.host;
import static ctrip.android.voice.VoiceTestSupport.idle;
import static ctrip.android.voice.VoiceTestSupport.logs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.ReadableMapKeySetIterator;
import com.facebook.react.bridge.ReadableType;

import ctrip.android.basebusiness.eventbus.CtripEventCenter;
import ctrip.android.bus.Bus;
import ctrip.android.bus.BusObject;
import ctrip.android.reactnative.manager.CRNPluginManager;
import ctrip.android.voice.recognizer.VoiceRecognizer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import microphone.Microphone;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The React Native plugin "Voice", called as the host's script bridge calls it. */
@RunWith(RobolectricTestRunner.class)
public class CRNVoicePluginTest {
    /**
     * The event name under which the plugin broadcasts each recognizer message; receiver appends
     * each message as a string to messages, in arrival order.
     */
    private static final String EVENT = "voiceSndRecognizerMsgToRnPlugin";
    private final List<String> messages = new ArrayList<>();
    private final CtripEventCenter.Receiver receiver = (name, message) -> messages.add(message.toString());

    @Before
    public void registerPlugin() {
        // Runs the bus object's bundle set-up before each test, because callFunction below must
        // find the "Voice" plugin. The receiver is unregistered after each test, so messages from
        // one test never reach a later test's list.
        new VoiceBusObject("voice").onBundleCreate();
        CtripEventCenter.getInstance().register(EVENT, receiver);
    }

    @org.junit.After
    public void unregister() {
        CtripEventCenter.getInstance().unregister(EVENT, receiver);
    }

    /**
     * Fails the test unless the plugin manager accepts the call. The callback's arguments are
     * stored as a list in answer[0], so callers pass a one-slot array to read them.
     */
    private void call(FragmentActivity activity, String method, ReadableMap config, Object[] answer) throws Exception {
        assertTrue(CRNPluginManager.get().callFunction(activity, "Voice", method, config, args -> answer[0] = Arrays.asList(args)));
    }

    /**
     * Keeps the last "asr.start " line logged under AsrEventManager and parses the rest of it as
     * JSON. After two starts it therefore returns the second start's params.
     */
    private static JSONObject lastEngineStart() throws Exception {
        List<String> sent = logs("AsrEventManager");
        String start = null;
        for (String line : sent) {
            if (line.startsWith("asr.start ")) {
                start = line.substring("asr.start ".length());
            }
        }
        return new JSONObject(start);
    }

    @Test
    public void answersWhetherTheVoiceLibraryIsLoaded() throws Exception {
        Object[] answer = new Object[1];
        call(host(true), "voiceRecognizerIsLoad", null, answer);
        // The callback receives the key "voiceIsLoad" followed by true.
        assertEquals(Arrays.asList("voiceIsLoad", true), answer[0]);
    }

    @Test
    public void broadcastsEachRecognizerEvent() throws Exception {
        FragmentActivity activity = host(true);
        Microphone.say("去三亚", 40);
        // Every config value arrives as a string. The test expects vad "1" to become the "dnn"
        // detection mode, vadTimeout "800" to become the integer endpoint timeout 800, and this
        // config to give pid 1736.
        call(activity, "voiceRecognizer", new Readable("status", "0", "language", "en_us", "vad", "1", "vadTimeout", "800"), new Object[1]);
        JSONObject params = lastEngineStart();
        assertEquals(1736, params.getInt("pid"));
        assertEquals("dnn", params.getString("vad"));
        assertEquals(800, params.getInt("vad.endpoint-timeout"));
        idle(2000);
        // The expected order is status 1 first, then three status 6 messages carrying the spoken
        // volume 40, then status 2, and finally status 0 carrying the recognized text.
        assertEquals(Arrays.asList("{\"status\":\"1\"}", "{\"status\":\"6\",\"volume\":40}", "{\"status\":\"6\",\"volume\":40}",
                "{\"status\":\"6\",\"volume\":40}", "{\"status\":\"2\"}", "{\"status\":\"0\",\"result\":\"去三亚\"}"), messages);

        messages.clear();
        Microphone.say("北京", 40);
        // A null config starts the engine with pid 1536 instead of the 1736 chosen above.
        call(activity, "voiceRecognizer", null, new Object[1]);
        assertEquals(1536, lastEngineStart().getInt("pid"));
        idle(2000);
        assertEquals("{\"status\":\"0\",\"result\":\"北京\"}", messages.get(messages.size() - 1));
    }

    @Test
    public void touchModeListensUntilTheStopCall() throws Exception {
        FragmentActivity activity = host(true);
        Microphone.say("酒店", 40);
        // vad "0" selects the "touch" mode. After 3 seconds only the start message and two volume
        // messages have arrived, because this mode keeps listening.
        call(activity, "voiceRecognizer", new Readable("status", "0", "vad", "0"), new Object[1]);
        assertEquals("touch", lastEngineStart().getString("vad"));
        idle(3000);
        assertEquals(Arrays.asList("{\"status\":\"1\"}", "{\"status\":\"6\",\"volume\":40}", "{\"status\":\"6\",\"volume\":40}"), messages);
        // Sending status "1" ends the touch session; only then do status 2 and the result follow,
        // as the fourth and fifth messages.
        call(activity, "voiceRecognizer", new Readable("status", "1"), new Object[1]);
        idle(50);
        assertEquals(Arrays.asList("{\"status\":\"2\"}", "{\"status\":\"0\",\"result\":\"酒店\"}"), messages.subList(3, 5));
    }

    @Test
    public void reportsMissingPermissionsAndAsksForThem() throws Exception {
        // With both permissions denied, the plugin broadcasts status -3, requests READ_PHONE_STATE
        // and RECORD_AUDIO with request code 143, and sends nothing to the engine.
        FragmentActivity activity = host(false);
        call(activity, "voiceRecognizer", null, new Object[1]);
        idle(2000);
        assertEquals(Arrays.asList("{\"status\":\"-3\"}"), messages);
        assertEquals(143, shadowOf(activity).getLastRequestedPermission().requestCode);
        assertEquals(Arrays.asList(VoiceTestSupport.PERMISSIONS), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        assertTrue(logs("AsrEventManager").isEmpty());
    }

    @Test
    public void theBusActionHandsTheEventsToItsListener() throws Exception {
        FragmentActivity activity = host(true);
        VoiceTestSupport.Recorder listener = new VoiceTestSupport.Recorder();
        Map<String, String> config = new HashMap<>();
        config.put("status", "0");
        Microphone.say("机票", 30);
        // The first call passes no config and the second passes status "0". The listener hears
        // only the start and one volume event from the first session before the second begins, and
        // only the second session delivers a result.
        Bus.asyncCallData(activity, "voice/voiceRecognizerListener", listener);
        idle(150);
        Microphone.say("门票", 30);
        Bus.asyncCallData(activity, "voice/voiceRecognizerListener", listener, config);
        idle(2000);
        assertEquals(Arrays.asList("1:null", "6:30", "1:null", "6:30", "6:30", "2:null", "0:门票"), listener.events);
    }

    @Test
    public void buildsEachPayloadFromItsEvent() throws Exception {
        FragmentActivity activity = host(true);
        call(activity, "voiceRecognizer", null, new Object[1]);
        // Reads the recognizer singleton's private callback by reflection, so that events can be
        // fed to it directly without the engine.
        BusObject.AsyncCallResultListener listener = (BusObject.AsyncCallResultListener) VoiceTestSupport.get(VoiceRecognizer.class, VoiceRecognizer.getInstance(), "callback");
        messages.clear();
        listener.asyncCallResult("0", 5);
        listener.asyncCallResult("3", "busy");
        listener.asyncCallResult("3", 5);
        listener.asyncCallResult("6", 7);
        listener.asyncCallResult("6", "loud");
        // Shows how each payload is built from its event. Status 0 always carries a result, which
        // is empty when the param is not text. Status 3 carries a text param as the result but
        // drops a number. Status 6 carries a number as the volume but drops text.
        assertEquals(Arrays.asList("{\"status\":\"0\",\"result\":\"\"}", "{\"status\":\"3\",\"result\":\"busy\"}", "{\"status\":\"3\"}",
                "{\"status\":\"6\",\"volume\":7}", "{\"status\":\"6\"}"), messages);
    }

    /** A script's map, as React Native hands it to a plugin: string values only. */
    public static class Readable implements ReadableMap {
        private final Map<String, String> values = new HashMap<>();

        /**
         * Keys and values alternate, so ("vad", "0") maps vad to "0".
         */
        public Readable(String... keysAndValues) {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                values.put(keysAndValues[i], keysAndValues[i + 1]);
            }
        }

        public boolean hasKey(String name) {
            return values.containsKey(name);
        }

        public boolean isNull(String name) {
            return values.get(name) == null;
        }

        /**
         * Only string access is supported, and the typed getters throw, so a test fails if the
         * plugin reads a value from this map as any other type.
         */
        public boolean getBoolean(String name) {
            throw new UnsupportedOperationException();
        }

        public double getDouble(String name) {
            throw new UnsupportedOperationException();
        }

        public int getInt(String name) {
            throw new UnsupportedOperationException();
        }

        public String getString(String name) {
            return values.get(name);
        }

        public com.facebook.react.bridge.ReadableArray getArray(String name) {
            throw new UnsupportedOperationException();
        }

        public ReadableMap getMap(String name) {
            throw new UnsupportedOperationException();
        }

        /**
         * Every key reports the String type, to match getString being the only getter that works.
         */
        public ReadableType getType(String name) {
            return ReadableType.String;
        }

        public ReadableMapKeySetIterator keySetIterator() {
            final Iterator<String> keys = values.keySet().iterator();
            return new ReadableMapKeySetIterator() {
                public boolean hasNextKey() {
                    return keys.hasNext();
                }

                public String nextKey() {
                    return keys.next();
                }
            };
        }
    }
}
