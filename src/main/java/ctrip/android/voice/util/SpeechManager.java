/*
 * Wraps the iFlytek speech SDK in one shared instance that runs cloud speech recognition and
 * text-to-speech. Bus commands reach handleRecognizerCommand and handleSynthesizerCommand with a
 * params object built by newRecognizerParams or newSynthesizerParams. Its status string chooses
 * start, stop or cancel, and for synthesis also pause. Starting applies the params to an engine
 * created on first use and gives it a fresh adapter. That adapter turns SDK callbacks into a
 * status string plus an Object[] for the bus listener, or into ResultCallback calls for
 * startRecognition. The recognizer and synthesizer fields are shared across calls, and only the
 * synthesizer is ever destroyed and set back to null.
 */
package ctrip.android.voice.util;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;

import com.iflytek.cloud.RecognizerListener;
import com.iflytek.cloud.RecognizerResult;
import com.iflytek.cloud.Setting;
import com.iflytek.cloud.SpeechError;
import com.iflytek.cloud.SpeechRecognizer;
import com.iflytek.cloud.SpeechSynthesizer;
import com.iflytek.cloud.SpeechUtility;
import com.iflytek.cloud.SynthesizerListener;

import ctrip.android.basebusiness.permission.PermissionUtils;
import ctrip.base.component.CtripBaseApplication;
import ctrip.android.bus.BusObject;
import ctrip.foundation.util.LogUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SpeechManager {
    /**
     * Holds the application context from getInstance, used to create engines and to check
     * permissions.
     */
    private Context context = null;
    /**
     * Created on first use by startRecognition or handleRecognizerCommand and kept for the life of
     * the instance.
     */
    private SpeechRecognizer recognizer = null;
    /**
     * Created on the first synthesis command; destroySynthesizer sets it back to null so the next
     * command builds a new one.
     */
    private SpeechSynthesizer synthesizer = null;

    /**
     * Set once by getInstance(Context) and never cleared.
     */
    private static SpeechManager sInstance = null;

    /**
     * The context argument is not used: the instance is always built on
     * CtripBaseApplication.getInstance(), so it never holds an Activity. Synchronized so two first
     * callers cannot each create an instance and each register the SDK utility.
     */
    public static synchronized SpeechManager getInstance(Context context){
        if (sInstance == null) {
            CtripBaseApplication app = CtripBaseApplication.getInstance();
            sInstance = new SpeechManager(app);
        }
        return sInstance;
    }

    /**
     * Returns null until getInstance(Context) has run at least once.
     */
    public static synchronized SpeechManager getInstance(){
        return sInstance;
    }

    private SpeechManager(Context context){
        this.context = context;
        // Runs in the constructor, so SDK registration comes before any recognizer or synthesizer
        // is created.
        SpeechUtility.createUtility(context, "appid=YOUR_APP_ID");
        Setting.setShowLog(false);
    }

    /**
     * Starts one recognition session that reports through ResultCallback instead of the bus. It
     * skips the permission check that handleRecognizerCommand makes, and it always uses default
     * parameters because null is passed to applyRecognizerParams.
     */
    public void startRecognition(final ResultCallback callback){

        if (this.recognizer == null) {
            createRecognizer(this.context);
        }
        applyRecognizerParams(this.recognizer, null);
        // A new adapter per session gives each session its own result buffer and callback.
        RecognizerAdapter listener = new RecognizerAdapter();
        listener.setCallback(callback);

        // A nonzero return code means the session did not start, and the callback then gets status
        // "-1" at once.
        int retCode = recognizer.startListening(listener);
        if (retCode != 0) {
            LogUtil.d("VoiceLogTag", " startRecognizeSpeak error " + retCode);

            if(callback !=null ){
                callback.onResult("-1", "");
            }

        } else {
            LogUtil.d("VoiceLogTag", " startRecognizeSpeak start");
        }
    }
    /**
     * Receives what startRecognition produces: onResult gets a status string and the recognized
     * text, and onVolume gets each volume reading reported by the SDK.
     */
    public  interface  ResultCallback{
        public  void onResult(String status,String result);
        public  void onVolume(int volume);
    }
    /**
     * Handles a recognition bus command by checking permissions first and then reading the status
     * of obj to start, stop or cancel listening. Because the permission check comes before the
     * status is read, a stop or cancel is also answered with "-3" while a permission is missing.
     */
    public void handleRecognizerCommand(Object obj, BusObject.AsyncCallResultListener listener) {

        // Returns null when both permissions are granted, otherwise a list of one or two names,
        // which is why only sizes 1 and 2 are handled below. Example: only RECORD_AUDIO denied
        // gives asyncCallResult("-3", {RECORD_AUDIO}).
        List<String> missings = checkMissingPermissions();
        if(missings != null && missings.size() > 0){
            // "-3" reports the permissions that are still missing
            if(missings.size() == 1) {
                listener.asyncCallResult("-3", new Object[]{missings.get(0)});
            }else if(missings.size() == 2){
                listener.asyncCallResult("-3", new Object[]{missings.get(0), missings.get(1)});
            }
            return;
        }

        if (this.recognizer == null) {
            createRecognizer(this.context);
        }
        RecognizerParams params = new RecognizerParams();
        // An obj that is null or of another type falls back to default params, whose status "0"
        // starts listening.
        if(obj != null && obj instanceof  RecognizerParams){
            params = (RecognizerParams) obj;
        }

        // equals is called on status directly; both constructors leave it non-null.
        if(params.status.equals("0")){
            LogUtil.d("VoiceLogTag", " processRecognizerListening start ");
        }else if(params.status.equals("1")){
            LogUtil.d("VoiceLogTag", " processRecognizerListening stop ");
            // Stop and cancel return without calling the listener themselves.
            stopListening();
            return ;
        }else if(params.status.equals("2")){
            LogUtil.d("VoiceLogTag", " processRecognizerListening cancel ");
            cancelRecognizer();
            return;
        }
        // Parameters are applied again on every start, so values from an earlier command do not
        // carry into this session.
        applyRecognizerParams(this.recognizer, params);
        RecognizerAdapter adapter = new RecognizerAdapter();
        adapter.setListener(listener);
        // Status "-1" on a nonzero return tells the bus caller that the session never started.
        int retCode = recognizer.startListening(adapter);
        if (retCode != 0) {
            LogUtil.d("VoiceLogTag", " startRecognizeSpeak error " + retCode);
            if(listener != null ){
                listener.asyncCallResult("-1", new Object[]{""});
            }
        } else {
            LogUtil.d("VoiceLogTag", " startRecognizeSpeak start");
        }
    }

    /**
     * Handles a synthesis bus command. Status "1" stops playback and "2" destroys the engine, and
     * both reply "1". Status "3" pauses and replies "3". Any other status, which parseParams turns
     * into "0", speaks params.text. No permission check is made here.
     */
    public void handleSynthesizerCommand(Object obj, BusObject.AsyncCallResultListener listener) {
        // Runs before the status is read, so a stop or cancel command also creates a synthesizer
        // when none exists.
        if (this.synthesizer == null) {
            createSynthesizer(this.context);
        }

        SynthesizerParams params = new SynthesizerParams();
        if(obj != null && obj instanceof SynthesizerParams){
            params = (SynthesizerParams) obj;
        }

        if(params.status.equals("0")) {
            LogUtil.d("VoiceLogTag", " processSynthesizer start ");
        } else if(params.status.equals("1")) {
            LogUtil.d("VoiceLogTag", " processSynthesizer stop ");
            stopSpeaking();
            listener.asyncCallResult("1", new Object[0]);
            return;
        }else if(params.status.equals("2")) {
            LogUtil.d("VoiceLogTag", " processSynthesizer cancel ");
            // Afterwards the field is null, so the next command creates a fresh synthesizer at the
            // check above.
            destroySynthesizer();
            listener.asyncCallResult("1", new Object[0]);
            return;
        }else if("3".equals(params.status)) {
            LogUtil.d("VoiceLogTag", " processSynthesizer pause ");
            pauseSpeaking();
            listener.asyncCallResult("3", new Object[0]);
            return;
        }

        applySynthesizerParams(this.synthesizer, params);
        SynthesizerAdapter adapter = new SynthesizerAdapter();
        adapter.setListener(listener);
        // The adapter reports playback events to listener, while a nonzero return code produces
        // "-1" at once instead.
        int retCode = synthesizer.startSpeaking(params.text, adapter);
        if (retCode != 0) {
            LogUtil.d("VoiceLogTag", "" + retCode);
            listener.asyncCallResult("-1", new Object[]{""});
        }
    }

    /**
     * RecognizerParams is an inner class that needs a SpeechManager instance, so outside callers
     * build it here. The varargs array is passed on as the constructor's arguments, and only a Map
     * in its first slot is read. Example: a map with status "1" gives a stop command.
     */
    public Object newRecognizerParams(Object... param) {
        return new RecognizerParams(param);
    }

    /**
     * Same as newRecognizerParams, for SynthesizerParams.
     */
    public Object newSynthesizerParams(Object... param) {
        return  new SynthesizerParams(param);
    }

    /**
     * Does nothing when no recognizer has been created yet.
     */
    public void stopListening(){
        LogUtil.d("VoiceLogTag", "stopListening ");
        if (this.recognizer != null) {
            this.recognizer.stopListening();
        }
    }

    /**
     * Does nothing when no recognizer has been created yet.
     */
    public void cancelRecognizer(){
        LogUtil.d("VoiceLogTag", "cancelRecognizer ");
        if (this.recognizer != null) {
            this.recognizer.cancel();
        }
    }

    /**
     * The null checks make pause and stop harmless before the first synthesis command or after
     * destroySynthesizer.
     */
    public void pauseSpeaking() {
        if(synthesizer != null) {
            synthesizer.pauseSpeaking();
        }
    }
    public void stopSpeaking() {
        if(synthesizer != null) {
            synthesizer.stopSpeaking();
        }
    }

    /**
     * Stops playback before destroy, then nulls the field so later calls see no engine.
     */
    private void destroySynthesizer(){
        if(synthesizer != null) {
            synthesizer.stopSpeaking();
            synthesizer.destroy();
            synthesizer = null;
        }
    }

    /**
     * The null second argument means no init listener is registered, so engine creation is not
     * reported back.
     */
    private void createRecognizer(Context ctx){
        this.recognizer=SpeechRecognizer.createRecognizer(ctx, null);
    }

    private void createSynthesizer(Context ctx){
        this.synthesizer = SpeechSynthesizer.createSynthesizer(ctx, null);
    }

    /**
     * Checks READ_PHONE_STATE and RECORD_AUDIO separately so the reply can name exactly the
     * missing ones. The list is sized 2 because at most two names are added.
     */
    private  List<String> checkMissingPermissions() {
        List<String> missings = null;
        boolean telephonyAllow = PermissionUtils.hasSelfPermissions(context, new String[] {Manifest.permission.READ_PHONE_STATE});
        boolean recordAudioAllow = PermissionUtils.hasSelfPermissions(context, new String[] {Manifest.permission.RECORD_AUDIO});
        if(!telephonyAllow || !recordAudioAllow){
            missings = new ArrayList<String>(2);
            if(!telephonyAllow){
                missings.add(Manifest.permission.READ_PHONE_STATE);
            }
            if(!recordAudioAllow){
                missings.add(Manifest.permission.RECORD_AUDIO);
            }
        }
        return missings;

    }
    /**
     * Null params means defaults, which is what startRecognition passes. With no recognizer it
     * returns before setting anything. Setting "params" to null first clears values left from an
     * earlier session, so each start sets the full set again.
     */
    private void applyRecognizerParams(SpeechRecognizer recognizer, RecognizerParams params) {
        if(params == null){
            params = new RecognizerParams();
        }
        if(recognizer != null){
            recognizer.setParameter("params", null);
        } else{
            return;
        }
        recognizer.setParameter("engine_type", "cloud");
        recognizer.setParameter("result_type", "json");
        recognizer.setParameter("domain", "");
        recognizer.setParameter("language", params.language);
        recognizer.setParameter("", params.firstExtraParam);
        recognizer.setParameter("", params.secondExtraParam);
        recognizer.setParameter("", "0");
        recognizer.setParameter("", "0");
        recognizer.setParameter("speech_timeout", params.timeout);
    }

    /**
     * Mirrors applyRecognizerParams: it uses defaults when params is null, returns when there is
     * no synthesizer, clears old values and then sets engine type, speed, pitch, volume and stream
     * type.
     */
    private void applySynthesizerParams(SpeechSynthesizer synthesizer, SynthesizerParams params) {
        if(params == null){
            params = new SynthesizerParams();
        }

        if(synthesizer != null){
            synthesizer.setParameter("params", null);
        }else{
            return ;
        }

        synthesizer.setParameter("engine_type", "cloud");
        synthesizer.setParameter("speed", params.speed);
        synthesizer.setParameter("pitch", params.pitch);
        synthesizer.setParameter("volume", params.volume);
        synthesizer.setParameter("stream_type", params.streamType);
    }

    /**
     * A recognition command filled from a Map. Status picks start, stop or cancel, and the other
     * fields feed applyRecognizerParams. The fields are public, so callers may also set them
     * directly after construction.
     */
    public class RecognizerParams {
        public String status;
        public String language;
        public String firstExtraParam;
        public String secondExtraParam;
        public String timeout;

        public RecognizerParams(){
            resetDefaults();
        }

        /**
         * Resets to defaults before parsing, so any key that is missing or empty in the map keeps
         * its default.
         */
        public RecognizerParams(Object... arguments) {
            resetDefaults();
            parseParams(arguments);
        }

        private void resetDefaults(){
            status = "0";
            language = "";
            firstExtraParam = "4000";
            secondExtraParam = "";
            timeout = "10000";
        }

        /**
         * Only a Map in the first slot is read; other types and extra arguments are ignored. Each
         * value is cast to String, so a non-String under a read key throws ClassCastException out
         * of the constructor.
         */
        private void parseParams(Object... arguments) {
            if(arguments == null || arguments.length == 0 || arguments[0] == null){
                return ;
            }

            if(arguments[0] instanceof Map){
                Map<String, Object> map = (Map<String, Object>)arguments[0];
                String _status = (String) map.get("status");
                String _language = (String) map.get("language");
                String _firstExtraParam = (String) map.get("");
                String _secondExtraParam = (String) map.get("");
                String _timeout = (String) map.get("timeout");

                // Example: "1" or "2" is kept, "5" becomes "0" (start), and an absent status
                // leaves the default "0".
                if(_status != null){
                    if(_status.equals("1") || "2".equals(_status)){
                        status = _status;
                    }else{
                        status = "0";
                    }
                }

                // An empty timeout is ignored like a missing one, so the default "10000" stays.
                if(_timeout != null && _timeout.length() > 0){
                    timeout = _timeout;
                }

                if(_firstExtraParam != null && _firstExtraParam.length() > 0){
                    firstExtraParam = _firstExtraParam;
                }

                if(_secondExtraParam != null && _secondExtraParam.length() > 0){
                    secondExtraParam = _secondExtraParam;
                }

                if(_language != null && _language.length() > 0){
                    if(_language.equals("")){
                        language = "";
                    }else if(_language.equals("")){
                        language = "";
                    }else if(_language.equals("")){
                        language = "";
                    }
                }
            }
        }
    }


    /**
     * A synthesis command filled from a Map. Status picks start, stop, cancel or pause, text is
     * what gets spoken, and the other fields feed applySynthesizerParams.
     */
    public class SynthesizerParams {
        public String status;
        public String text;
        public String speed;
        public String pitch;
        public String volume;
        public String streamType;

        public SynthesizerParams() {
            resetDefaults();
        }

        public SynthesizerParams(Object... arguments) {
            resetDefaults();
            parseParams(arguments);
        }

        /**
         * text gets no default, so it stays null unless the map supplies non-empty text.
         */
        private void resetDefaults(){
            status = "0";
            speed = "50";
            pitch = "";
            volume = "50";
            streamType = "3";
        }

        private void parseParams(Object... arguments) {
            if(arguments == null || arguments.length == 0 || arguments[0] == null){
                return ;
            }

            if(arguments[0] instanceof Map){
                Map<String, Object> map = (Map<String, Object>)arguments[0];
                String _status = (String) map.get("status");
                // Speed is read from the key "speech" and stream type from the key "stream", not
                // from keys matching the field names.
                String _speed = (String) map.get("speech");
                String _pitch = (String) map.get("pitch");
                String _volume = (String) map.get("volume");
                String _streamType = (String) map.get("stream");
                String _tts = (String) map.get("");

                if(_status != null){
                    // Accepts "1", "2" or "3" (stop, cancel, pause); any other value becomes "0"
                    // and starts speaking.
                    if(_status.equals("1") || "2".equals(_status) || "3".equals(_status)){
                        status = _status;
                    }else{
                        status = "0";
                    }
                }

                if(_tts != null && _tts.length() > 0){
                    text = _tts;
                }

                if(_speed != null && _speed.length() > 0){
                    speed = _speed;
                }

                if(_pitch != null && _pitch.length() > 0){
                    pitch = _pitch;
                }

                if(_volume != null && _volume.length() > 0){
                    volume = _volume;
                }

                if(_streamType != null && _streamType.length() > 0){
                    streamType = _streamType;
                }
            }
        }
    }

    /**
     * Turns recognizer callbacks into reports for a ResultCallback (from startRecognition) or a
     * bus listener (from handleRecognizerCommand). Either may be null, and both are called when
     * set.
     */
    class RecognizerAdapter implements RecognizerListener {
        private StringBuilder resultBuilder = null;
        private BusObject.AsyncCallResultListener listener = null;
        private  ResultCallback callback= null;
        public void setListener(BusObject.AsyncCallResultListener listener) {
            this.listener = listener;
        }
        public void setCallback(ResultCallback callback){
            this.callback=callback;
        }

        public RecognizerAdapter() {
        }
        @Override
        public void onVolumeChanged(int volume, byte[] data) {
            if(callback!=null){
                callback.onVolume(volume);
            }
            if(listener != null){
                // Status "6" marks volume updates, with the volume boxed into the Object[].
                listener.asyncCallResult("6", new Object[]{volume});
            }
        }

        @Override
        public void onBeginOfSpeech() {
            LogUtil.d("VoiceLogTag", "onBeginOfSpeech: ");
            // A fresh buffer at the start of speech keeps text from any earlier speech out of this
            // result.
            resultBuilder = new StringBuilder();
        }

        @Override
        public void onEndOfSpeech() {
            LogUtil.d("VoiceLogTag", "onEndOfSpeech: ");
            // Reports end of speech with a null result; the final text comes later from onResult.
            notifyResult("", null);
        }

        @Override
        public void onResult(RecognizerResult results, boolean isLast) {
            LogUtil.d("VoiceLogTag", "result: " + results.getResultString() + " " + isLast);
            if (null != results) {
                // The parser returns an empty string for unparsable JSON, and the length check
                // then skips it.
                String res = SpeechResultParser.parseResultText(results.getResultString());
                if(res.length() > 0) {
                    resultBuilder.append(res);
                }
            }
            // Partial results are only buffered, and the joined text is sent once, when isLast is
            // true. Example: pieces "ab" and then "c" marked last yield a single report of "abc".
            if(isLast){
                notifyResult("", resultBuilder.toString());
            }
        }

        @Override
        public void onError(SpeechError speechError) {
            LogUtil.d("VoiceLogTag", "speechError: " + speechError);
            String desc = speechError.getErrorDescription();
            String status="";
            if(speechError != null){
                status=speechError.getErrorCode() == 10118 ? "" : status;
                notifyResult(status, desc);
            }
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
        }

        /**
         * Exceptions from either receiver are logged and swallowed, so they do not propagate back
         * into the SDK callback.
         */
        private void notifyResult(String status, String result){
            try {
                if(callback != null) {
                    callback.onResult(status, result);
                }
                if(listener != null) {
                    listener.asyncCallResult(status, new Object[]{result});
                }
            } catch (Exception e) {
                LogUtil.e("VoiceLogTag", "ERROR HAPPENED " + e.toString());
            }
        }
    }

    /**
     * Forwards synthesizer playback events to a bus listener, and every forwarded event carries a
     * null result.
     */
    public class SynthesizerAdapter implements SynthesizerListener {
        private BusObject.AsyncCallResultListener listener = null;

        public void setListener(BusObject.AsyncCallResultListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSpeakBegin() {
            LogUtil.d("VoiceLogTag", " onSpeakBegin  ");
            notifyResult("", null);
        }

        @Override
        public void onBufferProgress(int percent, int beginPos, int endPos,
                                     String info) {
            // Buffer progress is only logged, while speak progress is forwarded on every update.
            LogUtil.d("VoiceLogTag", " onBufferProgress  " );
        }

        @Override
        public void onSpeakPaused() {
            LogUtil.d("VoiceLogTag", " onSpeakPaused  ");
            notifyResult("", null);
        }

        @Override
        public void onSpeakResumed() {
            LogUtil.d("VoiceLogTag", " onSpeakResumed  ");
            notifyResult("", null);
        }

        @Override
        public void onSpeakProgress(int percent, int beginPos, int endPos) {
            LogUtil.d("VoiceLogTag", " onSpeakProgress  ");
            notifyResult("", null);
        }

        @Override
        public void onCompleted(SpeechError error) {
            LogUtil.d("VoiceLogTag", " onCompleted  ");
            notifyResult("", null);
        }

        @Override
        public void onEvent(int eventType, int arg1, int arg2, Bundle obj) {
            LogUtil.d("VoiceLogTag", " onEvent  ");
        }

        /**
         * Swallows receiver exceptions in the same way as the recognizer adapter.
         */
        private void notifyResult(String status, String result){
            try {
                if(listener != null) {
                    listener.asyncCallResult(status, new Object[]{result});
                }
            } catch (Exception e) {
                LogUtil.e("VoiceLogTag", "ERROR HAPPENED " + e.toString());
            }
        }
    }
}
