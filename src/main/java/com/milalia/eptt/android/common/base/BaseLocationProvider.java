/*
 * Base for a location provider that keeps device location updates running only while at least one
 * of three demands holds: a one-shot request (coreEnabled, set by updateCurrentLocation), periodic
 * tracking (coreActive, set by startTracking) or UI real-time tracking (uiActive, set by
 * startRealTimeTracking). Most requests change these flags inside runnables posted to handler.
 * activateLocationUpdating acquires a partial wake lock, starts the subclass's updates and arms a
 * timeout timer. deactivateLocationUpdating stops updates and releases the lock once no demand is
 * left and 20 s have passed since activation. Subclasses feed each fix to useNewLocation, which
 * keeps the better fix, converts it to LocationInfo and notifies the observers.
 */
package com.milalia.eptt.android.common.base;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.internal.LocationProvider;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Date;
import java.util.List;

public abstract class BaseLocationProvider implements LocationProvider {

    /**
     * Listener for the location service on/off state.
     */
    public interface ServiceStateListener {
        void onServiceStateChanged(boolean state);
        void onUpdate(Object information);
    }

    protected final Context context;
    /**
     * Interval currently requested from the subclass; it is compared with the interval the demand
     * needs to decide whether requestLocationUpdates must be issued again.
     */
    protected long sampleTime; // ms
    /**
     * Static, so it is shared by every instance, and setDefaultSampleTime overwrites it each time
     * a provider is constructed.
     */
    protected static long defaultSampleTime = 2000L;
    private final TimerScheduler timerScheduler;
    /**
     * Non-null from scheduling until stopLocationChangeTimer; startLocationChangeTimer schedules
     * nothing while it is set, even after the timer has expired.
     */
    private TimerScheduler.TimerCallback locationChangeTimer;
    private final PowerManager powerManager;
    /**
     * Created on first activation and reused; every acquire and release synchronizes on it.
     */
    private PowerManager.WakeLock wakeLock;
    private LocationObserver observer;
    private LocationObserver realTimeObserver;
    protected ServiceStateListener stateListener = null;
    /**
     * Best fix since the last activation; it is cleared on activation and whenever
     * updateServiceState finds location turned off.
     */
    protected Location lastLocation = null;
    /**
     * Fix time in ms of the last update passed to observer; it is reset to 0 when the tracking
     * interval changes, so the next fix is not throttled.
     */
    private long lastUpdateTime;
    protected long intervalMs;
    /**
     * Bound to the looper of the thread that constructs the provider, so the posted flag changes
     * and timeout handling run on that thread.
     */
    protected final Handler handler = new Handler();
    protected boolean coreEnabled = false;
    protected boolean coreActive = false;
    protected boolean uiActive = false;
    /**
     * Last service state reported to stateListener (1 on, 0 off); starting at 0 means the first
     * check with location on notifies, and the first check with it off does not.
     */
    private int locationServiceState = 0;
    protected long activationTime = 0;
    /**
     * Set only by stopRealTracking and never set back to false by this class; once set,
     * deactivateLocationUpdating no longer stops updates or releases the wake lock.
     */
    protected boolean stopped = false;

    public BaseLocationProvider(Context context, TimerScheduler timerScheduler) {
        this.observer = null;
        this.realTimeObserver = null;
        this.context = context;
        this.timerScheduler = timerScheduler;
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        setDefaultSampleTime();
    }

    @Override
    public void setObserver(LocationObserver observer) {
        this.observer = observer;
    }

    public void setRealTimeObserver(LocationObserver observer) {
        this.realTimeObserver = observer;
    }

    public void setStateListener(ServiceStateListener listener) {
        this.stateListener = listener;
    }

