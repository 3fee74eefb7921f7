package com.talvotra.fixi.Location;

import android.content.Context;

public class LocationFactory {
	public static ILocationHelper getLocationClient(Context context,
			LocationCallBacks locHelperCallBacks) {
		ILocationHelper locationClient;
		// Always a new HelperGoogleLocation; callers see only the ILocationHelper interface.
		locationClient = new HelperGoogleLocation(context, locHelperCallBacks);
		return locationClient;
	}
}
