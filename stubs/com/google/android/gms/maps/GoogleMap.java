/*
 * Stand-in for the maps library's GoogleMap. No map renderer can be had here (see README): the
 * map keeps its camera, map type, layers, markers and tile overlays as plain state over a
 * viewport of the given size, and calls its listeners as a map does: loaded once it is ready,
 * camera idle after each move, the location source while the my-location layer is on.
 */
package com.google.android.gms.maps;

import android.location.Location;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.h;
import com.google.android.gms.maps.model.k;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    final int width;
    final int height;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<h> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = 1;
    private boolean trafficEnabled;
    private boolean indoorEnabled;
    private boolean buildingsEnabled;
    private boolean myLocationEnabled;
    private Location myLocation;
    private com.google.android.gms.maps.d locationSource;
    private b cameraIdleListener;
    private e markerClickListener;
    private c_2 infoWindowClickListener;
    private f myLocationButtonListener;
    private InfoWindowAdapter infoWindowAdapter;

    public GoogleMap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** traffic layer */
    public void a(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** indoor layer */
    public void b(boolean enabled) {
        indoorEnabled = enabled;
    }

    /** buildings layer */
    public void c(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /** my-location layer: the location source runs while it is on */
    public void d(boolean enabled) {
        if (enabled != myLocationEnabled && locationSource != null) {
            if (enabled) {
                locationSource.a(location -> myLocation = location);
            } else {
                locationSource.d();
            }
        }
        myLocationEnabled = enabled;
    }

    public boolean e() {
        return trafficEnabled;
    }

    public boolean f() {
        return indoorEnabled;
    }

    public boolean g() {
        return buildingsEnabled;
    }

    public boolean h() {
        return myLocationEnabled;
    }

    public UiSettings i() {
        return uiSettings;
    }

    public Projection j() {
        double degreesPerPixel = 360d / (256d * Math.pow(2, camera.b));
        double halfLng = width * degreesPerPixel / 2;
        double halfLat = height * degreesPerPixel * Math.cos(Math.toRadians(camera.a.a)) / 2;
        return new Projection(new k(new LatLngBounds(new LatLng(camera.a.a - halfLat, camera.a.b - halfLng),
                new LatLng(camera.a.a + halfLat, camera.a.b + halfLng))));
    }

    /** camera position */
    public CameraPosition a() {
        return camera;
    }

    /** max zoom */
    public float b() {
        return MAX_ZOOM;
    }

    /** min zoom */
    public float c() {
        return MIN_ZOOM;
    }

    /** zoom level */
    public int d() {
        return (int) camera.b;
    }

    /** zoom to */
    public void a(float zoom) {
        a(CameraUpdateFactory.a(zoom));
    }

    /** move the camera; the camera-idle listener hears of it */
    public void a(CameraUpdate update) {
        CameraPosition p = update.apply.apply(this);
        camera = new CameraPosition(p.a, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.b)), p.c_3, p.d);
        final b listener = cameraIdleListener;
        if (listener != null) {
            handler.post(listener::a);
        }
    }

    /** location source */
    public void a(com.google.android.gms.maps.d source) {
        if (myLocationEnabled) {
            d(false);
            locationSource = source;
            d(true);
        } else {
            locationSource = source;
        }
    }

    /** map loaded: this map is loaded as soon as it is ready */
    public void a(final d callback) {
        if (callback != null) {
            handler.post(callback::b);
        }
    }

    public void a(f listener) {
        myLocationButtonListener = listener;
    }

    public void a(b listener) {
        cameraIdleListener = listener;
    }

    public void a(e listener) {
        markerClickListener = listener;
    }

    public void a(c_2 listener) {
        infoWindowClickListener = listener;
    }

    public void a(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** add a tile overlay */
    public void a(h options) {
        tileOverlays.add(options);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public List<h> getTileOverlays() {
        return new ArrayList<>(tileOverlays);
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public int getMapType() {
        return mapType;
    }

    public Location getMyLocation() {
        return myLocation;
    }

    /** a tap on the marker: its click listener, else its info window opens */
    public void clickMarker(Marker marker) {
        if (markerClickListener == null || !markerClickListener.onMarkerClick(marker)) {
            marker.d();
        }
    }

    /** a tap on the marker's info window */
    public void clickInfoWindow(Marker marker) {
        if (infoWindowClickListener != null) {
            infoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** the contents of the marker's info window, from the adapter; null is the plain window */
    public View getInfoContents(Marker marker) {
        return infoWindowAdapter != null ? infoWindowAdapter.b(marker) : null;
    }

    /** the camera that shows the bounds in width x height pixels, less the padding */
    CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        LatLng center = new LatLng((bounds.a.a + bounds.b.a) / 2, (bounds.a.b + bounds.b.b) / 2);
        double lngSpan = Math.max(bounds.b.b - bounds.a.b, 1e-9);
        double latSpan = Math.max(bounds.b.a - bounds.a.a, 1e-9) / Math.cos(Math.toRadians(center.a));
        double zoom = Math.min(zoomFor(width - 2 * padding, lngSpan), zoomFor(height - 2 * padding, latSpan));
        return new CameraPosition(center, (float) zoom, camera.c_3, camera.d);
    }

    private static double zoomFor(int pixels, double degrees) {
        return Math.log(Math.max(1, pixels) * 360d / (256d * degrees)) / Math.log(2);
    }

    public interface InfoWindowAdapter {
        /** the whole window */
        View a(Marker marker);

        /** the window's contents */
        View b(Marker marker);
    }

    /** camera idle */
    public interface b {
        void a();
    }

    /** info window click */
    public interface c_2 {
        void onInfoWindowClick(Marker marker);
    }

    /** map loaded */
    public interface d {
        void b();
    }

    /** marker click */
    public interface e {
        boolean onMarkerClick(Marker marker);
    }

    /** my-location button click */
    public interface f {
        boolean c();
    }
}
