/* Stand-in for the maps library's VisibleRegion (shrunk name k): e is the bounds on screen. */
package com.google.android.gms.maps.model;

public final class k {
    public final LatLngBounds e;

    public k(LatLngBounds bounds) {
        e = bounds;
    }
}
