package com.talvotra.fixi.helpers;

import android.app.Activity;
import android.content.Intent;

import com.talvotra.fixi.service.SettingService;

public class HelperSettings {
    /**
     * convenient method to fetch the user settings status from server
     *
     * @param activity may be any activity from where this service is being called
     */
    public static void fetchUserSettings(Activity activity, int userId) {
        //fetch the current setting only if user logged-in
        if (HelperLogin.isLoggedIn()) {
            //check for network availability and allow only if the device shows online
            if (NetworkHelper.isOnline(activity)) {
                // When not logged in this method does nothing at all. When offline it only shows a
                // toast, and the request is not kept for later.
                Intent service = SettingService.getReadSettingsIntent(activity, userId);
                activity.startService(service);
            } else {
                NetworkHelper.noNetworkToast(activity);
            }
        }
    }

    /**
     * convenient method to post the user settings status to the server
     *
     * @param activity may be any activity from where this service is being called
     */
    public static void uploadUserSettings(Activity activity,
                                          int userId,
                                          boolean statusOwnIssue,
                                          boolean commentOwnIssue,
                                          boolean supportOwnIssue,
                                          boolean newIssueInNeighbourhood) {
        //post the settings update only if user logged-in
        if (HelperLogin.isLoggedIn()) {
            //check for network availability and allow only if the device shows online
            if (NetworkHelper.isOnline(activity)) {
                // All four flags are sent in one request. The same login and network rules apply
                // as in fetchUserSettings.
                Intent service = SettingService.getWriteSettingsIntent(activity,
                        userId, statusOwnIssue, commentOwnIssue,
                        supportOwnIssue, newIssueInNeighbourhood);
                activity.startService(service);
            } else {
                NetworkHelper.noNetworkToast(activity);
            }
        }
    }
}
