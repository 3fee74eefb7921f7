/*
 * Wraps Universal Image Loader. The first init configures the library's one shared instance with
 * an unlimited disk cache in the given folder. Each wrapper object then builds display options per
 * call from its own cache flag and placeholder. The first factory hands out one shared wrapper
 * with no status reporting, and the second builds a new wrapper on every call that reports each
 * load's start and end to an ImageLoadStatus. All wrappers draw through the same library instance,
 * so whichever call initialises it first fixes the cache folder for the process.
 */
package com.talvotra.fixi.helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import java.io.File;

/**
 * Lazy loading of remote images into views, cached in memory and on disk.
 */
public class HelperImageLoader {

    /**
     * Shows images by URL, with a placeholder while loading, on failure and for a null URL.
     */
    public static class ImageLoader {

        /**
         * Told when a load starts and ends.
         */
        public interface ImageLoadStatus {
            void onImageLoadStarted(String url);

            void onImageLoadFinished(String url, boolean success);
        }

        /**
         * Created lazily by the first synchronized getSingleton call and never replaced, so
         * cacheEnabled, cacheDir and defaultImageRes passed in later calls have no effect on it.
         */
        private static ImageLoader sInstance;

        private final boolean mCacheEnabled;
        private final int mDefaultImageRes;
        /**
         * Null for the shared wrapper, so each listener callback checks it before reporting.
         */
        private final ImageLoadStatus mStatus;

        private ImageLoader(boolean cacheEnabled, int defaultImageRes, ImageLoadStatus status) {
            mCacheEnabled = cacheEnabled;
            mDefaultImageRes = defaultImageRes;
            mStatus = status;
        }

        public static synchronized ImageLoader getSingleton(Context context, boolean cacheEnabled, String cacheDir, int defaultImageRes) {
            if (sInstance == null) {
                init(context, cacheDir);
                sInstance = new ImageLoader(cacheEnabled, defaultImageRes, null);
            }
            return sInstance;
        }

        /**
         * A loader that reports each load to the given status.
         */
        public static ImageLoader getSingleton(Context context, boolean cacheEnabled, String cacheDir, int defaultImageRes,
                                               ImageLoadStatus imageLoadStatus) {
            // A fresh wrapper is returned on every call, and only the library setup done in init
            // is shared between wrappers.
            init(context, cacheDir);
            return new ImageLoader(cacheEnabled, defaultImageRes, imageLoadStatus);
        }

        private static void init(Context context, String cacheDir) {
            com.nostra13.universalimageloader.core.ImageLoader loader = com.nostra13.universalimageloader.core.ImageLoader.getInstance();
            // The library instance is configured only once, so a repeat call does nothing and a
            // later cacheDir is neither created nor used.
            if (!loader.isInited()) {
                File dir = new File(cacheDir);
                // Creates the cache folder and its parents before the disk cache is built on it.
                dir.mkdirs();
                loader.init(new ImageLoaderConfiguration.Builder(context.getApplicationContext())
                        .diskCache(new UnlimitedDiskCache(dir)).build());
            }
        }

        public void displayImage(String url, ImageView imageView) {
            displayImage(url, imageView, mDefaultImageRes);
        }

        public void displayImage(final String url, ImageView imageView, int placeholderRes) {
            if (url == null) {
                // Any pending load for this view is cancelled first, so an earlier request that
                // finishes later cannot replace the placeholder, as in a recycled list row. No
                // status is reported on this path.
                com.nostra13.universalimageloader.core.ImageLoader.getInstance().cancelDisplayTask(imageView);
                imageView.setImageResource(placeholderRes);
                return;
            }
            // One placeholder serves for loading, empty URL and failure. With cacheEnabled false,
            // this request skips both the memory cache and the disk cache.
            DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .showImageOnLoading(placeholderRes)
                    .showImageForEmptyUri(placeholderRes)
                    .showImageOnFail(placeholderRes)
                    .cacheInMemory(mCacheEnabled)
                    .cacheOnDisk(mCacheEnabled)
                    .build();
            com.nostra13.universalimageloader.core.ImageLoader.getInstance().displayImage(url, imageView, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                            if (mStatus != null) {
                                // Reports the url captured from this call rather than the
                                // library's imageUri, so the listener gets exactly the string it
                                // passed in.
                                mStatus.onImageLoadStarted(url);
                            }
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            if (mStatus != null) {
                                mStatus.onImageLoadFinished(url, true);
                            }
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            // A failed load reports finished with false, so every started load
                            // ends with exactly one finished call, either true or false.
                            if (mStatus != null) {
                                mStatus.onImageLoadFinished(url, false);
                            }
                        }
                    });
        }
    }
}
