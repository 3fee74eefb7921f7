package com.talvotra.fixi.helpers;

import android.text.TextUtils;

import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.facebook.Session;

/**
 * Utility class to save the data's temporally
 * during log out to retain the application status
 */
public class HelperLoggedOut {

    /**
     * These hold the home address while afterLoggedOut wipes the preferences.
     */
    private static boolean isMunicipalityDetected = false;
    private static String HOME_LAT = null;
    private static String HOME_LONG = null;
    private static String HOME_ADDR_LINE = null;
    private static String HOME_ADDR_ZIP = null;
    private static String HOME_ADDR_CITY = null;
    private static String HOME_ADDR_COUNTRY = null;

    /**
     * clears the stored preferences and cached files after log out,
     * keeping the detected municipality and home address
     */
    public static void afterLoggedOut() {
        //check municipality detected and keep the home address values
        isMunicipalityDetected = false;
        if (PreferenceHelper.getBoolean("PREFERENCE_IS_MUNICIPALITY_DETECTED")) {
            isMunicipalityDetected = true;
            saveMunicipalityPreferences();
        }

        // Order matters here. Values are copied out before this wipe and written back after it,
        // otherwise the home address would be lost.
        PreferenceHelper.deletePreference();
        if (isMunicipalityDetected) {
            setMunicipalityPreferences();
        }
        //set to true after log out
        PreferenceHelper.putBoolean("prefernce_cleared", true);
        // These flags are written after the wipe so that they survive it.
        PreferenceHelper.putBoolean("PREFERENCE_IS_EXISTING_USER", true);

        //remove cached media file
        HelperCachedFolder.removeCachedFiles();
        //close and clear the facebook session
        Session session = Session.getActiveSession();
        if (session != null) {
            session.closeAndClearTokenInformation();
        }

        //call log-out API
        {
            // The logout request is sent last, after local data and the facebook session are
            // cleared.
            AuthService.getSingleTon(FixiApplication.getFixiApplicationContext()).logout(true);
        }
    }

    /**
     * Missing or empty coordinates are stored as "0" so the restored keys always hold a value.
     * Address fields are copied as they are.
     */
    private static void saveMunicipalityPreferences() {
        //save home address
        if (!TextUtils.isEmpty(PreferenceHelper.getString("HOME_LAT"))) {
            HOME_LAT = PreferenceHelper.getString("HOME_LAT");
        } else {
            HOME_LAT = "0";
        }
        if (!TextUtils.isEmpty(PreferenceHelper.getString("HOME_LONG"))) {
            HOME_LONG = PreferenceHelper.getString("HOME_LONG");
        } else {
            HOME_LONG = "0";
        }
        HOME_ADDR_LINE = PreferenceHelper.getString("home_address_line");
        HOME_ADDR_ZIP = PreferenceHelper.getString("home_address_zip");
        HOME_ADDR_CITY = PreferenceHelper.getString("home_address_city");
        HOME_ADDR_COUNTRY = PreferenceHelper.getString("home_address_country");

    }

    /**
     * This also sets the detected flag again, because the wipe removed it.
     */
    private static void setMunicipalityPreferences() {
        //set municipality back to initial values
        PreferenceHelper.putBoolean("PREFERENCE_IS_MUNICIPALITY_DETECTED", true);

        //set home address
        if (!TextUtils.isEmpty(HOME_LAT)) {
            PreferenceHelper.putString("HOME_LAT", HOME_LAT);
        } else {
            PreferenceHelper.putString("HOME_LAT", "0");
        }
        if (!TextUtils.isEmpty(HOME_LONG)) {
            PreferenceHelper.putString("HOME_LONG", HOME_LONG);
        } else {
            PreferenceHelper.putString("HOME_LONG", "0");
        }
        PreferenceHelper.putString("home_address_line", HOME_ADDR_LINE);
        PreferenceHelper.putString("home_address_zip", HOME_ADDR_ZIP);
        PreferenceHelper.putString("home_address_city", HOME_ADDR_CITY);
        PreferenceHelper.putString("home_address_country", HOME_ADDR_COUNTRY);
    }
}
