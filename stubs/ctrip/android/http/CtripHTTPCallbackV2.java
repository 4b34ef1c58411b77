package ctrip.android.http;

import java.io.IOException;

/**
 * Stand-in for the host's HTTP callback.
 */
public interface CtripHTTPCallbackV2 {
    void onFailure(CtripHttpFailure failure);

    void onResponse(CtripHttpResponse response) throws IOException;
}
