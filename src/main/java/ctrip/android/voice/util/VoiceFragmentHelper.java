/*
 * Opens the voice overlay fragment on a support FragmentActivity. Both methods put the target page
 * into a Bundle, create the fragment through VoiceSupernatantFragment.getInstance and attach it
 * through CtripFragmentExchangeController under the same tag. The second method also nests the
 * caller's map as a Bundle of strings. The Activity is cast to FragmentActivity, so any other
 * Activity type throws ClassCastException.
 */
package ctrip.android.voice.util;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import ctrip.android.basebusiness.fragment.CtripFragmentExchangeController;
import ctrip.android.voice.fragment.VoiceSupernatantFragment;
import ctrip.foundation.util.StringUtil;

import java.util.Map;

public class VoiceFragmentHelper {

    public static VoiceSupernatantFragment showVoiceFragment(Activity activity, int skipToVoicePage) {
        Bundle bundle = new Bundle();
        bundle.putInt("key_skip_to_voice_page", skipToVoicePage);
        VoiceSupernatantFragment fragment = VoiceSupernatantFragment.getInstance(bundle);
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        CtripFragmentExchangeController.initFragment(fragmentManager, fragment, "VoiceSupernatantFragment");
        return fragment;
    }

    public static VoiceSupernatantFragment showVoiceFragmentWithParams(Activity activity, int skipToVoicePage, Map<String, String> gsParams) {
        Bundle bundle = new Bundle();
        bundle.putInt("key_skip_to_voice_page", skipToVoicePage);
        // A null or empty map adds no nested bundle, so the fragment finds the key absent rather
        // than holding an empty bundle.
        if (gsParams != null && gsParams.size() > 0) {
            Bundle gsUrlBundle = new Bundle();
            for (Map.Entry<String, String> entity : gsParams.entrySet()) {
                String key = entity.getKey();
                String value = entity.getValue();
                // Entries with a null or empty key are dropped, while null values are still
                // stored.
                if (!StringUtil.emptyOrNull(key)) {
                    gsUrlBundle.putString(key, value);
                }
            }
            bundle.putBundle("key_skip_to_voice_gs_url", gsUrlBundle);
        }
        VoiceSupernatantFragment fragment = VoiceSupernatantFragment.getInstance(bundle);
        FragmentManager fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        CtripFragmentExchangeController.initFragment(fragmentManager, fragment, "VoiceSupernatantFragment");
        return fragment;
    }


}
