/*
 * Routes by the text before the first slash; no slash or no registered host gives null, and async
 * calls are dropped.
 */
package ctrip.android.bus;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host app's bus: routes "host/action" calls to the BusObject registered under
 * that host.
 */
public class Bus {
    private static final Map<String, BusObject> busObjects = new HashMap<>();

    public static void register(BusObject busObject) {
        busObjects.put(busObject.getHost(), busObject);
    }

    public static Object callData(Context context, String action, Object... params) {
        BusObject busObject = find(action);
        return busObject == null ? null : busObject.doDataJob(context, action, params);
    }

    public static void asyncCallData(Context context, String action, BusObject.AsyncCallResultListener listener, Object... params) {
        BusObject busObject = find(action);
        if (busObject != null) {
            busObject.doAsyncDataJob(context, action, listener, params);
        }
    }

    private static BusObject find(String action) {
        int slash = action == null ? -1 : action.indexOf('/');
        return slash < 0 ? null : busObjects.get(action.substring(0, slash));
    }
}
