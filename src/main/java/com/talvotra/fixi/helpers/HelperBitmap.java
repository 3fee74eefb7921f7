package com.talvotra.fixi.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes pictures down-scaled for upload.
 */
public class HelperBitmap {

    /**
     * Longest side, in pixels, of a decoded thumbnail at most twice this size.
     */
    private static final int THUMBNAIL_SIZE = 1024;

    public static Bitmap getThumbnail(File file) throws IOException {
        return getThumbnail(new FileInputStream(file), new FileInputStream(file));
    }

    public static Bitmap getThumbnail(Context context, Uri uri) throws IOException {
        return getThumbnail(context.getContentResolver().openInputStream(uri),
                context.getContentResolver().openInputStream(uri));
    }

    /**
     * Reads the size from the first stream and decodes the second with a power-of-two sample
     * size; null if the data is no picture.
     */
    private static Bitmap getThumbnail(InputStream boundsStream, InputStream decodeStream) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        try {
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(boundsStream, null, options);
        } finally {
            boundsStream.close();
        }
        int sampleSize = 1;
        int longest = Math.max(options.outWidth, options.outHeight);
        while (longest / (sampleSize * 2) >= THUMBNAIL_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        try {
            return BitmapFactory.decodeStream(decodeStream, null, options);
        } finally {
            decodeStream.close();
        }
    }
}
