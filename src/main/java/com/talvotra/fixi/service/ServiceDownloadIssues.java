/*
 * Downloads a page of issues for one tab type from the backend, stores it in the local database,
 * and then sends a broadcast when it is done. A caller builds the start intent with one of the
 * getIntent factories. onStartCommand reads the tab type and skip offset, raises that tab's
 * loading flag in preferences, and sends type 4 to the anonymous-issue request and every other
 * type to the filtered request. Each request's callback clears the flag, parses and inserts the
 * result when the response is valid, broadcasts the tab's action and stops the service for that
 * start id. The per-tab loading flags in PreferenceHelper are the state shared with the rest of
 * the app.
 */
package com.talvotra.fixi.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.IssueHelpers;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonQueryCallback;

import java.util.List;

/**
 * 
 * Service for download issues
 *
 */
public class ServiceDownloadIssues extends Service {

	/**
	 * Extra keys shared by the factories and onStartCommand; EXTRA_TYPEISSUE is also put on the
	 * completion broadcast so receivers can tell which tab finished.
	 */
	public static final String EXTRA_TYPEISSUE = "EXTRA_TYPEISSUE";
	public static final String EXTRA_TYPE_LAT = "EXTRA_TYPE_LAT";
	public static final String EXTRA_TYPE_LON = "EXTRA_TYPE_LON";
	public static final String EXTRA_TYPE_SORT_ON = "EXTRA_TYPE_SORT_ON";
	public static final String EXTRA_TYPE_SORT_ORDER = "EXTRA_TYPE_SORT_ORDER";
	public static final String EXTRA_SKIP_INDEX = "EXTRA_SKIP_INDEX";
	public static final String EXTRA_SEARCH_TEXT = "EXTRA_SEARCH_TEXT";

	/**
	 * Set in onCreate from the application object and used by both request methods, so it is null
	 * until onCreate has run.
	 */
	private AuthService mAuthService = null;
	
	/**
	 * intent object for download my/neighbour/all issues
	 * 
	 * @param _context
	 * @param typeIssue
	 * @param skip
	 * @return
	 */
	public static Intent getIntent(Context _context, int typeIssue, int skip) {
		// Carries only the tab type and skip offset; for any type other than 4, onStartCommand
		// then reads the missing coordinates as 0.0, the sort fields as null and the search text
		// as "".
		Intent downLoadIssues = new Intent(_context, ServiceDownloadIssues.class);
		downLoadIssues.putExtra(EXTRA_TYPEISSUE, typeIssue);
		downLoadIssues.putExtra(EXTRA_SKIP_INDEX, skip);
		return downLoadIssues;
	}

	/**
	 * intent object for download my/neighbour/all issues with filter
	 * 
	 * @param _context
	 * @param typeIssue
	 * @param _latitude
	 * @param _longitude
	 * @param _sortOn
	 * @param _sortOrder
	 * @param skip
	 * @param strSearchText 
	 * @return
	 */
	public static Intent getIntent(Context _context, int typeIssue, double _latitude, double _longitude, String _sortOn,
			String _sortOrder, int skip, String strSearchText) {
		// Full filter form, used for the non-anonymous tabs; a null search text is turned into an
		// empty string by onStartCommand.
		Intent downLoadIssues = new Intent(_context, ServiceDownloadIssues.class);
		downLoadIssues.putExtra(EXTRA_TYPEISSUE, typeIssue);
		downLoadIssues.putExtra(EXTRA_TYPE_LAT, _latitude);
		downLoadIssues.putExtra(EXTRA_TYPE_LON, _longitude);
		downLoadIssues.putExtra(EXTRA_TYPE_SORT_ON, _sortOn);
		downLoadIssues.putExtra(EXTRA_TYPE_SORT_ORDER, _sortOrder);
		downLoadIssues.putExtra(EXTRA_SKIP_INDEX, skip);
		downLoadIssues.putExtra(EXTRA_SEARCH_TEXT, strSearchText);
		return downLoadIssues;
	}

	@Override
	public IBinder onBind(Intent _intent) {
		// Started-only service: binding returns null, so clients talk to it through start intents
		// and the completion broadcast.
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthService = ((FixiApplication) FixiApplication.getFixiApplicationContext()).getAuthService();
	}

