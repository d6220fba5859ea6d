package com.eltenix.core.utils;

import android.content.Context;

public class ApplicationUtils {

    /**
     * The app's version name, or null when it is unknown.
     */
    public static String getApplicationVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return null;
        }
    }
}
