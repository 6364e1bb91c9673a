/*
 * Reads the version code and version name of the package behind ContextHolder's context, using
 * PackageManager.getPackageInfo. When no context is available, both methods log an error and
 * return 0 or null. An exception during the lookup is swallowed.
 */
package jp.co.midavex.core;

import android.content.pm.PackageManager;

public class AppVersion extends AppContextHelper {

	public static int getVersionCode() {
        int verCode = 0;

        if (ContextHolder.isAvailable() == false) {
            Logger.error(AppVersion.class, "getVersionCode", "failed to get context.");
        } else {
            // Once a context exists, -1 marks a failed lookup, so callers can tell it apart from
            // the 0 returned when there is no context.
            verCode = -1;
            try {
                verCode = ContextHolder.getContext().getPackageManager().getPackageInfo(ContextHolder.getContext().getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
            } catch (Exception e) {}
        }
        return verCode;
    }

    public static String getVersionName() {
        String ret = null;

        if (ContextHolder.isAvailable() == false) {
            Logger.error(AppVersion.class, "getVersionName", "failed to get context.");
        } else {
            try {
                ret = ContextHolder.getContext().getPackageManager().getPackageInfo(ContextHolder.getContext().getPackageName(), PackageManager.GET_ACTIVITIES).versionName;
            } catch (Exception e) {}
        }
        return ret;
    }
}
