/*
 * Drives the main drawer screen under Robolectric against a stub backend. Each test posts issues
 * around a random home point through TestBackend, starts NavigationDrawerActivity and polls the
 * Own, Nearby or search list until the expected rows appear. Robolectric only records the download
 * services the screen starts, so runDownloads executes each recorded ServiceDownloadIssues intent
 * inside the polling loops. Rows are matched by description, and each description carries this
 * instance's word, so issues left on the server by other tests do not match. setUp seeds the
 * preferences and empties the issue cache before each test, and tearDown waits for the three
 * loading flags to clear.
 */
package com.talvotra.fixi.drawer;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvotra.fixi.R;
import com.talvotra.fixi.TestBackend;
import com.talvotra.fixi.Views;
import com.talvotra.fixi.activities.ActivityDetectMunicipality;
import com.talvotra.fixi.activities.ActivityLogin;
import com.talvotra.fixi.activities.NavigationDrawerActivity;
import com.talvotra.fixi.adapters.NavigationDrawerAdapter;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.db.dao.DaoIssue;
import com.talvotra.fixi.fragments.IssueAllFragment;
import com.talvotra.fixi.fragments.MyIssueFragment;
import com.talvotra.fixi.helpers.IssueHelpers;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.models.ModelFixiIssue;
import com.talvotra.fixi.service.ServiceDownloadIssues;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The main screen's issue tabs against issues stored on the stub server. */
@RunWith(RobolectricTestRunner.class)
public class IssueListsTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own word. The word
     * is part of every description, email and device id the test creates.
     */
    private final String word = "drw" + System.nanoTime();
    private double homeLat;
    private double homeLon;
    /**
     * Stored below as the app's device UUID. Issues reported with this id and no token are the
     * guest's own.
     */
    private String device;

    @Before
    public void setUp() {
        TestBackend.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A home of its own inside Utrecht, so this test's issues are the nearest ones.
        Random random = new Random();
        // With nextDouble() at 0.5, this gives 52.05 + 0.03 = 52.08, and the longitude line gives
        // 5.08 + 0.04 = 5.12. The home therefore falls between 52.05–52.11 and 5.08–5.16.
        homeLat = 52.05 + random.nextDouble() * 0.06;
        homeLon = 5.08 + random.nextDouble() * 0.08;
        device = "android_" + word;
        // Stored as strings. emptyHomeCoordinatesAreReadAsZeroByTheNearbyTab later overwrites
        // these same keys with "".
        PreferenceHelper.putString("HOME_LAT", String.valueOf(homeLat));
        PreferenceHelper.putString("HOME_LONG", String.valueOf(homeLon));
        PreferenceHelper.putBoolean("PREFERENCE_IS_MUNICIPALITY_DETECTED", true);
        PreferenceHelper.putString("PREFERENCE_UNIQUE_DEVICE_UUID", device);
        // A fresh install: no issues cached from an earlier test.
        FixiApplication app = (FixiApplication) RuntimeEnvironment.getApplication();
        // Empties the issue table through the app's own database helper. Any row the lists show
        // must then come from a download made during this test.
        new DaoIssue(app, app.getDbHelperInstance().getSQLiteDatabase()).deleteAll();
    }

    /** Lets the downloads still under way end here, not in the next test. */
    @After
    public void tearDown() {
        // Polls until none of the three loading flags is set.
        // reopenedMainScreenShowsTheCachedNearbyList also calls this between its two activities.
        TestBackend.waitFor("downloads ended", () -> !PreferenceHelper.getBoolean("PREFERENCE_IS_LOADING_ALL_ISSUE")
                && !PreferenceHelper.getBoolean("PREFERENCE_IS_LOADING_OWN_ISSUE")
                && !PreferenceHelper.getBoolean("PREFERENCE_IS_LOADING_ANONYM_ISSUE"));
    }

    @Test
    public void ownAndNearbyTabsLoadFromServerPageAtTheEndAndRefreshOnPull() {
        // The token returned by logIn is passed to report, so these twelve issues belong to the
        // signed-in Own account.
        String token = logIn("Own");
        for (int n = 1; n <= 12; n++) {
            // Twelve reports fill more than one page of 10. The small offset keeps them apart from
            // the "other" issue at the home point.
            report(token, null, word + " own " + n, 0.002);
        }
        String other = TestBackend.signUp("Other", "other" + word + "@example.com", "secret1").get("token").getAsString();
        // A different account reports this one exactly at home. It should show in Nearby but never
        // in Own.
        report(other, null, word + " other", 0);

        NavigationDrawerActivity activity = start();
        ListView own = list(activity, MyIssueFragment.class);
        waitForRow(own, word + " own 12");
        // 10 issues plus the trailing loading row. index() skips that last position.
        assertEquals("a page of 10 and the loading row", 11, own.getAdapter().getCount());
        // With "own 12" on the first page and ten issues per page, "own 1" and "own 2" are left
        // for the second page.
        assertEquals(-1, index(own, word + " own 2"));
        // Showing the last row asks for the next page.
        own.getAdapter().getView(10, null, own);
        // Drawing position 10, the loading row, fetches the rest. 12 issues plus the loading row
        // make 13.
        TestBackend.waitFor("second page", () -> own.getAdapter().getCount() == 13);
        assertEquals(-1, index(own, word + " other"));

        ListView nearby = list(activity, IssueAllFragment.class);
        waitForRow(nearby, word + " other");

        // Posted after the Own list has loaded, so only the pull refresh below can bring it in.
        report(token, null, word + " fresh", 0);
        ((MyIssueFragment) Views.fragment(activity, MyIssueFragment.class)).onRefresh();
        waitForRow(own, word + " fresh");
    }

    @Test
    public void offlineAtTheEndOfTheOwnTabStopsTheLoadingRow() {
        String token = logIn("Own");
        for (int n = 1; n <= 11; n++) {
            report(token, null, word + " own " + n, 0.002);
        }
        NavigationDrawerActivity activity = start();
        ListView own = list(activity, MyIssueFragment.class);
        waitForRow(own, word + " own 11");

        // A null active network makes the connectivity shadow report that there is no connection
        // before the loading row is drawn.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // 11 issues give a page of 10, so position 10 is the loading row.
        View loading = own.getAdapter().getView(10, null, own);
        assertEquals(View.GONE, loading.findViewById(R.id.throbber).getVisibility());
    }

    @Test
    public void recycledRowShowsNoAddressForAnIssueWithoutOne() {
        // Carries the address that report always sets.
        report(null, "android_elsewhere" + word, word + " street", 0);
        // Built by hand without an "address" property, so the server stores this issue with no
        // address.
        JsonObject issue = new JsonObject();
        issue.addProperty("title", "Litter");
        issue.addProperty("categoryID", 2);
        issue.addProperty("latitude", homeLat);
        issue.addProperty("longitude", homeLon);
        issue.addProperty("description", word + " field");
        issue.addProperty("uniqueDeviceIdentifier", "android_elsewhere" + word);
        TestBackend.call("POST", "tables/issue", issue.toString(), null);

        ListView nearby = list(start(), IssueAllFragment.class);
        View row = waitForRow(nearby, word + " street");
        waitForRow(nearby, word + " field");
        // Passing the "street" row as convertView makes the adapter reuse it. The address label
        // must then be reset rather than keep "street"'s address.
        View recycled = nearby.getAdapter().getView(index(nearby, word + " field"), row, nearby);
        // An empty label, not the previous row's text.
        assertEquals("", text(recycled, R.id.lblIssueItemAddress));
    }

    @Test
    public void guestOwnTabShowsTheIssuesReportedFromThisDevice() {
        // No token, and the device id matches the stored UUID, so this counts as the guest's
        // report.
        report(null, device, word + " guest", 0);
        report(null, "android_elsewhere" + word, word + " stranger", 0);

        ListView own = list(start(), MyIssueFragment.class);
        waitForRow(own, word + " guest");
        assertEquals(-1, index(own, word + " stranger"));
    }

    @Test
    public void supportAddsOneOnTheServer() {
        // The reporter signs up with its own account, so the supporting user is someone else.
        int id = report(TestBackend.signUp("Reporter", "rep" + word + "@example.com", "secret1").get("token").getAsString(),
                null, word + " lamp", 0);
        String token = logIn("Supporter");

        NavigationDrawerActivity activity = start();
        ListView nearby = list(activity, IssueAllFragment.class);
        View row = waitForRow(nearby, word + " lamp");
        // The row is drawn from the live adapter, so clicking it runs the adapter's real support
        // handler.
        row.findViewById(R.id.viewIssueSupport).performClick();

        // supports reads totalSupport straight from the server, not from the app's cache.
        TestBackend.waitFor("support stored", () -> supports(token, id) == 1);
        // The row is redrawn on each poll because the earlier view keeps its old count. text
        // returns null while the row is missing, which fails the equals check instead of throwing.
        TestBackend.waitFor("count shown", () -> "1".equals(text(row(nearby, word + " lamp"), R.id.lblIssueSupportCount)));
        // Views.shows looks for the support message on screen.
        assertTrue(Views.shows(activity, activity.getString(R.string.support)));
    }

    @Test
    public void closedIssueCannotBeSupported() {
        int id = report(TestBackend.signUp("Reporter", "closed" + word + "@example.com", "secret1").get("token").getAsString(),
                null, word + " fixed lamp", 0);
        // Changes the issue's status on the server before the screen opens, so the app downloads
        // it with that status.
        TestBackend.call("PATCH", "tables/issue/" + id, "{\"status\":3}", null);
        String token = logIn("Supporter");

        NavigationDrawerActivity activity = start();
        View row = waitForRow(list(activity, IssueAllFragment.class), word + " fixed lamp");
        row.findViewById(R.id.viewIssueSupport).performClick();

        // Polled, because the refusal may appear only after work off the main thread.
        TestBackend.waitFor("refusal shown", () -> Views.shows(activity,
                activity.getString(R.string.crouton_text_cannot_support_resolved_issue)));
        // The refused click must leave the server's total at zero.
        assertEquals(0, supports(token, id));
    }

    @Test
    public void guestSupportAsksToSignInAndLeadsToLogin() {
        // Nobody is signed in, so the support tap comes from a guest.
        report(null, "android_elsewhere" + word, word + " bin", 0);

        NavigationDrawerActivity activity = start();
        ListView nearby = list(activity, IssueAllFragment.class);
        waitForRow(nearby, word + " bin").findViewById(R.id.viewIssueSupport).performClick();

        // ShadowDialog records the most recent dialog shown, which is the sign-in prompt opened by
        // the tap.
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the tasks the button click posted to the main looper before the started activity is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        // The login screen is started for a result, not with a plain start.
        assertEquals(ActivityLogin.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void shareOffersTheIssueLinkInAChooser() {
        // The returned server id is what the shared link must contain.
        int id = report(null, device, word + " share", 0);

        NavigationDrawerActivity activity = start();
        ListView nearby = list(activity, IssueAllFragment.class);
        waitForRow(nearby, word + " share").findViewById(R.id.viewIssueShare).performClick();

        // The share tap starts a chooser that wraps the actual ACTION_SEND intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // Only the path part of the link is checked, so the host is left open.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("/issue/" + id));
    }

    @Test
    public void sortByDateRequeriesTheNearbyTab() {
        // From another device, so the guest's own list does not cache them first.
        report(null, "android_elsewhere" + word, word + " near", 0);
        // Farther from home by 0.001 and posted later. It is last by distance but first by date.
        report(null, "android_elsewhere" + word, word + " newer", 0.001);

        NavigationDrawerActivity activity = start();
        ListView nearby = list(activity, IssueAllFragment.class);
        waitForRow(nearby, word + " newer");
        // The default Nearby order puts the closer issue first.
        assertTrue("nearest first", index(nearby, word + " near") < index(nearby, word + " newer"));

        ((ViewPager) activity.findViewById(R.id.pagerIssues)).setCurrentItem(1);
        // The sort menu acts on the Nearby page, so the pager is moved there first.
        chooseNewestFirst(activity);

        // The new sort starts another download service, so each poll runs the recorded downloads
        // before reading the list.
        TestBackend.waitFor("newest first", () -> {
            runDownloads();
            // Both rows must be present, because index() returns -1 for a missing row and -1 would
            // also pass a less-than check.
            return index(nearby, word + " near") >= 0 && index(nearby, word + " newer") >= 0
                    && index(nearby, word + " newer") < index(nearby, word + " near");
        });
    }

    @Test
    public void searchListsTheMatchingIssues() {
        report(null, device, word + " pothole", 0);
        // Lacks this test's word, so the search must leave it out.
        report(null, device, "drwother" + System.nanoTime(), 0);

        NavigationDrawerActivity activity = start();
        ListView results = search(activity);
        waitForRow(results, word + " pothole");
        assertEquals(View.GONE, activity.findViewById(R.id.pagerIssues).getVisibility());
        // Exactly one match plus the loading row, so the unrelated issue was filtered out.
        assertEquals("one match and the loading row", 2, results.getAdapter().getCount());
    }

    /** Searches for this test's word from the action bar and returns the results list. */
    private ListView search(NavigationDrawerActivity activity) {
        // The search menu item opens a dialog with a text field.
        shadowOf(activity).clickMenuItem(R.id.search);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Views.find returns the dialog's EditText, where the search text is typed.
        Views.find(dialog.getWindow().getDecorView(), EditText.class).setText(word);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Search results use their own list. The pager is hidden while it shows.
        return (ListView) activity.findViewById(R.id.lstSearchResults);
    }

    @Test
    public void downloadWithSearchTextStoresTheMatchesAndStops() {
        report(null, "android_elsewhere" + word, word + " pothole", 0);
        report(null, "android_elsewhere" + word, "drwother" + System.nanoTime(), 0);

        // Starts the service directly with type 2, the home point and this test's word as the
        // search text, without going through any activity.
        ServiceDownloadIssues service = Robolectric.buildService(ServiceDownloadIssues.class, ServiceDownloadIssues.getIntent(
                RuntimeEnvironment.getApplication(), 2, homeLat, homeLon, null, null, 0, word)).create().startCommand(0, 1).get();
        // The download has ended once the service has stopped itself.
        TestBackend.waitFor("download ended", () -> shadowOf(service).isStoppedBySelf());
        // Reads back what the service cached under type 2.
        List<ModelFixiIssue> stored = IssueHelpers.getSingleTon().readIssuesType(2);
        // Only the "pothole" issue contains the word, so the other report must not have been
        // stored.
        assertEquals(1, stored.size());
        assertEquals(word + " pothole", stored.get(0).getDescription());
    }

    @Test
    public void reopenedMainScreenShowsTheCachedNearbyList() {
        // Posted from an unrelated device, so it reaches the Nearby list but not the guest's Own
        // list.
        report(null, "android_x" + word, word + " reopen", 0);
        NavigationDrawerActivity first = start();
        waitForRow(list(first, IssueAllFragment.class), word + " reopen");
        // Finishing the first screen and waiting for its downloads keeps them from filling the
        // list for the second screen.
        first.finish();
        tearDown();

        NavigationDrawerActivity again = start();
        waitForRow(list(again, IssueAllFragment.class), word + " reopen");
    }

    @Test
    public void ownTabShowsItsEmptyTextWhenARefreshFindsNoIssues() {
        report(null, device, word + " guest only", 0);
        NavigationDrawerActivity activity = start();
        ListView own = list(activity, MyIssueFragment.class);
        waitForRow(own, word + " guest only");

        // Signed in with an account that reported nothing, a pull finds no own issues.
        logIn("Empty");
        ((MyIssueFragment) Views.fragment(activity, MyIssueFragment.class)).onRefresh();
        // The empty-state label inside the Own fragment's view.
        TextView empty = (TextView) Views.fragment(activity, MyIssueFragment.class).getView().findViewById(R.id.lblReportIssue);
        // The refresh starts a download service, which only runs when runDownloads is called
        // inside the poll.
        TestBackend.waitFor("empty text", () -> {
            runDownloads();
            return empty.getVisibility() == View.VISIBLE
                    && activity.getString(R.string.lblReportIssue_text_own).equals(empty.getText().toString());
        });
        // The guest's earlier row must be gone once the empty result arrives.
        assertEquals(-1, index(own, word + " guest only"));
    }

    @Test
    public void comingBackFromASearchedIssueLeavesTheEmptyOwnTabAsItWas() {
        // Posted from a foreign device, so the Own tab never lists it.
        int id = report(null, "android_x" + word, word + " searched", 0);
        NavigationDrawerActivity activity = start();
        ListView results = search(activity);
        waitForRow(results, word + " searched");
        // Tapping the first result opens the detail screen for a result.
        results.performItemClick(null, 0, 0);

        // The detail screen answers 1550 (the issue read again), which reaches the visible own tab listing nothing.
        Intent detail = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Hands the recorded detail intent back with result code 1550 and the issue id as an
        // extra.
        shadowOf(activity).receiveResult(detail, 1550, new Intent().putExtra("EXTRA_ISSUE_ID", id));
        // The Own tab must still not list the searched issue after the result.
        assertEquals(-1, index(list(activity, MyIssueFragment.class), word + " searched"));
    }

    @Test
    public void newHomeFromTheDrawerReachesTheNearbyTabWhileOwnShows() {
        report(null, "android_x" + word, word + " old home", 0);
        // 0.3 away in both axes, so it sits right at the new home set below.
        report(null, "android_x" + word, word + " new home", 0.3);
        NavigationDrawerActivity activity = start();
        ListView nearby = list(activity, IssueAllFragment.class);
        waitForRow(nearby, word + " old home");

        Intent detect = openHomeLocation(activity);
        // The drawer row opens ActivityDetectMunicipality.
        assertEquals(ActivityDetectMunicipality.class.getName(), detect.getComponent().getClassName());
        // Moves home onto the "new home" issue before the result is delivered.
        PreferenceHelper.putString("HOME_LAT", String.valueOf(homeLat + 0.3));
        PreferenceHelper.putString("HOME_LONG", String.valueOf(homeLon + 0.3));
        // Result code 2568 tells the screen that home has changed.
        shadowOf(activity).receiveResult(detect, 2568, new Intent());

        ((ViewPager) activity.findViewById(R.id.pagerIssues)).setCurrentItem(1);
        // Index 0 means the issue nearest the new home now leads the list.
        TestBackend.waitFor("nearest the new home first", () -> {
            runDownloads();
            return index(nearby, word + " new home") == 0;
        });
    }

    @Test
    public void emptyHomeCoordinatesAreReadAsZeroByTheNearbyTab() {
        report(null, "android_x" + word, word + " no home", 0);
        NavigationDrawerActivity activity = start();
        waitForRow(list(activity, IssueAllFragment.class), word + " no home");
        // Empty strings rather than removed keys. The Nearby tab must still start a download,
        // using 0 for each coordinate.
        PreferenceHelper.putString("HOME_LAT", "");
        PreferenceHelper.putString("HOME_LONG", "");

        // The home location screen answers 2568: the Nearby tab reloads around 0,0.
        shadowOf(activity).receiveResult(openHomeLocation(activity), 2568, new Intent());
        // The -1 default separates a missing extra from a real 0.0.
        assertEquals(0.0, lastNearbyDownload().getDoubleExtra(ServiceDownloadIssues.EXTRA_TYPE_LAT, -1), 0);

        // Choosing "Newest first" and choosing it again clears the sort: nearest to home, read as 0,0.
        ((ViewPager) activity.findViewById(R.id.pagerIssues)).setCurrentItem(1);
        chooseNewestFirst(activity);
        // The second choice of the same item clears the sort again.
        chooseNewestFirst(activity);
        Intent download = lastNearbyDownload();
        // With the sort cleared, the download sorts on "location" and uses the zero longitude.
        assertEquals("location", download.getStringExtra(ServiceDownloadIssues.EXTRA_TYPE_SORT_ON));
        assertEquals(0.0, download.getDoubleExtra(ServiceDownloadIssues.EXTRA_TYPE_LON, -1), 0);
    }

    /** Chooses "Newest first" in the sort dialog; chosen again, it clears the sort. */
    private static void chooseNewestFirst(NavigationDrawerActivity activity) {
        // Opens the sort dialog, which ShadowDialog records as its latest dialog.
        shadowOf(activity).clickMenuItem(R.id.menu_sort_issues);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ExpandableListView sorts = Views.find(dialog.getWindow().getDecorView(), ExpandableListView.class);
        // Flat positions: 0 the header, 1 the sort group, 2 "Newest first", 3 "Nearest to home".
        sorts.performItemClick(null, 2, 0);
    }

    /** Taps the drawer's home location row; answers the screen it starts for a result. */
    private static Intent openHomeLocation(NavigationDrawerActivity activity) {
        ((ListView) activity.findViewById(R.id.lstDrawer)).performItemClick(null, NavigationDrawerAdapter.HOME_LOCATION, 0);
        // Runs the tasks the drawer click posted so the started activity is recorded before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** The last Nearby download started since the last look. */
    private static Intent lastNearbyDownload() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent last = null;
        // getNextStartedService removes each intent it returns, so this drains the queue. The same
        // intents are then gone for a later runDownloads.
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            // Keeps only the downloads of issue type 2, the Nearby list, and lets each later one
            // replace the last.
            if (intent.getIntExtra(ServiceDownloadIssues.EXTRA_TYPEISSUE, -1) == 2) {
                last = intent;
            }
        }
        // Fails the test when no Nearby download was started since the previous drain.
        assertNotNull("a Nearby download", last);
        return last;
    }

    // ------------------------------------------------------------------ helpers

    private String logIn(String name) {
        // The email is built from the name and the word, so the same name in another test signs in
        // to a different account.
        JsonObject user = TestBackend.signIn(name, name + word + "@example.com", "secret1");
        // Also stores the display name under the "name" preference.
        PreferenceHelper.putString("name", name);
        return user.get("token").getAsString();
    }

    /** Stores an issue of Utrecht's category 2 at the home point (plus offset), as a user or a device. */
    private int report(String token, String fromDevice, String description, double offset) {
        JsonObject issue = new JsonObject();
        issue.addProperty("title", "Litter");
        issue.addProperty("categoryID", 2);
        issue.addProperty("latitude", homeLat + offset);
        issue.addProperty("longitude", homeLon + offset);
        issue.addProperty("address", "Domplein 1, Utrecht");
        issue.addProperty("description", description);
        // A device id marks a guest report, which also carries appType "android".
        if (fromDevice != null) {
            issue.addProperty("uniqueDeviceIdentifier", fromDevice);
            issue.addProperty("appType", "android");
        }
        try {
            // Pauses 5 ms before each post, so consecutive reports are sent apart in time for the
            // tests that check newest-first order.
            Thread.sleep(5);
        } catch (InterruptedException e) {
            // An interrupted sleep fails the test instead of being ignored.
            throw new AssertionError(e);
        }
        // Returns the server-assigned id from the created issue.
        return TestBackend.call("POST", "tables/issue", issue.toString(), token).getAsJsonObject().get("id").getAsInt();
    }

    private int supports(String token, int id) {
        // Filters the issue table by id. The answer is an array holding the one issue.
        JsonElement found = TestBackend.call("GET", "tables/issue?id=" + id, null, token);
        return found.getAsJsonArray().get(0).getAsJsonObject().get("totalSupport").getAsInt();
    }

    private static NavigationDrawerActivity start() {
        // setup() takes the activity through create, start and resume, so its fragments and lists
        // exist on return.
        return Robolectric.buildActivity(NavigationDrawerActivity.class).setup().get();
    }

    private static ListView list(NavigationDrawerActivity activity, Class<?> type) {
        // Both tab fragments use the same list id, so the fragment type decides which list is
        // returned.
        return (ListView) Views.fragment(activity, type).getView().findViewById(R.id.lstIssueDetails);
    }

    /** Downloads are started as services; Robolectric only records them, so run them here. */
    private static void runDownloads() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        for (Intent intent = app.getNextStartedService(); intent != null; intent = app.getNextStartedService()) {
            // Only download services are run. Any other recorded service is drained and dropped.
            if (ServiceDownloadIssues.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildService(ServiceDownloadIssues.class, intent).create().startCommand(0, 1);
            }
        }
    }

    /** Waits until the list holds the issue; answers its row as the list's adapter draws it. */
    private static View waitForRow(final ListView list, final String text) {
        TestBackend.waitFor("row " + text, () -> {
            runDownloads();
            return index(list, text) >= 0;
        });
        // The row is drawn fresh with no convertView, so it reflects the adapter's current data.
        return row(list, text);
    }

    private static View row(ListView list, String text) {
        int index = index(list, text);
        // A missing issue gives null rather than a view.
        return index < 0 ? null : list.getAdapter().getView(index, null, list);
    }

    /** Position of the issue with that description, or -1; the adapter's last row is its loading row. */
    private static int index(ListView list, String text) {
        // Stops one short of getCount() to skip the loading row. A null adapter, or one holding
        // only the loading row, gives -1.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount() - 1; i++) {
            // Assumes every position before the last holds a ModelFixiIssue.
            if (text.equals(((ModelFixiIssue) list.getAdapter().getItem(i)).getDescription())) {
                return i;
            }
        }
        return -1;
    }

    private static String text(View row, int id) {
        // A null row gives null, which lets polls compare with equals without throwing.
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }
}
