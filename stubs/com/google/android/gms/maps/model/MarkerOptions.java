/* Stand-in for the maps library's MarkerOptions: position, icon, title and snippet. */
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    LatLng position;
    BitmapDescriptor icon;
    String title;
    String snippet;

    public MarkerOptions position(LatLng position) {
        // Takes null, unlike the library, which requires a position.
        this.position = position;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    /** title */
    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    /** snippet */
    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }
}
