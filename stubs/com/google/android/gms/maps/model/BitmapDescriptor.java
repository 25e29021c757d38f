/* Stand-in for the maps library's BitmapDescriptor: a marker hue, or a drawable resource id (0 when none). */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    public final float hue;
    public final int resourceId;

    BitmapDescriptor(float hue, int resourceId) {
        this.hue = hue;
        this.resourceId = resourceId;
    }
}
