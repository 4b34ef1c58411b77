/*
 * Translates speech engine events into calls on the single RecognitionCallback given at
 * construction; each event arrives as a name, a JSON parameter string and an optional byte buffer.
 * onEvent matches the name against fixed "asr.*" strings. Partial and finish events are parsed
 * into a RecognitionResult first, volume events are parsed here, and audio buffers are passed
 * through unchanged. On a finish event with an error, the error code is turned into a Chinese
 * description by getErrorMessage before the callback gets it. Names that match no branch are only
 * logged.
 */
package ctrip.android.voice.recognizer;

import android.util.Log;

import com.baidu.speech.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

public class RecognitionEventAdapter implements EventListener {

    protected String lastParams;
    private RecognitionCallback listener;

    public RecognitionEventAdapter(RecognitionCallback listener) {
        super();
        this.listener = listener;
    }

    @Override
    public void onEvent(String name, String params, byte[] data, int offset, int length) {
        // Every event's parameter string is kept in lastParams before dispatch, including names
        // that no branch handles.
        lastParams = params;
        Log.i("RecognitionEventAdapter", "name:" + name + "; params:" + params);

        if (name.equals("asr.loaded")) {
            listener.onOfflineLoaded();
        } else if (name.equals("asr.unloaded")) {
            listener.onOfflineUnloaded();
        } else if (name.equals("asr.ready")) {
            listener.onAsrReady();
        } else if (name.equals("asr.begin")) {
            listener.onAsrBegin();
        } else if (name.equals("asr.end")) {
            listener.onAsrEnd();
        } else if (name.equals("asr.partial")) {
            // 识别过程的话
            RecognitionResult result = RecognitionResult.parseJson(params);
            // One "asr.partial" event goes to at most one callback: final is checked first, then
            // partial, then semantic, and a result that is none of these is dropped.
            String[] results = result.results;
            // For a semantic result the text is decoded from the byte buffer (offset, length) with
            // the platform default charset, not taken from the parsed JSON.
            if (result.isFinalResult()) {
                // 识别正确，有识别结果,一句话的最终识别结果
                listener.onAsrFinalResult(results, result);
                
            } else if (result.isPartialResult()) {
                // 一句话的临时识别结果
                listener.onAsrPartialResult(results, result);
            } else if (result.isNluResult()) {
                // 语义结果
                listener.onAsrOnlineNluResult(new String(data, offset, length));
            }
        } else if (name.equals("asr.finish")) {
            // 识别结束， 最终识别结果或可能的错误
            RecognitionResult result = RecognitionResult.parseJson(params);
            if (result.hasError()) {
                int errorCode = result.errorCode;
                int subErrorCode = result.subErrorCode;
                Log.e("RecognitionEventAdapter", "asr error:" + params);
                // errorMessge gets the fixed text from getErrorMessage, while descMessage carries
                // the result's own description.
                listener.onAsrFinishError(errorCode, subErrorCode, getErrorMessage(errorCode), result.description, result);
            } else {
                listener.onAsrFinish(result);
            }
        } else if (name.equals("asr.long-speech.finish")) {
            listener.onLongSpeechFinish();
        } else if (name.equals("asr.exit")) {
            // 识别引擎退出
            listener.onAsrExit();
        } else if (name.equals("asr.volume")) {
            // parseVolume never throws, so the callback still fires on bad JSON, with -1 for each
            // field that was not read.
            VolumeInfo info = parseVolume(params);
            listener.onAsrVolume(info.volumePercent, info.volume);
        } else if (name.equals("asr.audio")) {
            // data中的录音数据，从offset开始，长度为length
            if (data.length != length) {
                Log.e("RecognitionEventAdapter", "internal error: asr.audio callback data length is not equal to length param");
            }
            // The buffer is forwarded even when its size differs from length; the mismatch is only
            // logged.
            listener.onAsrAudio(data, offset, length);
        }
    }

    private VolumeInfo parseVolume(String json) {
        VolumeInfo info = new VolumeInfo();
        try {
            JSONObject jsonObject = new JSONObject(json);
            // getInt throws when a key is missing. If "volume-percent" parses but "volume" does
            // not, the percent is kept and volume stays -1.
            info.volumePercent = jsonObject.getInt("volume-percent");
            info.volume = jsonObject.getInt("volume");
        } catch (JSONException e) {
            Log.e("RecognitionEventAdapter", "parse volume error " + json);
        }
        return info;
    }

    /**
     * Holder for one volume reading; -1 marks a value that was not parsed.
     */
    private class VolumeInfo {
        private int volumePercent = -1;
        private int volume = -1;
    }

    /**
     * Maps engine error codes 1 to 9 to fixed descriptions. Any other code yields "未知错误:" followed
     * by the number, e.g. 12 gives "未知错误:12", so the result is never null.
     */
    public String getErrorMessage(int errorCode) {
        String description = null;
        switch (errorCode) {
            case 1:
                description = "连接超时";
                break;
            case 2:
                description = "网络问题";
                break;
            case 3:
                description = "音频问题";
                break;
            case 4:
                description = "服务端错误";
                break;
            case 5:
                description = "其它客户端错误";
                break;
            case 6:
                description = "没有语音输入";
                break;
            case 7:
                description = "没有匹配的识别结果";
                break;
            case 8:
                description = "引擎忙";
                break;
            case 9:
                description = "权限不足";
                break;
            default:
                description = "未知错误:" + errorCode;
                break;

        }
        return description;
    }
}
