/*
 * Adapts GalleryFinal's ImageLoader interface to Universal-Image-Loader. Each call builds new
 * display options with no memory or disk caching and RGB_565 bitmaps, and shows the given default
 * drawable while loading, for an empty URI and on failure. The width and height are passed as the
 * target size, which caps decoding.
 */
package com.talvotra.fixi.galleryfixi.loader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import com.talvotra.fixi.galleryfixi.ImageLoader;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.imageaware.ImageViewAware;

/**
 * Shows photo files through Universal-Image-Loader, decoded no larger than width by height.
 */
public class UILImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, String path, ImageView imageView, Drawable defaultDrawable, int width, int height) {
        // RGB_565 uses two bytes per pixel instead of four; without caching, every call decodes
        // the image again.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false)
                .cacheOnDisk(false)
                .showImageOnLoading(defaultDrawable)
                .showImageForEmptyUri(defaultDrawable)
                .showImageOnFail(defaultDrawable)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        // A local path is given a file scheme; URLs are left as they are.
        String uri = path;
        if (path != null && path.startsWith("/"))
            uri = "file://" + path;
        com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(uri,
                new ImageViewAware(imageView), options, new ImageSize(width, height), null, null);
    }
}
