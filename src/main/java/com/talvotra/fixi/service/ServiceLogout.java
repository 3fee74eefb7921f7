/*
 * Logs out on the IntentService worker thread in this order: it unregisters push notifications
 * using the stored user id and registration id, deletes the local database, runs the shared
 * logged-out cleanup, and then marks the device as having an existing user.
 */
package com.talvotra.fixi.service;

import android.app.IntentService;
import android.content.Intent;

import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.HelperLoggedOut;
import com.talvotra.fixi.helpers.HelperNotification;
import com.talvotra.fixi.helpers.PreferenceHelper;

/**
 * 
 *	Service class for logout from application
 *
 */
public class ServiceLogout extends IntentService {

	public ServiceLogout() {
		this("Fixi");
	}

	public ServiceLogout(String name) {
		super(name);
	}

	@Override
	protected void onHandleIntent(Intent _intent) {
		HelperNotification.unRegisterToNotificationHubAsync(this,
				String.valueOf(PreferenceHelper.getInteger("PREFERECE_USER_ID")),
				PreferenceHelper.getString("gsmRegistrationID"));

		((FixiApplication) FixiApplication.getFixiApplicationContext()).getDbHelperInstance().delete();
		HelperLoggedOut.afterLoggedOut();
		PreferenceHelper.putBoolean("PREFERENCE_IS_EXISTING_USER", true);
	}

}
