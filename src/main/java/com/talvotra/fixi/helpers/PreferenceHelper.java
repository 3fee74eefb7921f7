/*
 * Each call looks up the private "FixiPreferences" file through the application context and reads
 * or writes one key. Writes use apply, so the value is visible to reads at once and is written to
 * disk in the background. deletePreference empties every key at once, in the same way.
 */
package com.talvotra.fixi.helpers;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvotra.fixi.application.FixiApplication;

/**
 * Static access to the app's own preferences file. Absent keys read as null, -1 or false.
 */
public class PreferenceHelper {

    private static final String PREFERENCES_NAME = "FixiPreferences";

    private static SharedPreferences getPreferences() {
        // FixiApplication's context must be available before any method here is called.
        return FixiApplication.getFixiApplicationContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    public static String getString(String key) {
        return getPreferences().getString(key, null);
    }

    public static void putString(String key, String value) {
        // apply returns before the disk write finishes, and a read straight after still sees the
        // new value.
        getPreferences().edit().putString(key, value).apply();
    }

    public static boolean getBoolean(String key) {
        return getPreferences().getBoolean(key, false);
    }

    public static void putBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public static int getInteger(String key) {
        // A stored -1 cannot be told apart from an absent key, and the same holds for getLong
        // below.
        return getPreferences().getInt(key, -1);
    }

    public static void putInteger(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    public static long getLong(String key) {
        return getPreferences().getLong(key, -1);
    }

    public static void putLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    /**
     * Clears every key of the file.
     */
    public static void deletePreference() {
        getPreferences().edit().clear().apply();
    }
}
