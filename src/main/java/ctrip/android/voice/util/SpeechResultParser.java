/*
 * Extracts the recognized text from one JSON result string of the speech SDK. It walks an array of
 * entries and appends the text of the first item in each entry. Any parse error is swallowed and
 * the text appended so far is returned, so malformed input yields an empty or partial string
 * rather than an exception.
 */
package ctrip.android.voice.util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SpeechResultParser {

    public static String parseResultText(String json) {
        StringBuffer ret = new StringBuffer();
        try {
            JSONTokener tokener = new JSONTokener(json);
            JSONObject joResult = new JSONObject(tokener);

            JSONArray entries = joResult.getJSONArray("");
            for (int i = 0; i < entries.length(); i++) {
                JSONArray items = entries.getJSONObject(i).getJSONArray("");
                // only the first item of each entry is used
                if (items.length() > 0) {
                    String str = items.getJSONObject(0).getString("");
                    ret.append(str);
                }
            }
        } catch (Exception e) {
        }
        return ret.toString();
    }

}
