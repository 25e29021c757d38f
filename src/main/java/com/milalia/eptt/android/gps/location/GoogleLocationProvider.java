/*
 * Runs location updates over a GoogleApiClient connection with this provider as every callback.
 * connect() builds the client, and disconnect() either starts the connection or calls onConnected
 * directly. Once connected, onConnected runs requestLocationUpdates2, which registers this object
 * as the LocationListener through FusedLocationApi. Fixes arrive in onLocationChanged, which hands
 * them to useNewLocation and restarts the change timer. For recovery, release and
 * onLocationTimeout use scheduleStart, which tears the client down and rebuilds and reconnects it
 * after a delay on the handler. Static helpers check whether Play services are present and report
 * their availability code.
 */
package com.milalia.eptt.android.gps.location;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Process;

import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.jcommon.Debugger;

import java.io.FileDescriptor;
import java.io.PrintWriter;

/**
 * System level custom location provider. Defers use of google play location services.
 *
 */
public class GoogleLocationProvider extends BaseLocationProvider implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ResultCallback<Status>, LocationListener {
    /**
     * Null until connect(); resetLocation disconnects the client when needed and then nulls it.
     */
    private GoogleApiClient apiClient;
    /**
     * One-shot latch, so stateListener hears only the first connection failure until release
     * clears it.
     */
    private boolean connectionFailed;
    /**
     * Holds from hand-off of a request until removal. Inside requestLocationUpdates and
     * requestLocationUpdates2 a local of the same name hides this field, which is why
     * requestLocationUpdates2 writes this.locationRequested.
     */
    private boolean locationRequested;
    /**
     * Non-null means a request was built; requestLocationUpdates2 reads it as "already requesting"
     * unless the sample time changed.
     */
    private LocationRequest locationRequest;

    public static boolean isPlayServicesInstalled(Context c) {
        // Class.forName probes first, so a missing library ends in a caught ClassNotFoundException
        // or NoClassDefFoundError and not in a crash further down.
        try {
            Class.forName("com.google.android.gms.common.GoogleApiAvailability");
            Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
            if (googleApiAvailability != null) {
                int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(c);
                // Only codes 9 and 1 count as not installed; every other code, including non-zero
                // ones, counts as installed. A null instance falls through to false.
                if ((resultCode == 9) || (resultCode == 1)) {
                    Debugger.w("GPSL", "GooglePlayServices not installed: " + resultCode);
                    return false;
                } else {
                    Debugger.i("GPSL", "GooglePlayServices installed");
                    return true;
                }
            }
        }
        catch (Exception ex) {
            Debugger.w("GPSL", "isGooglePlayServicesInstalled: fail: " + ex);
        }
        catch (NoClassDefFoundError ex) {
            Debugger.w("GPSL", "isGooglePlayServicesInstalled: fail: " + ex);
        }
        Debugger.w("GPSL", "GooglePlayServices not installed");
        return false;
    }

    public static boolean isLocationAvailable(Context c) {
        int availabilityCode = getLocationAvailabilityCode(c);
        // Only code 0 counts as available, so the -1 returned for a null instance is false.
        return availabilityCode == 0;
    }

    public static boolean isAvailable(Context c) {
        // Static alias that takes a Context; the instance isAvailable(Object) below reads a
        // ConnectionResult instead.
        return isLocationAvailable(c);
    }

    public static int getLocationAvailabilityCode(Context c) {
        com.google.android.gms.common.GoogleApiAvailability googleApiAvailability = com.google.android.gms.common.GoogleApiAvailability.getInstance();
        if (googleApiAvailability != null) {
            int resultCode = googleApiAvailability.isGooglePlayServicesAvailable(c);
            // Non-zero codes are logged and returned unchanged; -1 marks a null
            // GoogleApiAvailability instance.
            if (resultCode != 0) {
                Debugger.i("GPSL", "isLocationAvailable = " + resultCode);
            }
            return resultCode;
        }
        else {
            return -1;
        }
    }

    public static Dialog getErrorDialog(Activity activity, int errorCode, int requestCode) {
        // Note the argument order: the error code comes first for GooglePlayServicesUtil.
        return GooglePlayServicesUtil.getErrorDialog(errorCode, activity, requestCode);
    }

    /**
     * The only constructor. It is protected and passes null for both base-class arguments.
     */
    protected GoogleLocationProvider() {
        super(null, null);
    }

