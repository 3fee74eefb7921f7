/*
 * Runs the login screen. It starts on the anonymous-report fragment and swaps in the sign-in,
 * sign-up and forgot-password fragments, tracking the visible one in FRAG_TAG. Facebook, Google+
 * (after the accounts permission), email sign-in and email sign-up each end in a server call whose
 * response fills bundleSocialLogin. A successful response posts TASK_LOGIN_COMPLETE to
 * HandlerLoginTask. The handler saves the bundle to preferences, runs post-login setup and links
 * locally stored anonymous issues to the account. TASK_LINK_ISSUES_COMPLETE then returns the
 * bundle to the calling activity with result 11, while callForLogin lets onResume restore the
 * progress HUD during a pending login.
 */
package com.talvotra.fixi.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.LoginEvent;
import com.crashlytics.android.answers.SignUpEvent;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.customviews.IMCDialog;
import com.talvotra.fixi.db.dao.DaoAnonymIssues;
import com.talvotra.fixi.db.dao.DaoIssue;
import com.talvotra.fixi.easyPermissions.EasyPermissions;
import com.talvotra.fixi.fragments.FragmentForgotPassword;
import com.talvotra.fixi.fragments.FragmentReportAnonym;
import com.talvotra.fixi.fragments.FragmentSignIn;
import com.talvotra.fixi.fragments.FragmentSignUp;
import com.talvotra.fixi.helpers.BooleanUtils;
import com.talvotra.fixi.helpers.Commons;
import com.talvotra.fixi.helpers.CroutonUtils;
import com.talvotra.fixi.helpers.DebugHelper;
import com.talvotra.fixi.helpers.HelperNotification;
import com.talvotra.fixi.helpers.HelperSettings;
import com.talvotra.fixi.helpers.LoggedInHelper;
import com.talvotra.fixi.helpers.NetworkHelper;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.helpers.StringUtils;
import com.talvotra.fixi.helpers.ToastUtils;
import com.talvotra.fixi.helpers.ValidationHelper;
import com.talvotra.fixi.models.ModelAnonymIssue;
import com.talvotra.fixi.service.UserAddressUpdateService;
import com.talvotra.fixi.socialhelpers.FacebookHelper;
import com.talvotra.fixi.socialhelpers.GooglePlusHelper;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.talvotra.fixi.webservicehelper.AzureApiResponseHelper;
import com.facebook.Session;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.microsoft.windowsazure.mobileservices.ApiJsonOperationCallback;
import com.microsoft.windowsazure.mobileservices.http.ServiceFilterResponse;
import com.microsoft.windowsazure.mobileservices.table.TableJsonOperationCallback;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the fragment, dialog, login and permission callback interfaces, so every child screen
 * reports its button actions back here and this activity alone talks to the server.
 */
