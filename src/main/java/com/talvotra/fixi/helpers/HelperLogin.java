package com.talvotra.fixi.helpers;

public class HelperLogin {

    /**
     * returns true if user logged in already
     * otherwise returns false
     */
    public static boolean isLoggedIn() {
        // Only the "logged_in" preference is consulted, and no server check is made.
        if (PreferenceHelper.getBoolean("logged_in"))
            return true;
        return false;
    }
}
