/*
 * Checks whether the calling process, or the app itself, holds every permission given. It stops at
 * the first denied one and logs it.
 */
package org.quatetix.library.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

public class PermissionUtil {
    /**
     * 判断是否有权限
     */
    public static boolean hasPermission(Context context, String... permissions) {
        // With no permissions passed, the loop is skipped and the result is true.
        for (String permission : permissions) {
            if (context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_DENIED) {
                Log.w("Permission Check", "lack of permission: " + permission);
                return false;
            }
        }

        return true;
    }
}