public class ActivityLogin extends BaseActivity implements LoggedInHelper, IMCDialog.ViewDialogListener, FragmentReportAnonym.ICallBackFragmentReportAnon,
        FragmentSignIn.ICallBackFragmentSignIn, FragmentSignUp.ICallBackFragmentSignUp, FragmentForgotPassword.ICallBackFragmentForgotPassword,
        EasyPermissions.PermissionCallbacks {

    /**
     * Collects the user data returned to the caller under the extra key "bundle". It stays null
     * until a login result, the skip action or the Up action creates it, and
     * giveCallBackToPrevActivity needs it to be non-null.
     */
    private Bundle bundleSocialLogin = null;
    private AuthService mAuthService = null;
    /**
     * Set by each addFragment method right after loading, and compared case-insensitively by the
     * back and Up handlers to decide whether to reset the title or finish.
     */
    private String FRAG_TAG = null;               //This will tell which fragment is currently visible to user

    /**
     * Login choice code: 1 for Facebook, 2 for email, 3 for Google+, and -1 until a button is
     * pressed. giveCallBackToPrevActivity writes it over the "check" value in the returned bundle.
     */
    private int loginTypeCheck = -1;
    private GooglePlusHelper googlePlusHelper = null;
    /**
     * True from showProgress until hideProgress, so a login still waiting for its callback gets
     * its HUD back after the activity is paused and resumed.
     */
    private boolean callForLogin = false;
    /**
     * Request code for the GET_ACCOUNTS prompt; onRequestPermissionsResult only acts on results
     * carrying this code.
     */
    private final int REQUEST_ACCOUNT_PERMISSION = 202;
    /**
     * Set only when the accounts permission comes back granted. onResume consumes it to start the
     * Google+ connection, and requestPermissionForAccounts clears it.
     */
    private boolean hasPermissionForAccounts = false;


    /**
     * Created in init on the thread running onCreate, so its messages are handled on that thread's
     * looper. Server callbacks hand off to it instead of finishing the flow inline.
     */
    HandlerLoginTask handlerLoginTask = null;

    /**
     * This method calls a web-service to link anonymous issues
     *
     * @param ids : Comma separated string of issue ids to link
     */
    private void callWebServiceLinkAnonymIssues(String ids) {
        // Indeterminate dialog shown for the length of the call; the callback cancels it before
        // looking at the outcome.
        final ProgressDialog dialog = ProgressDialog.show(this, getResources().getString(R.string.waiting),
                getResources().getString(R.string.alert_linking_issues), true);

        mAuthService.linkAnonymIssues(ids, new ApiJsonOperationCallback() {
            @Override
            public void onCompleted(JsonElement jsonElement, Exception e, ServiceFilterResponse serviceFilterResponse) {
                dialog.cancel();
                // The "status" field is read only after the helper accepts the response. An
                // invalid response and a status of false both take the same failure path.
                if (AzureApiResponseHelper.isResponseValid(ActivityLogin.this, serviceFilterResponse, e)) {
                    if (jsonElement.getAsJsonObject().get("status").getAsBoolean()) {
                        showLinkingResponse(true);
                    } else {
                        showLinkingResponse(false);
                    }
                } else {
                    showLinkingResponse(false);
                }
            }
        });

    }

    /**
     * On success it shows a non-cancelable dialog, and TASK_LINK_ISSUES_COMPLETE is sent only when
     * its button is tapped, so the activity stays open until the user confirms. On failure it
     * shows a crouton and sends the message at once, so login still finishes with result 11 and
     * the local anonymous rows are kept.
     */
    private void showLinkingResponse(boolean response) {
        if (response) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(getResources().getString(R.string.dialog_after_linking_done))
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.btnPinOk_text),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    handlerLoginTask.sendEmptyMessage(handlerLoginTask.TASK_LINK_ISSUES_COMPLETE);
                                }
                            });

            AlertDialog alert = builder.create();
            alert.show();
            //Delete those Anonymous Issues from Local Database which has been successfully Linked
            final DaoIssue daoIssue = new DaoIssue(FixiApplication.getFixiApplicationContext(),
                    ((FixiApplication)FixiApplication.getFixiApplicationContext()).getDbHelperInstance().getSQLiteDatabase());

            // Removes local issues whose anonymous column holds boolToInt(true), which are the
            // ones the server has just linked.
            daoIssue.deleteByField(DaoIssue.COLUMN_IS_ANONYM, String.valueOf(BooleanUtils.boolToInt(true)));

                    final DaoAnonymIssues daoAnonymIssues = new DaoAnonymIssues(FixiApplication.getFixiApplicationContext(),
                            ((FixiApplication)FixiApplication.getFixiApplicationContext()).getDbHelperInstance().getSQLiteDatabase());

                    // Empties the table of pending anonymous issue ids, so the next
                    // TASK_LOGIN_COMPLETE finds nothing and skips the linking call.
                    daoAnonymIssues.deleteAll();

                    PreferenceHelper.putBoolean("PREFERENCE_IS_LINKING_DONE", true);
                } else {

                    // The preference writes in both branches record whether the last linking
                    // attempt succeeded.
                    CroutonUtils.showCroutonMessage(this, getResources().getString(R.string.error_while_linking_issues), 1);
                    handlerLoginTask.sendEmptyMessage(handlerLoginTask.TASK_LINK_ISSUES_COMPLETE);
                    PreferenceHelper.putBoolean("PREFERENCE_IS_LINKING_DONE", false);
                }

    }

    /**
     * Used to give flag from other activity to this Activity;
     *
     * @param flagKey
     * @return
     */
    public static Bundle getExtras(int flagKey) {
        // Wraps a source flag under FragmentReportAnonym.EXTRA_FLAG_FROM. addFragmentReportAnon
        // reads that key from the nested Bundle stored under the extra "bundle", and uses -1 when
        // the key is absent.
        Bundle bundle = new Bundle();
        bundle.putInt(FragmentReportAnonym.EXTRA_FLAG_FROM, flagKey);
        return bundle;
    }

    /**
     * Same as getExtras, and also sets whether anonymous reporting is allowed.
     * addFragmentReportAnon treats a missing value as false.
     */
    public static Bundle getReportExtras(int flagKey, boolean value) {
        Bundle bundle = new Bundle();
        bundle.putInt(FragmentReportAnonym.EXTRA_FLAG_FROM, flagKey);
        bundle.putBoolean(FragmentReportAnonym.EXTRA_FLAG_ALLOW_ANONYMOUS, value);
        return bundle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The action bar is set up before initViews because addFragmentReportAnon sets its title.
        // mAuthService is assigned in initViews before any fragment callback can call the server.
        initializeActionBar();
        initViews();
        init();
    }


    @Override
    protected void onPause() {
        super.onPause();
        // Only the HUD goes; callForLogin stays set so onResume shows it again.
        stopProgressBarHUD(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause hid the HUD without clearing callForLogin, so a login still in flight gets its
        // HUD shown again here.
        if (callForLogin) {
            showProgress();
        }
        /*Coming back from Permission Dialog Grant Permission*/
        if (hasPermissionForAccounts && googlePlusHelper != null && !googlePlusHelper.isConnecting()) {
            showProgress();
            googlePlusHelper.connectGooglePlus(this);
            // Cleared after one use so later resumes do not start a second Google+ connection.
            hasPermissionForAccounts = false;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Drops the Google+ connection every time the activity stops. A new connection starts
        // again only through requestPermissionForAccounts or the permission flag checked in
        // onResume.
        if (googlePlusHelper != null) {
            googlePlusHelper.disconnectGooglePlus();
        }
    }

    @Override
    public void onBackPressed() {
        // The title is reset before the stack pop for the three pushed fragments. On the root
        // report fragment the system back behaviour runs unchanged.
        if ("FragmentSignIn".equalsIgnoreCase(FRAG_TAG)) {
            setTitleLogin();
        } else if (FragmentSignUp.TAG.equalsIgnoreCase(FRAG_TAG)) {
            setTitleLogin();
        } else if ("FragmentForgotPassword".equalsIgnoreCase(FRAG_TAG)) {
            setTitleLogin();
        }
        super.onBackPressed();
    }

    private void initViews() {
        // Shared auth service from the application object, used by the register, login and
        // issue-linking calls.
        mAuthService = ((FixiApplication) getApplication()).getAuthService();
        addFragmentReportAnon();
    }

    private void init() {
        googlePlusHelper = new GooglePlusHelper(this);
        handlerLoginTask = new HandlerLoginTask();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:         //Back pressed in Action bar
                // On the root fragment, Up finishes with RESULT_CANCELED. The new empty Bundle
                // drops any partial data, and only "check" (loginTypeCheck) is added to it.
                if ("FragmentReportAnonym".equalsIgnoreCase(FRAG_TAG)) {
                    bundleSocialLogin = new Bundle();
                    giveCallBackToPrevActivity(RESULT_CANCELED);
                } else if ("FragmentSignIn".equalsIgnoreCase(FRAG_TAG)) {
                    setTitleLogin();
                    super.onBackPressed();
                } else if (FragmentSignUp.TAG.equalsIgnoreCase(FRAG_TAG)) {
                    setTitleLogin();
                    super.onBackPressed();
                } else if ("FragmentForgotPassword".equalsIgnoreCase(FRAG_TAG)) {
                    setTitleLogin();
                    super.onBackPressed();
                }
                // Up is reported as handled even when FRAG_TAG matches none of the four names.
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    /**
     * @param name
     * @param emailId
     * @param userId
     * @param check         => 1:facebook,   2:email,    3:google+
     * @param profilePicUrl
     */
    @Override
    public void userLoggedIn(String name, String emailId, String userId, String profilePicUrl, String profilePicUrlBig, int check, String loginType) throws Exception {

        // The provider has answered, so the HUD is hidden. It is shown again below only if a
        // server call follows.
        hideProgress();

        // Reuses an existing bundle so values put there earlier survive; the keys written below
        // overwrite their old values.
        if (bundleSocialLogin == null) {
            bundleSocialLogin = new Bundle();
        }

        bundleSocialLogin.putString("name", StringUtils.removeQuotesFromString(name));
        bundleSocialLogin.putString("id", userId);
        bundleSocialLogin.putString("imageURL", profilePicUrl);
        bundleSocialLogin.putString("imageURL_BIG", profilePicUrlBig);
        // imageName starts empty. A later server response fills it only when it carries a
        // non-empty imageURL.
        bundleSocialLogin.putString("imageName", "");
        bundleSocialLogin.putString("logintype", loginType);
        bundleSocialLogin.putInt("check", check);

        // The provider gave no email, so a non-cancelable dialog asks for one. getView wires its
        // buttons, and registration continues from the OK button there.
        if (emailId == null) {
            new IMCDialog.Builder(R.layout.view_dialog_email, this, 0)
                    .setDialogTitleBar(false)
                    .setIsCancelable(false)
                    .build(getSupportFragmentManager(), "");
        } else {
            bundleSocialLogin.putString("emailId", emailId);
            // The HUD is shown only when online. Offline, a toast appears and callForLogin stays
            // false.
            if (NetworkHelper.isOnline(this)) {
                showProgress();
                callWebserviceToRegister(userId, name, emailId, "", loginType);
            } else {
                NetworkHelper.noNetworkToast(this);
            }
        }

    }

    /**
     * Show ProgressDialog during login
     */
    private void showProgress() {
        // The flag is set before the HUD is started so onResume can restore the HUD if the
        // activity is paused in between.
        callForLogin = true;
        startProgressbarHUD(this, "", true);
    }

    /**
     * Hide Progressbar
     */
    private void hideProgress() {
        callForLogin = false;
        stopProgressBarHUD(this);
    }

    /**
     * Builds the email prompt opened by userLoggedIn. The identifier is not checked, and the
     * registration call reads id, name and login type back from bundleSocialLogin.
     */
    @Override
    public void getView(int identifier, View view, final Dialog dialog) {

        final EditText txtEmail = (EditText) view.findViewById(R.id.txtProfileEmail);
        Button btnOk = (Button) view.findViewById(R.id.btnOk);
        Button btnCancel = (Button) view.findViewById(R.id.btnCancel);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String emailId = txtEmail.getText().toString().trim();
                // Checks run in order: empty input, bad format, then network. Any failure leaves
                // the dialog open for another try.
                if (emailId.isEmpty()) {
                    txtEmail.setError(getResources().getText(R.string.error_enter_valid_email));
                } else if (!ValidationHelper.validateEmail(emailId)) {
                    txtEmail.setError(getResources().getText(R.string.error_invalid_email));
                } else if (NetworkHelper.isOnline(ActivityLogin.this)) {
                    // The typed email is stored before the call, so it is in the bundle even if
                    // the server response omits one; a successful response overwrites it anyway.
                    bundleSocialLogin.putString("emailId", emailId);
                    callWebserviceToRegister(bundleSocialLogin.getString("id"), bundleSocialLogin.getString("name"),
                            emailId, "", bundleSocialLogin.getString("logintype"));
                    dialog.dismiss();
                } else {
                    NetworkHelper.noNetworkToast(ActivityLogin.this);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }

    /**
     * @param id
     * @param name
     * @param email
     * @param password
     * @param loginType
     */
    private void callWebserviceToRegister(String id, final String name, final String email, String password, final String loginType) {
        // registerUser receives password before email, unlike this method's parameter order. Email
        // sign-up passes an empty id, and social logins pass an empty password.
        mAuthService.registerUser(String.valueOf(id), name, password, email, loginType, new TableJsonOperationCallback() {
            @Override
            public void onCompleted(final JsonObject jsonObject, Exception exception, ServiceFilterResponse response) {
                // The HUD is hidden for every outcome, before the response is checked.
                hideProgress();
                if (AzureApiResponseHelper.isResponseValid(ActivityLogin.this, response, exception)) {
                    // Hands the raw user object to the auth service before the fields below are
                    // copied into the bundle.
                    mAuthService.setUserAndSaveData(jsonObject);
                    if (bundleSocialLogin == null) {
                        bundleSocialLogin = new Bundle();
                    }

                    // toString on a string JsonElement gives its JSON text with the surrounding
                    // quotes, and a JSON null gives the text null. Each value goes through
                    // removeQuotesFromString before it is stored.
                    bundleSocialLogin.putString("neighbourhoodId", StringUtils.removeQuotesFromString(jsonObject.get("neighbourhoodID").toString()));
                    bundleSocialLogin.putString("pincode", StringUtils.removeQuotesFromString(jsonObject.get("pincode").toString()));
                    bundleSocialLogin.putString("name", StringUtils.removeQuotesFromString(jsonObject.get("name").toString()));
                    bundleSocialLogin.putString("emailId", StringUtils.removeQuotesFromString(jsonObject.get("email").toString()));
                    bundleSocialLogin.putString("mobile_number", StringUtils.removeQuotesFromString(jsonObject.get("mobileNumber").toString()));


                    // A missing or JSON-null address becomes putUserAddress(null), which uploads
                    // the locally saved home address when the device is online.
                    if (jsonObject.has("address") && !jsonObject.get("address").isJsonNull()) {
                        putUserAddress(jsonObject.get("address").getAsJsonObject());
                    } else {
                        putUserAddress(null);
                    }

                    // The server sends only an image name. For example, a name like pic.jpg
                    // becomes USER_IMAGE_URL plus pic.jpg for both the small and big URLs, while
                    // imageName keeps the bare name. A null or empty name leaves any provider URLs
                    // from userLoggedIn in place.
                    if (!jsonObject.get("imageURL").isJsonNull() && !TextUtils.isEmpty(StringUtils.removeQuotesFromString(jsonObject.get("imageURL").getAsString()))) {
                        String imageUrl = Commons.UrlClass.USER_IMAGE_URL + jsonObject.get("imageURL").getAsString();
                        bundleSocialLogin.putString("imageURL", imageUrl);
                        bundleSocialLogin.putString("imageURL_BIG", imageUrl);
                        bundleSocialLogin.putString("imageName", jsonObject.get("imageURL").getAsString());
                    }
                    // Email registration is logged as a sign-up event and stores login code 2,
                    // as email sign-in does. Every other login type is logged as a login event.
                    if(loginType.equals("email")){
                        bundleSocialLogin.putInt("check", 2);
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                .putMethod("Email Sign up")
                                .putSuccess(true));
                    }else{
                        logCustomEventInAnswers(loginType, true);
                    }
                    // The rest of the login flow (preferences, issue linking, finishing) runs on
                    // the handler.
                    handlerLoginTask.sendEmptyMessage(handlerLoginTask.TASK_LOGIN_COMPLETE);
                } else {
                    // On failure only the analytics event is logged here. The HUD is already
                    // hidden and the current fragment stays on screen.
                    if(loginType.equals("email")){
                        Answers.getInstance().logSignUp(new SignUpEvent()
                                .putMethod("Email Sign up")
                                .putSuccess(false));
                    }else{
                        logCustomEventInAnswers(loginType, false);
                    }
                }
            }
        });
    }

    /**
     * Maps a login type to an analytics label; for example, "google" gives "Google plus Login".
     * Any type outside the three cases logs an empty method name.
     */
    private void logCustomEventInAnswers(String loginType, boolean status){
        String methodType = "";
        switch (loginType){
            case "facebook":
                methodType = "Facebook Login";
                break;
            case "google":
                methodType = "Google plus Login";
                break;
            case "Email Login":
                methodType = "Email Login";
                break;
        }
        Answers.getInstance().logLogin(new LoginEvent()
                .putMethod(methodType)
                .putSuccess(status));
    }

    /**
     * This method will call web-service to login user
     *
     * @param email
     * @param password
     */
    private void callWebserviceLogin(String email, String password) {
        // Success here depends only on getting a non-null, non-JsonNull object. The exception and
        // response are not passed to AzureApiResponseHelper as they are for registration.
        mAuthService.login(email, password, new TableJsonOperationCallback() {
            @Override
            public void onCompleted(JsonObject jsonObject, Exception exception, ServiceFilterResponse response) {
                hideProgress();
                if (jsonObject != null && !jsonObject.isJsonNull()) {
                    mAuthService.setUserAndSaveData(jsonObject);

                    if (bundleSocialLogin == null) {
                        bundleSocialLogin = new Bundle();
                    }

                    bundleSocialLogin.putString("neighbourhoodId", StringUtils.removeQuotesFromString(jsonObject.get("neighbourhoodID").toString()));
                    bundleSocialLogin.putString("name", StringUtils.removeQuotesFromString(jsonObject.get("name").toString()));
                    bundleSocialLogin.putString("emailId", StringUtils.removeQuotesFromString(jsonObject.get("email").toString()));
                    bundleSocialLogin.putString("mobile_number", StringUtils.removeQuotesFromString(jsonObject.get("mobileNumber").toString()));
                    bundleSocialLogin.putString("pincode", StringUtils.removeQuotesFromString(jsonObject.get("pincode").toString()));

                    if (jsonObject.has("address") && !jsonObject.get("address").isJsonNull()) {
                        putUserAddress(jsonObject.get("address").getAsJsonObject());
                    } else {
                        putUserAddress(null);
                    }

                    if (!jsonObject.get("imageURL").isJsonNull() && !TextUtils.isEmpty(StringUtils.removeQuotesFromString(jsonObject.get("imageURL").getAsString()))) {
                        String imageUrl = Commons.UrlClass.USER_IMAGE_URL + jsonObject.get("imageURL").getAsString();
                        bundleSocialLogin.putString("imageURL", imageUrl);
                        bundleSocialLogin.putString("imageURL_BIG", imageUrl);
                        bundleSocialLogin.putString("imageName", jsonObject.get("imageURL").getAsString());
                    }
                    // Email sign-in always stores login code 2, whatever the bundle held before.
                    bundleSocialLogin.putInt("check", 2);
                    logCustomEventInAnswers("Email Login",true);
                    handlerLoginTask.sendEmptyMessage(handlerLoginTask.TASK_LOGIN_COMPLETE);

                } else {
                    // Any missing result shows the generic try-again crouton, and the user stays
                    // on the sign-in fragment.
                    CroutonUtils.showCroutonMessage(ActivityLogin.this, getResources().getString(R.string.tryagain), 1);
                    logCustomEventInAnswers("Email Login",false);
                }
            }
        });
    }

    /**
     * A server address counts only if it is present and its id is non-null and nonzero, so an id
     * of 0 means no address. Otherwise, when online, the locally saved home_address_* values are
     * copied into user_address_* keys and sent to UserAddressUpdateService for insertion. Offline,
     * nothing happens.
     */
    private void putUserAddress(JsonObject jsonObject) {
        if (jsonObject != null && !jsonObject.get("id").isJsonNull() && jsonObject.get("id").getAsInt() != 0) {
            putAddressValuesInPreferences(jsonObject);
        } else if (NetworkHelper.isOnline(ActivityLogin.this)) {
            Bundle bundle = new Bundle();
            bundle.putString("user_address_line", PreferenceHelper.getString("home_address_line"));
            bundle.putString("user_address_city", PreferenceHelper.getString("home_address_city"));
            bundle.putString("user_address_zip", PreferenceHelper.getString("home_address_zip"));
            bundle.putString("user_address_country", PreferenceHelper.getString("home_address_country"));

            Intent intent = UserAddressUpdateService.insertUserAddress(this, bundle);

            startService(intent);
        }
    }

    /**
     * Each field is written only when it is not JSON null, so the previously stored preference
     * value stays for any null field.
     */
    private void putAddressValuesInPreferences(JsonObject jsonObject) {

        if (!jsonObject.get("id").isJsonNull()) {
            PreferenceHelper.putString("user_address_id", jsonObject.get("id").getAsString());
        }
        if (!jsonObject.get("line").isJsonNull()) {
            PreferenceHelper.putString("user_address_line", jsonObject.get("line").getAsString());
        }
        if (!jsonObject.get("zip").isJsonNull()) {
            PreferenceHelper.putString("user_address_zip", jsonObject.get("zip").getAsString());
        }
        if (!jsonObject.get("city").isJsonNull()) {
            PreferenceHelper.putString("user_address_city", jsonObject.get("city").getAsString());
        }
        if (!jsonObject.get("country").isJsonNull()) {
            PreferenceHelper.putString("user_address_country", jsonObject.get("country").getAsString());
        }
    }

    /**
     * WIth this method all the user data will be passed to prev activity
     *
     * @param result
     */
    private void giveCallBackToPrevActivity(int result) {
        // Overwrites "check" with loginTypeCheck, so the caller sees the button the user chose (-1
        // if none). Callers pass RESULT_CANCELED, 10 for skip, or 11 after login, and the activity
        // then finishes.
        Intent intent = new Intent();
        bundleSocialLogin.putInt("check", loginTypeCheck);
        intent.putExtra("bundle", bundleSocialLogin);
        setResult(result, intent);
        finish();
    }

    /*Fragment Report Anonymously CallBacks*/
    @Override
    public void callBackFragReportAnon(int viewId) {
        // The view ids are codes sent by FragmentReportAnonym: 1 skip, 2 Facebook, 3 Google, 4
        // email sign-in, 5 create account.
        switch (viewId) {
            case 1: //SKIP SIGN IN
                bundleSocialLogin = new Bundle();
                // Skip returns a fresh bundle whose only value is "check" from loginTypeCheck,
                // with result code 10.
                giveCallBackToPrevActivity(10);
                break;
            case 2: //FACEBOOK
                if (NetworkHelper.isOnline(this)) {
                    // The HUD is shown before the Facebook login starts. Its activity result is
                    // passed to the active Session in onActivityResult.
                    loginTypeCheck = 1;
                    showProgress();
                    FacebookHelper facebookHelper = new FacebookHelper(this);
                    facebookHelper.loginSession(this);
                    facebookHelper.loginWithFacebook();
                } else {
                    NetworkHelper.noNetworkToast(ActivityLogin.this);
                }
                break;
            case 3: //GOOGLE
                if (NetworkHelper.isOnline(this)) {
                    // No HUD yet for Google; it appears once the accounts permission is confirmed
                    // and onResume starts the connection, or the helper is connected directly.
                    loginTypeCheck = 3;
                    requestPermissionForAccounts();
                } else {
                    NetworkHelper.noNetworkToast(ActivityLogin.this);
                }
                break;
            case 4: //SIGN IN WITH EMAIL
                addFragmentSignIn();
                break;
            case 5: //CREATE ACCOUNT
                addFragmentSignUp();
                break;

        }
    }

    /**
     * With GET_ACCOUNTS already granted, it connects Google+ at once. Otherwise it asks through
     * EasyPermissions with a rationale, and the grant reaches onRequestPermissionsResult and then
     * onResume.
     */
    private void requestPermissionForAccounts() {
        String permission = Manifest.permission.GET_ACCOUNTS;            // Needed for Google+ sign in

        if (EasyPermissions.hasPermissions(this, permission)) {
            if (googlePlusHelper != null) {
                googlePlusHelper.connectGooglePlus(this);
            }
        } else {
            EasyPermissions.requestPermissions(this, this, R.string
                            .permission_accounts_rationale_title,
                    R.string.permission_tips_accounts, R.drawable.user,
                    REQUEST_ACCOUNT_PERMISSION, permission);
        }
        // Cleared on every call, so a grant left over from an earlier request cannot start a
        // second connection in onResume.
        hasPermissionForAccounts = false;
    }

    /*Fragment Sign In CallBacks*/
    @Override
    public void callBackFragSignIn(int actionId, String txtEmail, String txtPassword) {
        // Sign-in action codes are 1 sign in, 2 create account, 3 forgot password. Unlike sign-up,
        // sign-in makes no network check, and a failed call shows the try-again crouton.
        switch (actionId) {
            case 1: //SIGN IN
                showProgress();
                loginTypeCheck = 2;
                callWebserviceLogin(txtEmail, txtPassword);
                break;

            case 2: //CREATE ACCOUNT
                addFragmentSignUp();
                break;

            case 3: //FORGOT PASSWORD
                addFragmentForgotPassword();
                break;
        }
    }


    /**
     * FRAG_TAG is updated after the fragment is loaded so the back and Up handlers reset the title
     * when leaving it.
     */
    private void addFragmentForgotPassword() {
        getSupportActionBar().setTitle(R.string.title_fragment_forgot_password);
        loadFragment(FragmentForgotPassword.newInstance(null), R.id.frameContainer, "FragmentForgotPassword", true);
        FRAG_TAG = "FragmentForgotPassword";
    }

    /*Fragment Sign Up CallBacks*/
    @Override
    public void callBackFragSignUp(int actionId, String txtName, String txtEmail, String txtPassword) {
        // loginTypeCheck is set before the network check, so it stays 2 even when the offline
        // toast is shown instead of a request.
        switch (actionId) {
            case 1: //SIGN UP
                loginTypeCheck = 2;
                if (NetworkHelper.isOnline(ActivityLogin.this)) {
                    showProgress();
                    // Email sign-up sends an empty id and the login type "email". The success path
                    // then stores code 2 and logs a sign-up event.
                    callWebserviceToRegister("", txtName, txtEmail, txtPassword, "email");
                } else {
                    NetworkHelper.noNetworkToast(ActivityLogin.this);
                }

                break;
            case 6: //SIGN IN
                addFragmentSignIn();
                break;
        }
    }

    @Override
    public void callBackFragForgotPassword(int actionId) {
        // Action 0 from the forgot-password fragment is handled like a back press: the title is
        // reset and the fragment is popped.
        switch (actionId) {
            case 0: //BACK PRESSED
                setTitleLogin();
                super.onBackPressed();
                break;
        }
    }

    /**
     * Loads the root fragment. If the intent has no extras, or no nested "bundle" in them, a
     * nested Bundle with EXTRA_FLAG_FROM -1 is added so the reads below always find a Bundle. A
     * missing allow-anonymous value becomes false.
     */
    private void addFragmentReportAnon() {
        setTitleLogin();
        Bundle bundle = null;
        if (getIntent().getExtras() == null) {
            bundle = new Bundle();
        } else {
            bundle = getIntent().getExtras();
        }
        if (bundle.getBundle("bundle") == null) {
            Bundle bundleFlag = new Bundle();
            bundleFlag.putInt(FragmentReportAnonym.EXTRA_FLAG_FROM, -1);
            bundle.putBundle("bundle", bundleFlag);
        }
        loadFragment(FragmentReportAnonym.newInstance(bundle, bundle.getBundle("bundle").getInt(FragmentReportAnonym.EXTRA_FLAG_FROM, -1), bundle.getBundle("bundle").getBoolean(FragmentReportAnonym.EXTRA_FLAG_ALLOW_ANONYMOUS, false)), R.id.frameContainer, "FragmentReportAnonym", false);
        FRAG_TAG = "FragmentReportAnonym";

    }

    private void addFragmentSignIn() {
        getSupportActionBar().setTitle(R.string.title_login);
        loadFragment(FragmentSignIn.newInstance(null), R.id.frameContainer, "FragmentSignIn", true);
        FRAG_TAG = "FragmentSignIn";
    }

    private void addFragmentSignUp() {
        getSupportActionBar().setTitle(R.string.title_screen_signup);
        loadFragment(FragmentSignUp.newInstance(null), R.id.frameContainer, FragmentSignUp.TAG, true);
        FRAG_TAG = FragmentSignUp.TAG;
    }

    /**
     * Sequences the end of login. TASK_LOGIN_COMPLETE saves preferences, runs setup and starts
     * issue linking, and TASK_LINK_ISSUES_COMPLETE finishes the activity. Both messages go to this
     * same instance.
     */
    private class HandlerLoginTask extends Handler {

        final int TASK_LOGIN_COMPLETE = 0;
        final int TASK_LINK_ISSUES_COMPLETE = 1;

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case TASK_LOGIN_COMPLETE:

                    /**
                     * before login completed,
                     * check whether there are any Anonymous Issues stored in local DB
                     * if so then call web-service to link those issues
                     */

                    putValuesInPreferences();
                    // Preferences are written first because afterLoggedIn reads the email and name
                    // from them.
                    afterLoggedIn();

                    /**
                     * Get all those Anonymous Issues Ids which are stored in Local DB and
                     * send them to Server to link with the Logged in User*/
                    final DaoAnonymIssues daoAnonymIssues = new DaoAnonymIssues(FixiApplication.getFixiApplicationContext(),
                            ((FixiApplication)FixiApplication.getFixiApplicationContext()).getDbHelperInstance().getSQLiteDatabase());

                    // Every row of the anonymous table is sent, with no filter.
                    String query = "SELECT * FROM "+DaoAnonymIssues.TABLE_NAME;

                    List<ModelAnonymIssue> anonymIssues = new ArrayList<>();
                    anonymIssues = daoAnonymIssues.rawQuery(query);
                    if(!anonymIssues.isEmpty()){
                        // Joins ids with commas, appending a comma after every item except the
                        // last by comparing count to size-1. For example, ids 12, 15, 20 give
                        // "12,15,20".
                        int count = 0;
                        StringBuffer strBufIssueIds = new StringBuffer();
                        for(ModelAnonymIssue anonymIssue : anonymIssues){

                            strBufIssueIds.append(anonymIssue.getIssueId());
                            if(anonymIssues.size()-1 != count){
                                strBufIssueIds.append(",");
                            }
                            count++;
                        }
                        callWebServiceLinkAnonymIssues(strBufIssueIds.toString());
                    }else {
                        // With nothing to link, it skips the server call and dialogs and goes
                        // straight to finishing.
                        handlerLoginTask.sendEmptyMessage(TASK_LINK_ISSUES_COMPLETE);
                    }
                    break;

                case TASK_LINK_ISSUES_COMPLETE:
                    // Result code 11 tells the caller that login completed, whether or not linking
                    // succeeded.
                    giveCallBackToPrevActivity(11);
                    break;
            }
        }
    }

    /**
     * Stores the logged in user's data in preferences
     */
    private void putValuesInPreferences() {
        // Copies the bundle into preferences. Missing keys give null from getString, and a missing
        // "check" gives 0.
        PreferenceHelper.putBoolean("logged_in", true);                                 // Set user logged in
        PreferenceHelper.putInteger("check", bundleSocialLogin.getInt("check"));
        PreferenceHelper.putString("name", bundleSocialLogin.getString("name"));
        PreferenceHelper.putString("imageURL", bundleSocialLogin.getString("imageURL"));
        PreferenceHelper.putString("emailId", bundleSocialLogin.getString("emailId"));
        PreferenceHelper.putString("mobile_number", bundleSocialLogin.getString("mobile_number"));
        PreferenceHelper.putString("pincode", bundleSocialLogin.getString("pincode"));
        PreferenceHelper.putString("neighbourhoodId", bundleSocialLogin.getString("neighbourhoodId"));
        PreferenceHelper.putString("imageName", bundleSocialLogin.getString("imageName"));
        PreferenceHelper.putString("imageURL_BIG", bundleSocialLogin.getString("imageURL_BIG"));

        String imageUrlBig = PreferenceHelper.getString("imageURL_BIG");
        String image = PreferenceHelper.getString("imageURL");

        // Only for email logins (check 2) with a non-empty small image does the big URL take the
        // small one. For example, a Facebook login (check 1) keeps its own separate big URL.
        if (PreferenceHelper.getInteger("check") == 2 && !TextUtils.isEmpty(image)) {
            imageUrlBig = image;
        }

        PreferenceHelper.putString("PREFERENCE_TYPE_IMAGE_URL_SMALL", image);
        PreferenceHelper.putString("PREFERENCE_TYPE_IMAGE_URL_BIG", imageUrlBig);

    }

    private void setTitleLogin() {
        getSupportActionBar().setTitle(R.string.title_login);
    }

    /**
     * Fetches user settings, registers for notifications and sets up crash reporting
     */
    private void afterLoggedIn() {
        // Both calls read the user id from the PREFERECE_USER_ID preference, so that preference
        // must hold the id before this runs.
        HelperSettings.fetchUserSettings(this,                          // Fetch user settings
                PreferenceHelper.getInteger("PREFERECE_USER_ID"));
        HelperNotification.registerToNotificationHub(this,              // Register to notification hub
                String.valueOf(PreferenceHelper.getInteger("PREFERECE_USER_ID")));

        // Crash reporting is set up only in non-debug builds. The user name is attached only when
        // it is non-empty.
        if (!DebugHelper.isDebugBuild) {
            Fabric.with(this, new Crashlytics(), new CrashlyticsNdk(), new Answers());
            Crashlytics.setUserEmail(PreferenceHelper.getString("emailId"));
            if (!TextUtils.isEmpty((PreferenceHelper.getString("name")))) {
                Crashlytics.setUserName(PreferenceHelper.getString("name"));
            }
        }
    }

    /**
     * @param requestCode The integer request code originally supplied to
     *                    startActivityForResult(), allowing you to identify who this
     *                    result came from.
     * @param resultCode  The integer result code returned by the child activity
     *                    through its setResult().
     * @param data        An Intent, which can return result data to the caller
     *                    (various data can be attached to Intent "extras").
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result hides the HUD, and cancelled results stop there. Request code 0
        // with RESULT_OK retries the Google+ path through the permission check unless a connection
        // is already under way. Any other result is passed to the active Facebook Session, if
        // there is one.
        hideProgress();
        if (resultCode != RESULT_CANCELED) {
            if (requestCode == 0 && resultCode == RESULT_OK) {
                if (googlePlusHelper != null && !googlePlusHelper.isConnecting()) {
                    requestPermissionForAccounts();
                }
            } else if (Session.getActiveSession() != null) {
                Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            }

        }
    }

    /**
     * Left empty; the accounts grant is read in onRequestPermissionsResult instead.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List< String > perms) {

    }

    @Override
    public void onPermissionsDenied(int requestCode, List< String > perms) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // granted reflects the last result checked. The first denial shows a toast and stops the
        // loop, so the flag is set only when every result up to the end was granted. For example,
        // {GRANTED} sets the flag, {DENIED} shows the toast, and an empty array does neither.
        boolean granted = false;
        switch (requestCode) {
            case REQUEST_ACCOUNT_PERMISSION:

                for (int i = 0; i < grantResults.length; i++) {
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        granted = true;
                    } else {
                        granted = false;
                    }
                    if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                        ToastUtils.showToast(getResources().getString(R.string.permission_account_denied_message));
                        break;
                    }
                }
                if (granted) {
                    // onResume reads this flag to start the Google+ connection once the permission
                    // dialog has closed.
                    hasPermissionForAccounts = true;
                }
                break;
            default:
        }
    }

}
