// Stand-in for the maker's tools library (com.lib.customtools), which no registry serves.
package com.lib.customtools;

import android.content.Context;
import android.content.pm.PackageManager;

public class CustomTools {

    /**
     * The app's own version code, 0 when the package manager does not know it.
     */
    public static int get_version_code(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
