/*
 * Drives the map wrapper against a Robolectric activity and a map object built with a 480 by 800
 * size that records markers, camera, my-location, map type and tile overlays, so tests can read
 * back what the wrapper drew. Callbacks come from a dynamic proxy; showMap builds the wrapper,
 * attaches callbacks and a location provider, hands over the map, sets zoom 16 and idles the main
 * looper. Tests then cover marker clustering, following the device's own fix, the layers dialog
 * and the tile URL for a custom WMS server.
 */
package com.milalia.eptt.android.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.Spinner;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.milalia.eptt.android.R;
import com.milalia.eptt.android.location.RealLocation;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.lists.GenericLocationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MapViewWrapperTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final GoogleMap map = new GoogleMap(480, 800);
    /**
     * getActivity returns the test activity, boolean methods answer false, int methods return the
     * hash of their own name and all else returns null; the fixed per-name ints let the test read
     * an id from the proxy and hand it back to the wrapper, which gets the same number. A method
     * returning another primitive type, such as long, would receive null and fail on unboxing.
     */
    private final MapViewWrapper.MapCallbacks callbacks = (MapViewWrapper.MapCallbacks) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class<?>[] { MapViewWrapper.MapCallbacks.class },
            (proxy, method, args) -> method.getName().equals("getActivity") ? activity
                    : method.getReturnType() == boolean.class ? Boolean.FALSE
                    : method.getReturnType() == int.class ? (Object) method.getName().hashCode() : null);

    private MapViewWrapper showMap(String tileUrl) {
        MapViewWrapper wrapper = new MapViewWrapper(activity, tileUrl);
        wrapper.setCallbacks(callbacks);
        // The scheduler never fires timers and reports time 0, so only injected fixes move the
        // provider.
        wrapper.setLocationProvider(new RealLocation(activity, new TimerScheduler() {
            @Override public boolean scheduleTimer(TimerCallback action, long delay) { return true; }
            @Override public void cancelTimer(TimerCallback action) { }
            @Override public void addListener(TimerListener listener) { }
            @Override public long currentTimeMillis() { return 0; }
        }));
        wrapper.onMapReady(map);
        // Zoom is set to 16 before any pin is added, so clustering and centring run at one known
        // scale.
        wrapper.setZoom(16f);
        shadowOf(Looper.getMainLooper()).idle();
        return wrapper;
    }

    /**
     * Converts degrees to rounded integer microdegrees and marks only latitude and longitude
     * valid, the same encoding the providers report.
     */
    private static GenericLocationInfo pin(int uid, String name, double lat, double lon) {
        LocationInfo fix = new LocationInfo();
        fix.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
        fix.latitude = (int) Math.round(lat * 1e6);
        fix.longitude = (int) Math.round(lon * 1e6);
        return new GenericLocationInfo(uid, name, fix);
    }

    @Test
    public void twoClosePinsShowAsOneClusterAndAFarOneAsItsOwnMarker() {
        MapViewWrapper wrapper = showMap(null);
        wrapper.addUnknownPin(pin(1, "ann", 59.43700, 24.75360), 1);
        wrapper.addUnknownPin(pin(2, "bob", 59.43710, 24.75370), 1);
        // ann and bob are 0.0001 degrees apart in both axes and merge into one cluster; cid is
        // about 1.06 degrees of latitude and 1.98 of longitude away and stays alone.
        wrapper.addUnknownPin(pin(3, "cid", 58.37760, 26.72900), 1);
        // Markers appear on the map only after populateMarkers, so the pins above are not drawn
        // until this call.
        wrapper.populateMarkers();

        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        assertEquals(2, titles.size());
        // The cluster title starts with its size and ends with the member names in the order they
        // were added.
        assertTrue(titles.toString(), titles.get(0).startsWith("cluster: size=2;") && titles.get(0).endsWith("names=ann,bob;"));
        assertEquals("cid", titles.get(1));
    }

    @Test
    public void activeMapShowsAndCentersOnTheDevicesFix() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager locationManager = shadowOf(activity.getSystemService(LocationManager.class));
        locationManager.setLocationEnabled(true);
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MapViewWrapper wrapper = showMap(null);
        // Permission and the GPS provider are set up before activation, so activating can start
        // location updates.
        wrapper.setActive(true);
        shadowOf(Looper.getMainLooper()).idle();

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.5);
        fix.setLongitude(24.25);
        fix.setTime(1_000_000L);
        locationManager.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(59.5, map.getMyLocation().getLatitude(), 1e-6);
        // The injected fix both sets the map's my-location and moves the camera target to the same
        // point.
        assertEquals(59.5, map.getCameraPosition().target.latitude, 1e-6);
        assertEquals(24.25, map.getCameraPosition().target.longitude, 1e-6);
    }

    @Test
    public void layersDialogSwitchesTheMapType() {
        MapViewWrapper wrapper = showMap(null);
        Dialog dialog = wrapper.createDialog(callbacks.getInfoDialogId());
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();

        ((Spinner) dialog.findViewById(R.id.layers_spinner)).setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();

        // Selecting spinner position 2 sets map type 2 both on the map and in the wrapper's own
        // state.
        assertEquals(2, map.getMapType());
        assertEquals(2, wrapper.getMapType());
    }

    @Test
    public void customTilesComeFromWmsWithTheTilesBoundingBox() throws Exception {
        showMap("https://wms.example/map");

        // Tile (0,0) at zoom 1 is the north-west quarter: longitudes -180 to 0 and latitudes 0 to
        // 85.051129, the Web Mercator limit, written as minx,miny,maxx,maxy in EPSG:4326 with a
        // 256 by 256 image.
        assertEquals("https://wms.example/map?service=WMS&version=1.1.1&request=GetMap&styles=&bbox=-180.000000,0.000000,0.000000,85.051129"
                        + "&width=256&height=256&srs=EPSG:4326&format=image/png&layers=Imagery",
                map.getTileOverlays().get(0).getTileProvider().getTileUrl(0, 0, 1).toString());
    }
}
