// Stand-in for the Google Maps SDK (not the real SDK): names a marker icon (a drawable or a hue).
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    final int resourceId;
    final float hue;

    BitmapDescriptor(int resourceId, float hue) {
        this.resourceId = resourceId;
        this.hue = hue;
    }

    @Override
    public String toString() {
        return resourceId != 0 ? "resource:" + resourceId : "hue:" + hue;
    }
}