    @Override
    public void release() {
        Debugger.i("GPSL", "reconnect, connected=" + ((apiClient != null) && (apiClient.isConnected()) ? "Yes" : "No") +
                ", connecting=" + ((apiClient != null) && (apiClient.e()) ? "Yes" : "No") + ", " + isLocationDesired() + ", " + connectionFailed);
        // Clearing connectionFailed re-arms the report to stateListener. Clearing the two request
        // fields makes the next requestLocationUpdates2 build and register a new request.
        connectionFailed = false;
        locationRequest = null;
        locationRequested = false;
        // After this reset, onLocationTimeout() schedules a fresh start unless the client gives
        // e() or isConnected() as true.
        onLocationTimeout();
    }

    private void scheduleStart(boolean settingInterval) {
        // The teardown is synchronous, and the rebuild is posted to the handler: after 2000 ms
        // when the interval is being set (from onConnected), and after 10 ms from
        // onLocationTimeout. Once the client is rebuilt, disconnect() sees it unconnected and
        // calls apiClient.connect(); onConnected then arrives through the client callbacks.
        resetLocation();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connect();
                disconnect();
            }
        }, (settingInterval ? 2000: 10));
    }

    // --------------------------------------------------------------------------------------------
    //
    // Private methods
    //
    // --------------------------------------------------------------------------------------------

    private void activateLocationUpdating() {
        // The request uses the raw interval, while sampleTime is floored at 2000 ms. An interval
        // of 1000 gives sampleTime 2000 with setInterval(1000); an interval of 8000 gives 8000 for
        // both.
        long newSampleTime = getLocationInterval();

        Debugger.i("GPSL", "setLocationRequest: " + newSampleTime + " <- " + sampleTime +
                ", core=" + coreEnabled + ", coreActive=" + coreActive + ", ui=" + uiActive);

        sampleTime = (newSampleTime > 2000L ? newSampleTime : 2000L);
        locationRequest = LocationRequest.create()
                .setInterval(newSampleTime)
                .setFastestInterval(2000L)
                .setPriority(100);
    }

    private boolean deactivateLocationUpdating() {
        // True only when a request exists and the base class reports a changed sample time.
        return (locationRequest != null ? isSampleTimeChanged() : false);
    }

    @Override
    protected boolean requestLocationUpdates() {
        synchronized(this) {
            Debugger.i("GPSL", "changeLocationUpdating: " + sampleTime);

            // The timer is stopped first and restarted whatever the outcome. Returns false when
            // the client is null, when the provider is stopped, or when isConnected() is false.
            stopLocationChangeTimer();
            boolean locationRequested = false;
            synchronized (this) {
                if ((apiClient == null) || (stopped)) {
                    Debugger.i("GPSL", "Skip changeLocationUpdating: googleApiClient is null");
                } else if (apiClient.isConnected()) {
                    locationRequested = requestLocationUpdates2();
                } else {
                    Debugger.i("GPSL", "Skip changeLocationUpdating: isConnected is false");
                }
            }
            startLocationChangeTimer();
            return locationRequested;
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Reached from the client callback after apiClient.connect(), and directly from
        // disconnect() when no connect call is made. The bundle is not read.
        synchronized (this) {
            if (apiClient != null) {
                Debugger.w("GPSL", "onConnected, connected=" + ((apiClient != null) && (apiClient.isConnected()) ? "Yes" : "No"));
                if (apiClient.isConnected()) {
                    // activationTime is stamped before each request attempt on a connected client.
                    activationTime = System.currentTimeMillis();
                    requestLocationUpdates2();
                } else {
                    // If isConnected() is false here, the client is rebuilt after 2000 ms instead of
                    // requesting updates.
                    scheduleStart(true);
                }
            } else {
                Debugger.e("GPSL", "Fail onConnected: googleApiClient is null");
            }
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Makes no request and no reconnect here; it only restarts the change timer when location
        // is still desired.
        Debugger.w("GPSL", "Disconnected from google play services: " + cause);
        if (isLocationDesired()) {
            startLocationChangeTimer();
        }
    }

    @Override
    public void onConnectionFailed(com.google.android.gms.common.ConnectionResult connectionResult) {
        Debugger.e("GPSL", "Error connecting to google play services " + connectionResult.getErrorCode() + ", " + connectionFailed + ", " + stateListener);

        // The ConnectionResult itself goes to stateListener; getAvailabilityCode, isAvailable and
        // resolveAvailability later cast it back.
        if ((stateListener != null) && (!connectionFailed)) {
            connectionFailed = true;
            stateListener.onUpdate(connectionResult);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        Debugger.i("GPSL", "onLocationChanged");
        // The timer is stopped before the fix goes to useNewLocation, and restarted only if
        // location is still desired.
        stopLocationChangeTimer();
        useNewLocation(location);
        if (isLocationDesired()) {
            startLocationChangeTimer();
        }
    }

    // --------------------------------------------------------------------------------------------
    //
    // Overrides of BaseLocationProvider
    //
    // --------------------------------------------------------------------------------------------

    @Override
    protected void startLocationUpdates() {
        Debugger.i("GPSL", "startLocClient: " + apiClient + ", " + sampleTime);
        // stopped is cleared here whether or not connect() builds a new client.
        stopped = false;

        synchronized(this) {
            // connect() only builds a client if none exists; disconnect() then calls apiClient.connect() or
            // falls through to onConnected(null).
            connect();
            disconnect();
        }
    }

    @Override
    protected void stopLocationUpdates() {
        synchronized(this) {
            if (apiClient != null) {
                // Logs whether the client is connected, whether e() is true, and the request flag.
                Debugger.i("GPSL", "stopLocClient: " + apiClient + ", state=" + (apiClient.isConnected() ? "Connected" : (apiClient.e() ? "Connecting" : "Disconnected")) + ", rlu=" + locationRequested);
                // Updates are removed only when isConnected() is true; the client itself is kept.
                if (apiClient.isConnected()) {
                    removeLocationUpdates();
                }
            }
        }
    }

    @Override
    public void connect() {
        synchronized(this) {
            Debugger.i("GPSL", "createLocClient: " + apiClient);
            // A client is built, and stopped cleared, only when none exists; an existing client,
            // connected or not, is kept.
            if (apiClient == null) {
                apiClient = buildLocationClient();
                Debugger.i("GPSL", "createLocClient: built: " + apiClient);
                stopped = false;
            }
        }
    }

    @Override
    public void disconnect() {
        synchronized(this) {
            // only connect the client if necessary
            Debugger.i("GPSL", "connectLocClient: " + apiClient);
            // apiClient.connect() is called only when both isConnected() and e() are false. Otherwise onConnected(null) runs at once:
            // it requests updates if isConnected() is true, or else schedules a rebuild after 2000 ms.
            if ((apiClient != null) && (!apiClient.isConnected()) && !apiClient.e()) {
                Debugger.i("GPSL", "connectLocClient: connect: " + sampleTime);
                try {
                    // An IllegalStateException from connect is only logged, and stopped is still
                    // cleared afterwards.
                    apiClient.connect();
                } catch (IllegalStateException ex) {
                    Debugger.w("GPSL", "Fail connectLocClient: connect: " + ex);
                }
                stopped = false;
            } else {
                Debugger.w("GPSL", "Skip connectLocClient: " + apiClient);
                onConnected(null);
            }
        }
    }

    @Override
    public void resetLocation() {
        synchronized(this) {
            Debugger.i("GPSL", "disconnectLocClient: " + apiClient + ", " + locationRequested);
            // The field is nulled in every case. Removal and disconnect run only when
            // isConnected() or e() is true.
            if (apiClient != null) {
                // Need to remove the updates if always installed
                if ((apiClient.isConnected()) || (apiClient.e())) {
                    removeLocationUpdates();
                    try {
                        apiClient.disconnect();
                    } catch (IllegalStateException ex) {
                        Debugger.w("GPSL", "Fail disconnectLocClient: disconnect: " + ex);
                    }
                }
                apiClient = null;
            }
        }
    }

    @Override
    protected void onLocationTimeout() {
        Debugger.i("GPSL", "restartLocClient: " + apiClient);
        synchronized(this) {
            // Read as (apiClient == null) || (!e() && !isConnected()). When e() is true and isConnected() is false,
            // nothing is done.
            if ((apiClient == null) || (!apiClient.e()) && !apiClient.isConnected()) {
                scheduleStart(false);
            } else if (apiClient.isConnected()) {
                // When connected, requestLocationUpdates2 returns at once for an unchanged
                // request, or removes and reinstalls it if the interval changed.
                requestLocationUpdates2();
            }
        }
    }

    // --------------------------------------------------------------------------------------------
    //
    // Private methods
    //
    // --------------------------------------------------------------------------------------------

    private GoogleApiClient buildLocationClient() {
        // This provider is registered as both the ConnectionCallbacks and the OnConnectionFailedListener of the new client.
        return  new GoogleApiClient.Builder(context)
	    .addConnectionCallbacks(this)
	    .addOnConnectionFailedListener(this)
	    .addApi(com.google.android.gms.location.LocationServices.API).build();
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
        Debugger.i("GPSL", "setDefaultLocSampleTime: " + defaultSampleTime + ", " + DeviceChecks.isGalmerioE6782());
    }

    @Override
    public int getAvailabilityCode(Object result) {
        // Throws ClassCastException if result is not a com.google.android.gms.common.ConnectionResult.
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
        Debugger.i("GPSL", "isLocationPermissionGranted: " + Build.VERSION.SDK_INT + ", " + r1 + ", " + r2);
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
     * This version is for apiclient connection to location services
     */

    private synchronized boolean requestLocationUpdates2() {
        boolean locationRequested = false;
        // If the sample time changed, the old registration is removed first. If a request exists
        // unchanged, true is returned without contacting the client. Otherwise a new request is
        // built below.
        if (deactivateLocationUpdating()) {
            Debugger.i("GPSL", "Location interval changed so remove location updates and re-install");
            removeLocationUpdates();
        } else if (locationRequest != null) {
            Debugger.i("GPSL", "Already requesting location updates");
            return true;
        }

        // request location updates
        activateLocationUpdating();
        if (locationRequest != null) {
            try {
                // this.locationRequested is the field; the plain name in this method is the local
                // result.
                if (isTrackingSupported() && !this.locationRequested) {
                    Debugger.i("GPSL", "requestLocationUpdates");
                    dumpState();
                    this.locationRequested = true;
                    // This provider is the LocationListener, and fixes are delivered on the main
                    // looper; onResult only logs the outcome.
                    com.google.android.gms.location.LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this, context.getMainLooper())
                            .setResultCallback(this); // just get the result in the log
                    // True means the request was handed to the API, not that it succeeded.
                    locationRequested = true;
                } else {
                    Debugger.w("GPSL", "Fail onConnected: permission: " + apiClient + ", " + locationRequest);
                    // The request is discarded on refusal, so the next call builds a new one.
                    locationRequest = null;
                }
            } catch (IllegalStateException ex1) {
                Debugger.w("GPSL", "Fail onConnected: requestLocationUpdates: " + ex1);
                locationRequested = false;
                locationRequest = null;
                Debugger.exception(ex1);
            }
        } else {
            Debugger.e("GPSL", "Fail onConnected: locationRequest is null");
        }
        return locationRequested;
    }

    private synchronized void removeLocationUpdates() {
        try {
            if (locationRequested) {
                Debugger.i("GPSL", "removeLocationUpdates");
                dumpState();
                // Both fields are cleared before the asynchronous removal call on the current
                // apiClient.
                locationRequested = false;
                locationRequest = null;
                com.google.android.gms.location.LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, GoogleLocationProvider.this)
                        .setResultCallback(GoogleLocationProvider.this);
            }
        }
        catch (IllegalStateException ex2) {
            Debugger.w("GPSL", "Fail disconnectLocClient: removeLocationUpdates: " + ex2);
        }
    }

    @Override
    public void onResult(Status t) {
        // Serves both register and remove results; it logs and dumps but changes no state.
        Debugger.i("GPSL", "onResult: " + t.isSuccess() + ", " +
                t.getStatusMessage() + ", " + t.getStatusCode());
        dumpState();
    }

    private void dumpState() {
        // Dumps only when the bit of value 8 is set in the DebugLog filter.
        if ((DebugLog.getFilter() & 8) == 8) {
            PrintWriter writer = new PrintWriter(System.out, true);
            if (writer != null) {
                com.google.android.gms.common.api.GoogleApiClient.a("ESCHAT GPSL dumpAll: ", FileDescriptor.out,
                        writer, null);
            }
        }
    }
}
