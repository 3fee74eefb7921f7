package com.talvotra.fixi.Location;

import android.location.Address;

/**
 * Receives one resolved location as separate fields together with the Address object.
 */
public interface LocationCallBacks {

	/**
	 * Delivers the details of the resolved location.
	 * 
	 * @param userCurrentLocation
	 *            the resolved {@link Address}
	 */
	void locationDetails(String address, String locality,
			String sub_adminArea, String country, String postalCode,
			String zip, double latitude, double longitude, float accuracy,
			String bestLocationProvider, Address userCurrentLocation);

}
