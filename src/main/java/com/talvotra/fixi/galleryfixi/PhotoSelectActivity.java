/*
 * Runs one pick and then closes. onCreate starts either the camera, which writes into a new cache
 * file, or a content picker that allows several images when the limit is above one.
 * onActivityResult turns the returned file or URIs into PhotoInfo entries and, on an OK result,
 * gives GalleryFinal either the list or a failure. Content URIs are copied into cache files by
 * addPhoto(Uri), which then calls addPhoto(String), where the limit is enforced. The camera file's
 * path is kept in the saved state, so a recreated screen can still find the photo when the result
 * arrives.
 */
package com.talvotra.fixi.galleryfixi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.talvotra.fixi.R;
import com.talvotra.fixi.galleryfixi.model.PhotoInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import cn.finalteam.toolsfinal.ActivityManager;

/**
 * Opens the system camera or picker for GalleryFinal, turns what comes back into photo files
 * (at most FunctionConfig.maxSize) and hands them to GalleryFinal's callback.
 */
public class PhotoSelectActivity extends Activity {

    /**
     * Boolean extra read in onCreate: true opens the camera, and an absent or false value opens
     * the picker.
     */
    static final String EXTRA_TAKE_PHOTO = "take_photo";
    /**
     * onActivityResult uses these codes to tell the two sources apart; any code other than
     * REQUEST_TAKE_PHOTO is treated as a pick.
     */
    private static final int REQUEST_TAKE_PHOTO = 1, REQUEST_PICK_PHOTOS = 2;

    /**
     * The file the camera writes into; it stays null in pick mode.
     */
    private File mTakePhotoFile;
    /**
     * Holds the photos gathered from one result; its size is compared with getMaxSize() to stop
     * both copying and adding.
     */
    private final ArrayList<PhotoInfo> mSelectPhotoList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Added to the manager here and removed in onDestroy, so the manager lists this screen
        // only while it lives.
        ActivityManager.getActivityManager().addActivity(this);
        if (savedInstanceState != null) {
            // Recreated while the camera or picker was open: only wait for its result.
            String path = savedInstanceState.getString("takePhotoPath");
            if (path != null)
                mTakePhotoFile = new File(path);
            return;
        }
        Intent intent;
        int requestCode;
        if (getIntent().getBooleanExtra(EXTRA_TAKE_PHOTO, false)) {
            // The millisecond timestamp gives each launch its own file name in the cache folder.
            mTakePhotoFile = new File(getPhotoFolder(), "IMG_" + System.currentTimeMillis() + ".jpg");
            intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera writes into this URI, so the result is judged by the file's length rather
            // than by the result intent.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(mTakePhotoFile));
            requestCode = REQUEST_TAKE_PHOTO;
        } else {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            // With a limit of 1, or no config, the picker is asked for a single image.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, getMaxSize() > 1);
            requestCode = REQUEST_PICK_PHOTOS;
        }
        try {
            startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // No app can handle the intent, so the failure is reported at once and no result is
            // awaited.
            GalleryFinal.onFailure(getString(R.string.gf_photo_failed));
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "takePhotoPath" key must match the key onCreate reads back.
        if (mTakePhotoFile != null)
            outState.putString("takePhotoPath", mTakePhotoFile.getAbsolutePath());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera or picker just closes this screen.
        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_TAKE_PHOTO) {
                // A missing or zero-length file means the camera wrote nothing, which ends in the
                // failure report below.
                if (mTakePhotoFile != null && mTakePhotoFile.length() > 0)
                    addPhoto(mTakePhotoFile.getAbsolutePath());
            } else if (data != null) {
                ClipData clipData = data.getClipData();
                if (clipData != null) {
                    // Stops once the pick is full, so no photo past the limit is copied.
                    for (int i = 0; i < clipData.getItemCount() && mSelectPhotoList.size() < getMaxSize(); i++)
                        addPhoto(clipData.getItemAt(i).getUri());
                } else if (data.getData() != null) {
                    addPhoto(data.getData());
                }
            }
            // An OK result that yields no usable photo, for example after a failed copy, is
            // reported as a failure rather than as an empty list.
            if (mSelectPhotoList.isEmpty())
                GalleryFinal.onFailure(getString(R.string.gf_photo_failed));
            else
                GalleryFinal.onResult(new ArrayList<>(mSelectPhotoList));
        }
        // Reached for every result, OK or cancelled, so the screen never stays open after the
        // camera or picker returns.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityManager.getActivityManager().removeActivity(this);
    }

    /**
     * Drops a photo from this pick, so it is not handed back.
     */
    public void deleteSelect(int photoId) {
        // Every entry with a matching id is removed, so repeated entries for the same path all go.
        Iterator<PhotoInfo> iterator = mSelectPhotoList.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getPhotoId() == photoId)
                iterator.remove();
        }
    }

    private int getMaxSize() {
        FunctionConfig config = GalleryFinal.getFunctionConfig();
        // Without a config only one photo is allowed.
        return config == null ? 1 : config.maxSize;
    }

    /**
     * A file URI is used in place; other content is copied into a file of the photo folder.
     */
    private void addPhoto(Uri uri) {
        if (uri == null)
            return;
        if ("file".equals(uri.getScheme())) {
            addPhoto(uri.getPath());
            return;
        }
        // The list-size suffix keeps names apart when several items are copied within one
        // millisecond, e.g. IMG_t_0.jpg and then IMG_t_1.jpg.
        File file = new File(getPhotoFolder(), "IMG_" + System.currentTimeMillis() + "_" + mSelectPhotoList.size() + ".jpg");
        try {
            InputStream in = getContentResolver().openInputStream(uri);
            if (in == null)
                return;
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0)
                    out.write(buffer, 0, n);
            } finally {
                in.close();
                out.close();
            }
            // The copied file then passes the same limit check as a camera file.
            addPhoto(file.getAbsolutePath());
        } catch (IOException e) {
            // A failed copy is logged and skipped, and the remaining items of the pick are still
            // processed.
            e.printStackTrace();
        }
    }

    private void addPhoto(String path) {
        if (mSelectPhotoList.size() >= getMaxSize())
            return;
        PhotoInfo photoInfo = new PhotoInfo();
        // The id is the path's hash code, which is what deleteSelect matches against.
        photoInfo.setPhotoId(path.hashCode());
        photoInfo.setPhotoPath(path);
        mSelectPhotoList.add(photoInfo);
    }

    private File getPhotoFolder() {
        // The external cache is used first; the internal cache is the fallback when external
        // storage is unavailable.
        File folder = getExternalCacheDir();
        if (folder == null)
            folder = getCacheDir();
        return folder;
    }
}
