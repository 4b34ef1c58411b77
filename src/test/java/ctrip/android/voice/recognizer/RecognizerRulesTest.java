/*
 * Checks the rules under VoiceRecognizer: how engine finish errors become status codes, and what
 * happens when permissions or the library are missing. It also covers how RecognitionEventAdapter
 * routes engine events to callback methods, how maps, JSON and Readable inputs become engine
 * parameters, and how hints rotate and cached GIFs are found. Events go straight to the engine's
 * listener, taken by reflection, so no microphone is needed. VoiceBusObject's static isLoad is
 * changed in one test and put back in a finally block.
 */
package ctrip.android.voice.recognizer;

import static ctrip.android.voice.VoiceTestSupport.get;
import static ctrip.android.voice.VoiceTestSupport.host;
import static ctrip.android.voice.VoiceTestSupport.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentActivity;

import com.baidu.speech.EventListener;

import ctrip.android.voice.VoiceBusObject;
import ctrip.android.voice.VoiceTestSupport;
import ctrip.android.voice.helper.VoiceShowHelper;
import ctrip.android.voice.hint.VoiceHintAdapter;
import ctrip.foundation.util.FileUtil;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules that the panel's recognition rests on. */
@RunWith(RobolectricTestRunner.class)
public class RecognizerRulesTest {

    /**
     * Engine errors 6, 9, 2 and 7 come back as -2, -3, -5 and -4 with their texts, in that order.
     * The closing final result with an empty list adds nothing, so the recorder holds exactly four
     * entries.
     */
    @Test
    public void engineErrorsBecomeStatusCodes() throws Exception {
        host(true);
        VoiceRecognizer recognizer = VoiceRecognizer.getInstance();
        VoiceTestSupport.Recorder callback = new VoiceTestSupport.Recorder();
        recognizer.setCallback(callback);
        EventListener engineEvents = (EventListener) get(SpeechEngine.class, get(VoiceRecognizer.class, recognizer, "engine"), "eventListener");
        for (int error : new int[] {6, 9, 2, 7}) {
            engineEvents.onEvent("asr.finish", "{\"error\":" + error + ",\"sub_error\":1}", null, 0, 0);
        }
        engineEvents.onEvent("asr.partial", "{\"results_recognition\":[],\"result_type\":\"final_result\"}", null, 0, 0);
        assertEquals(Arrays.asList("-2:没有语音输入", "-3:权限不足", "-5:网络问题", "-4:没有匹配的识别结果"), callback.events);
    }

    /**
     * Without permissions, toggleListening reports -3 with both missing permissions joined by a
     * comma and asks for them with request code 143. The code is compared unmasked because the
     * activity itself makes the request, not a fragment.
     */
    @Test
    public void withoutTheLibraryOrPermissionsNothingStarts() throws Exception {
        FragmentActivity activity = host(false);
        VoiceRecognizer recognizer = VoiceRecognizer.getInstance();
        VoiceTestSupport.Recorder callback = new VoiceTestSupport.Recorder();
        recognizer.toggleListening(activity, recognizer.createParams(new HashMap<>()), callback);
        assertEquals(Collections.singletonList("-3:android.permission.READ_PHONE_STATE,android.permission.RECORD_AUDIO"), callback.events);
        assertEquals(143, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A second call with a null callback must go through without throwing.
        recognizer.toggleListening(activity, recognizer.createParams(new HashMap<>()), null);

        set(VoiceBusObject.class, null, "isLoad", false);
        // isLoad is static, so it is set back to null even when the assertion fails; otherwise the
        // -10 path would leak into later tests.
        try {
            callback.events.clear();
            recognizer.toggleListening(activity, recognizer.createParams(new HashMap<>()), callback);
            assertEquals(Collections.singletonList("-10"), callback.events);
        } finally {
            set(VoiceBusObject.class, null, "isLoad", null);
        }
    }

    /**
     * A dynamic proxy records each callback method name with its first two arguments, so one
     * adapter can be fed six events and its routing checked. Results are routed by result_type,
     * error 0 counts as a plain finish, and a nonzero error carries its code and sub_error. Volume
     * text that is not JSON gives -1, -1.
     */
    @Test
    public void theEventAdapterRoutesEachEvent() {
        List<String> calls = new ArrayList<>();
        RecognitionCallback callback = (RecognitionCallback) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {RecognitionCallback.class},
                (proxy, method, args) -> {
                    // deepToString prints an array argument as its elements, which is why the
                    // result calls start with [[北京] and [[北.
                    calls.add(method.getName() + (args == null ? "" : Arrays.deepToString(new Object[] {args[0], args.length > 1 ? args[1] : null})));
                    return null;
                });
        RecognitionEventAdapter adapter = new RecognitionEventAdapter(callback);
        adapter.onEvent("asr.partial", "{\"results_recognition\":[\"北京\"],\"result_type\":\"final_result\"}", null, 0, 0);
        adapter.onEvent("asr.partial", "{\"results_recognition\":[\"北\"],\"result_type\":\"partial_result\"}", null, 0, 0);
        byte[] nlu = "{\"intent\":\"hotel\"}".getBytes();
        // The NLU text comes from the data bytes, using the offset 0 and the length given, not
        // from the JSON params.
        adapter.onEvent("asr.partial", "{\"result_type\":\"nlu_result\"}", nlu, 0, nlu.length);
        adapter.onEvent("asr.finish", "{\"error\":0}", null, 0, 0);
        adapter.onEvent("asr.finish", "{\"error\":2,\"sub_error\":2100,\"desc\":\"net\"}", null, 0, 0);
        adapter.onEvent("asr.volume", "not json", null, 0, 0);
        assertEquals(6, calls.size());
        assertTrue(calls.get(0).startsWith("onAsrFinalResult[[北京]"));
        assertTrue(calls.get(1).startsWith("onAsrPartialResult[[北]"));
        assertEquals("onAsrOnlineNluResult[{\"intent\":\"hotel\"}, null]", calls.get(2));
        assertTrue(calls.get(3).startsWith("onAsrFinish["));
        assertEquals("onAsrFinishError[2, 2100]", calls.get(4));
        assertEquals("onAsrVolume[-1, -1]", calls.get(5));
    }

