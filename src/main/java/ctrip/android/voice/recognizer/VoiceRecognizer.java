/*
 * Wraps a speech engine as a process-wide singleton that starts, stops and cancels recognition and
 * reports progress to a bus callback as string status codes. The constructor takes the
 * application's base context and builds the engine. The engine's RecognitionCallback updates two
 * shared flags: listening, cleared whenever a session ends, fails or exits, and cancelled, which
 * suppresses final results after cancelListening. Callers build a RecognizerParams from a Map,
 * JSONObject or ReadableMap with createParams and pass it to toggleListening. toggleListening
 * checks the voice library and runtime permissions before starting or stopping. Statuses from the
 * engine and from startListening go out through notifyCallback.
 */
package ctrip.android.voice.recognizer;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.facebook.react.bridge.ReadableMap;

import ctrip.android.basebusiness.permission.PermissionUtils;
import ctrip.android.basebusiness.permission.PermissionsDispatcher;
import ctrip.android.bus.BusObject;
import ctrip.base.component.CtripBaseApplication;
import ctrip.android.voice.VoiceBusObject;
import ctrip.crn.utils.ReactNativeJson;
import ctrip.foundation.util.StringUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class VoiceRecognizer {
    private static VoiceRecognizer instance = null;
    private Context context = null;
    /**
     * Receives every status sent by notifyCallback; replaced by setCallback, or by toggleListening
     * only when it starts a session, so a stop keeps the earlier receiver.
     */
    private BusObject.AsyncCallResultListener callback = null;
    private SpeechEngine engine;
    /**
     * True from engine.start until an end, final result, error, exit, stop or cancel; volume
     * updates are sent only while it is set.
     */
    private boolean listening = false;
    /**
     * Set only by cancelListening and cleared at the start of each session; while it is set, final
     * results are not reported.
     */
    private boolean cancelled = false;
    /**
     * 参数对象
     */
    public class RecognizerParams {
        /**
         * Ends up as "0", "1", "2" or "10" after parsing; toggleListening acts only on "0" (start)
         * and "1" (stop).
         */
        public String status = null;
        public boolean englishLanguage = false;
        public boolean vadEnabled = true;
        /**
         * Sent to the engine only when above zero and only while VAD is enabled.
         */
        public int vadTimeout = -1;
        /**
         * One map per params object, cleared and refilled by each toParamMap call, so every call
         * returns the same instance.
         */
        private Map<String, Object> params = new HashMap<String, Object>();

        public RecognizerParams() {
            setDefaults();
        }

        public RecognizerParams(Object... arguments) {
            setDefaults();
            parseParams(arguments);
        }

        /**
         * 转换为speech需要的格式
         */
        public Map<String, Object> toParamMap() {
            // Example: englishLanguage true, vadEnabled true, vadTimeout 800 gives pid 1736, vad
            // "dnn" and vad.endpoint-timeout 800; with VAD off the mode is "touch" and no timeout
            // is added.
            params.clear();
            Integer pid = englishLanguage ? 1736 : 1536;
            params.put("pid", pid);//设置识别模型
            String vadMode = !vadEnabled ? "touch" : "dnn";
            params.put("vad", vadMode);
            if (vadEnabled && vadTimeout > 0) {
                params.put("vad.endpoint-timeout", vadTimeout);
            }
            return params;
        }

        private void setDefaults() {
            status = "0";
        }

        private void parseParams(Object... arguments) {
            // Only arguments[0] is read. No arguments or a null first element keep the defaults
            // (status "0", VAD on, no timeout).
            if (arguments == null || arguments.length == 0 || arguments[0] == null) {
                return;
            }
            String status = null;
            String language = null;
            String vad = null;
            String vadTimeout = null;
            // A ReadableMap is first flattened to a string map, while a plain Map's values are
            // cast to String directly. Any other type leaves all four fields null, which still
            // resets status to "0".
            if (arguments[0] instanceof Map) {
                Map map = (Map) arguments[0];
                status = (String) map.get("status");//状态
                language = (String) map.get("language");//语言
                vad = (String) map.get("vad");//是否有停顿
                vadTimeout = (String) map.get("vadTimeout");//停留时间
            } else if (arguments[0] instanceof JSONObject) {
                JSONObject jsonObject = (JSONObject) arguments[0];
                status = jsonObject.optString("status");
                language = jsonObject.optString("language");
                vad = jsonObject.optString("vad");
                vadTimeout = jsonObject.optString("vadTimeout");
            } else if (arguments[0] instanceof ReadableMap) {
                Map map = ReactNativeJson.toStringHashMap((ReadableMap) arguments[0]);
                status = (String) map.get("status");//状态
                language = (String) map.get("language");//语言
                vad = (String) map.get("vad");//是否有停顿
                vadTimeout = (String) map.get("vadTimeout");//停留时间
            }
            // Any status other than "1", "2" or "10", including a missing one, becomes "0".
            if (!StringUtil.isEmpty(status) && (status.equals("1") || "2".equals(status) || "10".equals(status))) {
                this.status = status;
            } else {
                this.status = "0";
            }
            // Only the string "0" turns VAD off and only "en_us" switches to English; other values
            // keep the current settings.
            if (!StringUtil.isEmpty(vad) && "0".equals(vad)) {
                this.vadEnabled = false;
            }
            if (!StringUtil.isEmpty(language) && language.equals("en_us")) {
                this.englishLanguage = true;
            }
            if (!StringUtil.isEmpty(vadTimeout)) {
                // A non-numeric timeout falls back to -1, which toParamMap then leaves out.
                try {
                    this.vadTimeout = Integer.parseInt(vadTimeout);
                } catch (Exception e) {
                    this.vadTimeout = -1;
                }
            }
        }
    }

    private VoiceRecognizer() {
        context = CtripBaseApplication.getInstance().getBaseContext();
        initEngine(context);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance, and with it one engine.
     */
    public synchronized static VoiceRecognizer getInstance() {
        if (instance == null) {
            instance = new VoiceRecognizer();
        }
        return instance;
    }

    public void setCallback(BusObject.AsyncCallResultListener callback) {
        this.callback = callback;
    }

    /**
     * 开始或停止监听
     */
    public void toggleListening(Context ctx, Object params, BusObject.AsyncCallResultListener callback) {
        // The engine is rebuilt from the stored application context, not from ctx.
        if (engine == null) {
            initEngine(this.context);
        }
        RecognizerParams realParams;
        // Anything not already a RecognizerParams, including null, is replaced by defaults whose
        // status "0" starts listening.
        if (params instanceof RecognizerParams) {
            realParams = (RecognizerParams)params;
        }else{
            realParams = new RecognizerParams();
        }


        // Without the voice library the passed callback gets "-10", and neither permissions nor
        // status are checked.
        if (!VoiceBusObject.hasVoiceLib()) {
            if (callback != null)
                callback.asyncCallResult("-10", new Object[0]);

            // 没有语音库没有办法采集用户声音
        } else {
            // If permissions are missing, nothing starts. The missing permission names (one or
            // two) are reported as "-3" to the passed callback, if it is non-null.
            List<String> list = buildPermissionList();
            if (list != null && list.size() > 0) {
                requestPermissions(ctx, list);
                if (callback != null && list.size() == 1) {
                    callback.asyncCallResult("-3", new Object[]{list.get(0)});
                } else if (callback != null && list.size() == 2) {
                    callback.asyncCallResult("-3", new Object[]{list.get(0), list.get(1)});
                }


            } else if (realParams.status.equals("0")) {

                Log.d("VoiceLogTag", " processRecognizerListening start ");
                // The passed callback becomes the stored one before starting, so later engine
                // events for this session go to it.
                this.callback = callback;
                startListening(realParams);


            } else if (realParams.status.equals("1")) {
                Log.d("VoiceLogTag", " processRecognizerListening stop ");
                stopListening();
            }
        }


    }

    /**
     * 请求权限
     */
    public void requestPermissions(Context ctx, List<String> permissionList) {
        // Permissions are requested with request code 143, and only when ctx is an Activity;
        // otherwise nothing is asked.
        if (permissionList.size() > 0) {
            if (ctx != null && ctx instanceof Activity) {
                Activity act = (Activity) ctx;
                PermissionsDispatcher.requestPermissions(act, 143, permissionList.toArray(new String[permissionList.size()]));
            }
        }
    }

    /**
     * 开始监听
     */
    public void startListening(RecognizerParams params) {
        cancelled = false;
        Log.d("VoiceLogTag", "startListening ");
        // A null params, as from startDefault, uses defaults with VAD off, so the engine runs in
        // "touch" mode.
        if (params == null) {
            params = new RecognizerParams();
            params.vadEnabled = false;
        }
        List<String> list = buildPermissionList();
        if (list != null && list.size() > 0) {
            // The whole missing-permission list is sent as the single data element, unlike
            // toggleListening, which passes each name as its own element.
            notifyCallback("-3", list);
        } else {//表示权限通过
            if (engine != null) {
                // An active session is cancelled before the engine restarts; the new session's
                // results are not treated as cancelled.
                if (listening) {
                    cancelListening();
                    cancelled = false;
                }
                // Status "1" is reported as soon as start is issued, without waiting for the
                // engine's ready event.
                engine.start(params.toParamMap());
                listening = true;
                notifyCallback("1", null);
            } else {
                // "-1" reports that no engine exists, so nothing was started.
                notifyCallback("-1", null);
            }
        }
    }

    /**
     * 默认参数监听
     */
    public void startDefault() {
        startListening(null);
    }

    /**
     * 停止监听
     */
    public void stopListening() {
        Log.d("VoiceLogTag", "stopListening ");
        if (engine != null) {
            // Clears listening but not cancelled, so a final result that arrives after a stop is
            // still reported.
            engine.stop();
            listening = false;
        }
    }

    /**
     * 取消监听
     */
    public void cancelListening() {
        Log.d("VoiceLogTag", "cancelRecognizer ");
        if (engine != null) {
            // Setting cancelled keeps a final result still in flight from being reported as "0".
            engine.cancel();
            listening = false;
            cancelled = true;
        }
    }

    /**
     * 创建检测实体
     */
    public Object createParams(Object... arguments) {
        return new RecognizerParams(arguments);
    }


    /**
     * 初始化执行
     */
    private void initEngine(Context context) {
        // Any previous engine is released before a new one is made, so only one engine is held at
        // a time.
        if (engine != null) {
            engine.release();
            engine = null;
        }
        engine = new SpeechEngine(context, new RecognitionCallback() {
            @Override
            public void onAsrReady() {
                Log.d("VoiceLogTag", "onAsrReady ");
            }

            @Override
            public void onAsrBegin() {
                Log.d("VoiceLogTag", "onAsrBegin ");
            }

            @Override
            public void onAsrEnd() {
                Log.d("VoiceLogTag", "onAsrEnd ");
                // Status "2" is sent when the engine detects the end of speech, before any final
                // result.
                notifyCallback("2", null);
                listening = false;
            }

            /**
             * 录音反馈
             * @param result 识别结果
             */
            @Override
            public void onAsrPartialResult(String[] result, RecognitionResult recogResult) {
                Log.d("VoiceLogTag", "onAsrPartialResult recoger: " + recogResult + " " + result);

                if (result != null && result.length > 0) {
                }
            }

            /**
             * 录音结束反馈
             * @param result 识别结果
             */
            @Override
            public void onAsrFinalResult(String[] result, RecognitionResult recogResult) {
                Log.d("VoiceLogTag", "onAsrFinalResult recoger: " + recogResult.rawJson + " " + (result != null && result.length > 0 ? result[0] : null));
                listening = false;
                // Only the first candidate is reported, with status "0"; an empty array or a
                // cancelled session reports nothing.
                if (result != null && !cancelled) {
                    if (result.length > 0)
                        notifyCallback("0", result[0]);

                }

            }
            /*
             * 识别引擎结束事件
             */
            @Override
            public void onAsrFinish(RecognitionResult recogResult) {
                //finish语音识别结束
                Log.d("VoiceLogTag", "onAsrFinish: " + recogResult.results);

            }

            /*
             * 引擎识别错误事件
             */
            @Override
            public void onAsrFinishError(int errorCode, int subErrorCode,
                                         String errorMessge, String descMessage, RecognitionResult recogResult) {

                Log.d("VoiceLogTag", "onAsrFinishError: " + errorCode + " " + errorMessge + " " + descMessage);
                listening = false;
                Log.d("VoiceLogTag", "+++voice++ error " + errorCode);
                // 识别错误
                String status;
                // Engine codes map to statuses: 6 to "-2", 9 to "-3", 2 to "-5", and any other to
                // "-4"; e.g. code 7 sends "-4" with errorMessge as data.
                switch (errorCode) {
                    case 6: // 没有语音输入
                        status = "-2";
                        break;
                    case 9: // 权限不足
                        status = "-3";
                        break;
                    case 2: // 网络问题
                        status = "-5";
                        break;
                    default:
                        status = "-4";
                        break;
                }
                notifyCallback(status, errorMessge);
                logVoiceType();
            }

            @Override
            public void onLongSpeechFinish() {

            }

            /**
             * 音量变化
             */
            @Override
            public void onAsrVolume(int volumePercent, int volume) {
                Log.d("VoiceLogTag", "onAsrVolume: " + volume + " "
                        + volumePercent);
                // The volume percent is forwarded as status "6" only while a session is active.
                if (listening)
                    notifyCallback("6", volumePercent);
            }

            @Override
            public void onAsrAudio(byte[] data, int offset, int length) {
                Log.d("VoiceLogTag", "onAsrAudio: " + length);
            }

            /**
             * 监听退出
             */
            @Override
            public void onAsrExit() {
                Log.d("VoiceLogTag", "onAsrExit");
                listening = false;
            }

            @Override
            public void onAsrOnlineNluResult(String nluResult) {
                Log.d("VoiceLogTag", "onAsrOnlineNluResult: " + nluResult);
            }

            @Override
            public void onOfflineLoaded() {
                // 离线语法规则加载成功
                Log.d("VoiceLogTag", "onOfflineLoaded");
            }

            @Override
            public void onOfflineUnloaded() {
                // 离线语法规则卸载成功
                Log.d("VoiceLogTag", "onOfflineUnLoaded");
            }
        });
    }

    //检测权限
    private List<String> buildPermissionList() {
        List<String> list = null;
        // Checks against the application context. Returns null when both permissions are granted,
        // otherwise a list of one or two names with phone state first.
        boolean phoneStatePermission = PermissionUtils.hasSelfPermissions(context, new String[]{Manifest.permission.READ_PHONE_STATE});
        boolean recordAudioPermission = PermissionUtils.hasSelfPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO});
        if (phoneStatePermission && recordAudioPermission) {
            return null;
        } else {
            list = new ArrayList<String>(2);
            if (!phoneStatePermission) {
                list.add(Manifest.permission.READ_PHONE_STATE);
            }
            if (!recordAudioPermission) {
                list.add(Manifest.permission.RECORD_AUDIO);
            }
            return list;
        }
    }



    //构建语音日志参数，当前未使用
    private void logVoiceType() {
        HashMap<String, String> map = new HashMap<>();
        map.put("type", "voice");
    }

    /**
     * 通知监听，回调状态
     */
    private void notifyCallback(String state, Object data) {
        // Exceptions thrown by the receiver are logged and swallowed, so they do not propagate
        // into the caller or the engine callback.
        try {
            if (callback != null) {
                callback.asyncCallResult(state, new Object[]{data});
            }
        } catch (Exception e) {
            Log.e("VoiceLogTag","ERROR HAPPENED "+e.toString());
        }
    }




}
