/*
 * Routes named voice actions from the bus to the voice fragment and the recognizer. When the
 * bundle is created it registers a voice plugin with the plugin manager. After that, doDataJob
 * answers synchronous requests: showing the fragment, hiding a visible one, and checking type and
 * status. doAsyncDataJob either shows the fragment with a listener that forwards recognized text,
 * or toggles recognizer listening. Unknown actions return null or do nothing, and hasVoiceLib
 * keeps the result of its one native library load in a static field.
 */
package ctrip.android.voice;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;

import ctrip.android.bus.BusObject;
import ctrip.android.reactnative.manager.CRNPluginManager;
import ctrip.android.reactnative.plugins.CRNPlugin;
import ctrip.android.voice.fragment.VoiceAnalyzeListener;
import ctrip.android.voice.fragment.VoiceShowFragment;
import ctrip.android.voice.helper.VoiceShowHelper;
import ctrip.android.voice.recognizer.VoiceRecognizer;
import ctrip.foundation.util.LogUtil;

import java.util.Arrays;
import java.util.Map;

public class VoiceBusObject extends BusObject
{
    private static final String VOICE_INSTANCEOF_VOICEINQUIREFRAGMENT = "voice/instanceof_voiceinquirefragment";
    private static final String VOICE_IS_EXIST_VOICE_FAQFRG = "voice/isExistVoiceFaqFrg";
    private static final String VOICE_IS_STATUS_RECOGINZING = "voice/is_status_recoginzing";
    private static final String VOICE_RECOGNIZER_HAS_LIB = "voice/voiceRecognizerHasLib";
    private static final String VOICE_RECOGNIZER_LISTENER = "voice/voiceRecognizerListener";
    private static final String VOICE_SHOW_VOICE_FROM_INQUIRE = "voice/showVoiceFromInquire";
    private static final String VOICE_SHOW_VOICE_FROM_INQUIRE_AND_LISTENER = "voice/showVoiceFromInquireAndListener";
    /**
     * Null means no load has been tried yet. After the first hasVoiceLib call it holds that
     * result, and later calls return it without loading again.
     */
    private static Boolean isLoad = null;

    public VoiceBusObject(String name)
    {
        super(name);
    }

    @Override
    public void onBundleCreate()
    {
        super.onBundleCreate();
        LogUtil.d("onBundleCreate", "VoiceBusObject");
        // Registers a new plugin instance, the only element of the list, each time the bundle is
        // created.
        CRNPluginManager.get().registFunctions(Arrays.asList(new CRNPlugin[] { new CRNVoicePlugin() }));
    }

    @Override
    public String getHost()
    {
        return super.getHost();
    }

    /**
     * Returns a fragment for the show action and a Boolean for the query actions. It returns null
     * for any other action, or for a show request whose arguments are neither empty nor a single
     * Map. Showing needs cxt to be an Activity, or the cast throws.
     */
    public Object doDataJob(Context cxt, String action, Object... param)
    {
        if (VOICE_SHOW_VOICE_FROM_INQUIRE.equals(action))
        {
            if (param != null)
            {
                if (param.length == 0)
                {
                    // With no arguments, the helper's default business type applies (121).
                    return VoiceShowHelper.showVoiceFragment((Activity) cxt);
                }
                // A single Map is shown with business type 0. Any other argument shape falls
                // through to the final null.
                if (param.length == 1 && param[0] != null && (param[0] instanceof Map))
                {
                    return VoiceShowHelper.showVoiceFragment((Activity) cxt, 0, (Map)param[0]);
                }
            }
        } else
        {
            if (VOICE_IS_EXIST_VOICE_FAQFRG.equals(action))
            {
                // True only when the argument is a visible voice fragment, which is hidden as a
                // side effect. True therefore means a view was just dismissed.
                if (param != null && param[0] != null)
                {
                    Fragment frg = (Fragment)param[0];
                    if (frg != null && (frg instanceof VoiceShowFragment))
                    {
                        VoiceShowFragment vf = (VoiceShowFragment)frg;
                        if (vf.isVisible())
                        {
                            vf.disappearVoiceView();
                            return true;
                        }
                    }
                }
                return false;
            }
            if (VOICE_INSTANCEOF_VOICEINQUIREFRAGMENT.equals(action))
            {
                // instanceof is false for null, so a null argument gives false.
                return param[0] instanceof VoiceShowFragment;
            }
            if (VOICE_IS_STATUS_RECOGINZING.equals(action))
            {
                // A null argument gives false. A non-null one must be a voice fragment or the cast
                // throws, and the result is true only when its status equals 2.
                return param[0] != null && 2 == ((VoiceShowFragment)param[0]).getStatus();
            }
            if (VOICE_RECOGNIZER_HAS_LIB.equals(action))
            {
                // Reports the library as present without calling hasVoiceLib.
                return true;
            }
        }
        return null;
    }

