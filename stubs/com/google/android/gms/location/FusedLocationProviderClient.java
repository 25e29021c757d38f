/*
 * Stand-in for the Play-services FusedLocationProviderClient. No fusing service can be
 * had here: each request is handed on to the host's LocationManager, on its GPS and network
 * providers, at the requested interval.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderClient {
    private final LocationManager manager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<>();

    FusedLocationProviderClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** request updates to a callback on the looper */
    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationResult(new LocationResult(Collections.singletonList(location)));
            }

            @Override
            public void onProviderEnabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(true));
            }

            @Override
            public void onProviderDisabled(String provider) {
                callback.onLocationAvailability(new LocationAvailability(isAvailable()));
            }
        };
        try {
            for (String provider : providers()) {
                // Only the interval reaches LocationManager, with no minimum distance; the fastest
                // interval and priority are ignored here, while Play services uses them to choose
                // sources and to throttle delivery.
                manager.requestLocationUpdates(provider, request.interval, 0f, listener, looper);
            }
            listeners.put(callback, listener);
            return new Task<>(null, null);
        } catch (SecurityException e) {
            return failed(e);
        }
    }

    /** request updates as broadcasts of the PendingIntent */
    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent intent) {
        try {
            for (String provider : providers()) {
                manager.requestLocationUpdates(provider, request.interval, 0f, intent);
            }
            return new Task<>(null, null);
        } catch (SecurityException e) {
            return failed(e);
        }
    }

    /** remove the callback's updates */
    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            manager.removeUpdates(listener);
        }
        return new Task<>(null, null);
    }

    /** remove the PendingIntent's updates */
    public Task<Void> removeLocationUpdates(PendingIntent intent) {
        manager.removeUpdates(intent);
        return new Task<>(null, null);
    }

    private List<String> providers() {
        List<String> providers = new ArrayList<>();
        List<String> all = manager.getAllProviders();
        for (String provider : new String[] { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER }) {
            if (all.contains(provider)) {
                providers.add(provider);
            }
        }
        return providers;
    }

    private boolean isAvailable() {
        for (String provider : providers()) {
            if (manager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    private static Task<Void> failed(Exception e) {
        return new Task<>(null, new com.google.android.gms.common.api.ApiException(com.google.android.gms.common.api.Status.ERROR, e.getMessage()));
    }
}
