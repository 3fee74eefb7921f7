/*
 * Runs one picker session at a time. open stores the request code, function config and callback in
 * static fields and starts PhotoSelectActivity. That activity later reports through onResult or
 * onFailure, which pass the stored code to the stored callback. Each new open replaces the
 * previous session's fields, so only the latest caller is notified, and init must run before
 * anything can open.
 */
package com.talvotra.fixi.galleryfixi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.talvotra.fixi.R;
import com.talvotra.fixi.galleryfixi.model.PhotoInfo;

import java.util.List;

/**
 * Entry to the picker: takes a photo with the system camera or picks photos with the system
 * picker, through PhotoSelectActivity, and hands the result to the caller's callback.
 */
public class GalleryFinal {

    private static CoreConfig mCoreConfig;
    private static FunctionConfig mFunctionConfig;
    /**
     * Request code of the latest accepted open, passed back in both callbacks.
     */
    private static int mRequestCode;
    private static OnHandlerResultCallback mCallback;

    public interface OnHandlerResultCallback {
        void onHandlerSuccess(int requestCode, List<PhotoInfo> resultList);

        void onHandlerFailure(int requestCode, String errorMsg);
    }

    public static void init(CoreConfig coreConfig) {
        mCoreConfig = coreConfig;
    }

    public static CoreConfig getCoreConfig() {
        return mCoreConfig;
    }

    public static ThemeConfig getGalleryTheme() {
        // Falls back to FIXI_LIGHT_CYAN when init has not run or no theme was given.
        if (mCoreConfig == null || mCoreConfig.getThemeConfig() == null)
            return ThemeConfig.FIXI_LIGHT_CYAN;
        return mCoreConfig.getThemeConfig();
    }

    public static void openCamera(int requestCode, FunctionConfig config, OnHandlerResultCallback callback) {
        open(requestCode, config, callback, true);
    }

    public static void openGalleryMuti(int requestCode, FunctionConfig config, OnHandlerResultCallback callback) {
        open(requestCode, config, callback, false);
    }

    private static void open(int requestCode, FunctionConfig config, OnHandlerResultCallback callback, boolean takePhoto) {
        // Nothing can start before init.
        if (mCoreConfig == null)
            return;
        // A null config for this call falls back to the default from CoreConfig.
        if (config == null)
            config = mCoreConfig.getFunctionConfig();
        Context context = mCoreConfig.getContext();
        // maxSize is the number of photos that may still be picked. Zero or less means none, so
        // the caller gets the limit message instead of a screen; for example, a full selection
        // with maxSize 0 fails here.
        if (config == null || config.maxSize <= 0) {
            if (callback != null)
                callback.onHandlerFailure(requestCode, context.getString(R.string.gf_photo_limit));
            return;
        }
        // These fields are stored only after the checks pass, so a rejected call leaves the
        // previous session untouched.
        mRequestCode = requestCode;
        mFunctionConfig = config;
        mCallback = callback;
        Intent intent = new Intent(context, PhotoSelectActivity.class);
        intent.putExtra(PhotoSelectActivity.EXTRA_TAKE_PHOTO, takePhoto);
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    static FunctionConfig getFunctionConfig() {
        return mFunctionConfig;
    }

    static void onResult(List<PhotoInfo> photos) {
        // When no callback was given, results are dropped.
        if (mCallback != null)
            mCallback.onHandlerSuccess(mRequestCode, photos);
    }

    static void onFailure(String errorMsg) {
        if (mCallback != null)
            mCallback.onHandlerFailure(mRequestCode, errorMsg);
    }
}
