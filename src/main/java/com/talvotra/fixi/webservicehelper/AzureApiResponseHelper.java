/*
 * Static helpers for backend callbacks: printApiResponse logs the non-null parts of a reply in
 * debug builds, and isResponseValid decides whether a call succeeded and, for an Activity context,
 * shows an alert crouton on failure.
 */
package com.talvotra.fixi.webservicehelper;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.talvotra.fixi.R;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.DebugHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;

/**
 * Helpers for logging and validating web service responses
 *
 */
public class AzureApiResponseHelper {
	
	/**
	 * Method to print response of the web service call
	 * @param jsonObject
	 * @param jsonElement
	 * @param response
	 * @param exception
	 */
	public static void printApiResponse(JsonObject jsonObject, JsonElement jsonElement, ServiceFilterResponse response, Exception exception) {
		// Logging happens only in debug builds; each part is logged only if it is not null.
		if (DebugHelper.isDebugBuild) {
			if (response != null) DebugHelper.d("TAG_RESP", "" + response.getContent().toString());
			if (jsonObject != null) DebugHelper.d("TAG_JSON", "" + jsonObject.toString());
			if (exception != null) DebugHelper.d("TAG_EXC", " " + exception.getMessage());
			if (jsonElement != null) DebugHelper.d("TAG_JSON_ELE", jsonElement.toString());
		}
	}
	
	/**
	 * Method for validating the response of webserice call
	 * @param context
	 * @param response
	 * @param exception
	 * @return true if web service called successfully with no error
	 */
	public static boolean isResponseValid(Context context, ServiceFilterResponse response, Exception exception) {
		// Success means both response and exception are null; any non-null response is treated as
		// a server error and returns false.
		boolean isValidResponse = false;
		if (response != null) {
			// Error messages from the server are separated by '~'
			if (response.getContent().contains("~")) {
				// The first character is dropped before splitting on '~': content "\"E12~Title
				// missing\"" gives ["E12", "Title missing\""], and the second part is shown with
				// its quotes removed as "Title missing".
				String[] seperateErrorMessage = response.getContent().substring(1).split("~");
				if (seperateErrorMessage.length > 1) {
					if(!TextUtils.isEmpty(seperateErrorMessage[1]))seperateErrorMessage[1] = seperateErrorMessage[1].replaceAll("\"", "");
					if(context instanceof Activity)CroutonUtils.showCroutonMessage((Activity)context, seperateErrorMessage[1], CroutonUtils.CROUTON_STYLE_ALERT);
					else messageForNonActivity(context, seperateErrorMessage[1]);
				} else {
					// With one part, e.g. content "~Server down" giving ["Server down"], that part
					// is shown, and an empty part falls back to the generic message.
					if (!TextUtils.isEmpty(seperateErrorMessage[0])) {
							seperateErrorMessage[0] = seperateErrorMessage[0].replaceAll("\"", "");
							if (context instanceof Activity) {
								CroutonUtils.showCroutonMessage((Activity) context, seperateErrorMessage[0], CroutonUtils.CROUTON_STYLE_ALERT);
							}else messageForNonActivity(context, seperateErrorMessage[0]);
					} else {
						showCommonErrorMessage(context);
					}
				}
			} else {
				// A response without '~' has no readable message, so the generic "server not
				// responding" text is shown.
				showCommonErrorMessage(context);
			}
		} else if (exception != null) {
			// An exception without a response is printed and answered with the generic message.
			exception.printStackTrace();
			showCommonErrorMessage(context);
		} else {
			isValidResponse = true;
		}

		return isValidResponse;
	}

	private static void messageForNonActivity(Context context, String message) {
	}

	/**
	 * Shows the string resource crouton_server_not_responding as an alert crouton when the context
	 * is an Activity.
	 */
	private static void showCommonErrorMessage(Context context){
		if(context instanceof Activity) CroutonUtils.showCroutonMessage((Activity)context, context.getResources().getString(R.string.crouton_server_not_responding), CroutonUtils.CROUTON_STYLE_ALERT);
		else messageForNonActivity(context, context.getResources().getString(R.string.crouton_server_not_responding));
	}

}
