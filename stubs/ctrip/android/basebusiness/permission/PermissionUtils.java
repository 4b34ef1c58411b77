/*
 * Grants only if every permission is granted; an empty array returns true.
 */
package ctrip.android.basebusiness.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

/**
 * Stand-in for the host app's permission checks, asked of the platform.
 */
public class PermissionUtils {
    public static boolean hasSelfPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
