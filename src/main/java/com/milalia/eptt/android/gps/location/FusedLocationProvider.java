/*
 * Requests periodic location fixes from the Google Play fused location client for
 * BaseLocationProvider. The start, disconnect, timeout and task-completion paths all reach
 * requestLocationUpdates3. That method builds a LocationRequest from getLocationInterval,
 * registers the single LocationCallbackAdapter on the main looper, and records the registration in
 * locationUpdatesActive. removeLocationUpdates undoes the registration and clears locationRequest.
 * Fixes and availability changes come back through the adapter, which passes fixes to
 * useNewLocation and restarts the location-change timer while location is still desired. Register
 * and remove tasks report to this object as their listener, and most state changes run under its
 * monitor.
 */
package com.milalia.eptt.android.gps.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * System level custom location provider. Defers use of google play location services.
 *
 */
public class FusedLocationProvider extends BaseLocationProvider implements OnCanceledListener, OnCompleteListener<Void>, OnFailureListener {
    /**
     * Tag for every log line in this class; it also forms part of the dumpState prefix.
     */
    protected static String logTag = "GPSL26";

    /**
     * A non-null request is read by requestLocationUpdates3 as "already requesting" unless the
     * sample time has changed. removeLocationUpdates clears it, and so does each failed or refused
     * registration.
     */
    protected LocationRequest locationRequest = null;
    /**
     * Set just before the client call and cleared by removeLocationUpdates or by an
     * IllegalStateException. It stops the callback from being registered twice, and it gates both
     * removal and the re-entry from onComplete.
     */
    protected boolean locationUpdatesActive;

    /**
     * Created lazily by getFusedClient and reused; resetLocation nulls it, so the next use fetches
     * a new client.
     */
    protected com.google.android.gms.location.FusedLocationProviderClient fusedClient;

    private boolean connecting = false;

    /**
     * The same adapter instance is passed to both requestLocationUpdates and
     * removeLocationUpdates, so the removal names the registered callback.
     */
    private LocationCallbackAdapter callback;

    public FusedLocationProvider(Context context, TimerScheduler logicScheduler) {
        super(context, logicScheduler);
        // Both values start at 2000 ms; setDefaultSampleTime may then raise intervalMs and
        // defaultSampleTime to 5000 ms.
        sampleTime = 2000L;
        intervalMs = 2000L;
        setDefaultSampleTime();
        callback = new LocationCallbackAdapter();
    }

    @Override
    public void release() {
        Debugger.i(logTag, "reconnect: " + fusedClient + ", " + isLocationDesired() + ", " + connecting);
    }

    // --------------------------------------------------------------------------------------------
    //
    // Private methods
    //
    // --------------------------------------------------------------------------------------------

    protected void activateLocationUpdating() {
        // sampleTime is floored at 2000 ms, but the request uses the raw interval. For example, an
        // interval of 500 gives sampleTime 2000, setInterval(500) and a fastest interval of 2000.
        // An interval of 10000 gives 10000 for both.
        long newSampleTime = getLocationInterval();

        Debugger.i(logTag, "setLocationRequest: " + newSampleTime + " <- " + sampleTime +
                ", core=" + coreEnabled + ", coreActive=" + coreActive + ", ui=" + uiActive);

        sampleTime = (newSampleTime > 2000L ? newSampleTime : 2000L);
        locationRequest = LocationRequest.create()
                .setInterval(newSampleTime)
                .setFastestInterval(2000L)
                .setPriority(100);
    }

    protected boolean deactivateLocationUpdating() {
        // True only when a request exists and the base class reports a changed sample time; with
        // no request it is false.
        return (locationRequest != null ? isSampleTimeChanged() : false);
    }

    @Override
    protected boolean requestLocationUpdates() {
        synchronized(this) {
            Debugger.i(logTag, "changeLocationUpdating: " + sampleTime);

            // The change timer is stopped around the request and restarted whatever the result.
            // The method returns true when a request was already in place or was just handed to
            // the client.
            stopLocationChangeTimer();
            boolean locationRequested = false;
            synchronized (this) {
                locationRequested = requestLocationUpdates3();
            }
            startLocationChangeTimer();
            return locationRequested;
        }
    }

    /**
     * Called by disconnect(), by onLocationTimeout() indirectly, and after a successful task while updates are active;
     * the bundle is never read.
     */
    public void onConnected(Bundle bundle) {
        synchronized (this) {
            // activationTime is stamped with wall-clock time before each request attempt.
            activationTime = System.currentTimeMillis();
            requestLocationUpdates3();
        }
    }

    // --------------------------------------------------------------------------------------------
    //
    // Overrides of BaseLocationProvider
    //
    // --------------------------------------------------------------------------------------------

    @Override
    protected void startLocationUpdates() {
        Debugger.i(logTag, "startLocClient: " + fusedClient + ", " + sampleTime);
        // Clears stopped, then requests through disconnect(), which calls onConnected(null) and
        // from there requestLocationUpdates3.
        stopped = false;

        synchronized(this) {
            disconnect();
        }
    }

