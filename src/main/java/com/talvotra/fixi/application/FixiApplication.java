/*
 * Sets up shared services when the app process starts and hands them out to the rest of the app.
 * The constructor puts the instance in a static field. onCreate then starts Fabric crash and usage
 * reporting, stores the package name and initializes the image loader. The auth service and
 * analytics trackers are made on first request and cached. Storage paths prefer app-specific
 * external storage and fall back to internal storage, and the database helper is built on the
 * database path.
 */
package com.talvotra.fixi.application;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;
import android.os.StrictMode;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.ndk.CrashlyticsNdk;
import com.talvotra.fixi.R;
import com.talvotra.fixi.db.DbConfiguration;
import com.talvotra.fixi.db.DbHelper;
import com.talvotra.fixi.db.IDbConfiguration;
import com.talvotra.fixi.helpers.DebugHelper;
import com.talvotra.fixi.helpers.HelperLogin;
import com.talvotra.fixi.helpers.PreferenceHelper;
import com.talvotra.fixi.webservicehelper.AuthService;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Application class that keeps application level objects such as the AuthService, trackers and the database helper.
 */
public class FixiApplication extends MultiDexApplication {

    public enum TrackerName {APP_TRACKER, GLOBAL_TRACKER, ECOMMERCE_TRACKER,}

    private AuthService mAuthService;
    private Activity mCurrentActivity;
    /**
     * One cached Tracker per TrackerName, filled lazily by getTracker.
     */
    private HashMap<TrackerName, Tracker> mTrackers = new HashMap<FixiApplication.TrackerName, Tracker>();
    private static Context applicationContext;
    private static String PACKAGENAME = null;
    private Map<String, String> mapZipCodes = new HashMap<>();

    public FixiApplication() {
        // Set in the constructor, so getFixiApplicationContext returns this instance even before
        // onCreate runs.
        applicationContext = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        MultiDex.install(this.getBaseContext());
        if (!DebugHelper.isDebugBuild) {
            // Release builds also register native crash reporting and attach server and user keys;
            // debug builds get only Answers and Crashlytics.
            Fabric.with(this, new Crashlytics(), new CrashlyticsNdk(), new Answers());
            setUpCrashLyticsData();
        } else {
            Fabric.with(this, new Answers(), new Crashlytics());
        }

        // Stays null until onCreate runs, so getPACKAGENAME returns null before that.
        PACKAGENAME = getPackageName();

        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext()).build();
        // Uses the default configuration; ImageLoader must be initialized before any load or
        // display call.
        ImageLoader.getInstance().init(config);


        // The policy is set before detectFileUriExposure() is called, so file URI exposure is not detected.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        builder.detectFileUriExposure();

    }

    public AuthService getAuthService() {
        // The first call fetches the shared AuthService and later calls return the cached
        // reference.
        if (mAuthService == null) {
            mAuthService = AuthService.getSingleTon(this);
        }
        return mAuthService;
    }

    public void setCurrentActivity(Activity mCurrentActivity) {
        this.mCurrentActivity = mCurrentActivity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }


    /**
     * Synchronized so that two threads asking for the same name at once create only one Tracker.
     * All three names use the same XML configuration, but each name still gets its own Tracker
     * instance.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker(R.xml.global_traker)
                    : (trackerId == TrackerName.GLOBAL_TRACKER) ? analytics.newTracker(R.xml.global_traker)
                    : analytics.newTracker(R.xml.global_traker);
            mTrackers.put(trackerId, t);

        }
        return mTrackers.get(trackerId);
    }

    public static Context getFixiApplicationContext() {
        return applicationContext;
    }

    public static String getPACKAGENAME() {
        return PACKAGENAME;
    }


    public String getRegEx(String countryCode) {
        return mapZipCodes.get(countryCode);
    }

    private void setUpCrashLyticsData() {
        // The flag is fixed at 3004, so crash reports are tagged "SERVER_PRODUCTION_NL".
        Crashlytics.setString("SERVER_NAME", getServerName(3004));
        // The email is attached only for a logged-in user, and the name only when it is neither
        // null nor empty.
        if (HelperLogin.isLoggedIn()) {
            Crashlytics.setUserEmail(PreferenceHelper.getString("emailId"));
            if (!TextUtils.isEmpty(PreferenceHelper.getString("name"))) {
                Crashlytics.setUserName(PreferenceHelper.getString("name"));
            }
        }
    }

    /**
     * Maps a numeric flag to a label, for example 3001 gives "SERVER_TEST". 3002 and any other
     * unlisted value reach the default label.
     */
    public String getServerName(int serverFlag) {
        String serverName;
        switch (serverFlag) {
            case 3000:
                serverName = "SERVER_DEV";
                break;
            case 3001:
                serverName = "SERVER_TEST";
                break;
            case 3003:
                serverName = "SERVER_BETA";
                break;
            case 3004: {
                serverName = "SERVER_PRODUCTION_NL";
            }
            break;
            case 3005: {
                serverName = "SERVER_PRODUCTION";
            }
            break;
            default: {
                serverName = "Some Strange Server";
            }
        }
        return serverName;
    }

    /**
     * Uses the external files directory for dirName only when storage is mounted writable. It
     * falls back to internal files when storage is absent or read-only, or when
     * getExternalFilesDir returns null. A null dirName gives the root of the external files
     * directory.
     */
    private File getBasePath(String dirName) {
        String externalStorageState = Environment.getExternalStorageState();
        boolean isSDPresent = externalStorageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED) && !externalStorageState.equalsIgnoreCase(Environment.MEDIA_MOUNTED_READ_ONLY);
        File baseFile = null;
        if (isSDPresent) {
            baseFile = getExternalFilesDir(dirName);

        }
        if (!isSDPresent || baseFile == null) {
            baseFile = getFilesDir();
        }
        return baseFile;
    }

    public String getDocFolderPath() {
        // Only builds the path string and does not create the directory. For example, it gives
        // <external Documents dir>/FIXI, or <internal files dir>/FIXI on fallback.
        return getBasePath(Environment.DIRECTORY_DOCUMENTS).getAbsolutePath() + File.separator + "FIXI";
    }

    public String getImageFolderPath() {
        return getBasePath(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "FIXI";
    }

    public String getDatabaseFilePath() {
        // With a null dirName the folder sits directly under the files root, such as <files
        // dir>/Database.
        return getBasePath(null).getAbsolutePath() + File.separator + "Database";
    }

    public String getThumbnailsFolderpath() {
        return getBasePath(Environment.DIRECTORY_PICTURES).getAbsolutePath() + File.separator + "Thumbnails";
    }

    private IDbConfiguration getDbConfiguration() {
        // The database file is "Fixi.db" at schema version 4, stored in the folder from
        // getDatabaseFilePath.
        return DbConfiguration.getInstance(getApplicationContext(), getDatabaseFilePath(), "Fixi.db", 4);
    }

    public DbHelper getDbHelperInstance() {
        // Uses the static context set in the constructor rather than getApplicationContext.
        return DbHelper.getInstance(applicationContext, getDbConfiguration());
    }
}