    /**
     * Each input kind goes through createParams. The map keeps status 1, and its expected engine
     * map is just pid 1736 with vad touch. The JSON's status 5 becomes 0, the non-numeric timeout
     * becomes -1, and the map holds pid 1536 with vad dnn. The Readable keeps status 10 and passes
     * 900 as vad.endpoint-timeout.
     */
    @Test
    public void recognizerParamsReadEachInput() throws Exception {
        host(true);
        VoiceRecognizer recognizer = VoiceRecognizer.getInstance();
        Map<String, String> map = new HashMap<>();
        map.put("status", "1");
        map.put("language", "en_us");
        map.put("vad", "0");
        map.put("vadTimeout", "800");
        VoiceRecognizer.RecognizerParams params = (VoiceRecognizer.RecognizerParams) recognizer.createParams(map);
        assertEquals("1", params.status);
        assertEquals(engineParams(1736, "touch"), params.toParamMap());

        params = (VoiceRecognizer.RecognizerParams) recognizer.createParams(new JSONObject("{\"status\":\"5\",\"vad\":\"1\",\"vadTimeout\":\"soon\"}"));
        assertEquals("0", params.status);
        assertEquals(-1, params.vadTimeout);
        assertEquals(engineParams(1536, "dnn"), params.toParamMap());

        params = (VoiceRecognizer.RecognizerParams) recognizer.createParams(new ctrip.android.voice.CRNVoicePluginTest.Readable("status", "10", "vadTimeout", "900"));
        assertEquals("10", params.status);
        assertEquals(900, params.toParamMap().get("vad.endpoint-timeout"));
    }

    /**
     * Each refresh shows the next four hints, in order and wrapping, so with six hints the second
     * page is 4, 5, 0, 1. A cached GIF counts only when larger than 1000 bytes: exactly 1000 bytes
     * gives null, 1001 gives its file URI, and a missing file gives null.
     */
    @Test
    public void hintsRotateByFourAndGifsOf1000BytesCountAsMissing() throws Exception {
        FragmentActivity activity = host(true);
        String[] all = activity.getResources().getStringArray(ctrip.android.voice.R.array.voice_hint_items);
        VoiceHintAdapter adapter = new VoiceHintAdapter(activity);
        adapter.refresh();
        assertEquals(Arrays.asList(all[0], all[1], all[2], all[3]), shown(adapter));
        adapter.refresh();
        assertEquals(Arrays.asList(all[4], all[5], all[0], all[1]), shown(adapter));
        set(VoiceHintAdapter.class, adapter, "allHints", new ArrayList<>(Arrays.asList("a", "b", "c")));
        // With fewer than four hints, every refresh shows all of them in order, however often it
        // runs.
        adapter.refresh();
        adapter.refresh();
        assertEquals(Arrays.asList("a", "b", "c"), shown(adapter));

        File gif = new File(FileUtil.FOLDER + "voice/rule.gif");
        gif.getParentFile().mkdirs();
        Files.write(gif.toPath(), new byte[1000]);
        assertNull(VoiceShowHelper.getCachedGifUri("rule.gif"));
        Files.write(gif.toPath(), new byte[1001]);
        assertEquals("file://" + gif.getPath(), VoiceShowHelper.getCachedGifUri("rule.gif"));
        assertFalse(new File(FileUtil.FOLDER + "voice/none.gif").exists());
        assertNull(VoiceShowHelper.getCachedGifUri("none.gif"));
    }

    /**
     * Builds the exact engine map expected, so map equality also proves that no other key is
     * present.
     */
    private static Map<String, Object> engineParams(int pid, String vad) {
        Map<String, Object> expected = new HashMap<>();
        expected.put("pid", pid);
        expected.put("vad", vad);
        return expected;
    }

    /**
     * Reads the adapter's current page through getCount and getItem.
     */
    private static List<Object> shown(VoiceHintAdapter adapter) {
        List<Object> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add(adapter.getItem(i));
        }
        return shown;
    }
}
