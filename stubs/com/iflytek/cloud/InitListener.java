package com.iflytek.cloud;

/**
 * Stand-in for the iFlytek SDK's init callback.
 */
public interface InitListener {
    void onInit(int code);
}
