package com.talvotra.fixi.Location;

import android.location.Location;

/**
 * 
 *         This interface is used for calling the methods defined in this when
 *         the GPS location details are received.
 * 
 *         {@link #iCallbackLocationDetails(Location, String)} sends the
 *         location together with the address in string form.
 */
public interface IGPSLocationCallback {
	/**
	 * This method will be called when the location details are received by the
	 * components.
	 * 
	 * @param userLocation
	 *            {@link Location}
	 * @param userAddressString
	 *            {@link String}
	 */
	void iCallbackLocationDetails(Location userLocation,
			String userAddressString);



}
