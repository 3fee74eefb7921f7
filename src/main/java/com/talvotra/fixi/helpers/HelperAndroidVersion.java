/*
 * Reads the platform API level and this app's package version. When the package info cannot be
 * read, it falls back to -1 for the code and an empty name. Both values are formatted through
 * NewsItem for display.
 */
package com.talvotra.fixi.helpers;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.talvotra.fixi.models.NewsItem;

public class HelperAndroidVersion {

    public static int getAndroidVersion() {
        return Build.VERSION.SDK_INT;
    }

    public static boolean isBeforeHoneyComb() {
        // Honeycomb is API level 11, so this returns true only on levels 1 to 10.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB;
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Returns -1 when the package info cannot be read.
        return info == null ? -1 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : info.versionName;
    }

    /**
     * Version name and code, e.g. "1.2 (34)", in the release notes' format.
     */
    public static String getVerboseVersion(Context context) {
        // When the package info is missing, the name is empty and the code part is "-1".
        return NewsItem.formatVersionAndBuild(getVersionName(context), String.valueOf(getVersionCode(context)));
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            // Flag 0 asks for the basic package fields, which include versionCode and versionName.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
