package com.talvotra.fixi.galleryfixi.model;

import java.io.Serializable;

/**
 * The source path of a photo in the upload list.
 */
public class PhotoTempModel implements Serializable {

    private String sourcePath;

    public PhotoTempModel(String path) {
        sourcePath = path;
    }
}
