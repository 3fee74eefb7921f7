/*
 * Robolectric tests of the signed-in user's screens against the test backend: profile editing with
 * a gallery picture, pincode, notification settings, about and news, friend invites, and logout.
 * Helpers sign a fresh e-mail user in, seed the preferences the launcher would leave, and build
 * screens. Services the app starts are run by hand through their intents. filterServerCalls
 * reaches the app's service client by reflection to fail or stall its calls, and
 * TestBackend.whileDropping drops picture uploads. After each test both sign-in account properties
 * are cleared.
 */
package com.talvotra.fixi.profile;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.Uninterruptibles;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.MobileServiceClient;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilter;
import com.talvotra.fixi.Gallery;
import com.talvotra.fixi.R;
import com.talvotra.fixi.TestBackend;
import com.talvotra.fixi.Views;
import com.talvotra.fixi.activities.ActivityEditProfile;
import com.talvotra.fixi.activities.ActivityInviteFriends;
import com.talvotra.fixi.activities.ActivityNews;
import com.talvotra.fixi.activities.ActivityPinCodeDetails;
import com.talvotra.fixi.activities.NavigationDrawerActivity;
import com.talvotra.fixi.activities.ScreenSlideActivity;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.fragments.AboutFragment;
import com.talvotra.fixi.fragments.FragmentNotifyMe;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.HelperSettings;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.service.ServiceLogout;
import com.talvotra.fixi.service.SettingService;
import com.talvotra.fixi.webservicehelper.AuthService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Profile, pincode, notification settings, about and news, invite friends, logout. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Set fresh for each test in setUp, and shared by signIn, serverUser and the invite account
     * file.
     */
    private String email;

    @Before
    public void setUp() {
        TestBackend.start();
        email = "p" + System.nanoTime() + "@example.org";
    }

    @After
    public void tearDown() {
        System.clearProperty("fixi.facebook.account");
        System.clearProperty("fixi.google.account");
    }

    /** Signs a new e-mail user in, with the e-mail stored as the login screen stores it. */
    private JsonObject signIn() {
        JsonObject user = TestBackend.signIn("Anna", email, "secret12");
        // Sign-in through the backend does not store the e-mail, so it is put where the login
        // screen would put it.
        PreferenceHelper.putString("emailId", email);
        return user;
    }

    /** The user as the server now holds it. */
    private JsonObject serverUser() {
        JsonObject login = new JsonObject();
        login.addProperty("email", email);
        login.addProperty("password", "secret12");
        login.addProperty("loginType", "email");
        // Reads the stored user back by logging in again with the same e-mail and password.
        return TestBackend.call("POST", "tables/user?login=true", login.toString(), null).getAsJsonObject();
    }

    /** Whether a text view under the view shows the text, spaces around it aside (the edit screen pads a crouton with one). */
    private static boolean shows(View view, String text) {
        // Trims before comparing, so a text padded with spaces still matches.
        return Views.find(view, v -> v instanceof TextView && text.equals(((TextView) v).getText().toString().trim())) != null;
    }

    private static void waitForCrouton(Activity activity, int stringId) {
        String text = activity.getString(stringId);
        // Searches the whole window's decor view, since a crouton may sit outside the activity's
        // content view.
        TestBackend.waitFor("crouton " + text, () -> shows(activity.getWindow().getDecorView(), text));
    }

    @Test
    public void editProfileSendsNameMobileAddressAndGalleryPictureToTheServer() throws Exception {
        signIn();
        ActivityEditProfile activity = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
        // Hands the screen a picture as though picked from the gallery.
        Gallery.pick(activity, Gallery.picture("picked.png"));
        EditText name = (EditText) activity.findViewById(R.id.txtProfileName);
        name.requestFocus();
        name.setText("Anna de Vries");
        ((EditText) activity.findViewById(R.id.txtProfileMobileNo)).setText("0612345678");

        activity.findViewById(R.id.imvEditAddress).performClick();
        // The address screen needs the country list from the server before its spinner has an
        // adapter.
        TestBackend.waitFor("countries", () -> activity.findViewById(R.id.spnCountryList) != null
                && ((Spinner) activity.findViewById(R.id.spnCountryList)).getAdapter() != null);
        shadowOf(activity).clickMenuItem(R.id.done_menu);
        // Confirming the address screen with every address field empty is refused with a crouton.
        waitForCrouton(activity, R.string.error_text_enter_address);

        ((EditText) activity.findViewById(R.id.txtAddressLine)).setText("Domplein 1");
        ((EditText) activity.findViewById(R.id.txtAddressZip)).setText("3512 JC");
        ((EditText) activity.findViewById(R.id.txtAddressCity)).setText("Utrecht");
        Spinner countries = (Spinner) activity.findViewById(R.id.spnCountryList);
        // Checks the country at position 1 before selecting it, so a changed country order fails
        // here rather than later.
        assertEquals("Netherlands", countries.getItemAtPosition(1));
        countries.setSelection(1);
        // Idles so the spinner's selection reaches the screen before done is pressed.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shadowOf(activity).clickMenuItem(R.id.done_menu);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The profile screen joins line, zip, city and country with ", ".
        assertEquals("Domplein 1, 3512 JC, Utrecht, Netherlands",
                ((EditText) activity.findViewById(R.id.txtProfileAddress)).getText().toString());

        activity.findViewById(R.id.btnSaveProfile).performClick();
        // Saving ends with result code 16, set once the server has answered.
        TestBackend.waitFor("profile saved", () -> shadowOf(activity).getResultCode() == 16);
        JsonObject stored = serverUser();
        assertEquals("Anna de Vries", stored.get("name").getAsString());
        assertEquals("0612345678", stored.get("mobileNumber").getAsString());
        assertEquals("Utrecht", stored.getAsJsonObject("address").get("city").getAsString());
        assertEquals("Netherlands", stored.getAsJsonObject("address").get("country").getAsString());
        assertEquals("Utrecht", PreferenceHelper.getString("user_address_city"));
        String imageURL = stored.get("imageURL").getAsString();
        assertFalse(imageURL.isEmpty());
        // The stored image name, appended to the user image base URL, must serve a non-empty
        // picture with HTTP 200.
        HttpURLConnection blob = (HttpURLConnection) new URL(Commons.UrlClass.USER_IMAGE_URL + imageURL).openConnection();
        assertEquals(200, blob.getResponseCode());
        assertTrue(blob.getContentLength() > 0);
    }

    /** Puts the filter in the way of the app's further calls to the server, as the network would be. */
    private static void filterServerCalls(ServiceFilter filter) throws ReflectiveOperationException {
        // The private field is looked up by name, so renaming mClient makes this throw
        // NoSuchFieldException.
        Field client = AuthService.class.getDeclaredField("mClient");
        client.setAccessible(true);
        ((MobileServiceClient) client.get(((FixiApplication) RuntimeEnvironment.getApplication()).getAuthService())).withFilter(filter);
    }

    @Test
    public void editProfileSavesNothingWhenThePictureCannotBeUploaded() throws Exception {
        signIn();
        // String.valueOf keeps a missing or null image as the text "null", so the comparisons
        // below hold even with no picture yet.
        String imageURL = String.valueOf(serverUser().get("imageURL"));
        ActivityEditProfile activity = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
        Gallery.pick(activity, Gallery.picture("picked.png"));
        // getAndSet returns false on the first call, so only that call fails with an IOException;
        // every later call returns true and passes on.
        AtomicBoolean failed = new AtomicBoolean();
        filterServerCalls((request, next) -> failed.getAndSet(true) ? next.onNext(request)
                : Futures.immediateFailedFuture(new IOException("Connection reset")));

        activity.findViewById(R.id.btnSaveProfile).performClick();
        // The failing call shows the server-not-responding crouton.
        waitForCrouton(activity, R.string.crouton_server_not_responding);
        TestBackend.waitFor("progress hidden", () -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // Nothing reached the server: the image name is unchanged and no result was set.
        assertEquals(imageURL, String.valueOf(serverUser().get("imageURL")));

        // Nor when the upload itself fails.
        TestBackend.whileDropping("/blobs/", () -> {
            activity.findViewById(R.id.btnSaveProfile).performClick();
            // Taken right after the click so the wait watches this save's progress dialog.
            Dialog progress = ShadowDialog.getLatestDialog();
            TestBackend.waitFor("progress hidden again", () -> !progress.isShowing());
        });
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertEquals(imageURL, String.valueOf(serverUser().get("imageURL")));
    }

    @Test
    public void leavingTheAddressScreenBeforeTheCountriesArriveKeepsTheProfileScreen() throws Exception {
        signIn();
        ActivityEditProfile activity = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
        CountDownLatch slowNetwork = new CountDownLatch(1);
        filterServerCalls((request, next) -> {
            // Each filtered call blocks on the latch until the test counts it down.
            Uninterruptibles.awaitUninterruptibly(slowNetwork);
            return next.onNext(request);
        });
        activity.findViewById(R.id.imvEditAddress).performClick();
        // Runs pending fragment transactions so the address screen is up before back is pressed.
        activity.getSupportFragmentManager().executePendingTransactions();

        // Back on the dialog leaves the address screen while the country call is still held.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        // Releases the held call, then waits two seconds of wall-clock time for its late answer.
        slowNetwork.countDown();
        long answered = System.currentTimeMillis() + 2000;
        TestBackend.waitFor("countries answered", () -> System.currentTimeMillis() > answered);
        // The late country list neither reopened the address screen nor closed the profile screen.
        assertNull(activity.findViewById(R.id.spnCountryList));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void editProfileRefusesToSaveWhenEverythingIsBlank() {
        signIn();
        ActivityEditProfile activity = Robolectric.buildActivity(ActivityEditProfile.class).setup().get();
        activity.findViewById(R.id.btnSaveProfile).performClick();
        // Nothing was changed, so saving is refused with a crouton and no result.
        waitForCrouton(activity, R.string.nothing_to_update);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void pincodeIsStoredOnTheServerAndAnEmptyOneIsRefused() {
        signIn();
        ActivityPinCodeDetails activity = Robolectric.buildActivity(ActivityPinCodeDetails.class).setup().get();
        View edit = activity.findViewById(R.id.imgEditPinCode);
        EditText pin = (EditText) activity.findViewById(R.id.edtPinCode);

        // The first click unlocks the pincode field; the next click saves it.
        edit.performClick();
        assertTrue(pin.isEnabled());
        edit.performClick();
        // Saving an empty pincode is refused with a crouton and the screen stays open.
        waitForCrouton(activity, R.string.Pincode_cannot_be_empty);
        assertFalse(activity.isFinishing());

        edit.performClick();
        pin.setText("3512 JC");
        edit.performClick();
        TestBackend.waitFor("pincode saved", activity::isFinishing);
        // A saved pincode finishes the screen with result code 12 and stores it both on the server
        // and locally.
        assertEquals(12, shadowOf(activity).getResultCode());
        assertEquals("3512 JC", serverUser().get("pincode").getAsString());
        assertEquals("3512 JC", PreferenceHelper.getString("pincode"));
    }

    /** The main screen, with a home location stored as the launcher leaves it; the issue tabs' downloads are not run. */
    private ActivityController<NavigationDrawerActivity> startMainScreen() {
        PreferenceHelper.putString("HOME_LAT", "52.09");
        PreferenceHelper.putString("HOME_LONG", "5.12");
        PreferenceHelper.putBoolean("PREFERENCE_IS_MUNICIPALITY_DETECTED", true);
        // The device id is derived from the test's e-mail, so it differs per test.
        PreferenceHelper.putString("PREFERENCE_UNIQUE_DEVICE_UUID", "android_" + email);
        ActivityController<NavigationDrawerActivity> controller = Robolectric.buildActivity(NavigationDrawerActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // Drops services started while the main screen launched, so later getNextStartedService
        // calls return only what the test triggers.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return controller;
    }

    /** Clicks a drawer row: 1 issues, 2 home location, 3 invite, 4 settings, 5 report, then 6 pincode and 7 logout when logged in. */
    private static void clickDrawerRow(NavigationDrawerActivity activity, int position) {
        ((ListView) activity.findViewById(R.id.lstDrawer)).performItemClick(null, position, 0);
        // Idles so the row's screen change is done before the caller looks for its views.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The settings tab the main screen's settings pager shows at that position. */
    private static View settingsTab(NavigationDrawerActivity activity, int tab) {
        // Row 4 opens the settings pager.
        clickDrawerRow(activity, 4);
        ViewPager pager = (ViewPager) activity.findViewById(R.id.pagerSettings);
        assertEquals(View.VISIBLE, pager.getVisibility());
        pager.setCurrentItem(tab);
        shadowOf(Looper.getMainLooper()).idle();
        // Tab 0 is the notification settings; any other tab is taken as the about tab.
        Class<?> type = tab == 0 ? FragmentNotifyMe.class : AboutFragment.class;
        return Views.fragment(activity, type).getView();
    }

    /** Runs the service the last call started, as the system would. */
    private static void runStartedSettingService() {
        // getNextStartedService pops the queue, so each call consumes one started service.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(SettingService.class.getName(), service.getComponent().getClassName());
        // Runs the service's intent in place on the test thread instead of on a worker thread.
        Robolectric.buildIntentService(SettingService.class, service).create().handleIntent();
    }

    @Test
    public void settingsAreReadFromTheServerAndTogglesWrittenBackOnPause() {
        JsonObject user = signIn();
        int userId = PreferenceHelper.getInteger("PREFERECE_USER_ID");
        ActivityController<NavigationDrawerActivity> controller = startMainScreen();
        ToggleButton comments = (ToggleButton) settingsTab(controller.get(), 0).findViewById(R.id.tbtnCommentIssue);
        HelperSettings.fetchUserSettings(controller.get(), userId);
        runStartedSettingService();
        // The server's setting has comment notifications on, so the toggle turns checked once the
        // fetched settings arrive.
        TestBackend.waitFor("settings read", comments::isChecked);

        comments.performClick();
        // Pausing the screen starts the settings service again to write the toggles back.
        controller.pause();
        runStartedSettingService();

        TestBackend.waitFor("settings saved", () -> !PreferenceHelper.getBoolean("PREFERECE_COMMENTOWNISSUE"));
        JsonObject stored = TestBackend.call("GET", "tables/setting?userID=" + userId, null, user.get("token").getAsString())
                .getAsJsonArray().get(0).getAsJsonObject();
        assertFalse(stored.get("commentOwnIssue").getAsBoolean());
        // Only the toggled setting changed; the others keep their values.
        assertTrue(stored.get("supportOwnIssue").getAsBoolean());
    }

    @Test
    public void aGuestTogglingASettingGetsTheSignUpAlertAndTheToggleGoesBack() {
        ActivityController<NavigationDrawerActivity> controller = startMainScreen();
        ToggleButton status = (ToggleButton) settingsTab(controller.get(), 0).findViewById(R.id.tbtnStatusChange);

        status.performClick();

        // A guest's toggle is put back unchecked and the sign-up alert is shown instead.
        assertFalse(status.isChecked());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertTrue(shows(alert.getWindow().getDecorView(), controller.get().getString(R.string.drawer_sign_up_alert)));
        controller.pause();
        // With nothing changed, pausing starts no settings service.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
    }

    @Test
    public void aboutShowsTheVersionAndNewsListsTheReleases() {
        NavigationDrawerActivity main = startMainScreen().get();
        View about = settingsTab(main, 1);
        // Expects the version text built from version name 1.0 and code 1.
        assertEquals("Version 1.0 (1)", ((TextView) about.findViewById(R.id.lblVersion)).getText().toString());

        about.findViewById(R.id.about_news_button).performClick();
        Intent news = shadowOf(main).getNextStartedActivity();
        // Builds the news screen from the intent the about button started.
        ActivityNews activity = Robolectric.buildActivity(ActivityNews.class, news).setup().get();
        ExpandableListView list = (ExpandableListView) activity.findViewById(R.id.news_list);
        // Lays out the list's rows so the header and item views exist for lookup.
        shadowOf(list).populateItems();
        TextView header = (TextView) list.findViewById(R.id.newsHeaderText);
        assertTrue(header.getText().toString().startsWith("1.0 (1) " + activity.getString(R.string.news_current_header_title)));
        assertTrue(shows(list, "Invite your friends"));
    }

    @Test
    public void inviteListsTheFacebookFriendsAndRefusesAnInviteWithNobodySelected() throws Exception {
        ActivityInviteFriends activity = inviteListOf("facebook", R.id.btnInviteFacebook);
        ListView friends = (ListView) activity.findViewById(R.id.listViewInviteFriends);
        shadowOf(friends).populateItems();
        assertTrue(shows(friends, "Bram"));
        assertTrue(shows(friends, "Carla"));

        activity.findViewById(R.id.btnInvite).performClick();
        // Inviting with no friend ticked is refused with a crouton.
        waitForCrouton(activity, R.string.crouton_select_friend);
    }

    @Test
    public void inviteListsTheGooglePlusPeopleWithTheLoaderGone() throws Exception {
        inviteListOf("google", R.id.btnInviteGooglePlus);
        // The loader dialog is hidden once the friends have loaded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Signs in, names a sign-in account of the network with two friends and opens their invite list. */
    private ActivityInviteFriends inviteListOf(String network, int button) throws Exception {
        signIn();
        File account = File.createTempFile(network, ".json");
        // The account file lists two friends, which the wait below expects to see as exactly two
        // rows.
        Files.write(account.toPath(), ("{\"id\":\"me1\",\"name\":\"Anna\",\"email\":\"" + email + "\",\"picture\":\"\","
                + "\"friends\":[{\"id\":\"f1\",\"name\":\"Bram\",\"picture\":\"\"},{\"id\":\"f2\",\"name\":\"Carla\",\"picture\":\"\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        // The property name is built from the network, so "facebook" and "google" each get their
        // own account; tear-down clears both.
        System.setProperty("fixi." + network + ".account", account.getAbsolutePath());
        ActivityInviteFriends activity = Robolectric.buildActivity(ActivityInviteFriends.class).setup().get();
        activity.findViewById(button).performClick();
        TestBackend.waitFor("friends", () -> {
            ListView list = (ListView) activity.findViewById(R.id.listViewInviteFriends);
            return list != null && list.getAdapter() != null && list.getAdapter().getCount() == 2;
        });
        return activity;
    }

    @Test
    public void logoutEndsTheSessionKeepsTheHomeLocationAndReturnsToTheLauncher() {
        signIn();
        PreferenceHelper.putString("home_address_city", "Utrecht");
        NavigationDrawerActivity main = startMainScreen().get();

        // Row 7 is logout, present only when logged in.
        clickDrawerRow(main, 7);
        // Logout finishes the main screen and starts the logout service, run here by hand.
        assertTrue(main.isFinishing());
        Intent logout = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(ServiceLogout.class.getName(), logout.getComponent().getClassName());
        Robolectric.buildIntentService(ServiceLogout.class, logout).create().handleIntent();

        // The session is cleared, with user id -1 and no token, while the home location, home city
        // and municipality flag survive.
        assertFalse(PreferenceHelper.getBoolean("logged_in"));
        assertEquals(-1, PreferenceHelper.getInteger("PREFERECE_USER_ID"));
        assertNull(PreferenceHelper.getString("token"));
        assertEquals("52.09", PreferenceHelper.getString("HOME_LAT"));
        assertEquals("Utrecht", PreferenceHelper.getString("home_address_city"));
        assertTrue(PreferenceHelper.getBoolean("PREFERENCE_IS_MUNICIPALITY_DETECTED"));
        // The logout service starts the launcher's slide screen.
        assertEquals(ScreenSlideActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }
}
