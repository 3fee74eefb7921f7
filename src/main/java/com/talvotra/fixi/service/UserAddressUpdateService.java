/*
 * Creates or updates the user's postal address on the backend and caches the server's copy in
 * preferences. The static factories stamp an operation type into a bundle that must already hold
 * the address fields under the user_address_* keys. onHandleIntent reads those fields and calls
 * addUserAddress or updateUserAddress. On a valid, non-null response it copies the returned id,
 * line, zip, city and country into preferences.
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
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonOperationCallback;

public class UserAddressUpdateService extends IntentService {
	
	/**
	 * Operation codes stored under extra_operation_type; a missing code is handled as an insert.
	 */
	public static final int OPERATION_TYPE_USER_ADDRESS_INSERT = 1;
	public static final int OPERATION_TYPE_USER_ADDRESS_UPDATE = 2;
	/**
	 * Overwritten on every intent, so it only holds the last operation handled.
	 */
	private int operationType = OPERATION_TYPE_USER_ADDRESS_INSERT;

	public UserAddressUpdateService() {
		super("UserAddressUpdate");
	}
	
	public static Intent insertUserAddress(Context context, Bundle bundle)
	{
		// The key must match the one read in onHandleIntent.
		bundle.putInt("extra_operation_type", OPERATION_TYPE_USER_ADDRESS_INSERT);
		// The putInt above writes into the caller's own Bundle, which then also carries the
		// operation type.
		Intent userAddressIntent = new Intent(context, UserAddressUpdateService.class);
		userAddressIntent.putExtras(bundle);
		
		return userAddressIntent;
	}
	
	public static Intent updateUserAddress(Context context, Bundle bundle)
	{
		// Same as insert but with the update code; the bundle must also hold user_address_id for
		// onHandleIntent to send.
		bundle.putInt("extra_operation_type", OPERATION_TYPE_USER_ADDRESS_UPDATE);
		
		Intent userAddressIntent = new Intent(context, UserAddressUpdateService.class);
		userAddressIntent.putExtras(bundle);
		
		return userAddressIntent;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		AuthService authService = ((FixiApplication)getApplication()).getAuthService();
		operationType = bundle.getInt("extra_operation_type",
				OPERATION_TYPE_USER_ADDRESS_INSERT);
		// A missing field reads as null and is passed to the backend as it is.
		String addressLine = bundle.getString("user_address_line");
		String addressZip = bundle.getString("user_address_zip");
		String addressCity = bundle.getString("user_address_city");
		String addressCountry = bundle.getString("user_address_country");
		
		if(operationType == OPERATION_TYPE_USER_ADDRESS_INSERT)
		{
			authService.addUserAddress(addressLine, addressZip, addressCity, addressCountry, new TableJsonOperationCallback() {
				@Override
				public void onCompleted(JsonObject jsonObject, Exception exception,
						ServiceFilterResponse response) {
					if(AzureApiResponseHelper.isResponseValid(FixiApplication.getFixiApplicationContext(), 
							response, exception))
					{
						// Preferences change only for a valid response that carries an object;
						// otherwise the cached address stays as it was.
						if(jsonObject != null && !jsonObject.isJsonNull())
						{
							putAddressValuesInPreferences(jsonObject);
						}
					}
				}
			});
			
		} else if(operationType == OPERATION_TYPE_USER_ADDRESS_UPDATE)
		{
			// The id of the row to update comes from the intent extras, not from the cached
			// preference.
			String addressID = bundle.getString("user_address_id");
			authService.updateUserAddress(addressID, addressLine, addressZip, addressCity, addressCountry,
					new TableJsonOperationCallback() {
				@Override
				public void onCompleted(JsonObject jsonObject, Exception exception,
						ServiceFilterResponse response) {
					if(AzureApiResponseHelper.isResponseValid(FixiApplication.getFixiApplicationContext(), 
							response, exception))
					{
						if(jsonObject != null && !jsonObject.isJsonNull())
						{
							putAddressValuesInPreferences(jsonObject);
						}
					}
				}
			});
		}
	}
	
	/**
	 * Each of the five fields is copied separately; a field whose value is JSON null is skipped,
	 * so the value already cached for it stays in place. The preference keys match the intent
	 * extra keys.
	 */
	private void putAddressValuesInPreferences(JsonObject jsonAddress)
	{
		if(!jsonAddress.get("id").isJsonNull())
		PreferenceHelper.putString("user_address_id", jsonAddress.get("id").getAsString());
		
		if(!jsonAddress.get("line").isJsonNull()) 
			PreferenceHelper.putString("user_address_line", jsonAddress.get("line").getAsString());
		
		if(!jsonAddress.get("zip").isJsonNull()) 
		PreferenceHelper.putString("user_address_zip", jsonAddress.get("zip").getAsString());
		
		if(!jsonAddress.get("city").isJsonNull()) 
				PreferenceHelper.putString("user_address_city", jsonAddress.get("city").getAsString());
		
		if(!jsonAddress.get("country").isJsonNull()) 
				PreferenceHelper.putString("user_address_country", jsonAddress.get("country").getAsString());
	}
}
