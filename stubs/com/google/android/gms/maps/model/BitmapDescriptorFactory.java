/* Stand-in for the maps library's BitmapDescriptorFactory. */
package com.google.android.gms.maps.model;

/**
 * Unlike the library, works before maps initialisation.
 */
public final class BitmapDescriptorFactory {
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(hue, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(0f, resourceId);
    }
}
