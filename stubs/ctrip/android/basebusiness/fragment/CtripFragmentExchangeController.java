package ctrip.android.basebusiness.fragment;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

/**
 * Stand-in for the host app's fragment switcher: adds a fragment over the activity's content
 * under a tag, and removes it by that tag.
 */
public class CtripFragmentExchangeController {
    public static void initFragment(FragmentManager fragmentManager, Fragment fragment, String tag) {
        fragmentManager.beginTransaction().add(android.R.id.content, fragment, tag).commitNowAllowingStateLoss();
    }

    public static void removeFragment(FragmentManager fragmentManager, String tag) {
        Fragment fragment = fragmentManager == null ? null : fragmentManager.findFragmentByTag(tag);
        if (fragment != null) {
            fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss();
        }
    }
}