	@Override
	public int onStartCommand(Intent _intent, int _flags, int _startId) {

		int typeTabLoading;
		int skip;
		// getInt returns 0 for a missing key, so an intent without EXTRA_TYPEISSUE is handled as
		// tab type 0 with skip 0.
		Bundle bundle = _intent.getExtras();
		typeTabLoading = bundle.getInt(EXTRA_TYPEISSUE);
		skip = bundle.getInt(EXTRA_SKIP_INDEX);
		// The flag is raised before the request and cleared in the callback whatever the outcome;
		// the request is issued whether or not the flag was already set.
		boolean isLoading = isLoadingInPreference(typeTabLoading);
		if (!isLoading)
			saveLoadingInPreference(typeTabLoading, true);

		// 4: anonymous issues
		if (typeTabLoading == 4)
			getAnonymIssues(typeTabLoading, skip, _startId);
		else {
			double latitude = bundle.getDouble(EXTRA_TYPE_LAT);
			double longitude = bundle.getDouble(EXTRA_TYPE_LON);
			String sortOn = bundle.getString(EXTRA_TYPE_SORT_ON);
			String sortOrder = bundle.getString(EXTRA_TYPE_SORT_ORDER);
			// The two-argument getString returns the default for a missing key or an explicit
			// null, so a null strSearchText from getIntent arrives here as "".
			String searchText = bundle.getString(EXTRA_SEARCH_TEXT, "");
			getIssues(typeTabLoading, latitude, longitude, sortOn, sortOrder, skip, searchText, _startId);
		}

		// START_NOT_STICKY: the system does not recreate the service after killing it unless start
		// intents are still pending, so this method is never handed a null intent from a restart.
		return Service.START_NOT_STICKY;
	}

	/**
	 * gets anonym issues
	 * 
	 * @param typeIssue
	 * @param skip
	 * @param startId
	 */
	private void getAnonymIssues(final int typeIssue, int skip, final int startId) {

		// Anonymous issues are requested by the device identifier stored in preferences, not by
		// user id.
		final String unique_device_id = PreferenceHelper.getString("PREFERENCE_UNIQUE_DEVICE_UUID");
		mAuthService.getAnonymousIssues(unique_device_id, skip, new ApiJsonOperationCallback() {

			@Override
			public void onCompleted(JsonElement _jsonElement, Exception _exception,
					ServiceFilterResponse _serviceFilterResponse) {

				// Cleared before parsing, so the flag is reset even when the response is invalid.
				saveLoadingInPreference(typeIssue, false);
				List<ModelFixiIssue> arrIssues = getIssueList(_jsonElement, _exception, _serviceFilterResponse,
						typeIssue);

				insertIntoDataBase(arrIssues, typeIssue);

				// The broadcast and stopSelf run on failure too; in that case getIssueList returns
				// null and nothing is inserted.
				sendBroadCast(typeIssue);
				// stopSelf(startId) stops the service only if no newer start has arrived, so
				// overlapping downloads for different tabs each get their callback before the
				// service ends.
				stopSelf(startId);
			}
		});

	}

	/**
	 * Download issues based on filter
	 * 
	 * @param typeIssue
	 * @param latitude
	 * @param longitude
	 * @param sortOn
	 * @param sortOrder
	 * @param skip
	 * @param strSearchText
	 * @param startId
	 */
	private void getIssues(final int typeIssue, double latitude, double longitude, final String sortOn,
			final String sortOrder, int skip, String strSearchText, final int startId) {
		// The stored integer user id is sent as a string for every filtered tab type.
		String strUserID = String.valueOf(PreferenceHelper.getInteger("PREFERECE_USER_ID"));
		
		mAuthService.issueListByFilter(typeIssue, strUserID, latitude, longitude, sortOn, sortOrder, skip,strSearchText,
				new TableJsonQueryCallback() {

					@Override
					public void onCompleted(JsonElement _jsonElement, Exception _exception,
							ServiceFilterResponse _serviceFilterResponse) {
						List<ModelFixiIssue> arrIssues;
						saveLoadingInPreference(typeIssue, false);
						// Types 0, 1 and 2 are parsed and stored the same way; any other type
						// skips storage but still broadcasts and stops.
						switch (typeIssue) {
						case 0:
							arrIssues = getIssueList(_jsonElement, _exception, _serviceFilterResponse, typeIssue);
							insertIntoDataBase(arrIssues, typeIssue);
							break;

						case 2:
							arrIssues = getIssueList(_jsonElement, _exception, _serviceFilterResponse, typeIssue);
							insertIntoDataBase(arrIssues, typeIssue);
							break;

						case 1:
							arrIssues = getIssueList(_jsonElement, _exception, _serviceFilterResponse, typeIssue);
							insertIntoDataBase(arrIssues, typeIssue);
							break;

						}

						sendBroadCast(typeIssue);
						stopSelf(startId);
					}
				});
	}

