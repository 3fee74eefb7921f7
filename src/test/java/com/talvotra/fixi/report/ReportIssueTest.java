/*
 * Drives the issue report screen end to end against TestBackend, with HostGeocoder turning each
 * simulated GPS fix into an address. setUp clears the places, grants location and storage
 * permission, enables GPS and stores a device identifier unique to the test. Each test opens the
 * screen and calls locateAt, chooseType and describe, then submits from the options menu. It then
 * checks the confirmation fragment, the screen started for a result, or the issue the server now
 * holds. Screens started for a result are answered by hand with receiveResult, which is how login,
 * place search and the duplicates screen hand control back to the report screen.
 */
package com.talvotra.fixi.report;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.talvotra.fixi.Gallery;
import com.talvotra.fixi.R;
import com.talvotra.fixi.TestBackend;
import com.talvotra.fixi.Views;
import com.talvotra.fixi.activities.ActivityDuplicateIssues;
import com.talvotra.fixi.activities.ActivityLogin;
import com.talvotra.fixi.activities.CreateIssueActivity;
import com.talvotra.fixi.activities.IssueDetailActivity;
import com.talvotra.fixi.activities.NavigationDrawerActivity;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.db.dao.DaoAnonymIssues;
import com.talvotra.fixi.fragments.FragmentConfirmIssueReported;
import com.talvotra.fixi.fragments.FragmentMapIssueLocation;
import com.talvotra.fixi.fragments.FragmentReportAnonym;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.models.ModelIssueType;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Reporting an issue, logged in or as a guest, with its refusals and the duplicates check. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = HostGeocoder.class)
public class ReportIssueTest {
    private CreateIssueActivity activity;
    /**
     * nanoTime makes the identifier differ between tests and runs; it also ends each description,
     * so lookups by description on the shared server find only this test's issue.
     */
    private final String uuid = "android_" + System.nanoTime();

    @Before
    public void setUp() {
        TestBackend.start();
        // AsyncTask background work runs inline on the calling thread, so the app's tasks finish
        // before the test's next check.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // PLACES is static, so it is emptied here; each test registers only the points it reports
        // from.
        HostGeocoder.PLACES.clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Stored as the device identifier; the guest test later reads the server's own-issues list
        // by this value.
        PreferenceHelper.putString("PREFERENCE_UNIQUE_DEVICE_UUID", uuid);
    }

    /**
     * setup takes the activity through create, start and resume with the given intent; tests pass
     * an empty one, a shared picture or the create-issue action.
     */
    private void open(Intent intent) {
        activity = Robolectric.buildActivity(CreateIssueActivity.class, intent).setup().get();
    }

