package ctrip.android.http;

import okhttp3.Response;

/**
 * Stand-in for the host's HTTP response: wraps OkHttp's response.
 */
public class CtripHttpResponse {
    private final Response response;

    public CtripHttpResponse(Response response) {
        this.response = response;
    }

    public Response getResponse() {
        return response;
    }
}
