/*
 * PermissionsDispatcher here always passes isAlways false to the rationale callback.
 */
package ctrip.android.basebusiness.permission;

/**
 * Stand-in for the host app's permission callbacks.
 */
public interface PermissionListener {
    void onPermissionsGranted(int requestCode, int[] grantResults, String... permissions);

    void onPermissionsDenied(int requestCode, int[] grantResults, String... permissions);

    void onShowRequestPermissionRationale(int requestCode, boolean isAlways, String... permissions);

    void onPermissionsError(int requestCode, int[] grantResults, String message, String... permissions);
}
