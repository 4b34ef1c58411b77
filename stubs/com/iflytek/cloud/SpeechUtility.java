package com.iflytek.cloud;

import android.content.Context;

/**
 * Stand-in for the iFlytek SDK's set-up call; the stand-in needs no app id.
 */
public class SpeechUtility {
    private static SpeechUtility utility;

    public static synchronized SpeechUtility createUtility(Context context, String params) {
        if (utility == null) {
            utility = new SpeechUtility();
        }
        return utility;
    }
}
