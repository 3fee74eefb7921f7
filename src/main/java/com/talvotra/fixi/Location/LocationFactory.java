/*
 * Returns a new HelperGoogleLocation on each call, wired to the given context and callbacks.
 */
package com.talvotra.fixi.Location;

import android.content.Context;

public class LocationFactory {
	public static ILocationHelper getLocationClient(Context context,
			LocationCallBacks locHelperCallBacks) {
		return new HelperGoogleLocation(context, locHelperCallBacks);
	}
}
