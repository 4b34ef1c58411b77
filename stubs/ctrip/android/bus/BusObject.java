package ctrip.android.bus;

import android.content.Context;

/**
 * Stand-in for the host app's bus object: one bundle's entry point, registered with Bus under its
 * host name and called with "host/action" strings.
 */
public abstract class BusObject {
    public interface AsyncCallResultListener {
        void asyncCallResult(String resultCode, Object... params);
    }

    private final String host;

    public BusObject(String host) {
        this.host = host;
    }

    public String getHost() {
        return host;
    }

    public void onBundleCreate() {
    }

    public abstract Object doDataJob(Context context, String action, Object... params);

    public abstract void doAsyncDataJob(Context context, String action, AsyncCallResultListener listener, Object... params);

    public abstract Object doURLJob(Context context, String url);

    public abstract void doAsyncURLJob(Context context, String url, AsyncCallResultListener listener);
}