    private static LocationManager locationManager() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    /** A point of its own in Utrecht for each report, with its street address. */
    private void locateAt(double lat, double lon, String street) {
        // The place sits exactly at the fix, so HostGeocoder's 0.01-degree match returns it; every
        // place registered here shares zip, city and country and differs only in street.
        HostGeocoder.place(street, "3511 AA", "Utrecht", "Netherlands", "NL", lat, lon);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locationManager()).simulateLocation(fix);
        // The location label starting with the street shows that the reverse lookup has reached
        // the screen.
        TestBackend.waitFor("the address", () -> text(R.id.lblLocation).startsWith(street));
    }

    private void chooseType(String title) {
        activity.findViewById(R.id.relIssueType).performClick();
        // The wait is on the adapter as well as the list, since the list can be present before its
        // categories are set.
        TestBackend.waitFor("the municipality's categories", () -> {
            ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lvExpSelectIssueType);
            return list != null && list.getExpandableListAdapter() != null;
        });
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.lvExpSelectIssueType);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Every group whose title matches is clicked; if none matches, nothing is selected and the
        // final assertion fails.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            if (title.equals(((ModelIssueType) adapter.getGroup(i)).getTitle())) {
                list.performItemClick(adapter.getGroupView(i, false, null, list), i, i);
            }
        }
        // The menu item confirms the selection, and idling lets the type label update before it is
        // read.
        shadowOf(activity).clickMenuItem(R.id.menu_item_select_issue_type);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(title, text(R.id.lblIssueType));
    }

    private void describe(String description) {
        ((EditText) activity.findViewById(R.id.txtDescription)).setText(description);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void waitForConfirmation() {
        TestBackend.waitFor("the confirmation", () -> {
            // Each poll advances the main looper's clock by a second, so work the app posted with
            // a delay can run and add the confirmation.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return activity.getSupportFragmentManager().findFragmentByTag(FragmentConfirmIssueReported.TAG) != null;
        });
    }

    private static JsonObject logIn() {
        // A new email on every call makes each test sign in as its own user, so its issues are not
        // mixed with other tests'.
        return TestBackend.signIn("Ann", "ann" + System.nanoTime() + "@example.org", "secret12");
    }

    private static JsonObject issueOnServer(String path, String description, String token) {
        // Returns the first issue in the returned array whose description matches exactly, or
        // null; guest paths pass a null token.
        for (JsonElement e : TestBackend.call("GET", path, null, token).getAsJsonArray()) {
            if (description.equals(e.getAsJsonObject().get("description").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /** The user's own issue with that description on the server, or null. */
    private static JsonObject ownIssueOnServer(JsonObject user, String description) {
        // The id used is the part after the first colon of userID: for "x:42" the query gets "42";
        // a userID without a colon throws here.
        String userId = user.get("userID").getAsString().split(":")[1];
        return issueOnServer("tables/issue?issueType=0&userID=" + userId, description, user.get("token").getAsString());
    }

    /** Waits for the screen the report screen starts for a result; answers its intent. */
    private Intent waitForStartedScreen(String what) {
        // getNextStartedActivityForResult removes the intent it returns, so the one found inside
        // the wait is held in the array instead of being read again.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        TestBackend.waitFor(what, () -> (started[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
        return started[0].intent;
    }

    /**
     * Counts the bytes at the URL one read at a time; a status other than 200 gives -1, so only a
     * stored, non-empty picture gives a positive size.
     */
    private static int blobSize(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        if (c.getResponseCode() != 200) {
            return -1;
        }
        try (InputStream in = c.getInputStream()) {
            int n = 0;
            while (in.read() != -1) {
                n++;
            }
            return n;
        }
    }

    @Test
    public void loggedInReportWithPhotoReachesTheServerAndIsConfirmed() throws Exception {
        JsonObject user = logIn();
        open(new Intent());
        locateAt(52.0712, 5.0853, "Oudegracht 100");
        chooseType("Street light");
        describe("The lamp is out " + uuid);
        Gallery.pick(activity, Gallery.picture("photo.png"));

        // Sends the report; the test waits for the confirmation fragment and only then reads the
        // issue from the server.
        shadowOf(activity).clickMenuItem(R.id.menu_item_create_issue);
        waitForConfirmation();

        assertTrue(Views.hasText(activity, activity.getString(R.string.lbl_issue_reported_text, "Street light")));
        JsonObject issue = ownIssueOnServer(user, "The lamp is out " + uuid);
        // The title joins the chosen category and the place's full address line.
        assertEquals("Street light at Oudegracht 100, 3511 AA Utrecht, Netherlands", issue.get("title").getAsString());
        assertEquals(52.0712, issue.get("latitude").getAsDouble(), 1e-9);
        String imageName = issue.get("imageName").getAsString();
        assertFalse(imageName.isEmpty());
        // The picture may be stored after the issue record, so its URL is polled, and any failed
        // request counts as not stored yet.
        TestBackend.waitFor("the picture stored", () -> {
            try {
                return blobSize(Commons.UrlClass.ISSUE_IMAGE_URL + imageName) > 0;
            } catch (Exception e) {
                return false;
            }
        });

        // The confirmation's "view the issue" opens the detail, whose map shows the new issue, selected.
        activity.findViewById(R.id.btnViewIssueDetails).performClick();
        // The button starts the detail screen for a result; that intent is taken from the shadow
        // and used to build a real detail activity.
        Intent view = shadowOf(activity).getNextStartedActivityForResult().intent;
        IssueDetailActivity detail = Robolectric.buildActivity(IssueDetailActivity.class, view).setup().get();
        detail.findViewById(R.id.btnIssueDetailMap).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment map = detail.getSupportFragmentManager().findFragmentByTag(FragmentMapIssueLocation.TAG);
        GoogleMap[] googleMap = new GoogleMap[1];
        ((SupportMapFragment) map.getChildFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(m -> googleMap[0] = m);
        // The map callback runs on the main looper, so idling is needed before googleMap is read.
        shadowOf(Looper.getMainLooper()).idle();
        LatLng place = new LatLng(52.0712, 5.0853);
        // A marker must exist at the report's point; get throws otherwise.
        Marker marker = googleMap[0].getMarkers().stream().filter(m -> place.equals(m.getPosition())).findFirst().get();
        assertTrue(marker.isInfoWindowShown());
        // The camera is centred on the new issue.
        assertEquals(place, googleMap[0].getCameraTarget());
    }

    @Test
    public void connectionLostDuringTheDuplicatesCheckLeavesBackWorking() {
        logIn();
        open(new Intent());
        locateAt(52.0934, 5.1186, "Vredenburg 40");
        chooseType("Street light");
        describe("Lamp flickers " + uuid);
        // The network is taken away right after submitting, while the duplicates check runs, and
        // the wait is for the no-network toast.
        shadowOf(activity).clickMenuItem(R.id.menu_item_create_issue);
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        String offline = activity.getString(R.string.no_network_connection);
        TestBackend.waitFor("the offline toast", () -> offline.equals(ShadowToast.getTextOfLatestToast()));

        // After that failed check, back must still finish the screen.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sharedPictureReportedAsGuestWhereTheMunicipalityAllowsItIsKeptForLinking() throws Exception {
        // A PNG arrives as the EXTRA_STREAM of ACTION_SEND; there is no logIn call, so the report
        // is made without a user.
        open(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(Gallery.picture("photo.png"))));
        locateAt(52.1134, 5.1662, "Neude 11");
        chooseType("Litter");
        describe("Bags on the pavement " + uuid);
        shadowOf(activity).clickMenuItem(R.id.menu_item_create_issue);
        // Without a user, submitting starts the login screen for a result, with a flag in its
        // bundle that allows an anonymous report.
        Intent login = waitForStartedScreen("the login screen");
        assertEquals(ActivityLogin.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBundleExtra("bundle").getBoolean(FragmentReportAnonym.EXTRA_FLAG_ALLOW_ANONYMOUS));

        // Answering with result code 10 and no data lets the report go on as a guest, and the
        // confirmation is awaited next.
        shadowOf(activity).receiveResult(login, 10, null);
        waitForConfirmation();

        // The guest list is read by device identifier, the first five rows, with no token.
        JsonObject issue = issueOnServer("api/guest/getAnonymousOwnIssues?uniqueDeviceIdentifier=" + uuid
                + "&skipRows=0&takeRows=5", "Bags on the pavement " + uuid, null);
        assertFalse(issue.get("imageName").getAsString().isEmpty());
        // The issue's id must also be in the local database, which keeps the guest report for
        // linking later.
        DaoAnonymIssues dao = new DaoAnonymIssues(activity, ((FixiApplication) RuntimeEnvironment.getApplication())
                .getDbHelperInstance().getSQLiteDatabase());
        assertTrue(dao.exists(issue.get("id").getAsString()));

        // The list button must start the main screen with FLAG_ACTIVITY_CLEAR_TASK set.
        activity.findViewById(R.id.btnViewIssueList).performClick();
        Intent main = shadowOf(activity).getNextStartedActivity();
        assertEquals(NavigationDrawerActivity.class.getName(), main.getComponent().getClassName());
        assertTrue((main.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void incompleteReportsAreRefusedAndNothingIsSent() {
        JsonObject user = logIn();
        // Opened with the create-issue action and no location yet.
        open(new Intent(Commons.IntentFilters.ACTION_CREATE_ISSUE));
        // Choosing a type before there is any location gives error_select_location.
        activity.findViewById(R.id.relIssueType).performClick();
        TestBackend.waitFor("error_select_location", () -> Views.hasText(activity, activity.getString(R.string.error_select_location)));

        locateAt(52.0588, 5.1521, "Lange Viestraat 2");
        describe("No type chosen " + uuid);
        // With location and description but no type, submitting gives
        // alert_please_fill_all_fields.
        shadowOf(activity).clickMenuItem(R.id.menu_item_create_issue);
        TestBackend.waitFor("alert_please_fill_all_fields", () -> Views.hasText(activity, activity.getString(R.string.alert_please_fill_all_fields)));

        chooseType("Litter");
        // Now the type is set but the description is emptied, and this submit must start nothing
        // either.
        describe("");
        shadowOf(activity).clickMenuItem(R.id.menu_item_create_issue);
        TestBackend.waitFor("requests to settle", () -> true);
        // No screen was started for a result, so neither the duplicates screen nor the login
        // screen opened.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // The earlier description never reached the server either.
        assertNull(ownIssueOnServer(user, "No type chosen " + uuid));
    }

    @Test
    public void parkFoundAfterLeavingTheMapLeavesTheFormAsItWas() {
        open(new Intent());
        locateAt(52.0866, 5.1154, "Lange Nieuwstraat 4");
        // A second place with only an address line, locality and coordinates, away from the fix;
        // HostGeocoder's name lookup returns places whose address line contains the given text,
        // ignoring case.
        Address park = new Address(Locale.getDefault());
        park.setAddressLine(0, "Wilhelminapark, Utrecht");
        park.setLocality("Utrecht");
        park.setLatitude(52.0860);
        park.setLongitude(5.1370);
        HostGeocoder.PLACES.add(park);
        // Clicking the location opens the map; the search menu item then starts the place search
        // for a result.
        activity.findViewById(R.id.lblLocation).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.search_place_menu);
        ShadowActivity.IntentForResult search = shadowOf(activity).getNextStartedActivityForResult();
        // The search is answered with result code 14 and the park's description, and back then
        // leaves the map.
        shadowOf(activity).receiveResult(search.intent, 14, new Intent().putExtra("place_picker_place_desc", "Wilhelminapark, Utrecht"));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // The form keeps the address from the fix rather than taking the park found after leaving.
        assertTrue(text(R.id.lblLocation).startsWith("Lange Nieuwstraat 4"));
    }

    @Test
    public void duplicatesFoundOpenTheDuplicatesScreenWhereReportAnywayGoesOn() {
        // An earlier issue is posted directly under another device identifier, about 0.0001
        // degrees from the new report's point, so the duplicates check has something to find.
        JsonObject first = new JsonObject();
        first.addProperty("title", "Street light at Mariaplaats 14");
        first.addProperty("categoryID", 1);
        first.addProperty("latitude", 52.1207);
        first.addProperty("longitude", 5.0811);
        first.addProperty("description", "First lamp report " + uuid);
        first.addProperty("imageName", "");
        first.addProperty("uniqueDeviceIdentifier", "android_other");
        first.addProperty("appType", "android");
        TestBackend.call("POST", "tables/issue", first.toString(), null);
        JsonObject user = logIn();
        open(new Intent());
        locateAt(52.1208, 5.0812, "Mariaplaats 14");
        chooseType("Street light");
        describe("Second lamp report " + uuid);
        shadowOf(activity).clickMenuItem(R.id.menu_item_create_issue);
        // Submitting starts the duplicates screen for a result, carrying the nearby issues in
        // EXTRA_IMC_UTILS.
        Intent dup = waitForStartedScreen("the duplicates screen");
        assertEquals(ActivityDuplicateIssues.class.getName(), dup.getComponent().getClassName());
        ArrayList<ModelFixiIssue> found = dup.getParcelableArrayListExtra("EXTRA_IMC_UTILS");
        assertTrue(found.stream().anyMatch(i -> ("First lamp report " + uuid).equals(i.getDescription())));

        // The duplicates screen is built from that same intent and must show the earlier issue's
        // title.
        ActivityDuplicateIssues screen = Robolectric.buildActivity(ActivityDuplicateIssues.class, dup).setup().get();
        assertTrue(Views.hasText(screen, "Street light at Mariaplaats 14"));
        // Report anyway finishes that screen with result code 2565.
        screen.findViewById(R.id.btnReportAnyway).performClick();
        assertEquals(2565, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());

        // Passing that code back to the report screen makes it send the report, which then reaches
        // the server under this user.
        shadowOf(activity).receiveResult(dup, 2565, null);
        waitForConfirmation();
        assertTrue(ownIssueOnServer(user, "Second lamp report " + uuid) != null);
    }
}
