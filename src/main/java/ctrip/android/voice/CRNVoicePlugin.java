/*
 * Exposes the voice recognizer to React Native under the plugin name "Voice".
 * voiceRecognizerIsLoad answers through the callback whether the voice library is present.
 * voiceRecognizer starts recognition through the bus and relays each recognizer event as a JSON
 * message on the event center.
 */
package ctrip.android.voice;

import android.app.Activity;
import android.os.Handler;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;

import ctrip.android.basebusiness.eventbus.CtripEventCenter;
import ctrip.android.bus.Bus;
import ctrip.android.bus.BusObject;
import ctrip.android.reactnative.plugins.CRNPlugin;
import ctrip.android.reactnative.plugins.CRNPluginMethod;
import ctrip.foundation.util.LogUtil;
import ctrip.foundation.util.threadUtils.ThreadUtils;

import org.json.JSONObject;

public class CRNVoicePlugin implements CRNPlugin {

    private Handler handler = null;

    @Override
    public String getPluginName() {
        LogUtil.d("VoiceLogTag", "getPluginName");
        // React Native addresses this plugin by this name, and the @CRNPluginMethod values below
        // name the methods within it.
        return "Voice";
    }

    @CRNPluginMethod("voiceRecognizer")
    public void voiceRecognizer(final Activity activity, String tag, final ReadableMap config, final Callback callBack) {
        try {
            // The bus call is posted to the UI thread, so the recognizer is always started from
            // the main thread whatever thread calls this method.
            ThreadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The React Native config map is passed as the only bus argument, and each
                    // time the listener fires it builds and sends exactly one message.
                    Bus.asyncCallData(activity, "voice/voiceRecognizerListener", new BusObject.AsyncCallResultListener() {
                        @Override
                        public void asyncCallResult(String event, Object... params) {
                            try {
                                JSONObject result = new JSONObject();
                                // status carries the raw event code. For example, event "0" with
                                // params ["hello"] becomes {"status":"0","result":"hello"}, while
                                // events "1" and "2" yield only the status field.
                                result.put("status", event);
                                if (event.equals("0")) {
                                    // Defaults to empty, so a finished event without a string
                                    // payload still carries a result key.
                                    String resultText = "";
                                    if (params != null && params.length > 0 && params[0] instanceof String) {
                                        resultText = (String) params[0];
                                    }
                                    result.put("result", resultText);
                                } else if (event.equals("6")) {
                                    if (params[0] != null && params[0] instanceof Integer) {
                                        result.put("volume", (int) params[0]);
                                    }
                                } else if (event.equals("1")) {

                                } else if (event.equals("2")) {

                                } else if (event.equals("3")) {
                                    if (params != null && params.length > 0 && params[0] instanceof String) {
                                        result.put("result", params[0]);
                                    }
                                }
                                LogUtil.d("VoiceLogTag", "send msg: " + result.toString());
                                // Results leave this method only through this event-center message
                                // name, so receivers must subscribe to it.
                                CtripEventCenter.getInstance().sendMessage("voiceSndRecognizerMsgToRnPlugin", result);
                            } catch (Exception e) {
                                LogUtil.e("VoiceLogTag", e);
                            }
                        }
                    }, new Object[]{config});
                }
            });
        } catch (Exception e) {

        }
    }

    @CRNPluginMethod("voiceRecognizerIsLoad")
    public void voiceRecognizerIsLoad(final Activity activity, String tag, final ReadableMap config, final Callback callBack) {
        // Answers immediately and once per call, with a label and whether the voice library is
        // present.
        callBack.invoke("voiceIsLoad", VoiceBusObject.hasVoiceLib());
    }
}
