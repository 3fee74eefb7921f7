// Stand-in for the Google Maps SDK (not the real SDK): map UI settings, only kept.
package com.google.android.gms.maps;

public final class UiSettings {

    private boolean zoomControls;
    private boolean scrollGestures = true;
    private boolean mapToolbar = true;

    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
        zoomControls = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGestures = enabled;
    }

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbar = enabled;
    }
}
