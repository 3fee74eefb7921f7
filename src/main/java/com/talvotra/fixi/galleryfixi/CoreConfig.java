/*
 * Immutable holder for the picker's global settings. Its Builder builds it once, and it is handed
 * to GalleryFinal.init. GalleryFinal reads the context, theme and function settings through
 * package-private getters when it opens the picker; only the image loader is public.
 */
package com.talvotra.fixi.galleryfixi;

import android.content.Context;

/**
 * The picker's set-up: the context that starts it, how photos are shown, its theme and its
 * default function.
 */
public class CoreConfig {

    /**
     * The context that starts the picker activity. If it is not an Activity, GalleryFinal adds
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private final Context context;
    private final ImageLoader imageLoader;
    private final ThemeConfig themeConfig;
    /**
     * Default function settings, used when a call passes none. It stays null unless
     * setFunctionConfig is called, and then any open without its own config fails with the limit
     * message.
     */
    private final FunctionConfig functionConfig;

    private CoreConfig(Builder builder) {
        context = builder.context;
        imageLoader = builder.imageLoader;
        themeConfig = builder.themeConfig;
        functionConfig = builder.functionConfig;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    Context getContext() {
        return context;
    }

    ThemeConfig getThemeConfig() {
        return themeConfig;
    }

    FunctionConfig getFunctionConfig() {
        return functionConfig;
    }

    public static class Builder {
        private Context context;
        private ImageLoader imageLoader;
        private ThemeConfig themeConfig;
        private FunctionConfig functionConfig;

        /**
         * The function config is not required here and stays null until setFunctionConfig is
         * called.
         */
        public Builder(Context context, ImageLoader imageLoader, ThemeConfig themeConfig) {
            this.context = context;
            this.imageLoader = imageLoader;
            this.themeConfig = themeConfig;
        }

        public Builder setDebug(boolean debug) {
            return this;
        }

        public Builder setFunctionConfig(FunctionConfig functionConfig) {
            this.functionConfig = functionConfig;
            return this;
        }

        /**
         * The photo strip here is no AbsListView, so there is no scrolling list to pause.
         */
        public Builder setPauseOnScrollListener(PauseOnScrollListener listener) {
            return this;
        }

        public Builder setNoAnimcation(boolean noAnimation) {
            return this;
        }

        /**
         * Copies the builder's current fields, so later changes to the builder do not affect the
         * built object.
         */
        public CoreConfig build() {
            return new CoreConfig(this);
        }
    }
}
