/*
 * Requests device location updates through the Google Play fused location client and delivers the
 * results as broadcasts instead of direct callbacks. A request first asks whether the
 * configuration changed. If it did, the existing registration is removed; otherwise an existing
 * request is kept. The new configuration is then activated and registered with a lazily built
 * PendingIntent. That PendingIntent is cached, and its receiver is given this manager as listener,
 * so location results come back through onLocationResult into the superclass handling. The
 * inherited locationRequest, locationUpdatesActive and fusedClient fields are shared by request
 * and removal, and both methods are synchronized on this object.
 */
package com.milalia.eptt.android.gps.location;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;

/**
 * Requests location updates that are delivered through a broadcast PendingIntent.
 */

public class LocationUpdatesManager extends FusedLocationProvider implements
        LocationUpdatesBroadcastReceiver.LocationUpdateListener {


    /**
     * Built once by createPendingIntent and reused, so removeLocationUpdates hands the fused
     * client the same PendingIntent that was registered.
     */
    private PendingIntent pendingIntent = null;
    /**
     * Only its class is used, to address the broadcast Intent to this receiver type.
     */
    private LocationUpdatesBroadcastReceiver receiver;


    //------------------------------------------------------------------
    // create

    public LocationUpdatesManager(Context contextIn, TimerScheduler timerSchedulerIn) {
        super(contextIn, timerSchedulerIn);
        logTag = "GPSL26B";
        isServiceInForeground();
    }

    //------------------------------------------------------------------
    // start and stop


    /**
     * requests location updates, re-installing them if the location interval changed
     */
    @Override
    protected synchronized boolean requestLocationUpdates3() {
        boolean ok = false;

        // check if configuration has changed
        boolean needToInstall = deactivateLocationUpdating();
        if (needToInstall) {
            Debugger.i(logTag, "Location interval changed so remove location updates and re-install");
            removeLocationUpdates();
        }

        // if still already installed do nothing
        else if (locationRequest != null) {
            Debugger.i(logTag, "Already requesting location updates");
            return true;
        }

        // have the configuration ready
        activateLocationUpdating();

        // request service
        if (locationRequest != null) {
            try {
                // When tracking is unsupported, locationRequest is nulled, so the next call does
                // not stop at the "already requesting" branch and tries again.
                if (isTrackingSupported() && !locationUpdatesActive) {
                    Debugger.i(logTag, "requestLocationUpdates: " + fusedClient);
                    dumpState();
                    // This flag stops a second registration and is cleared by
                    // removeLocationUpdates or when the request throws.
                    locationUpdatesActive = true;
                    // Registering with a PendingIntent makes results arrive as broadcasts handled
                    // by the receiver. The task listeners on this object get the completion,
                    // cancel and failure outcomes later.
                    fusedClient = getFusedClient();
                    fusedClient.requestLocationUpdates(locationRequest, createPendingIntent())
                               .addOnCompleteListener(this)
                               .addOnCanceledListener(this)
                               .addOnFailureListener(this);
                    // True only means the request was issued; its outcome arrives asynchronously
                    // through the task listeners.
                    ok = true;
                } else {
                    Debugger.w(logTag, "Fail onConnected: permission: " + fusedClient + ", " + locationRequest);
                    locationRequest = null;
                }
            } catch (IllegalStateException e) {
                Debugger.w(logTag, "Fail onConnected: requestLocationUpdates: " + e);
                // Both fields are reset so that a later call can attempt a fresh install.
                locationUpdatesActive = false;
                locationRequest = null;
                Debugger.exception(e);
            }
        } else {
            Debugger.e(logTag, "Fail onConnected: locationRequest is null");
        }

        return ok;
    }

    /**
     * removes the location updates
     */
    @Override
    protected synchronized void removeLocationUpdates() {
        try {
            // Acts only while a registration is marked active, so repeated calls do nothing.
            if (locationUpdatesActive) {
                Debugger.i(logTag, "removeLocationUpdates: " + fusedClient);
                dumpState();
                locationUpdatesActive = false;
                locationRequest = null;
                fusedClient = getFusedClient();
                // createPendingIntent returns the cached instance here, which matches the one used
                // in requestLocationUpdates3.
                fusedClient.removeLocationUpdates(createPendingIntent())
                           .addOnCompleteListener(this)
                           .addOnCanceledListener(this)
                           .addOnFailureListener(this);
            }
        } catch (IllegalStateException e) {
            Debugger.w(logTag, "Fail disconnectLocClient: removeLocationUpdates: " + e);
        }
    }


    //------------------------------------------------------------------
    // location updates
    //------------------------------------------------------------------

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        // Receiver callbacks forward to the superclass, which holds the shared location handling.
        super.onLocationAvailability(locationAvailability);
    }
    @Override
    public void onLocationResult(LocationResult fullResult) {
        super.onLocationResult(fullResult);
    }

    private PendingIntent createPendingIntent() {
        if (pendingIntent == null) {
            receiver = new LocationUpdatesBroadcastReceiver();
            // The static listener registration lets broadcasts received by any receiver instance
            // reach this manager.
            LocationUpdatesBroadcastReceiver.registerListener(this);
            Intent peIntent =  new Intent(context, receiver.getClass());
            peIntent.setAction("com.milalia.eptt.android.backgroundlocationupdates.action.PROCESS_UPDATES");
            pendingIntent =
                PendingIntent.getBroadcast(
                    context,
                    0,
                    peIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
            );
        }
        return pendingIntent;
    }

    //------------------------------------------------------------------
    // helpers

    /**
     * checks if the CoreService is running in the foreground
     *
     * @return boolean: true if running in foreground, false if not
     */
    private boolean isServiceInForeground() {
        // Scans up to 50 running services and returns the foreground flag of the first entry whose
        // class name is CoreService. It returns false when the ActivityManager is missing or no
        // entry matches.
        ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager != null) {
            List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(50);
            for (ActivityManager.RunningServiceInfo info : list) {
                Debugger.w(logTag, "isServiceInForeground: " + info.service.getClassName() + ", " + info.foreground);
                if (info.service.getClassName().equals("com.milalia.eptt.android.service.CoreService")) {
                    return info.foreground;
                }
            }
        }
        return false;
    }


}
