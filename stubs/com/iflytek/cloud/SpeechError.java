package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek SDK's error: a code and its description.
 */
public class SpeechError {
    private final int errorCode;
    private final String description;

    public SpeechError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description + " (" + errorCode + ")";
    }
}
