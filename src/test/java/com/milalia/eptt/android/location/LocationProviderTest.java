/*
 * Runs two location providers against Robolectric's location manager shadow and checks what
 * reaches the observer as LocationInfo. Setup grants fine location permission and enables the GPS
 * and network providers; track wires the observer, connects and starts tracking at the given
 * interval, and fix injects a platform Location and idles the main looper so it is delivered
 * before the assertions. The timer scheduler accepts timers but never fires them, so only injected
 * fixes drive reports.
 */
package com.milalia.eptt.android.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.gps.location.LocationUpdatesManager;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.internal.TimerScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LocationProviderTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<LocationInfo> reported = new ArrayList<>();
    /**
     * Accepts and drops every timer while giving real wall-clock time, so nothing timer-driven
     * runs during these tests.
     */
    private final TimerScheduler timers = new TimerScheduler() {
        @Override public boolean scheduleTimer(TimerCallback action, long delay) { return true; }
        @Override public void cancelTimer(TimerCallback action) { }
        @Override public void addListener(TimerListener listener) { }
        @Override public long currentTimeMillis() { return System.currentTimeMillis(); }
    };
    private ShadowLocationManager locationManager;

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        locationManager = shadowOf(app.getSystemService(LocationManager.class));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private void track(BaseLocationProvider provider, int seconds) {
        provider.setObserver(reported::add);
        provider.connect();
        provider.startTracking(seconds);
        // Idling after startTracking lets the update request register before any fix is injected.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void fix(String provider, double lat, double lon, float accuracy, long time) {
        Location location = new Location(provider);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // Every fix carries speed 2.5, which the first test expects reported as 10.
        location.setSpeed(2.5f);
        locationManager.simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void platformFixReachesTheObserverInMicrodegrees() {
        track(new RealLocation(app, timers), 30);
        fix(LocationManager.GPS_PROVIDER, 59.4375, -24.75, 12.5f, 1_700_000_000_500L);

        assertEquals(1, reported.size());
        LocationInfo info = reported.get(0);
        // Coordinates become integer microdegrees: 59.4375 × 1e6 = 59437500 and -24.75 × 1e6 =
        // -24750000; accuracy 12.5 is reported as 12, and the time 1_700_000_000_500 ms is
        // reported as 1_700_000_000 whole seconds.
        assertEquals(59437500, info.latitude);
        assertEquals(-24750000, info.longitude);
        assertEquals(12, info.accuracy);
        assertEquals(10, info.speed);
        assertEquals(1_700_000_000, info.timestamp);
        assertEquals(LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE | LocationInfo.IS_VALID_ACCURACY
                | LocationInfo.IS_VALID_SPEED, info.valid);
    }

    @Test
    public void fusedFixComesThroughTheBroadcastReceiver() {
        // A second provider class, fed by the same injected platform fix, must give the same
        // microdegree conversion.
        track(new LocationUpdatesManager(app, timers), 30);
        fix(LocationManager.GPS_PROVIDER, 10.5, 20.25, 5f, 1_000_000L);

        assertEquals(1, reported.size());
        assertEquals(10500000, reported.get(0).latitude);
        assertEquals(20250000, reported.get(0).longitude);
    }

    @Test
    public void fixesAreForwardedNoSoonerThanNineTenthsOfTheInterval() {
        track(new RealLocation(app, timers), 30);
        fix(LocationManager.GPS_PROVIDER, 1, 1, 10f, 100_000L);
        fix(LocationManager.GPS_PROVIDER, 1.001, 1, 10f, 126_000L);
        // With a 30 s interval nine tenths is 27 s; this fix is 26 s after the reported one at 100
        // s, so it is held back.
        assertEquals(1, reported.size());
        fix(LocationManager.GPS_PROVIDER, 1.002, 1, 10f, 127_000L);
        // This fix is 27 s after the reported one, exactly nine tenths of the interval, so it is
        // forwarded.
        assertEquals(2, reported.size());
    }

    @Test
    public void aMuchLessAccurateFixFromAnotherProviderIsDroppedUnlessTwoMinutesNewer() {
        // With a 1 s interval the rate limit passes every fix below, so only the accuracy rule
        // decides.
        track(new RealLocation(app, timers), 1);
        fix(LocationManager.GPS_PROVIDER, 1, 1, 10f, 100_000L);
        fix(LocationManager.NETWORK_PROVIDER, 2, 2, 500f, 160_000L);
        // The network fix is 60 s newer but has accuracy 500 against 10 from another provider, so
        // it is dropped.
        assertEquals(1, reported.size());
        fix(LocationManager.NETWORK_PROVIDER, 3, 3, 500f, 221_000L);
        // This fix is 121 s newer than the last reported one at 100 s, over two minutes, so it is
        // taken despite its accuracy.
        assertEquals(2, reported.size());
        assertEquals(3000000, reported.get(1).latitude);
    }
}
