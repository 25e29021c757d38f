/*
 * Handles location broadcasts that carry one specific action string and hands their contents to a
 * single static listener. registerListener sets that listener. Each intent is checked separately
 * for availability and for a result, so one broadcast can trigger both calls, availability first.
 * Null intents, other actions, and intents that arrive while no listener is set are logged and
 * dropped.
 */
package com.milalia.eptt.android.gps.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Receiver for location update broadcasts. Forwards location availability and
 * location results to the registered listener.
 */
public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {

    /**
     * Static, so there is one listener per process; each registerListener call replaces it, and
     * null stops forwarding.
     */
    private static LocationUpdateListener listener;


    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.w("GSPL26R", "onReceive: " + listener + ", " + (intent != null ? intent.getAction() : null));
        // The constant comes first in equals, so a null action simply fails the test.
        if (intent != null && "com.milalia.eptt.android.backgroundlocationupdates.action.PROCESS_UPDATES".equals(intent.getAction())) {
            // Checked separately from the result below; an intent without availability data skips
            // this block only.
            if (listener != null && LocationAvailability.hasLocationAvailability(intent)) {
                Log.w("GSPL26R", "onReceive: hasLocationAvailability");
                LocationAvailability locationAvailability = LocationAvailability.extractLocationAvailability(intent);
                listener.onLocationAvailability(locationAvailability);
            }
            if (listener != null && LocationResult.hasResult(intent)) {
                Log.w("GSPL26R", "onReceive: hasResult");
                LocationResult locationResult = LocationResult.extractResult(intent);
                listener.onLocationResult(locationResult);
            }
        }
    }

    public static final void registerListener(LocationUpdateListener listener) {
        Log.w("GSPL26R", "registerListener: " + listener);
        // No synchronization; the last writer wins.
        LocationUpdatesBroadcastReceiver.listener = listener;
    }

    /**
     * Package-private, so only classes in this package can implement it.
     */
    interface LocationUpdateListener {
        void onLocationResult(LocationResult locationResult);
        void onLocationAvailability(LocationAvailability locationAvailability);
    }

}
