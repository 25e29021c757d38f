/*
 * Stand-in for the Play-services LocationAvailability. In a broadcast it is the host
 * LocationManager's provider-enabled extra.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;

public class LocationAvailability {
    private final boolean available;

    LocationAvailability(boolean available) {
        this.available = available;
    }

    /** is location available */
    public boolean isLocationAvailable() {
        return available;
    }

    /** has availability */
    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED);
    }

    /** extract availability */
    public static LocationAvailability extractLocationAvailability(Intent intent) {
        return hasLocationAvailability(intent) ? new LocationAvailability(intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false)) : null;
    }
}
