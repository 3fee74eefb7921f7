package com.talvotra.fixi.galleryfixi;

import android.graphics.drawable.Drawable;

/**
 * The look of the picker screens.
 */
public class ThemeConfig {

    public static final ThemeConfig FIXI_LIGHT_CYAN = new ThemeConfig(null);

    private final Drawable editPhotoBgTexture;

    private ThemeConfig(Drawable editPhotoBgTexture) {
        this.editPhotoBgTexture = editPhotoBgTexture;
    }

    /**
     * Background behind the photo being shown; null for none.
     */
    public Drawable getEditPhotoBgTexture() {
        return editPhotoBgTexture;
    }
}
