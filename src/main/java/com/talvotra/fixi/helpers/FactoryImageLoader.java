/*
 * Supplies the app's image loader with caching on, the application's thumbnails folder as cache
 * directory and a default list-item drawable. The factory is a lazily created singleton. Each
 * getter passes these stored settings to ImageLoader.getSingleton, and one of them also passes a
 * progress callback.
 */
package com.talvotra.fixi.helpers;

import android.content.Context;

import com.talvotra.fixi.R;
import com.talvotra.fixi.application.FixiApplication;
import com.talvotra.fixi.helpers.HelperImageLoader.ImageLoader;

public class FactoryImageLoader {

    private String cacheDir = null;
    private int defaultImage;
    private static FactoryImageLoader instance = null;
    private boolean isCacheEnabled;

    public static FactoryImageLoader getSingleton() {
        if (instance == null) {
            instance = new FactoryImageLoader();
        }
        return instance;
    }

    /**
     * Private, so instances come only from getSingleton; cacheDir is read once here, so a later
     * change of the thumbnails path is not picked up.
     */
    private FactoryImageLoader() {
        cacheDir = ((FixiApplication) FixiApplication.getFixiApplicationContext()).getThumbnailsFolderpath();
        defaultImage = R.drawable.issue_list_item_default_img;
        isCacheEnabled = true;
    }

    public ImageLoader getImageLoader() {
        return ImageLoader.getSingleton(FixiApplication.getFixiApplicationContext(),
                isCacheEnabled, cacheDir, defaultImage);
    }

    /**
     * get the instance of the image loader with the context of the
     * calling activity/fragment
     *
     * @param context must implement ImageLoader.ImageLoadStatus
     */
    public ImageLoader getImageLoaderWithProgress(Context context) {

        // Throws ClassCastException if the context does not implement ImageLoadStatus, for example
        // a plain application context.
        ImageLoader.ImageLoadStatus imageLoadStatus = (ImageLoader.ImageLoadStatus) context;


        return ImageLoader.getSingleton(
                FixiApplication.getFixiApplicationContext(),
                isCacheEnabled, cacheDir, defaultImage,
                imageLoadStatus);
    }

}
