package ctrip.android.reactnative.manager;

import android.app.Activity;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReadableMap;

import ctrip.android.reactnative.plugins.CRNPlugin;
import ctrip.android.reactnative.plugins.CRNPluginMethod;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host's plugin manager: keeps the registered plugins and, as the host's script
 * bridge does, calls a plugin's @CRNPluginMethod method by plugin and method name.
 */
public class CRNPluginManager {
    private static final CRNPluginManager instance = new CRNPluginManager();
    private final Map<String, CRNPlugin> plugins = new HashMap<>();

    public static CRNPluginManager get() {
        return instance;
    }

    public void registFunctions(List<CRNPlugin> functions) {
        for (CRNPlugin plugin : functions) {
            plugins.put(plugin.getPluginName(), plugin);
        }
    }

    public boolean callFunction(Activity activity, String pluginName, String methodName, ReadableMap params, Callback callback) throws Exception {
        CRNPlugin plugin = plugins.get(pluginName);
        if (plugin == null) {
            return false;
        }
        for (Method method : plugin.getClass().getMethods()) {
            CRNPluginMethod pluginMethod = method.getAnnotation(CRNPluginMethod.class);
            if (pluginMethod != null && pluginMethod.value().equals(methodName)) {
                method.invoke(plugin, activity, pluginName + "." + methodName, params, callback);
                return true;
            }
        }
        return false;
    }
}
