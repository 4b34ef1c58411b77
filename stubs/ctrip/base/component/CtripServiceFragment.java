package ctrip.base.component;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

/**
 * Stand-in for the host app's base fragment: a page code for its logs and a way to remove itself.
 */
public class CtripServiceFragment extends Fragment {
    protected String PageCode;
    protected FragmentActivity mCtripBaseActivity;

    public void dismissSelf() {
        if (getFragmentManager() != null) {
            getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
        }
    }
}
