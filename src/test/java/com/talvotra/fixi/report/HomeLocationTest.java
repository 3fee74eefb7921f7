/*
 * Drives the municipality-detection screen from a simulated GPS fix to a saved home, with
 * HostGeocoder answering reverse lookups from three registered places and TestBackend serving the
 * server side. setUp registers the places, grants location and storage permission, and starts the
 * activity before it simulates a fix at the Amsterdam point. As a result, every test that calls
 * map begins with the pin there. The helpers chain: map waits for the map and its pin, movePinTo
 * taps a new point and presses Done, and waitForAddressForm waits for the address form. The tests
 * then save, edit, rotate or expect a refusal.
 */
package com.talvotra.fixi.report;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.TextView;

import com.talvotra.fixi.R;
import com.talvotra.fixi.TestBackend;
import com.talvotra.fixi.Views;
import com.talvotra.fixi.activities.ActivityDetectMunicipality;
import com.talvotra.fixi.fragments.FragmentEditIssueAddress;
import com.talvotra.fixi.fragments.FragmentFixiMap;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home location, from the device position and a moved pin to the stored municipality. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class HomeLocationTest {
    /**
     * Coordinates of the three places registered in setUp; HostGeocoder matches a point to a place
     * only within 0.01 degrees on both axes, so a pin at one of these gets that place's address.
     */
    static final LatLng AMSTERDAM = new LatLng(52.3731, 4.8922);
    static final LatLng UTRECHT = new LatLng(52.0907, 5.1214);
    static final LatLng PARIS = new LatLng(48.8566, 2.3522);

    /**
     * Kept so the rotation test can recreate the activity; activity is then reassigned to the new
     * instance.
     */
    private ActivityController<ActivityDetectMunicipality> controller;
    private ActivityDetectMunicipality activity;

    @Before
    public void setUp() {
        TestBackend.start();
        // AsyncTask background work now runs inline on the calling thread, so work the app hands
        // to AsyncTask finishes before the test's next check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // PLACES is static, so it is emptied before each test to drop places left by earlier tests
        // in the same process.
        HostGeocoder.PLACES.clear();
        HostGeocoder.place("Dam 1", "1012 JS", "Amsterdam", "Netherlands", "NL", AMSTERDAM.latitude, AMSTERDAM.longitude);
        HostGeocoder.place("Domplein 29", "3512 JE", "Utrecht", "Netherlands", "NL", UTRECHT.latitude, UTRECHT.longitude);
        HostGeocoder.place("Place du Parvis 1", "75004", "Paris", "France", "FR", PARIS.latitude, PARIS.longitude);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Enables the GPS provider that the fix simulated at the end of setUp comes from.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // The activity is set up before the fix is simulated, so the fix reaches a screen that is
        // already resumed.
        controller = Robolectric.buildActivity(ActivityDetectMunicipality.class).setup();
        activity = controller.get();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(AMSTERDAM.latitude);
        fix.setLongitude(AMSTERDAM.longitude);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).simulateLocation(fix);
    }

    /** Waits for the map of the position found, then moves its pin to the given point. */
    private void movePinTo(LatLng point) {
        map().tap(point);
        TestBackend.waitFor("the pin's address", () -> true);
        // Done is pressed only after the wait that follows the tap; the early-Done test skips that
        // wait on purpose.
        activity.findViewById(R.id.btnLocationDone).performClick();
    }

    /** Waits for the map of the position found, with its pin there. */
    private GoogleMap map() {
        // A one-element array lets the map callback and the polling lambda share the map, since
        // the locals they capture must be effectively final.
        final GoogleMap[] map = new GoogleMap[1];
        TestBackend.waitFor("the map", () -> {
            Fragment f = activity.getSupportFragmentManager().findFragmentByTag(FragmentFixiMap.TAG);
            // Asks the map fragment for its map on each poll until the callback has stored one; on
            // early polls the fragment or its view may not exist yet.
            if (f != null && f.getView() != null && map[0] == null) {
                ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.mapFragment))
                        .getMapAsync(new OnMapReadyCallback() {
                            @Override
                            public void onMapReady(GoogleMap googleMap) {
                                map[0] = googleMap;
                            }
                        });
            }
            // Waiting for a marker as well means the map has shown the position found, not just
            // loaded.
            return map[0] != null && !map[0].getMarkers().isEmpty();
        });
        // The pin must start at the fix from setUp; a pin anywhere else means the screen took
        // another position.
        assertEquals(AMSTERDAM, map[0].getMarkers().get(0).getPosition());
        return map[0];
    }

    /**
     * Returns null while the address form is not in the fragment manager, which tells the tests
     * whether Done was accepted.
     */
    private Fragment editFragment() {
        return activity.getSupportFragmentManager().findFragmentByTag(FragmentEditIssueAddress.TAG);
    }

    /** Waits for the form that asks to confirm the pin's address. */
    private void waitForAddressForm() {
        TestBackend.waitFor("the address to confirm", () -> editFragment() != null);
    }

    @Test
    public void movedPinWithAMunicipalityBecomesTheHome() {
        movePinTo(UTRECHT);
        waitForAddressForm();
        // HostGeocoder built this line from the Utrecht place as street, then zip and city, then
        // country, each part joined by a comma.
        assertEquals("Domplein 29, 3512 JE Utrecht, Netherlands",
                ((EditText) activity.findViewById(R.id.txtAddressLine)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_edit_issue_addr);

        // Saving from the form finishes the screen with this result code and stores the pin's
        // point, not the Amsterdam fix, with zip, city and country as separate preferences.
        assertEquals(2568, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        // The coordinates are stored as strings, so they are parsed back and compared within 1e-9.
        assertEquals(UTRECHT.latitude, Double.parseDouble(PreferenceHelper.getString("HOME_LAT")), 1e-9);
        assertEquals(UTRECHT.longitude, Double.parseDouble(PreferenceHelper.getString("HOME_LONG")), 1e-9);
        assertEquals("3512 JE", PreferenceHelper.getString("home_address_zip"));
        assertEquals("Utrecht", PreferenceHelper.getString("home_address_city"));
        assertEquals("Netherlands", PreferenceHelper.getString("home_address_country"));
        assertTrue(PreferenceHelper.getBoolean("PREFERENCE_IS_MUNICIPALITY_DETECTED"));
    }

    @Test
    public void doneBeforeTheNewPinsAddressArrivesDoesNotTakeTheOldPoint() {
        // Done is pressed straight after the tap, before the reverse lookup for the new point has
        // been handled.
        map().tap(UTRECHT);
        activity.findViewById(R.id.btnLocationDone).performClick();
        String tip = activity.getString(R.string.str_tip_for_using_map);
        // Either answer ends the wait; the form appearing here would mean Done went ahead without
        // the new point's address.
        TestBackend.waitFor("an answer to Done", () -> editFragment() != null || Views.hasText(activity, tip));
        assertNull(editFragment());

        // Once the lookup has run, a second Done opens the form with the Utrecht address.
        activity.findViewById(R.id.btnLocationDone).performClick();
        waitForAddressForm();
        assertEquals("Domplein 29, 3512 JE Utrecht, Netherlands",
                ((EditText) activity.findViewById(R.id.txtAddressLine)).getText().toString());
    }

    @Test
    public void editedAddressWithoutAStateKeepsItOutOfTheLongLine() {
        movePinTo(UTRECHT);
        waitForAddressForm();
        ((EditText) activity.findViewById(R.id.txtAddressLine)).setText("Domplein 29");
        // HostGeocoder never sets an admin area, so the place has no state, and the long line is
        // street, city and zip with no empty segment between them.
        assertEquals("Domplein 29, Utrecht, 3512 JE", ((TextView) activity.findViewById(R.id.lblLongAddr)).getText().toString());
    }

    @Test
    public void turningTheScreenWhileConfirmingTheAddressKeepsTheScreenOpen() {
        movePinTo(UTRECHT);
        waitForAddressForm();
        // recreate destroys and rebuilds the activity as a configuration change does, and activity
        // now points at the new instance.
        activity = controller.recreate().get();
        // Runs the main-looper work posted during recreation before checking that the screen did
        // not finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void addressWithOnlyALongLineIsSavedAsShown() {
        // Waits for the map and its pin at the fix before the form is pushed by hand.
        map();
        // Opens the form directly with a long line, an empty second argument, zip, city and a null
        // last argument, so only the long line carries the street.
        activity.loadFragment(FragmentEditIssueAddress.newInstance("Domplein 29, 3512 JE Utrecht", "", "3512 JE", "Utrecht", null),
                R.id.frameContainer, FragmentEditIssueAddress.TAG, true);
        // Idling lets the fragment transaction commit before the form's field is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Domplein 29, 3512 JE Utrecht", ((EditText) activity.findViewById(R.id.txtAddressLine)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.menu_item_edit_issue_addr);

        assertEquals(2568, shadowOf(activity).getResultCode());
        // The long line is stored exactly as shown, with nothing added to it.
        assertEquals("Domplein 29, 3512 JE Utrecht", PreferenceHelper.getString("home_address_line"));
    }

    @Test
    public void pointWithoutMunicipalityShowsTheServersMessageAndStays() {
        // The Paris point does get an address from HostGeocoder, so the refusal awaited next comes
        // from the server's municipality check and not from a failed lookup.
        movePinTo(PARIS);
        TestBackend.waitFor("the server's message", () -> Views.hasText(activity, "No municipality at this place works with Fixi yet"));
        assertNull(editFragment());
        assertFalse(activity.isFinishing());
        // Nothing is saved: there is no home latitude, and the detected flag stays false.
        assertNull(PreferenceHelper.getString("HOME_LAT"));
        assertFalse(PreferenceHelper.getBoolean("PREFERENCE_IS_MUNICIPALITY_DETECTED"));
    }
}
