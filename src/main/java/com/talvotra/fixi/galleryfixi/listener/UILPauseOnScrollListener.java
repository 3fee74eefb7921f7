/*
 * Passes the pause and resume calls of PauseOnScrollListener to the single Universal-Image-Loader
 * instance; the two flags go to the parent unchanged.
 */
package com.talvotra.fixi.galleryfixi.listener;

import com.talvotra.fixi.galleryfixi.PauseOnScrollListener;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Pauses and resumes Universal-Image-Loader.
 */
public class UILPauseOnScrollListener extends PauseOnScrollListener {

    public UILPauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
        super(pauseOnScroll, pauseOnFling);
    }

    @Override
    public void resume() {
        ImageLoader.getInstance().resume();
    }

    @Override
    public void pause() {
        ImageLoader.getInstance().pause();
    }
}
