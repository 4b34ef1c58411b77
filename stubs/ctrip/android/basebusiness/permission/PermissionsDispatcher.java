/*
 * Checks held permissions, then rationale, then asks the platform; the answer must come back
 * through onRequestPermissionsResult, which reports empty results as an error and any ungranted
 * one as a denial.
 */
package ctrip.android.basebusiness.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;

/**
 * Stand-in for the host app's permission requests: asks the platform and hands the answers to a
 * PermissionListener.
 */
public class PermissionsDispatcher {
    public static void checkPermissionsByFragment(Fragment fragment, int requestCode, PermissionListener listener, String... permissions) {
        if (PermissionUtils.hasSelfPermissions(fragment.getActivity(), permissions)) {
            listener.onPermissionsGranted(requestCode, new int[permissions.length], permissions);
            return;
        }
        for (String permission : permissions) {
            if (fragment.shouldShowRequestPermissionRationale(permission)) {
                listener.onShowRequestPermissionRationale(requestCode, false, permissions);
                return;
            }
        }
        requestPermissionsByFragment(fragment, requestCode, permissions);
    }

    public static void requestPermissionsByFragment(Fragment fragment, int requestCode, String... permissions) {
        fragment.requestPermissions(permissions, requestCode);
    }

    public static void requestPermissions(Activity activity, int requestCode, String... permissions) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, PermissionListener listener) {
        if (grantResults == null || grantResults.length == 0) {
            listener.onPermissionsError(requestCode, grantResults, "no result", permissions);
            return;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                listener.onPermissionsDenied(requestCode, grantResults, permissions);
                return;
            }
        }
        listener.onPermissionsGranted(requestCode, grantResults, permissions);
    }
}
