/*
 * Robolectric tests of the login screen, driven through its views against the test backend: e-mail
 * sign-up and sign-in, field validation, forgot password, a Facebook account with no e-mail, and
 * linking a guest-reported issue after login. Each test builds the screen with start(). The click
 * and field helpers then fill and press views, idling the main looper after each click. A
 * successful flow is detected by the activity finishing with result code 11, after which stored
 * preferences or server data are checked. Tear-down clears the Facebook account property and any
 * queued croutons so they cannot leak into the next test.
 */
package com.talvotra.fixi.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.talvotra.fixi.R;
import com.talvotra.fixi.TestBackend;
import com.talvotra.fixi.Views;
import com.talvotra.fixi.activities.ActivityLogin;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.db.dao.DaoAnonymIssues;
import com.talvotra.fixi.fragments.FragmentReportAnonym;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.models.ModelAnonymIssue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Sign in / sign up / social login / guest-issue linking and forgot password. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private static final String PASSWORD = "secret1";

    @Before
    public void setUp() {
        TestBackend.start();
    }

    @After
    public void tearDown() {
        // Only the Facebook test sets this property; clearing it keeps later tests from picking up
        // that account.
        System.clearProperty("fixi.facebook.account");
        // Croutons queue in a static manager: a leftover one would hold back the next test's.
        CroutonUtils.cancelAllCrouton();
    }

    private static String newEmail() {
        // The nanosecond clock makes each address differ between calls, so a sign-up never meets
        // an already registered user.
        return "u" + System.nanoTime() + "@example.com";
    }

    /** Started as CreateIssueActivity starts it: from a report, anonymous reporting allowed. */
    private ActivityLogin start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityLogin.class);
        // Passes the same report extras as a report flow does, under the "bundle" key.
        intent.putExtra("bundle", ActivityLogin.getReportExtras(FragmentReportAnonym.FLAG_FROM_REPORT, true));
        return Robolectric.buildActivity(ActivityLogin.class, intent).setup().get();
    }

    private static void click(ActivityLogin a, int id) {
        a.findViewById(id).performClick();
        // Runs work the click posted to the main looper before the test goes on, so the next view
        // lookup sees the updated screen.
        ShadowLooper.idleMainLooper();
    }

    private static EditText field(ActivityLogin a, int id, String text) {
        EditText e = (EditText) a.findViewById(id);
        e.setText(text);
        // Returned so a caller can later read the field's error.
        return e;
    }

    private static void signInWithEmail(ActivityLogin a, String email, String password) {
        // The mail icon opens the e-mail sign-in form; the sign-in fields only exist after it.
        click(a, R.id.imgMail);
        field(a, R.id.edtSignInEmail, email);
        field(a, R.id.edtSignInPassword, password);
        click(a, R.id.btnSignIn);
    }

    private static void signUpWithEmail(ActivityLogin a, String name, String email, String password) {
        click(a, R.id.imgMail);
        // Switches from the sign-in form to the sign-up form.
        click(a, R.id.btnSignInCreateAccount);
        field(a, R.id.edtSignUpName, name);
        field(a, R.id.edtSignUpEmail, email);
        field(a, R.id.edtSignUpPassword, password);
        click(a, R.id.btnSignUp);
    }

    private static void waitForResult11(final ActivityLogin a) {
        // Checks both conditions because the result code alone could already be set while the
        // screen is still open.
        TestBackend.waitFor("result 11", () -> a.isFinishing() && shadowOf(a).getResultCode() == 11);
    }

    @Test
    public void emailSignUpThenSignInStoresTheProfile() {
        String email = newEmail();
        ActivityLogin a = start();
        signUpWithEmail(a, "Ann Smit", email, PASSWORD);
        waitForResult11(a);
        // Sign-up alone already stores the e-mail address.
        assertEquals(email, PreferenceHelper.getString("emailId"));

        // Clearing every stored preference makes the sign-in below restore the profile from the
        // server alone.
        PreferenceHelper.deletePreference();
        ActivityLogin b = start();
        signInWithEmail(b, email, PASSWORD);
        waitForResult11(b);
        assertTrue(PreferenceHelper.getBoolean("logged_in"));
        assertEquals("Ann Smit", PreferenceHelper.getString("name"));
        assertEquals(email, PreferenceHelper.getString("emailId"));
        assertFalse(PreferenceHelper.getString("token").isEmpty());
        // The key is spelled as the app stores it.
        assertTrue(PreferenceHelper.getInteger("PREFERECE_USER_ID") > 0);
    }

    @Test
    public void emailSignUpStoresTheEmailLoginCode() {
        ActivityLogin a = start();
        signUpWithEmail(a, "Eva Bos", newEmail(), PASSWORD);
        waitForResult11(a);
        // E-mail sign-up stores 2 under "check", while the Facebook test expects 1.
        assertEquals(2, PreferenceHelper.getInteger("check"));
    }

    @Test
    public void wrongPasswordShowsTryAgainAndStays() {
        String email = newEmail();
        // Registers through the backend directly, so only sign-in runs through the screen.
        TestBackend.signUp("Bob", email, PASSWORD);
        final ActivityLogin a = start();
        signInWithEmail(a, email, "wrong-password");
        final String tryAgain = a.getString(R.string.tryagain);
        // The failure shows as a crouton, so the test waits for a view showing the text rather
        // than a toast.
        TestBackend.waitFor("tryagain crouton", () -> Views.shows(a, tryAgain));
        assertFalse(a.isFinishing());
        assertFalse(PreferenceHelper.getBoolean("logged_in"));
    }

    @Test
    public void badFieldsAreRefusedBeforeAnyCall() {
        ActivityLogin a = start();
        // An address without "@" is rejected on the field itself.
        signInWithEmail(a, "ann.example.com", PASSWORD);
        EditText email = (EditText) a.findViewById(R.id.edtSignInEmail);
        assertEquals(a.getString(R.string.error_invalid_email), String.valueOf(email.getError()));

        click(a, R.id.btnSignInCreateAccount);
        field(a, R.id.edtSignUpName, "Ann");
        field(a, R.id.edtSignUpEmail, newEmail());
        // A three-character password is rejected on the sign-up form.
        EditText password = field(a, R.id.edtSignUpPassword, "abc");
        click(a, R.id.btnSignUp);
        assertNotNull(password.getError());

        // The progress HUD goes up before every server call: none was shown.
        assertNull(ShadowDialog.getLatestDialog());
        // Neither refusal finished the screen.
        assertFalse(a.isFinishing());
    }

    @Test
    public void forgotPasswordForRegisteredAndUnknownEmail() {
        String email = newEmail();
        // The first address is registered; the second part uses a fresh, unknown one.
        TestBackend.signUp("Cas", email, PASSWORD);
        final ActivityLogin a = start();
        click(a, R.id.imgMail);
        click(a, R.id.btnSignInForgotPassword);
        field(a, R.id.edtForgotPasswordEmail, email);
        click(a, R.id.btnForgotPasswordContinue);
        final String sent = a.getString(R.string.toast_forgot_password_link_sent);
        // A known address gets a toast and the form swaps back to sign-in, so the forgot field is
        // gone and the sign-in field exists again.
        TestBackend.waitFor("link sent toast", () -> sent.equals(ShadowToast.getTextOfLatestToast()));
        TestBackend.waitFor("back to sign-in", () -> a.findViewById(R.id.edtForgotPasswordEmail) == null
                && a.findViewById(R.id.edtSignInEmail) != null);

        click(a, R.id.btnSignInForgotPassword);
        field(a, R.id.edtForgotPasswordEmail, newEmail());
        click(a, R.id.btnForgotPasswordContinue);
        final String unknown = a.getString(R.string.crouton_alert_not_registerd_user);
        // An unknown address gets a crouton instead, and the forgot form stays open.
        TestBackend.waitFor("not registered crouton", () -> Views.shows(a, unknown));
        assertNotNull(a.findViewById(R.id.edtForgotPasswordEmail));
    }

    @Test
    public void facebookAccountWithoutEmailAsksForOne() throws Exception {
        File account = File.createTempFile("facebook", ".json");
        try (FileWriter w = new FileWriter(account)) {
            // The account JSON deliberately has no email field, so the app must ask for one.
            w.write("{\"id\":\"fb" + System.nanoTime() + "\",\"name\":\"Fay Visser\","
                    + "\"picture\":\"http://127.0.0.1/p.png\",\"friends\":[]}");
        }
        // The app is pointed at the account file through this system property; tear-down clears
        // it.
        System.setProperty("fixi.facebook.account", account.getAbsolutePath());
        String email = newEmail();
        final ActivityLogin a = start();
        click(a, R.id.imgFacebook);
        // Waits for a dialog that actually contains the e-mail field, since another dialog may be
        // the latest one first.
        TestBackend.waitFor("email dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.txtProfileEmail) != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.txtProfileEmail)).setText(email);
        dialog.findViewById(R.id.btnOk).performClick();
        waitForResult11(a);
        assertEquals(email, PreferenceHelper.getString("emailId"));
        assertEquals("Fay Visser", PreferenceHelper.getString("name"));
        // A social login stores 1 under "check".
        assertEquals(1, PreferenceHelper.getInteger("check"));
        assertFalse(PreferenceHelper.getString("token").isEmpty());
    }

    @Test
    public void guestIssueIsLinkedAfterLogin() {
        // A device id unique to this run ties the server issue to this test alone.
        String device = "android_" + System.nanoTime();
        // Takes the municipality for a fixed point so the issue can use that municipality's id and
        // its first category.
        JsonObject municipality = TestBackend.call("GET",
                "api/municipality/getMunicipality?latitude=52.09&longitude=5.12&city=Utrecht&country=NL", null, null)
                .getAsJsonObject();
        JsonObject issue = new JsonObject();
        issue.addProperty("title", "Street light out");
        issue.addProperty("categoryID", municipality.getAsJsonArray("categories").get(0).getAsJsonObject().get("id").getAsInt());
        issue.addProperty("latitude", 52.09);
        issue.addProperty("longitude", 5.12);
        issue.addProperty("address", "Oudegracht 1, Utrecht");
        issue.addProperty("imageName", "");
        issue.addProperty("description", "Dark since Monday");
        issue.addProperty("municipalityID", municipality.get("id").getAsString());
        issue.addProperty("uniqueDeviceIdentifier", device);
        issue.addProperty("appType", "android");
        // Reports the issue straight to the backend with no user token, as a guest, keeping its
        // id.
        int issueId = TestBackend.call("POST", "tables/issue", issue.toString(), null).getAsJsonObject().get("id").getAsInt();

        // Stores the same device id as the app's own and records the issue id in the local
        // guest-issue table, so the app treats it as a guest issue of this device.
        PreferenceHelper.putString("PREFERENCE_UNIQUE_DEVICE_UUID", device);
        FixiApplication app = (FixiApplication) RuntimeEnvironment.getApplication();
        ModelAnonymIssue anonymIssue = new ModelAnonymIssue();
        anonymIssue.setIssueId(issueId);
        new DaoAnonymIssues(app, app.getDbHelperInstance().getSQLiteDatabase()).create(anonymIssue);

        String email = newEmail();
        JsonObject user = TestBackend.signUp("Dirk", email, PASSWORD);
        final ActivityLogin a = start();
        signInWithEmail(a, email, PASSWORD);
        // ProgressDialog is an AlertDialog subclass, so the instanceof check skips the progress
        // HUD and waits for the real linking alert.
        TestBackend.waitFor("linked dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        // Accepting the alert lets the login go on and finish with result 11.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForResult11(a);

        // Keeps the part after the first colon of the returned userID; a value such as "a:42"
        // gives "42".
        String userId = user.get("userID").getAsString().split(":")[1];
        // Lists this user's issues, newest first and at most ten, authorised with the new user's
        // token.
        JsonArray own = TestBackend.call("GET", "tables/issue?issueType=0&userID=" + userId
                + "&latitude=0.0&longitude=0.0&sortOn=date&sortOrder=desc&searchText=&$skip=0&$top=10",
                null, user.get("token").getAsString()).getAsJsonArray();
        boolean linked = false;
        for (JsonElement e : own) {
            // The OR accumulates, so one matching id anywhere in the list is enough.
            linked |= e.getAsJsonObject().get("id").getAsInt() == issueId;
        }
        assertTrue(linked);
        // Once linked, the guest issue is removed from the local table, leaving it empty.
        assertTrue(new DaoAnonymIssues(app, app.getDbHelperInstance().getSQLiteDatabase())
                .rawQuery("SELECT * FROM " + DaoAnonymIssues.TABLE_NAME).isEmpty());
    }
}
