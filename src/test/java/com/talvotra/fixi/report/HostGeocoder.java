package com.talvotra.fixi.report;

import android.location.Address;
import android.location.Geocoder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host's geocoder for these tests: Robolectric's own keeps its answers per instance, out of
 * reach of the app's instances, so this one answers from a shared list of known places.
 */
@Implements(Geocoder.class)
public class HostGeocoder {
    static final List<Address> PLACES = new CopyOnWriteArrayList<Address>();
    static final AtomicInteger LOOKUPS = new AtomicInteger();

    static void place(String line, String zip, String city, String country, String code, double lat, double lon) {
        Address a = new Address(Locale.getDefault());
        a.setAddressLine(0, line + ", " + zip + " " + city + ", " + country);
        a.setThoroughfare(line);
        a.setPostalCode(zip);
        a.setLocality(city);
        a.setCountryName(country);
        a.setCountryCode(code);
        a.setLatitude(lat);
        a.setLongitude(lon);
        PLACES.add(a);
    }

    @Implementation
    protected static boolean isPresent() {
        return true;
    }

    /** The known place within about a kilometre of the point. */
    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        List<Address> found = new ArrayList<Address>();
        for (Address a : PLACES) {
            if (Math.abs(a.getLatitude() - lat) < 0.01 && Math.abs(a.getLongitude() - lon) < 0.01) {
                found.add(a);
            }
        }
        LOOKUPS.incrementAndGet();
        return found;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
        List<Address> found = new ArrayList<Address>();
        for (Address a : PLACES) {
            if (a.getAddressLine(0).toLowerCase(Locale.ROOT).contains(name.toLowerCase(Locale.ROOT))) {
                found.add(a);
            }
        }
        return found;
    }
}
