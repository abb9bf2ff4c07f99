/*
 * Reads one meta-data entry from the manifest of the named package and returns it as text.
 * String.valueOf turns a non-string value such as an integer 5 into "5". The result is null for an
 * unknown package, absent meta-data or a missing key.
 */
package org.quatetix.library.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public class ManifestUtil {
    public static String getMetaValue(Context context, String packageName, String metaName) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_META_DATA);
            Object value = appInfo.metaData != null ? appInfo.metaData.get(metaName) : null;
            return value != null ? String.valueOf(value) : null;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
