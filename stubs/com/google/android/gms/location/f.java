/*
 * Stand-in for the Play-services location entry point (shrunk name f): the fused client, and the
 * older fused API on a GoogleApiClient. Both hand on to the host's LocationManager (see b).
 */
package com.google.android.gms.location;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.util.HashMap;
import java.util.Map;

public class f {
    /** the location API, for the client builder */
    public static final Api a = new Api();
    /** the fused API on a GoogleApiClient */
    public static final FusedLocationApi b = new FusedLocationApi();

    /** the fused client */
    public static b a(Context context) {
        return new b(context);
    }

    public static final class FusedLocationApi {
        private final Map<e, Runnable> removers = new HashMap<>();

        /** request updates to the listener on the looper */
        public PendingResult<Status> a(com.google.android.gms.common.api.f client, LocationRequest request, final e listener, Looper looper) {
            if (!client.d()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            final b fused = new b(client.context);
            final d callback = new d() {
                @Override
                public void a(LocationResult locationResult) {
                    listener.a(locationResult.a());
                }
            };
            removers.put(listener, () -> fused.a(callback));
            return new PendingResult<>(Status.of(fused.a(request, callback, looper)));
        }

        /** remove the listener's updates */
        public PendingResult<Status> a(com.google.android.gms.common.api.f client, e listener) {
            Runnable remover = removers.remove(listener);
            if (remover != null) {
                remover.run();
            }
            return new PendingResult<>(new Status(Status.SUCCESS, null));
        }
    }
}
