package ctrip.android.reactnative.plugins;

/**
 * Stand-in for the host's React Native plugin type: a named set of @CRNPluginMethod methods.
 */
public interface CRNPlugin {
    String getPluginName();
}
