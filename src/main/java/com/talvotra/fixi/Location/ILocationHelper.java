/*
 * Starts location updates with a caller-supplied priority, and stops them.
 */
package com.talvotra.fixi.Location;

public interface ILocationHelper {

	public void connectLocation(int priority);

	public void disconnectLocation();

}
