/*
 * Exercises SpeechManager's recognizer and synthesizer commands as a caller sends them, with
 * string maps built by map and results gathered in a VoiceTestSupport.Recorder. The status value
 * in each params map selects the command: 0 starts. For recognition, 1 stops and still delivers
 * the text and 2 cancels; for synthesis, 1 and 2 end with a single 1 event. idle lets time pass so
 * the timed events arrive.
 */
package ctrip.android.voice.util;

import static ctrip.android.voice.VoiceTestSupport.host;
import static ctrip.android.voice.VoiceTestSupport.idle;
import static org.junit.Assert.assertEquals;

import ctrip.android.voice.VoiceTestSupport;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import microphone.Microphone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SpeechManager's commands, as a caller gives them. Its statuses are hidden (empty) in the code and stay so. */
@RunWith(RobolectricTestRunner.class)
public class SpeechManagerTest {

    /**
     * Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException on the
     * missing value.
     */
    private static Map<String, Object> map(String... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Without permissions, the request reports only -3 with both permissions, even after a second.
     * The later cases run with permissions granted, one per command, each with a fresh recorder.
     */
    @Test
    public void recognizesStopsAndCancels() throws Exception {
        SpeechManager manager = SpeechManager.getInstance(host(false));
        VoiceTestSupport.Recorder listener = new VoiceTestSupport.Recorder();
        manager.handleRecognizerCommand(manager.newRecognizerParams(map("status", "0")), listener);
        idle(1000);
        assertEquals(Collections.singletonList("-3:android.permission.READ_PHONE_STATE,android.permission.RECORD_AUDIO"), listener.events);

        manager = SpeechManager.getInstance(host(true));
        listener = new VoiceTestSupport.Recorder();
        Microphone.say("机票", 40);
        manager.handleRecognizerCommand(manager.newRecognizerParams(map("status", "0", "timeout", "1500")), listener);
        // The end and the text arrive only between 1400 and 1600 ms, around the 1500 ms timeout
        // given.
        idle(1400);
        assertEquals(Arrays.asList("6:12", "6:12"), listener.events);
        idle(200);
        assertEquals(Arrays.asList("6:12", "6:12", ":null", ":机票"), listener.events);

        listener = new VoiceTestSupport.Recorder();
        Microphone.say("酒店", 40);
        manager.handleRecognizerCommand(manager.newRecognizerParams(map("status", "0")), listener);
        idle(300);
        // Status 1 stops early and still delivers the end and the text within 50 ms.
        manager.handleRecognizerCommand(manager.newRecognizerParams(map("status", "1")), listener);
        idle(50);
        assertEquals(Arrays.asList("6:12", "6:12", ":null", ":酒店"), listener.events);

        listener = new VoiceTestSupport.Recorder();
        Microphone.say("门票", 40);
        manager.handleRecognizerCommand(manager.newRecognizerParams(map("status", "0")), listener);
        idle(150);
        // Status 2 cancels, so nothing follows the first event even after eleven seconds.
        manager.handleRecognizerCommand(manager.newRecognizerParams(map("status", "2")), listener);
        idle(11000);
        assertEquals(Collections.singletonList("6:12"), listener.events);

        listener = new VoiceTestSupport.Recorder();
        Microphone.say("火车", 40);
        // Null params still start recognition; 11 s covers the 10000 ms default timeout pinned in
        // parametersKeepTheirRules.
        manager.handleRecognizerCommand(null, listener);
        idle(11000);
        assertEquals(":火车", listener.events.get(listener.events.size() - 1));
    }

    @Test
    public void speaksStopsAndDestroys() throws Exception {
        SpeechManager manager = SpeechManager.getInstance(host(true));
        VoiceTestSupport.Recorder listener = new VoiceTestSupport.Recorder();
        // The text to speak goes under the empty key, and a full run gives four :null events
        // within 400 ms.
        manager.handleSynthesizerCommand(manager.newSynthesizerParams(map("status", "0", "", "你好")), listener);
        idle(400);
        assertEquals(Arrays.asList(":null", ":null", ":null", ":null"), listener.events);

        listener = new VoiceTestSupport.Recorder();
        manager.handleSynthesizerCommand(manager.newSynthesizerParams(map("status", "0", "", "你好")), listener);
        manager.handleSynthesizerCommand(manager.newSynthesizerParams(map("status", "1")), listener);
        idle(400);
        assertEquals(Arrays.asList("1"), listener.events);

        listener = new VoiceTestSupport.Recorder();
        manager.handleSynthesizerCommand(manager.newSynthesizerParams(map("status", "0", "", "你好")), listener);
        manager.handleSynthesizerCommand(manager.newSynthesizerParams(map("status", "2")), listener);
        idle(400);
        assertEquals(Arrays.asList("1"), listener.events);

        listener = new VoiceTestSupport.Recorder();
        manager.handleSynthesizerCommand(manager.newSynthesizerParams(map("status", "0", "", "你好")), listener);
        idle(150);
        // Status 3 sent 150 ms into speaking keeps the three events so far and then reports 3.
        manager.handleSynthesizerCommand(manager.newSynthesizerParams(map("status", "3")), listener);
        idle(400);
        assertEquals(Arrays.asList(":null", ":null", ":null", "3"), listener.events);

        listener = new VoiceTestSupport.Recorder();
        // Null params fail at once with -1, before any idle.
        manager.handleSynthesizerCommand(null, listener);
        assertEquals(Arrays.asList("-1:"), listener.events);
    }

    /**
     * Out-of-range statuses fall back to 0 (10 for recognition, nothing given for either), and an
     * empty timeout falls back to 10000. Valid status, timeout and pitch values are kept, and with
     * speech empty the speed comes out as 50.
     */
    @Test
    public void parametersKeepTheirRules() throws Exception {
        SpeechManager manager = SpeechManager.getInstance(host(true));
        SpeechManager.RecognizerParams recognizer = (SpeechManager.RecognizerParams) manager.newRecognizerParams(map("status", "10", "timeout", ""));
        assertEquals("0", recognizer.status);
        assertEquals("10000", recognizer.timeout);
        recognizer = (SpeechManager.RecognizerParams) manager.newRecognizerParams(map("status", "2", "timeout", "3000"));
        assertEquals("2", recognizer.status);
        assertEquals("3000", recognizer.timeout);
        assertEquals("0", ((SpeechManager.RecognizerParams) manager.newRecognizerParams(map())).status);

        SpeechManager.SynthesizerParams synthesizer = (SpeechManager.SynthesizerParams) manager.newSynthesizerParams(map("status", "1", "speech", "", "pitch", "60"));
        assertEquals("1", synthesizer.status);
        assertEquals("50", synthesizer.speed);
        assertEquals("60", synthesizer.pitch);
        assertEquals("3", ((SpeechManager.SynthesizerParams) manager.newSynthesizerParams(map("status", "3"))).status);
        assertEquals("0", ((SpeechManager.SynthesizerParams) manager.newSynthesizerParams()).status);
    }
}