    /**
     * Runs on the caller's thread and clears all three demands at once, then stops the timer,
     * location and updates itself and releases the wake lock without the 20 s wait.
     */
    public synchronized void stopRealTracking() {
        Debugger.i("RL", "realStop");
        stopLocationChangeTimer();
        stopped = true;
        uiActive = false;
        coreEnabled = false;
        coreActive = false;
        resetLocation();
        stopLocationUpdates();
        if (null != wakeLock) {
            synchronized (wakeLock) {
                if (wakeLock.isHeld()) {
                    Debugger.i("RL", "Release wakeLock " + wakeLock);
                    wakeLock.release();
                }
            }
        }
    }

    /**
     * Runs on the caller's thread, unlike the core requests. It returns false only when no
     * real-time observer is set, and does nothing more if UI tracking is already on.
     */
    public boolean startRealTimeTracking() {
        Debugger.i("RL", "startRealTimeTracking: " + realTimeObserver + ", " + uiActive);
        if (realTimeObserver == null){
            return false;
        }
        if (!uiActive) {
            // For example, tracking at 10 s leaves sampleTime at 10000, which differs from 2000,
            // so updates are requested again at the faster default rate.
            boolean changing = sampleTime != defaultSampleTime;
            sampleTime = defaultSampleTime;
            uiActive = true;
            if (!coreEnabled && !coreActive){
                activateLocationUpdating();
            }else{
                if (changing){
                    requestLocationUpdates();
                }
            }
        }
        return true;
    }

    /**
     * Updates keep running if a core demand remains or activation was less than 20 s ago.
     */
    public void stopRealTimeTracking() {
        uiActive = false;
        deactivateLocationUpdating();
    }

