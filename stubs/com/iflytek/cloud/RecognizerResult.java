package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek SDK's recognition result: its JSON text.
 */
public class RecognizerResult {
    private final String resultString;

    public RecognizerResult(String resultString) {
        this.resultString = resultString;
    }

    public String getResultString() {
        return resultString;
    }
}
