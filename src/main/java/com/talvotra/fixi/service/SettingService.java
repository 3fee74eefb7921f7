/*
 * Reads or writes the user's four notification settings against the backend and mirrors them into
 * preferences. Callers build an intent with getWriteSettingsIntent or getReadSettingsIntent.
 * onHandleIntent ignores the intent unless the user id is positive. A read fetches the server row
 * and copies it into preferences; a write sends the new values and stores them locally only once
 * the server reports success. Whenever values are stored, an action_settings_changed broadcast is
 * sent.
 */
package com.talvotra.fixi.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonQueryCallback;

/**
 * 
 * Service class for reading user settings from server or writing them to server, saving them in Preference file
 * 
 *
 */
public class SettingService extends IntentService {

	/**
	 * Operation codes carried under EXTRA_OPERATION_TYPE; an intent without that extra is treated
	 * as a read.
	 */
	public static final int OPERATION_TYPE_INSERT = 2;
	public static final int OPERATION_TYPE_READ = 1;
	public static final String EXTRA_OPERATION_TYPE = "extra_operation_type";
	/**
	 * Overwritten on every intent, so it only holds the last operation handled.
	 */
	private int operationType = OPERATION_TYPE_READ;

	
	/**
	 * Intent object to write settings in server
	 * @param _context
	 * @param userID
	 * @param changeStatusOfOwnIssue
	 * @param commentOwnIssue
	 * @param supportOwnIssue
	 * @param newIssueInNeighbourhood
	 * @return
	 */
	public static Intent getWriteSettingsIntent(Context _context, int userID, boolean changeStatusOfOwnIssue,
			boolean commentOwnIssue, boolean supportOwnIssue, boolean newIssueInNeighbourhood) {

		Intent writeSettings = new Intent(_context, SettingService.class);
		Bundle bundle = new Bundle();
		// The extra keys for the four flags and the user id are the same strings as the preference
		// keys that saveSettingsInPreference writes.
		bundle.putInt(EXTRA_OPERATION_TYPE, OPERATION_TYPE_INSERT);
		bundle.putBoolean("PREFERECE_CHANGESTATUSOFOWNISSUE", changeStatusOfOwnIssue);
		bundle.putBoolean("PREFERECE_COMMENTOWNISSUE", commentOwnIssue);
		bundle.putBoolean("PREFERECE_SUPPORTOWNISSUE", supportOwnIssue);
		bundle.putBoolean("PREFERECE_NEWISSUEINNEIGHBOURHOOD", newIssueInNeighbourhood);
		bundle.putInt("PREFERECE_USER_ID", userID);
		writeSettings.putExtras(bundle);
		return writeSettings;

	}

	/**
	 * intent object for read user settings
	 * 
	 * @param _context
	 * @param userId
	 * @return
	 */
	public static Intent getReadSettingsIntent(Context _context, int userId) {

		Bundle bundle = new Bundle();
		bundle.putInt(EXTRA_OPERATION_TYPE, SettingService.OPERATION_TYPE_READ);
		bundle.putInt("PREFERECE_USER_ID", userId);
		Intent readSettings = new Intent(_context, SettingService.class);
		readSettings.putExtras(bundle);
		return readSettings;
	}

	public SettingService() {
		super("Fixi");
	}

