/*
 * Runs the launch screen: it sets up crash reporting, the database (once storage permission is
 * held), the stored version code, a device ID for users who are not logged in, and push
 * registration, and then routes the user. Returning users skip the slides and go either to the
 * navigation drawer or to municipality detection. New users get a four-page ViewPager of intro
 * images with a row of round indicator buttons that follow the selected page. A page fragment ends
 * the intro through callBackScreenSlide, and the detection screen's result code decides whether
 * this activity opens the drawer or simply finishes.
 */
package com.talvotra.fixi.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.widget.Button;
import android.widget.LinearLayout;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.fragments.ScreenSlidePageFragment;
import com.talvotra.fixi.helpers.AsyncGCMRegister;
import com.talvotra.fixi.helpers.AsyncTaskUtil;
import com.talvotra.fixi.helpers.DebugHelper;
import com.talvotra.fixi.helpers.HelperAndroidVersion;
import com.talvotra.fixi.helpers.HelperLoggedOut;
import com.talvotra.fixi.helpers.HelperLogin;
import com.talvotra.fixi.helpers.HelperNotification;
import com.talvotra.fixi.helpers.HelperSettings;
import com.talvotra.fixi.helpers.MyNotificationHandler;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.microsoft.windowsazure.notifications.NotificationsManager;

import io.fabric.sdk.android.Fabric;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.UUID;

@SuppressWarnings("deprecation")
public class ScreenSlideActivity extends BaseActivity implements ScreenSlidePageFragment.ICallBackFragmentScreenSlide {


    /**
     * Sizes infoImages, the indicator row and the adapter's page count; loadImageIds fills indexes
     * 0 to 3, so both must change together.
     */
    private final int NUM_PAGES=4;

    private ViewPager mPager;
    ArrayList <Button> panelButtons;
    private int infoImages[] = new int[NUM_PAGES] ;
    /**
     * Matches the permission request made in isStoragePermissionGranted with its answer in
     * onRequestPermissionsResult.
     */
    private int PERMISSION_REQUEST_CODE = 5345;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Set up Crashlytics
        Fabric.with(this, new Answers(),new Crashlytics());
        // The database helper is created here only when permission is already held; otherwise the
        // request is in flight and onRequestPermissionsResult creates it once the user grants
        // access.
        if(isStoragePermissionGranted()){
            ((FixiApplication) getApplication()).getDbHelperInstance();
        }else{
            Log.e("MAIN","DB Permissions denied");
        }
        getKeyHash();

        // Read before any other setup step, so the routing below uses the value stored by an
        // earlier launch.
        boolean isExistingUser=PreferenceHelper.getBoolean("PREFERENCE_IS_EXISTING_USER");
        hideActionbar();
        updateVersionCode();
        setUniqueUUIDForAnonymUser();
        initializeGCM();