	/**
	 * Generates list of issues
	 * 
	 * @param _jsonElement
	 * @param _exception
	 * @param _serviceFilterResponse
	 * @param _typeTabLoading
	 * @return
	 */
	private List<ModelFixiIssue> getIssueList(JsonElement _jsonElement, Exception _exception,
			ServiceFilterResponse _serviceFilterResponse, int _typeTabLoading) {

		// Returns null, not an empty list, when isResponseValid rejects the response;
		// insertIntoDataBase relies on that null to skip the write.
		List<ModelFixiIssue> arrayList = null;
		if (AzureApiResponseHelper.isResponseValid(ServiceDownloadIssues.this, _serviceFilterResponse, _exception)) {
			// A valid response is read as a JSON array, and the tab type is passed along so
			// IssueHelpers can tag the parsed issues with it.
			JsonArray jsonArray = _jsonElement.getAsJsonArray();
			arrayList = IssueHelpers.getSingleTon().getIssueList(jsonArray, _typeTabLoading);
		}

		return arrayList;

	}

	/**
	 * Downloaded data inserts into the database
	 * 
	 * @param arrIssues
	 * @param typeTabLoading
	 */
	private void insertIntoDataBase(List<ModelFixiIssue> arrIssues, int typeTabLoading) {
		// An empty list is still handed to IssueHelpers; only null is skipped.
		if (arrIssues != null)
			IssueHelpers.getSingleTon().insertIntoDataBase(ServiceDownloadIssues.this, arrIssues, typeTabLoading);
	}

	/**
	 * saves current issue downaloading information in preference
	 * 
	 * @param tabType
	 * @param value
	 */
	private void saveLoadingInPreference(int tabType, boolean value) {
		// Each tab type maps to one preference key (0 own, 1 neighbour, 2 all, 4 anonymous); any
		// other value writes nothing.
		switch (tabType) {
		case 2:
			PreferenceHelper.putBoolean("PREFERENCE_IS_LOADING_ALL_ISSUE", value);
			break;

		case 1: {
			PreferenceHelper.putBoolean("PREFERENCE_IS_LOADING_NEIGHBOOR_ISSUE", value);
			break;
		}

		case 0: {
			PreferenceHelper.putBoolean("PREFERENCE_IS_LOADING_OWN_ISSUE", value);
			break;
		}

		case 4: {
			PreferenceHelper.putBoolean("PREFERENCE_IS_LOADING_ANONYM_ISSUE", value);
			break;
		}

		}

	}

	/**
	 * Get issue downloading is going on
	 * 
	 * @param tabType
	 * @return
	 */
	private boolean isLoadingInPreference(int tabType) {
		// Unknown tab types report false.
		boolean isLoading = false;

		switch (tabType) {
		case 2:
			isLoading = PreferenceHelper.getBoolean("PREFERENCE_IS_LOADING_ALL_ISSUE");
			break;

		case 1: {
			isLoading = PreferenceHelper.getBoolean("PREFERENCE_IS_LOADING_NEIGHBOOR_ISSUE");
			break;
		}

		case 0: {
			isLoading = PreferenceHelper.getBoolean("PREFERENCE_IS_LOADING_OWN_ISSUE");
			break;
		}

		case 4: {
			isLoading = PreferenceHelper.getBoolean("PREFERENCE_IS_LOADING_ANONYM_ISSUE");
			break;
		}

		}

		return isLoading;
	}

	/**
	 * Send brodcrast after downloading issues
	 * 
	 * @param typeTabLoading
	 */
	private void sendBroadCast(int typeTabLoading) {
		// Implicit broadcast with no target package, so every receiver registered for the action
		// gets it.
		Intent downLoadIssues = new Intent();
		downLoadIssues.setAction(getAction(typeTabLoading));
		downLoadIssues.putExtra(EXTRA_TYPEISSUE, typeTabLoading);
		sendBroadcast(downLoadIssues);
	}

	/**
	 * Get action string from tab type
	 * 
	 * @param tabType
	 * @return
	 */
	private String getAction(int tabType) {
		String action = null;
		// Type 4 maps to the same action as type 0, so receivers of that action must read
		// EXTRA_TYPEISSUE to tell them apart; an unknown type leaves the action null.
		switch (tabType) {
		case 2:
			action = Commons.ReceiverConstants.ACTION_ALL_ISSUES_LOADED;
			break;

		case 1: {
			action = Commons.ReceiverConstants.ACTION_NEIGHBOOR_ISSUES_LOADED;
			break;
		}

		case 0: {
			action = Commons.ReceiverConstants.ACTION_OWN_ISSUES_LOADED;
			break;
		}

		case 4: {
			action = Commons.ReceiverConstants.ACTION_OWN_ISSUES_LOADED;
			break;
		}

		}

		return action;
	}

}
