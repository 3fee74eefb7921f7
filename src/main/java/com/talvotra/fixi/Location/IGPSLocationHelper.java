package com.talvotra.fixi.Location;

/**
 * 
 *         This interface is used to communicate between the activity and
 *         location services.
 * 
 *         {@link #connectLocationService()} will start the location related
 *         service.
 * 
 *         {@link #disconnectLocationService()} will stop the location related
 *         service.
 * 
 *         {@link #disconnectGoogleApiClient()} will be called when the resource
 *         belonging to {@link GoogleApiClient} is to be dereferenced
 * 
 *         {@link #isGoogleAPIClientConnected()} will be called to check whether
 *         {@link GoogleApiClient} is connected or not.
 * 
 */
public interface IGPSLocationHelper {
	/**
	 * Connects the location service client.
	 */
	void connectLocationService();

	/**
	 * Disconnects the location service client.
	 */
	void disconnectLocationService();

	/**
	 * disConnects google api client.
	 */
	void disconnectGoogleApiClient();

	/**
	 * @return {@link Boolean} whether google api client is connected or not.
	 */
	boolean isGoogleAPIClientConnected();

}
