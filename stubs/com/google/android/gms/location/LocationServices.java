/*
 * Stand-in for the Play-services LocationServices: the fused client, and the
 * older fused API on a GoogleApiClient. Both hand on to the host's LocationManager (see FusedLocationProviderClient).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    /** the location API, for the client builder */
    public static final Api API = new Api();
    /** the fused API on a GoogleApiClient */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    /** the fused client */
    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }

    public static final class FusedLocationProviderApi {
        private final Map<LocationListener, Runnable> removers = new HashMap<>();

        /** request updates to the listener on the looper */
        public PendingResult<Status> requestLocationUpdates(com.google.android.gms.common.api.GoogleApiClient client, LocationRequest request, final LocationListener listener, Looper looper) {
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            final FusedLocationProviderClient fused = new FusedLocationProviderClient(client.context);
            final LocationCallback callback = new LocationCallback() {
                @Override
                public void onLocationResult(LocationResult locationResult) {
                    listener.onLocationChanged(locationResult.getLastLocation());
                }
            };
            removers.put(listener, () -> fused.removeLocationUpdates(callback));
            return new PendingResult<>(Status.of(fused.requestLocationUpdates(request, callback, looper)));
        }

        /** remove the listener's updates */
        public PendingResult<Status> removeLocationUpdates(com.google.android.gms.common.api.GoogleApiClient client, LocationListener listener) {
            Runnable remover = removers.remove(listener);
            if (remover != null) {
                remover.run();
            }
            return new PendingResult<>(new Status(Status.SUCCESS, null));
        }
    }
}