    @Override
    protected void stopLocationUpdates() {
        synchronized(this) {
            // Does nothing unless updates are active; the client is kept.
            removeLocationUpdates();
        }
    }

    @Override
    public void connect() {
        synchronized(this) {
            Debugger.i(logTag, "createLocClient: " + fusedClient);
            // No client is built here, because getFusedClient creates one when it is first needed.
            if (fusedClient == null) {
                stopped = false;
            }
        }
    }

    @Override
    public void disconnect() {
        synchronized(this) {
            Debugger.i(logTag, "connectLocClient: " + fusedClient);
            // Goes straight to onConnected(null), which means a request attempt.
            onConnected(null);
        }
    }

    @Override
    public void resetLocation() {
        synchronized(this) {
            Debugger.i(logTag, "disconnectLocClient: " + fusedClient + ", " + locationUpdatesActive);
            // remove updates if they are installed
            removeLocationUpdates();
            // removeLocationUpdates has already used the old client for the removal, so dropping
            // it here only affects later calls.
            fusedClient = null;
        }
    }

    @Override
    protected void onLocationTimeout() {
        Debugger.i(logTag, "restartLocClient: " + fusedClient);
        synchronized(this) {
            // The timer is left alone. If a request exists and the sample time has not changed,
            // requestLocationUpdates3 returns true at once.
            requestLocationUpdates3();
        }
    }

    // --------------------------------------------------------------------------------------------
    //
    // Overrides of BaseLocationProvider
    //
    // --------------------------------------------------------------------------------------------

    @Override
    protected void setDefaultSampleTime() {
        // Both values are 5000 ms when the DeviceChecks test used here is true, and 2000 ms
        // otherwise.
        defaultSampleTime = DeviceChecks.isGalmerioE6782() ? 5000L : 2000L;
        intervalMs = DeviceChecks.isGalmerioE6782() ? 5000L : 2000L;
        Debugger.i(logTag, "setDefaultLocSampleTime: " + defaultSampleTime + ", " + DeviceChecks.isGalmerioE6782());
    }

    @Override
    public int getAvailabilityCode(Object result) {
        // Throws ClassCastException if result is not a
        // com.google.android.gms.common.ConnectionResult.
        com.google.android.gms.common.ConnectionResult googlePlayResult = (com.google.android.gms.common.ConnectionResult)result;
        return googlePlayResult.getErrorCode();
    }

    @Override
    public boolean isAvailable(Object result) {
        com.google.android.gms.common.ConnectionResult googlePlayResult = (com.google.android.gms.common.ConnectionResult)result;
        return googlePlayResult.a();
    }

