/*
 * Callbacks run on an OkHttp worker thread, and the response is closed when onResponse returns, so
 * the body must be read there; a redirect swaps only scheme, host and port.
 */
package ctrip.android.http;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Stand-in for the host's HTTP client: an asynchronous GET with OkHttp. The system property
 * "ctrip.http.host" (for example http://127.0.0.1:8080) sends every request to that server instead
 * of the host that the URL names.
 */
public class CtripHTTPClientV2 {
    public static final String HOST_SETTING = "ctrip.http.host";
    private static final CtripHTTPClientV2 instance = new CtripHTTPClientV2();
    private final OkHttpClient client = new OkHttpClient();

    public static CtripHTTPClientV2 getInstance() {
        return instance;
    }

    public void asyncGetWithTimeout(String url, Map<String, String> headers, final CtripHTTPCallbackV2 callback, int timeout) {
        Request.Builder builder = new Request.Builder().url(redirect(url));
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        OkHttpClient timed = client.newBuilder().callTimeout(timeout, TimeUnit.MILLISECONDS).build();
        timed.newCall(builder.build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(new CtripHttpFailure());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    callback.onResponse(new CtripHttpResponse(response));
                } finally {
                    response.close();
                }
            }
        });
    }

    private static HttpUrl redirect(String url) {
        HttpUrl target = HttpUrl.get(url);
        String host = System.getProperty(HOST_SETTING);
        if (host == null || host.isEmpty()) {
            return target;
        }
        HttpUrl server = HttpUrl.get(host);
        return target.newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build();
    }
}
