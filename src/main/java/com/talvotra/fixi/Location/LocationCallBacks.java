package com.talvotra.fixi.Location;

import android.location.Address;

/**
 * Receives one resolved location as separate fields together with the Address object.
 */
public interface LocationCallBacks {

	/**
	 * Delivers the details of the resolved location.
	 * 
	 * @param address
	 *            the resolved {@link Address}
	 */
	void locationDetails(String longAddress, String shortAddress,
			String pinCode, String city, String state,
			String country, double latitude, double longitude, float accuracy,
			String countryCode, Address address);

}