    @Override
    public void resolveAvailability(Object result, Activity activity, int requestCode) throws IntentSender.SendIntentException {
        com.google.android.gms.common.ConnectionResult googlePlayResult = (com.google.android.gms.common.ConnectionResult)result;
        // The outcome of the resolution reaches the given activity under requestCode;
        // SendIntentException passes to the caller.
        googlePlayResult.startResolutionForResult(activity, requestCode);
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public boolean isTrackingSupported() {
        boolean ok = false;
        int r1 = context.checkPermission(Manifest.permission.ACCESS_FINE_LOCATION, Process.myPid(), Process.myUid());
        int r2 = context.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, Process.myPid(), Process.myUid());
        Debugger.i(logTag, "isLocationPermissionGranted: " + Build.VERSION.SDK_INT + ", " + r1 + ", " + r2);
        // Below API 23 this is always true. From API 23 only a granted fine-location permission
        // gives true, and r2 is used only in the log.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ok = true;
        }
        else {
            if (r1 == PackageManager.PERMISSION_GRANTED) {
                ok = true;
            }
        }
        return ok;
    }

    /*
     * This version is for fusedClient connection to location services
     */

    protected synchronized boolean requestLocationUpdates3() {
        boolean locationRequested = false;
        // There are three cases. If the sample time changed, the old registration is removed
        // (clearing both flags) and a new one is built. If a request exists unchanged, true is
        // returned without contacting the client. If there is no request, a new one is built.
        if (deactivateLocationUpdating()) {
            Debugger.i(logTag, "Location interval changed so remove location updates and re-install");
            removeLocationUpdates();
        } else if (locationRequest != null) {
            Debugger.i(logTag, "Already requesting location updates");
            return true;
        }

        // request location updates
        activateLocationUpdating();
        if (locationRequest != null) {
            try {
                // If permission is missing or updates are already active, the freshly built
                // request is discarded, so the next call rebuilds it.
                if (isTrackingSupported() && !locationUpdatesActive) {
                    Debugger.i(logTag, "requestLocationUpdates: " + fusedClient);
                    dumpState();
                    this.locationUpdatesActive = true;
                    fusedClient = getFusedClient();
                    // This object is registered as all three task listeners, so the results come
                    // back through the onComplete, onCanceled and onFailure overrides below.
                    fusedClient.requestLocationUpdates(locationRequest, callback, context.getMainLooper())
                    .addOnCompleteListener(this)
                    .addOnCanceledListener(this)
                    .addOnFailureListener(this);

                    // True means the request was handed to the client, not that it succeeded; the
                    // outcome arrives in onComplete or onFailure.
                    locationRequested = true;
                } else {
                    Debugger.w(logTag, "Fail onConnected: permission: " + fusedClient + ", " + locationRequest);
                    locationRequest = null;
                }
            } catch (IllegalStateException ex1) {
                Debugger.w(logTag, "Fail onConnected: requestLocationUpdates: " + ex1);
                locationUpdatesActive = false;
                locationRequest = null;
                Debugger.exception(ex1);
            }
        } else {
            Debugger.e(logTag, "Fail onConnected: locationRequest is null");
        }
        return locationRequested;
    }

    protected synchronized void removeLocationUpdates() {
        try {
            if (locationUpdatesActive) {
                Debugger.i(logTag, "removeLocationUpdates: " + fusedClient);
                dumpState();
                // Both flags are cleared before the asynchronous removal, so they read as inactive
                // even if the removal later fails or throws.
                locationUpdatesActive = false;
                locationRequest = null;
                fusedClient = getFusedClient();
                fusedClient.removeLocationUpdates(callback)
                .addOnCompleteListener(this)
                .addOnCanceledListener(this)
                .addOnFailureListener(this);
            }
        }
        catch (IllegalStateException ex2) {
            Debugger.w(logTag, "Fail disconnectLocClient: removeLocationUpdates: " + ex2);
        }
    }

    @Override
    public void onComplete(Task<Void> task) {
        // After a successful registration, onConnected(null) reaches requestLocationUpdates3,
        // which finds locationRequest set with an unchanged interval and returns true without a
        // second call. After a successful removal the flag is false, so nothing follows.
        Debugger.i(logTag, "onComplete: success=" + task.isSuccessful() + ", completed=" + task.isComplete() + ", canceled=" + task.isCanceled() + ", res=" + String.valueOf(task.getResult()) + ", e=" + task.getException());
        dumpState();
        // Only a successful task while updates are active re-enters onConnected(null); cancellation
        // and failure are only logged.
        if (task.isSuccessful() && locationUpdatesActive) {
            onConnected(null);
        }
    }

    @Override
    public void onCanceled() {
        // Only logs; no state changes.
        Debugger.i(logTag, "onCanceled");
        dumpState();
    }

    @Override
    public void onFailure(Exception e) {
        Debugger.i(logTag, "onFailure");
        // For an ApiException the status message and code are logged; for anything else only the
        // message is logged.
        if (e instanceof com.google.android.gms.common.api.ApiException) {
            Debugger.w(logTag, "onFailure: " + ((com.google.android.gms.common.api.ApiException)e).getStatusMessage() + "(StatusCode: " + ((com.google.android.gms.common.api.ApiException)e).getStatusCode() + ")");
        } else {
            Debugger.w(logTag, "onFailure: " + e.getMessage());
        }
        dumpState();
    }

    /**
     * Receives call backs when the availability of location data has changed.
     */
    protected void onLocationAvailability(LocationAvailability locationAvailability) {
        boolean avail = locationAvailability.isLocationAvailable();
        Debugger.i(logTag, "onLocationAvailability: " + avail);
        // When location is unavailable, the timer is reset if location is still desired, and
        // otherwise left stopped. When it is available, nothing is done.
        if (!avail) {
            stopLocationChangeTimer();
            if (isLocationDesired()) {
                startLocationChangeTimer();
            }
        }
    }

    /**
     * Receives call backs when there is a new location.
     */
    protected void onLocationResult(LocationResult locationResult) {
        Debugger.i(logTag, "onLocationResult");
        // The timer is stopped before the batch's last location goes to useNewLocation, and
        // restarted only if location is still desired.
        stopLocationChangeTimer();
        useNewLocation(locationResult.getLastLocation());
        if (isLocationDesired()) {
            startLocationChangeTimer();
        }
    }

    protected void dumpState() {
        // Dumps only when the bit of value 8 is set in the DebugLog filter.
        if ((DebugLog.getFilter() & 8) == 8) {
            PrintWriter writer = new PrintWriter(System.out, true);
            if (writer != null) {
                com.google.android.gms.common.api.GoogleApiClient.a("ESCHAT " + logTag + " dumpAll: ", FileDescriptor.out,
                        writer, null);
            }
        }
    }

    protected com.google.android.gms.location.FusedLocationProviderClient getFusedClient() {
        // Created once and reused until resetLocation sets the field to null.
        if (fusedClient == null) {
            fusedClient = com.google.android.gms.location.LocationServices.getFusedLocationProviderClient(context);

        }
        return fusedClient;
    }

    /**
     * Forwards both callback methods to this provider's protected handlers; they run on the main
     * looper given at registration.
     */
    private final class LocationCallbackAdapter extends com.google.android.gms.location.LocationCallback {
        @Override
        public void onLocationAvailability(LocationAvailability locationAvailability) {
            FusedLocationProvider.this.onLocationAvailability(locationAvailability);
        }

        @Override
        public void onLocationResult(LocationResult locationResult) {
            FusedLocationProvider.this.onLocationResult(locationResult);
        }
    }

}
