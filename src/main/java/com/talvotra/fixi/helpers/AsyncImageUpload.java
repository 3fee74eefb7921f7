/*
 * Wraps one upload in an AsyncTask. doInBackground calls the static upload, which compresses the
 * bitmap to JPEG in memory and PUTs it to the SAS URL as an Azure block blob. onPostExecute gives
 * the boolean result to the callback on the main thread. AsyncImageUploader reuses upload without
 * a callback.
 */
package com.talvotra.fixi.helpers;

import android.graphics.Bitmap;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Uploads a bitmap as a JPEG blob to a SAS URL and reports the outcome on the main thread.
 */
public class AsyncImageUpload extends AsyncTask<Void, Void, Boolean> {

    public interface ICallBackUploadTask {
        void callBackUploadTask(boolean isSuccess);
    }

    private final String mSasUrl;
    private final Bitmap mBitmap;
    private final ICallBackUploadTask mCallBack;

    public AsyncImageUpload(String sasUrl, Bitmap bitmap, ICallBackUploadTask callBack) {
        mSasUrl = sasUrl;
        mBitmap = bitmap;
        mCallBack = callBack;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        return upload(mSasUrl, mBitmap);
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if (mCallBack != null) {
            mCallBack.callBackUploadTask(isSuccess);
        }
    }

    /**
     * PUTs the bitmap as a block blob; true when the server answers 2xx.
     */
    static boolean upload(String sasUrl, Bitmap bitmap) {
        HttpURLConnection connection = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Compressing into memory first gives the exact byte count that fixed-length streaming
            // needs.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
            connection = (HttpURLConnection) new URL(sasUrl).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            // Azure Blob Storage requires this header on a Put Blob request; BlockBlob creates or
            // replaces the blob in a single call.
            connection.setRequestProperty("x-ms-blob-type", "BlockBlob");
            connection.setRequestProperty("Content-Type", "image/jpeg");
            // The length must equal the bytes written below, or the connection fails the request.
            connection.setFixedLengthStreamingMode(bytes.size());
            OutputStream out = connection.getOutputStream();
            bytes.writeTo(out);
            out.close();
            // The method waits here for the status, so 201 Created counts as success and 403 does
            // not.
            int code = connection.getResponseCode();
            return code >= 200 && code < 300;
        } catch (IOException e) {
            // Network errors and malformed URLs are both IOExceptions, so they yield false instead
            // of propagating.
            return false;
        } finally {
            if (connection != null) {
                // Runs on both the success and the failure path, so the connection is released
                // either way.
                connection.disconnect();
            }
        }
    }
}
