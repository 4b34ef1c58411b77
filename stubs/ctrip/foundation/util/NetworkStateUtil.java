package ctrip.foundation.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import ctrip.base.component.CtripBaseApplication;

/**
 * Stand-in for the host's network check: whether the platform reports a connected network.
 */
public class NetworkStateUtil {
    public static boolean checkNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) CtripBaseApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
