// Stand-in for the Crashlytics SDK (not the real SDK): accepts the calls, sends nothing.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void setString(String key, String value) {
    }

    public static void setUserEmail(String email) {
    }

    public static void setUserName(String name) {
    }
}
