package com.talvotra.fixi.activities;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.customviews.ProgressHUD;
import com.talvotra.fixi.helpers.DebugHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Base of the app's activities: action bar set-up, progress HUD, fragment and activity loading.
 */
public class BaseActivity extends AppCompatActivity {

    private ProgressHUD mProgressHUD;

    @Override
    protected void onResume() {
        super.onResume();
        ((FixiApplication) getApplication()).setCurrentActivity(this);
    }

    /**
     * Shows the action bar with the up button; android.R.id.home goes back unless a subclass handles it.
     */
    public void initializeActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void hideActionbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
    }

    public void startProgressbarHUD(Context context, String message, boolean cancellable) {
        stopProgressBarHUD(context);
        mProgressHUD = ProgressHUD.show(context, message, true, cancellable, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                mProgressHUD = null;
            }
        });
    }

    /**
     * Dismisses the HUD if one is showing.
     */
    public void stopProgressBarHUD(Context context) {
        if (mProgressHUD != null) {
            if (mProgressHUD.isShowing()) {
                mProgressHUD.dismiss();
            }
            mProgressHUD = null;
        }
    }

    public void loadFragment(Fragment fragment, int containerId, String tag, boolean addToBackStack) {
        android.support.v4.app.FragmentTransaction transaction = getSupportFragmentManager().beginTransaction()
                .replace(containerId, fragment, tag);
        if (addToBackStack) {
            transaction.addToBackStack(tag);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Starts the activity with the bundle under the extra "bundle" and the given flags.
     */
    public void loadActivity(Activity activity, Class<?> activityClass, Bundle bundle, int intentFlags, Bundle options) {
        Intent intent = new Intent(activity, activityClass);
        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        intent.addFlags(intentFlags);
        activity.startActivity(intent, options);
    }

    public void loadActivityForResult(Activity activity, Class<?> activityClass, int requestCode, Bundle bundle) {
        Intent intent = new Intent(activity, activityClass);
        if (bundle != null) {
            intent.putExtra("bundle", bundle);
        }
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Writes the bitmap as PNG to the app's image folder under the given name.
     */
    public void saveThePicture(Bitmap bitmap, String fileName) {
        File folder = new File(((FixiApplication) getApplication()).getImageFolderPath());
        folder.mkdirs();
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(folder, fileName));
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            DebugHelper.e("BaseActivity", String.valueOf(e));
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