	@Override
	protected void onHandleIntent(Intent _intent) {

		Bundle bundle = _intent.getExtras();
		final int userId = bundle.getInt("PREFERECE_USER_ID");
		// A missing user id reads as 0, and any non-positive id drops the request with no server
		// call and no broadcast.
		if (userId > 0) {
			operationType = bundle.getInt(EXTRA_OPERATION_TYPE, OPERATION_TYPE_READ);
			final AuthService mAuthService = ((FixiApplication) getApplication()).getAuthService();

			if (operationType == OPERATION_TYPE_READ) {
				mAuthService.readSettings(userId, new TableJsonQueryCallback() {

					@Override
					public void onCompleted(JsonElement _jsonElement, Exception _exception,
							ServiceFilterResponse _response) {
						if (AzureApiResponseHelper.isResponseValid(FixiApplication.getFixiApplicationContext(),
								_response, _exception) && _jsonElement != null) {
							JsonArray jArray = _jsonElement.getAsJsonArray();

							// Only the first row is used; an empty array leaves preferences
							// untouched.
							if (jArray.size() > 0) {
								JsonObject jObj = jArray.get(0).getAsJsonObject();

								// getAsBoolean is called on each of the four fields, so the server
								// row must carry all of them.
								boolean changeStatusOfOwnIssue = jObj.get("changeStatusOfOwnIssue").getAsBoolean();
								boolean commentOwnIssue = jObj.get("commentOwnIssue").getAsBoolean();
								boolean supportOwnIssue = jObj.get("supportOwnIssue").getAsBoolean();
								boolean newIssueInNeighbourhood = jObj.get("newIssueInNeighbourhood").getAsBoolean();

								// When PREFERECE_SETTINGS_CHANGED is true the server values are
								// dropped, so a read does not overwrite a setting already changed
								// on the device.
								boolean isSettingsAlreadyChanged = PreferenceHelper
										.getBoolean("PREFERECE_SETTINGS_CHANGED");
								if (!isSettingsAlreadyChanged)
									saveSettingsInPreference(changeStatusOfOwnIssue, commentOwnIssue, supportOwnIssue,
											newIssueInNeighbourhood);

							}

						} else if (_exception != null) {
							_exception.printStackTrace();
						}
					}
				});

			} else if (operationType == OPERATION_TYPE_INSERT) {

				final boolean changeStatusOfOwnIssue = bundle.getBoolean("PREFERECE_CHANGESTATUSOFOWNISSUE");
				final boolean commentOwnIssue = bundle.getBoolean("PREFERECE_COMMENTOWNISSUE");
				final boolean supportOwnIssue = bundle.getBoolean("PREFERECE_SUPPORTOWNISSUE");
				final boolean newIssueInNeighbourhood = bundle.getBoolean("PREFERECE_NEWISSUEINNEIGHBOURHOOD");

				mAuthService.updateSettings(userId, changeStatusOfOwnIssue, commentOwnIssue, supportOwnIssue,
						newIssueInNeighbourhood, new ApiJsonOperationCallback() {

							@Override
							public void onCompleted(JsonElement _jsonElement, Exception _exception,
									ServiceFilterResponse _response) {

								if (AzureApiResponseHelper.isResponseValid(FixiApplication.getFixiApplicationContext(),
										_response, _exception)) {
									// A valid update response is a JSON object whose status field
									// decides the outcome; when status is false nothing is saved
									// or broadcast.
									JsonObject jObj = _jsonElement.getAsJsonObject();
									boolean result = jObj.get("status").getAsBoolean();
									if (result)
										saveSettingsInPreference(changeStatusOfOwnIssue, commentOwnIssue,
												supportOwnIssue, newIssueInNeighbourhood);
								}
							}

						});
			}
		}
	}

	/**
	 * All four flags are written before the broadcast, so a receiver of action_settings_changed
	 * reads a complete set.
	 */
	private void saveSettingsInPreference(boolean changeStatusOfOwnIssue, boolean commentOwnIssue,
			boolean supportOwnIssue, boolean newIssueInNeighbourhood) {
		PreferenceHelper.putBoolean("PREFERECE_CHANGESTATUSOFOWNISSUE", changeStatusOfOwnIssue);
		PreferenceHelper.putBoolean("PREFERECE_COMMENTOWNISSUE", commentOwnIssue);
		PreferenceHelper.putBoolean("PREFERECE_SUPPORTOWNISSUE", supportOwnIssue);
		PreferenceHelper.putBoolean("PREFERECE_NEWISSUEINNEIGHBOURHOOD", newIssueInNeighbourhood);

		sendSettingsBroadcast();
	}

	private void sendSettingsBroadcast() {
		Intent intent = new Intent();
		// The broadcast carries no extras; listeners read the new values from preferences.
		intent.setAction("action_settings_changed");
		sendBroadcast(intent);
	}
}
