/*
 * Deletes cached images from three places: two named entries in the external cache directory,
 * everything inside the thumbnails folder, and two user image files in the image folder.
 * removeCachedFiles sets the order of these steps. deleteContents walks the thumbnails tree depth
 * first.
 */
package com.talvotra.fixi.helpers;

import com.talvotra.fixi.application.FixiApplication;

import java.io.File;

/**
 * Removes the media files the app keeps for the logged-in user.
 */
public class HelperCachedFolder {

    public static void removeCachedFiles() {
        FixiApplication application = (FixiApplication) FixiApplication.getFixiApplicationContext();
        File externalCache = application.getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and then only the
        // other two places are cleared.
        if (externalCache != null) {
            new File(externalCache, "cached_img").delete();
            new File(externalCache, "cached_prof").delete();
        }
        // The thumbnails folder itself is kept, and only what it holds is removed.
        deleteContents(new File(application.getThumbnailsFolderpath()));
        new File(application.getImageFolderPath(), "userImageSmall").delete();
        new File(application.getImageFolderPath(), "userImageLarge").delete();
    }

    private static void deleteContents(File folder) {
        // listFiles returns null for a missing or unreadable path, so such a folder is skipped.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                // Children are emptied first because File.delete only removes an empty directory.
                if (file.isDirectory()) {
                    deleteContents(file);
                }
                file.delete();
            }
        }
    }
}
