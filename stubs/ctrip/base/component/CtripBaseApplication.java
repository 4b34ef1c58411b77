package ctrip.base.component;

import android.app.Application;

/**
 * Stand-in for the host app's Application, reachable from anywhere through getInstance().
 */
public class CtripBaseApplication extends Application {
    private static CtripBaseApplication instance;

    public static CtripBaseApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }
}
