package com.talvotra.fixi.helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;

/**
 * Uploads a bitmap as a JPEG blob to a SAS URL without reporting back.
 */
public class AsyncImageUploader extends AsyncTask<Void, Void, Boolean> {

    private final String mSasUrl;
    private final Bitmap mBitmap;

    public AsyncImageUploader(String sasUrl, Bitmap bitmap) {
        mSasUrl = sasUrl;
        mBitmap = bitmap;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return AsyncImageUpload.upload(mSasUrl, mBitmap);
    }
}
