/*
 * Used as an AsyncTask run with one LatLng. doInBackground stores the point in mLocation and asks
 * the Geocoder for at most one result. onPostExecute then splits that result into the parts
 * IGetAddress takes. mLocation is written on the worker and read later on the main thread. A
 * failed lookup and an empty result reach the callback the same way.
 */
package com.talvotra.fixi.mapHelpers;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Reverse geocodes one point with the platform Geocoder off the main thread; the address parts
 * come back on the main thread. An empty long address means nothing was found.
 */
public class AsyncTaskGetAddress extends AsyncTask<LatLng, Void, Address> {
    private final Context mContext;
    private final int mAccuracy;
    private final IGetAddress mCallback;
    /**
     * Set in doInBackground and read in onPostExecute, so the callback gets the point that was
     * looked up.
     */
    private LatLng mLocation;

    /** accuracy is handed back unchanged as the location accuracy (-1 when unknown). */
    public AsyncTaskGetAddress(Context context, int accuracy, IGetAddress callback) {
        mContext = context;
        mAccuracy = accuracy;
        mCallback = callback;
    }

    @Override
    protected Address doInBackground(LatLng... params) {
        // Only the first point passed to execute is used.
        mLocation = params[0];
        try {
            // getFromLocation blocks and throws IOException when the service is unreachable. Any
            // exception is printed and treated as no result.
            List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
                    .getFromLocation(mLocation.latitude, mLocation.longitude, 1);
            if (addresses != null && !addresses.isEmpty()) {
                return addresses.get(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Address address) {
        if (address == null) {
            // On no result, both address strings are empty and the other parts are null, while
            // location and accuracy are still passed.
            mCallback.fetchedAddress(mLocation, "", "", null, null, null, null, mAccuracy, null, null);
            return;
        }
        List<String> lines = new ArrayList<String>();
        // Lines run from index 0 to getMaxAddressLineIndex inclusive. That index is -1 when there
        // are none, so the list stays empty and shortAddress is "". Two lines "A" and "B" give the
        // long form "A, B" and the short form "A".
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            lines.add(address.getAddressLine(i));
        }
        String shortAddress = lines.isEmpty() ? "" : lines.get(0);
        // The int accuracy widens to the float parameter, so -1 arrives as -1.0.
        mCallback.fetchedAddress(mLocation, TextUtils.join(", ", lines), shortAddress, address.getPostalCode(),
                address.getLocality(), address.getAdminArea(), address.getCountryName(), mAccuracy,
                address.getCountryCode(), address);
    }

    public interface IGetAddress {
        void fetchedAddress(LatLng location, String longAddress, String shortAddress, String pinCode, String city,
                            String state, String country, float locationAccuracy, String countryCode, Address firstModelAddress);
    }
}