        //If the guest user is existing user then redirect the user to Municipality detection screen
        if(isExistingUser){
            // Returning users never call setContentView here; this activity only forwards them to
            // another screen.
            if(PreferenceHelper.getBoolean("PREFERENCE_IS_MUNICIPALITY_DETECTED")){
                startNavigationDrawerActivity();
            }else{
                launchDetectMunicipalityActivity(null);

            }
        }
        //Else redirect to introduction screens
        else{
            // infoImages must be filled before the pager asks the adapter for pages, because
            // getItem reads infoImages[position].
            loadImageIds();;
            setContentView(R.layout.activity_screen_slide);
            initPager();
            LinearLayout swappingFooter=(LinearLayout)findViewById(R.id.frameSwipe);
            initIndicator(swappingFooter);
            // Keeps the indicator row in step with swipes; the first page is marked by
            // initIndicator, so this only handles later changes.
            mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    setSelectedPageButton(position, null);
                }
            });
        }
    }

    /**
     * Checks the storage permission and requests it when it is not granted
     */

    private boolean isStoragePermissionGranted() {
        // On API 23 and above the permission is requested at runtime, so false here means "asked,
        // answer pending", not "refused".
        if (Build.VERSION.SDK_INT >= 23) {
            if (checkSelfPermission ("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                Log.v("DB","Permission is granted");
                return true;
            } else {
                Log.v("DB","Permission is revoked");
                ActivityCompat.requestPermissions (this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, PERMISSION_REQUEST_CODE);
                return false;
            }
        }
        else { //permission is automatically granted on sdk<23 upon installation
            Log.v("DB","Permission is granted");
            return true;
        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // permissions and grantResults are parallel arrays, so index i pairs each permission
            // with its own result.
            for (int i = 0; i < permissions.length; i++) {
                String permission = permissions[i];
                int grantResult = grantResults[i];
                if (permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (grantResult == PackageManager.PERMISSION_GRANTED) {
                        // user accepted to access storage for database. Create database
                        ((FixiApplication) getApplication()).getDbHelperInstance ();
                    }
                }
            }
        }
    }



    /**
     * Hashes each signing certificate with SHA, Base64-encodes the digest and writes it to the
     * debug log; if the package or algorithm is not found, nothing is logged.
     */
    private void getKeyHash() {
        PackageInfo info;
        try {
            info = getPackageManager().getPackageInfo("com.talvotra.fixi", PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyHash = Base64.encodeToString(md.digest(), 0);
                DebugHelper.d("KeyHash:", keyHash);
            }
        } catch (PackageManager.NameNotFoundException e1) {
        } catch (NoSuchAlgorithmException e) {
        }
    }


    private void startNavigationDrawerActivity() {

        // Clearing the top and finishing this activity keeps it out of the back stack, so Back
        // from the drawer does not return to the intro.
        loadActivity(this, NavigationDrawerActivity.class, null, Intent.FLAG_ACTIVITY_CLEAR_TOP, null);
        finish();
    }

    //Once the app's installed, create a unique device UUID
    private void setUniqueUUIDForAnonymUser() {
        // The ID is generated only once: it is kept for as long as the stored value is non-empty,
        // giving a stable value such as "android_" followed by a random UUID across launches.
        if(!HelperLogin.isLoggedIn()){
            String storedDeviceUUID=PreferenceHelper.getString("PREFERENCE_UNIQUE_DEVICE_UUID");
            if(TextUtils.isEmpty(storedDeviceUUID)){
                String userUUID="android_"+UUID.randomUUID().toString();
                PreferenceHelper.putString("PREFERENCE_UNIQUE_DEVICE_UUID",userUUID);
            }
        }
    }

    private void initializeGCM() {
        // Push registration runs only while no registration ID is stored; logged-in users also get
        // their settings fetched and hub registration redone on every launch.
        String gcmRegistrationID = PreferenceHelper.getString("gsmRegistrationID");
        if (TextUtils.isEmpty(gcmRegistrationID)) {
            // Register the app for push notifications.
            String senderId = getResources().getString(R.string.gcm_sender_id);
            NotificationsManager.handleNotifications(this, senderId, MyNotificationHandler.class);
            AsyncGCMRegister task = new AsyncGCMRegister(this, null);
            AsyncTaskUtil.execute(task, null);
        }

        //When the user is logged in and the app is relaunched, we will have to register to notification hub
        if (HelperLogin.isLoggedIn()) {
            HelperSettings.fetchUserSettings(this, PreferenceHelper.getInteger("PREFERECE_USER_ID"));
            // The hub registration uses the stored integer user ID converted to a string, the same
            // ID passed to fetchUserSettings above.
            HelperNotification.registerToNotificationHub(this, String.valueOf(PreferenceHelper.getInteger("PREFERECE_USER_ID")));
        }

    }

    private void initPager() {

        mPager = (ViewPager) findViewById(R.id.pager);
        PagerAdapter mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
    }

    private void initIndicator(LinearLayout swappingFooter) {
        // Dimensions are truncated to whole pixels; each button gets the gap on both sides, so
        // neighbouring indicators sit two gaps apart.
        int indicator_size= (int) getResources().getDimension(R.dimen.indicator_size);
        int indicator_gap= (int) getResources().getDimension(R.dimen.indicator_gap);

        panelButtons = new ArrayList<>();
        // Creates one square button per page and keeps them in panelButtons in page order, so list
        // index equals page position.
        for (int index=0; index<NUM_PAGES; index++) {
            Button btnSwipe = new Button(this);
            LinearLayout.LayoutParams initParam = new LinearLayout.LayoutParams(indicator_size, indicator_size);
            initParam.setMargins(indicator_gap, 0, indicator_gap, 0);
            swappingFooter.addView(btnSwipe, initParam);
            panelButtons.add(btnSwipe);
        }
        setSelectedPageButton(0, swappingFooter);
    }

    private void setSelectedPageButton(int position, LinearLayout swappingFooter) {

        // Gives exactly one button the selected drawable; for position 2 of 4, button 2 is
        // selected and buttons 0, 1 and 3 use the default drawable.
        for (int index=0; index<panelButtons.size(); index++) {
            if (index == position) {
                panelButtons.get(index).setBackgroundResource(R.drawable.selected_round_cell_for_view_pager);
            } else {
                panelButtons.get(index).setBackgroundResource(R.drawable.default_round_cell_for_view_pager);
            }
        }
    }

    private void loadImageIds() {
        infoImages[0] = R.drawable.info_screen_1;
        infoImages[1] = R.drawable.info_screen_2;
        infoImages[2] = R.drawable.info_screen_3;
        infoImages[3] = R.drawable.info_screen_overlay;
    }

    @Override
    public void callBackScreenSlide(int flag) {

        // Every flag value leads to the same place: the intro ends and municipality detection
        // starts.
        launchDetectMunicipalityActivity(null);
    }

    private void launchDetectMunicipalityActivity(Uri uri) {
        // Setting this flag first means the next launch takes the returning-user path, even if
        // detection is left unfinished.
        PreferenceHelper.putBoolean("PREFERENCE_IS_EXISTING_USER", true);
        // Started for a result so that onActivityResult can route the user once detection returns.
        loadActivityForResult(this, ActivityDetectMunicipality.class, 0, null);
    }
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // position ranges from 0 to NUM_PAGES - 1, so the image lookup stays within the array
            // that loadImageIds filled.
            return ScreenSlidePageFragment.create(position, NUM_PAGES,infoImages[position]);
        }

        @Override
        public int getCount() {
            return NUM_PAGES;
        }
    }


    //This method is to store the last access Appversion code for comparing it with newer version,
    // so that we will be able to do some actions in newer versions
    private void updateVersionCode() {
        // A stored value of -1 skips the comparison; otherwise an upgrade, for example from stored
        // 12 to current 13, calls afterLoggedOut, while an equal code does nothing.
        int olderVersionCode=PreferenceHelper.getInteger("PREFERENCE_VERSION_CODE");
        int currentVersionCode=HelperAndroidVersion.getVersionCode(FixiApplication.getFixiApplicationContext());
        //Compare the older version code and current version code
        // If the app was updated, log the user out
        if(olderVersionCode!=-1){
            if(currentVersionCode>olderVersionCode){
                HelperLoggedOut.afterLoggedOut();
            }
        }
        //Update the version code now
        PreferenceHelper.putInteger("PREFERENCE_VERSION_CODE", currentVersionCode);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Result codes returned by the municipality detection screen
        if(resultCode==2568){
            // Only these two result codes trigger an action; any other result leaves this activity
            // open.
            startNavigationDrawerActivity();
        }else if(resultCode==15){
            finish();
        }
    }
}
