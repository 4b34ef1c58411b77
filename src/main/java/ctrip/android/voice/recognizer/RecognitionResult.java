/*
 * Parses the JSON params that the speech engine attaches to an event into candidate texts, a
 * result type and error fields, and answers which kind of event they describe. parseJson never
 * throws: when the JSON does not parse, errorCode keeps its default of -1, so hasError reports
 * true.
 */
package ctrip.android.voice.recognizer;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The params of one speech engine event: the candidate texts, the result type and the error fields.
 * Params that do not parse count as an error.
 */
public class RecognitionResult {
    public String[] results;
    public String rawJson;
    /**
     * Starts at -1 so that unparsable params count as an error. A parsed object without an "error"
     * key gets 0 from optInt, which counts as success.
     */
    public int errorCode = -1;
    public int subErrorCode = -1;
    public String description;
    private String resultType;

    public static RecognitionResult parseJson(String json) {
        RecognitionResult result = new RecognitionResult();
        result.rawJson = json;
        try {
            JSONObject jsonObject = new JSONObject(json);
            result.errorCode = jsonObject.optInt("error");
            result.subErrorCode = jsonObject.optInt("sub_error");
            result.description = jsonObject.optString("desc");
            result.resultType = jsonObject.optString("result_type");
            // When the key is absent, results stays null rather than becoming an empty array, so
            // readers must check it for null.
            JSONArray texts = jsonObject.optJSONArray("results_recognition");
            if (texts != null) {
                result.results = new String[texts.length()];
                for (int i = 0; i < texts.length(); i++) {
                    result.results[i] = texts.getString(i);
                }
            }
        } catch (Exception e) {
            Log.e("RecognitionResult", "parse error " + json);
        }
        return result;
    }

    public boolean hasError() {
        return errorCode != 0;
    }

    public boolean isFinalResult() {
        return "final_result".equals(resultType);
    }

    public boolean isPartialResult() {
        return "partial_result".equals(resultType);
    }

    public boolean isNluResult() {
        return "nlu_result".equals(resultType);
    }
}