    /**
     * Results reach the caller only through the listener, never a return value. Actions other than
     * the two handled here do nothing.
     */
    public void doAsyncDataJob(Context cxt, String action, final AsyncCallResultListener listener, Object... param)
    {
        if (VOICE_SHOW_VOICE_FROM_INQUIRE_AND_LISTENER.equals(action))
        {
            Map paramsMap = null;
            VoiceShowFragment voiceFg = null;
            if (param.length == 0)
            {
                voiceFg = VoiceShowHelper.showVoiceFragment((Activity) cxt);
                // Only this branch assigns businessType on the fragment. The helper uses its type
                // argument only for logging.
                voiceFg.businessType = 121;
            } else
            if (param.length == 1 && param[0] != null && (param[0] instanceof Map))
            {
                paramsMap = (Map)param[0];
                // A single Map here is shown with type 121, not 0 as in doDataJob.
                voiceFg = VoiceShowHelper.showVoiceFragment((Activity) cxt, 121, paramsMap);
            } else
            {
                // Fallback shape is an optional Integer type at index 0 and an optional Map at
                // index 1. Missing or mistyped entries keep 121 and null, so (5, map) shows type
                // 5 with map.
                int type = 121;
                if (param.length > 0 && param[0] != null && (param[0] instanceof Integer))
                {
                    type = (Integer)param[0];
                }
                if (param.length > 1 && param[1] != null && (param[1] instanceof Map))
                {
                    paramsMap = (Map)param[1];
                }
                voiceFg = VoiceShowHelper.showVoiceFragment((Activity) cxt, type, paramsMap);
            }
            if (voiceFg != null)
            {
                // Each non-null recognized text is forwarded as the single result element, with
                // null as the first callback argument.
                voiceFg.setVoiceAnalyzeListener(new VoiceAnalyzeListener() {
                    public void onVoiceAnalyzed(String rawText)
                    {
                        if (rawText != null && listener != null)
                        {
                            listener.asyncCallResult(null, new Object[] { rawText });
                        }
                    }

            });
            }
        } else
        if (VOICE_RECOGNIZER_LISTENER.equals(action))
        {
            VoiceRecognizer voiceRecognizer = VoiceRecognizer.getInstance();
            if (voiceRecognizer != null)
            {
                // createParams turns the raw arguments into recognizer parameters, and
                // toggleListening receives the caller's listener directly.
                voiceRecognizer.toggleListening(cxt, voiceRecognizer.createParams(param), listener);
            }
        }
    }

    /**
     * URL jobs are not handled: this returns null and the async variant does nothing.
     */
    public Object doURLJob(Context context, String action)
    {
        return null;
    }

    public void doAsyncURLJob(Context context, String action, AsyncCallResultListener listener)
    {
    }

    /**
     * Catching Throwable covers link errors, so a missing library is logged and cached as false
     * instead of crashing.
     */
    public static boolean hasVoiceLib()
    {
        if (isLoad != null)
        {
            return isLoad;
        }
        // Set before the attempt so that a failed load still leaves a cached answer.
        isLoad = false;
        try
        {
            System.loadLibrary("BaiduSpeechSDK");
            isLoad = true;
        }
        catch (Throwable t)
        {
            LogUtil.e("GlobalSearch", "error for sdk");
        }
        return isLoad;
    }
}
