package com.talvotra.fixi.Location;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.talvotra.fixi.helpers.AsyncTaskUtil;
import com.talvotra.fixi.mapHelpers.AsyncTaskGetAddress;
import com.google.android.gms.maps.model.LatLng;

/**
 * Finds the device position through the platform LocationManager and hands the first fix, with
 * its reverse-geocoded address, to the LocationCallBacks.
 */
public class HelperGoogleLocation implements ILocationHelper, LocationListener, AsyncTaskGetAddress.IGetAddress {
    /** LocationRequest priorities the callers pass to connectLocation. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private final Context mContext;
    private final LocationCallBacks mCallBacks;
    private final LocationManager mLocationManager;
    private boolean connected = false;

    public HelperGoogleLocation(Context context, LocationCallBacks callBacks) {
        mContext = context;
        mCallBacks = callBacks;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /** True when any position source, GPS or network, is on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * High accuracy (100) prefers GPS, balanced power (102) the network; each enabled provider is
     * asked, and a last known fix of the preferred one is used at once.
     */
    @Override
    public void connectLocation(int priority) {
        String[] providers = priority == PRIORITY_HIGH_ACCURACY
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}
                : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};
        disconnectLocation();
        connected = true;
        try {
            for (String provider : providers) {
                if (mLocationManager.isProviderEnabled(provider)) {
                    mLocationManager.requestLocationUpdates(provider, 1000, 0, this, Looper.getMainLooper());
                }
            }
            for (String provider : providers) {
                Location last = mLocationManager.getLastKnownLocation(provider);
                if (last != null) {
                    onLocationChanged(last);
                    break;
                }
            }
        } catch (SecurityException e) {
            // no location permission: no position
            e.printStackTrace();
        }
    }

    @Override
    public void disconnectLocation() {
        connected = false;
        mLocationManager.removeUpdates(this);
    }

    /** One fix is enough: updates stop and the address is looked up. */
    @Override
    public void onLocationChanged(Location location) {
        if (!connected) {
            return;
        }
        disconnectLocation();
        AsyncTaskGetAddress task = new AsyncTaskGetAddress(mContext, (int) location.getAccuracy(), this);
        AsyncTaskUtil.execute(task, new LatLng(location.getLatitude(), location.getLongitude()));
    }

    @Override
    public void fetchedAddress(LatLng location, String longAddress, String shortAddress, String pinCode, String city,
                               String state, String country, float locationAccuracy, String countryCode, Address firstModelAddress) {
        mCallBacks.locationDetails(longAddress, shortAddress, pinCode, city, state, country,
                location.latitude, location.longitude, locationAccuracy, countryCode, firstModelAddress);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
