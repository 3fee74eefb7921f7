/*
 * An abstract scroll listener that turns list scroll states into pause and resume calls, so a
 * subclass can hold back image loading while the list moves.
 */
package com.talvotra.fixi.galleryfixi;

import android.widget.AbsListView;

/**
 * Pauses image loading while a list scrolls or flings, and resumes it when the list stops.
 */
public abstract class PauseOnScrollListener implements AbsListView.OnScrollListener {

    private final boolean pauseOnScroll;
    private final boolean pauseOnFling;

    public PauseOnScrollListener(boolean pauseOnScroll, boolean pauseOnFling) {
        this.pauseOnScroll = pauseOnScroll;
        this.pauseOnFling = pauseOnFling;
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            // Idle always resumes, even when no pause came before it, so resume may be called
            // repeatedly.
            case SCROLL_STATE_IDLE:
                resume();
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                if (pauseOnScroll)
                    pause();
                break;
            case SCROLL_STATE_FLING:
                if (pauseOnFling)
                    pause();
                break;
        }
    }

    /**
     * Position changes are ignored; only changes of scroll state matter.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public abstract void resume();

    public abstract void pause();
}