    /**
     * Only the latitude and longitude bits matter; accuracy, speed and other bits are ignored.
     */
    public static boolean isValid(LocationInfo loc) {
        return (loc != null)
                && ((loc.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE)
                && ((loc.valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE);
    }

    /**
     * Returns true at once; the one-shot demand is set later on the handler thread, and the fix
     * arrives through observer or a later getCurrentLocation.
     */
    @Override
    public boolean updateCurrentLocation() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Debugger.i("RL", "updateCurrentLocation: core=" + coreEnabled + ", coreActive=" + coreActive + ", ui=" + uiActive);
                if (!coreEnabled){
                    boolean changing = sampleTime != defaultSampleTime;
                    sampleTime = defaultSampleTime;
                    coreEnabled = true;
                    if (!uiActive && !coreActive){
                        activateLocationUpdating();
                    }else{
                        if (changing){
                            requestLocationUpdates();
                        }
                    }
                }
            }
        });
        return true;
    }

    /**
     * The result is built on the caller's thread from lastLocation before the posted deactivation
     * runs. With no fix yet it is a LocationInfo whose valid mask is 0.
     */
    @Override
    public LocationInfo getCurrentLocation(final boolean disable) {
        Debugger.i("RL", "getCurrentLocation: disable=" + disable + ", ui=" + uiActive);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (disable){
                    coreEnabled = false;
                }
                deactivateLocationUpdating();
            }
        });
        return toLocationInfo(lastLocation);
    }

    /**
     * The time is in seconds and values of 255 or more stop tracking instead. False is returned
     * only when no observer is set, even though the work itself is posted.
     */
    @Override
    public boolean startTracking(final int time) {
        if (observer == null) {
            Debugger.w("RL", "Fail startTracking: no observer");
            return false;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                Debugger.i("RL", "startTracking: " + time + " <- " + (sampleTime / 1000) + ", core=" + coreEnabled + ", coreActive=" + coreActive + ", ui=" + uiActive);
                // For example, time=10 gives intervalMs and sampleTime 10000; coming from 2000 it
                // also zeroes lastUpdateTime. If tracking is already active, only the intervals
                // change and no new request is made.
                if (time < 255) {
                    boolean changing = sampleTime != (time * 1000);
                    if (changing) {
                        lastUpdateTime = 0;
                    }
                    intervalMs = time * 1000;
                    sampleTime = time * 1000;
                    if (!coreActive){
                        coreActive = true;
                        if (!uiActive && !coreEnabled){
                            activateLocationUpdating();
                        } else {
                            if (changing){
                                requestLocationUpdates();
                            }
                        }
                    }
                } else {
                    stopTracking();
                }
            }
        });
        return true;
    }

    @Override
    public boolean stopTracking() {
        Debugger.i("RL", "stopTracking: core=" + coreEnabled + ", coreActive=" + coreActive + ", ui=" + uiActive);
        handler.post(new Runnable(){
            @Override
            public void run()
            {
                coreActive = false;
                deactivateLocationUpdating();
            }
        });
        return true;
    }

    /**
     * Any location mode other than off counts as enabled; a missing setting is treated as off.
     */
    public static boolean isLocationEnabled(Context context) {
        boolean locationManagerEnabled;

        int locationMode;
        try {
            locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException ex) {
            ex.printStackTrace();
            locationMode = Settings.Secure.LOCATION_MODE_OFF;
        }
        locationManagerEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);

        Debugger.i("RL", "isLocationEnabled: " + Build.VERSION.SDK_INT + ": locationMode<" + locationMode + ">");
        return locationManagerEnabled;
    }

    /**
     * Names of the enabled providers, or null when the system returns no LocationManager.
     */
    public List<String> getProviders() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager != null) {
            return locationManager.getProviders(true);
        } else {
            return null;
        }
    }

    /**
     * Coordinates become integer microdegrees truncated toward zero, e.g. 60.1234567 gives
     * 60123456. Optional fields are filled and flagged only when the fix has them.
     */
    private LocationInfo toLocationInfo(Location location) {
        LocationInfo loc = new LocationInfo();
        loc.valid = 0;
        if (location == null) {
            return loc;
        }
        loc.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
        loc.latitude = (int) (location.getLatitude() * 1e6);
        loc.longitude = (int) (location.getLongitude() * 1e6);
        if (location.hasAccuracy()) {
            loc.accuracy = (int) location.getAccuracy(); // Accuracy is in meters
            loc.valid |= LocationInfo.IS_VALID_ACCURACY;
        }
        if (location.hasSpeed()) {
            // For example, 2.5 m/s is stored as 10.
            loc.speed = (int) (4.0f * location.getSpeed()); // Speed is in meters per second, scale to 1/4 of m/s
            loc.valid |= LocationInfo.IS_VALID_SPEED;
        }
        if (location.hasAltitude()) {
            loc.altitude = (int) location.getAltitude(); // Altitude is in meters
            loc.valid |= LocationInfo.IS_VALID_ALTITUDE;
        }
        if (location.hasBearing()) {
            loc.heading = (int) location.getBearing(); // Bearing in degrees
            loc.valid |= LocationInfo.IS_VALID_HEADING;
        }
        loc.timestamp = (int) (location.getTime() / 1000); // UNIX Time, seconds since epoch
        return loc;
    }

    /**
     * Subclasses pass each received fix here. The observer update is throttled to 90% of
     * intervalMs, while the real-time observer gets every kept fix while UI tracking is on.
     */
    protected void useNewLocation(Location newLocation) {
        if (isBetterLocation(newLocation, lastLocation)) {
            lastLocation = newLocation;
            logLocation("newLocation set", lastLocation);
            LocationInfo loc = toLocationInfo(lastLocation);
            if (observer != null) {
                // With intervalMs 10000 and lastUpdateTime 100000, a fix at 108000 is skipped and
                // one at 109000 or later is delivered.
                boolean acceptUpdate = lastLocation.getTime() >= (lastUpdateTime + ((intervalMs * 9) / 10));
                // Allow a 10% margin on the update interval
                if (acceptUpdate) {
                    lastUpdateTime = lastLocation.getTime();
                    observer.onLocationUpdate(loc);
                } else {
                    Debugger.i("RL", "useNewLocation: Skip location update too early: " + lastLocation.getTime() + " > " + lastUpdateTime + " + " + (((intervalMs * 9) / 10)));
                }
            }
            if (uiActive && realTimeObserver != null) {
                realTimeObserver.onLocationUpdate(loc);
            }
        } else {
            Debugger.i("RL", "newLocation: keep old one");
        }
        // Runs whether or not the fix was kept, and it also stops the timeout timer.
        deactivateLocationUpdating(); //We have location now, turn off loc service if no one requires it
    }

    /**
     * The listener is told only about transitions, while lastLocation is cleared on every check
     * that finds location off.
     */
    protected void updateServiceState() {
        boolean locEnabled = isLocationEnabled(context);
        Debugger.i("RL", "updateServiceState locationEnabled=: " + locEnabled);
        if (locEnabled) {
            if(locationServiceState != 1) {
                locationServiceState = 1;
                if(stateListener != null) {
                    Debugger.i("RL", "notify listener location service is on");
                    stateListener.onServiceStateChanged(true);
                }
            }
        } else {
            lastLocation = null;
            if(locationServiceState != 0) {
                locationServiceState = 0;
                if(stateListener != null) {
                    Debugger.i("RL", "notify listener location service is off");
                    stateListener.onServiceStateChanged(false);
                }
            }
        }
    }

    /**
     * Fixes more than two minutes apart are decided by time alone; within that window accuracy and
     * provider decide.
     */
    private static boolean isBetterLocation(final Location location, final Location currentBestLocation) {
        final int TWO_MINUTES = 1000 * 60 * 2;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        // Check whether the new location fix is newer or older
        final long timeDelta = location.getTime() - currentBestLocation.getTime();
        final boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
        final boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
        final boolean isNewer = timeDelta > 0;
        // If it's been more than two minutes since the current location, use the new location
        if (isSignificantlyNewer) {
            return true;
        } else if (isSignificantlyOlder) {
            // If the new location is more than two minutes older, it must be worse
            return false;
        }
        // Check whether the new location fix is more or less accurate
        final int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        final boolean isLessAccurate = accuracyDelta > 0;
        final boolean isMoreAccurate = accuracyDelta < 0;
        final boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Check if the old and new location are from the same provider
        final boolean isFromSameProvider = equalProviders(location.getProvider(), currentBestLocation.getProvider());
        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        } else if (isNewer && !isLessAccurate) {
            return true;
        } else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Null-safe equality: two null providers are equal.
     */
    private static boolean equalProviders(final String provider1, final String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        } else {
            return provider1.equals(provider2);
        }
    }

    public abstract void connect();

    public abstract boolean isAvailable(Object information);

    public abstract int getAvailabilityCode(Object information);

    public abstract void resolveAvailability(Object information, Activity activity, int connectionFailureCode) throws IntentSender.SendIntentException;

    public abstract void release();

    public abstract void disconnect();

    public boolean isTrackingSupported() { return true; }

    /**
     * Called when demand remains but the needed interval differs from sampleTime.
     */
    protected abstract boolean requestLocationUpdates();

    /**
     * Called by activateLocationUpdating between stopping and restarting the timeout timer.
     */
    protected abstract void startLocationUpdates();

    protected abstract void stopLocationUpdates();

    public abstract void resetLocation();

    /**
     * Runs on the handler thread when the change timer expires before a fix stops it.
     */
    protected abstract void onLocationTimeout();

    /**
     * The tracking interval applies only when neither the one-shot nor the UI demand is set; for
     * example, tracking at 30 s with UI on gives 2000.
     */
    protected long getLocationInterval() {
        return !coreEnabled && !uiActive ? intervalMs : defaultSampleTime;
    }

    /**
     * For example, after the UI stops while tracking at 30 s, sampleTime 2000 differs from 30000,
     * so deactivateLocationUpdating requests updates again.
     */
    protected boolean isSampleTimeChanged() {
        return sampleTime != getLocationInterval();
    }

    protected void startLocationChangeTimer(){
        // Allows 5 s beyond the expected interval, e.g. 2000 becomes 7000 ms.
        long nextPeriod = getLocationInterval() + 5000;
        Debugger.i("RL", "startLocChangeTimer: " + locationChangeTimer + ", " + nextPeriod);
        if (locationChangeTimer == null) {
            locationChangeTimer = new TimerScheduler.TimerCallback() {
                @Override
                public void expired() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLocationTimeout();
                        }
                    });
                }
            };
            timerScheduler.scheduleTimer(locationChangeTimer, nextPeriod);
        }
    }

    protected void stopLocationChangeTimer(){
        Debugger.i("RL", "stopLocChangeTimer: " + locationChangeTimer);
        if (locationChangeTimer != null){
            timerScheduler.cancelTimer(locationChangeTimer);
            locationChangeTimer = null;
        }
    }

    protected boolean isLocationDesired() {
        Debugger.i("RL", "isLocDesired: " + coreEnabled + ", " + coreActive + ", " + uiActive);
        return coreEnabled || coreActive || uiActive;
    }

    /**
     * Accepts a null description or location without failing.
     */
    private static final void logLocation(String description, Location loc){
        Debugger.s("RL",
                (description != null ? description : "") + ": "
                        + (loc != null ? new Date(loc.getTime()) + " " : "")
                        + (loc != null ? loc.toString() : "null")
        );
    }

    /**
     * Resets the shared default to 2 s for every instance, not just this one.
     */
    protected void setDefaultSampleTime() {
        defaultSampleTime = 2 * 1000L;
        sampleTime = defaultSampleTime;
        Debugger.i("RL", "setDefaultLocSampleTime: " + defaultSampleTime);
    }

    /**
     * The wake lock is taken first so updates run with the CPU awake. lastLocation is cleared so
     * the first new fix is always kept. activationTime starts the 20 s grace period used by
     * deactivateLocationUpdating.
     */
    private synchronized void activateLocationUpdating() {
        Debugger.i("RL", "activateLocationUpdating: core=" + coreEnabled + ", coreActive=" + coreActive + ", ui=" + uiActive);
        if (null == wakeLock) {
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ESChat:LocationWakeLock");
        }
        synchronized (wakeLock) {
            if (!wakeLock.isHeld()) {
                wakeLock.acquire();
                Debugger.i("RL", "Acquire wakeLock " + wakeLock);
            }
        }
        lastLocation = null;
        activationTime = System.currentTimeMillis();
        updateServiceState();
        // The pending timer is stopped first, because startLocationChangeTimer schedules nothing
        // while one is set, so the new timer uses the current interval.
        stopLocationChangeTimer();
        startLocationUpdates();
        startLocationChangeTimer();
    }

    /**
     * Always stops the timeout timer, even after stopRealTracking.
     */
    private synchronized void deactivateLocationUpdating() {
        stopLocationChangeTimer();
        // Once stopped is set, this neither stops updates nor releases the wake lock;
        // stopRealTracking stops updates and releases the wake lock itself.
        if(!stopped) {
            long activationPeriod = System.currentTimeMillis() - activationTime; // time since location updating was activated
            Debugger.i("RL", "deactivateLocationUpdating? core=" + coreEnabled + ", coreActive=" + coreActive + ", ui=" + uiActive + ", diff=" + activationPeriod);
            // Stop listening for location and release the wake lock only when nobody needs location
            // and more than 20 sec have passed since activation.
            if (!coreEnabled && !coreActive && !uiActive && (activationPeriod  > 20000L)) {
                stopLocationUpdates();

                // Release the wake lock
                if (null != wakeLock) {
                    synchronized (wakeLock) {
                        if (wakeLock.isHeld()) {
                            Debugger.i("RL", "Release wakeLock " + wakeLock);
                            wakeLock.release();
                        }
                    }
                }
            } else {
                // Reached also when no demand remains but less than 20 s have passed; updates and
                // the wake lock then stay on until a later call finds the period elapsed.
                if(coreEnabled || coreActive || uiActive ) {
                    if(isSampleTimeChanged()) {
                        requestLocationUpdates();
                    }
                }
            }
        }
    }
}
