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
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;

    final int width;
    final int height;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final List<TileOverlayOptions> tileOverlays = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = 1;
    private boolean trafficEnabled;
    private boolean indoorEnabled;
    private boolean buildingsEnabled;
    private boolean myLocationEnabled;
    private Location myLocation;
    private LocationSource locationSource;
    private OnCameraIdleListener cameraIdleListener;
    private OnMarkerClickListener markerClickListener;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnMyLocationButtonClickListener myLocationButtonListener;
    private InfoWindowAdapter infoWindowAdapter;

    public GoogleMap(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** traffic layer */
    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    /** indoor layer */
    public void setIndoorEnabled(boolean enabled) {
        indoorEnabled = enabled;
    }

    /** buildings layer */
    public void setBuildingsEnabled(boolean enabled) {
        buildingsEnabled = enabled;
    }

    /** my-location layer: the location source runs while it is on */
    public void setMyLocationEnabled(boolean enabled) {
        if (enabled != myLocationEnabled && locationSource != null) {
            if (enabled) {
                locationSource.activate(location -> myLocation = location);
            } else {
                locationSource.deactivate();
            }
        }
        myLocationEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public boolean isIndoorEnabled() {
        return indoorEnabled;
    }

    public boolean isBuildingsEnabled() {
        return buildingsEnabled;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public Projection getProjection() {
        double degreesPerPixel = 360d / (256d * Math.pow(2, camera.zoom));
        double halfLng = width * degreesPerPixel / 2;
        double halfLat = height * degreesPerPixel * Math.cos(Math.toRadians(camera.target.latitude)) / 2;
        return new Projection(new VisibleRegion(new LatLngBounds(new LatLng(camera.target.latitude - halfLat, camera.target.longitude - halfLng),
                new LatLng(camera.target.latitude + halfLat, camera.target.longitude + halfLng))));
    }

    /** camera position */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    /** max zoom */
    public float getMaxZoomLevel() {
        return MAX_ZOOM;
    }

    /** min zoom */
    public float getMinZoomLevel() {
        return MIN_ZOOM;
    }

    /** zoom level */
    public int d() {
        return (int) camera.zoom;
    }

    /** zoom to */
    public void a(float zoom) {
        animateCamera(CameraUpdateFactory.zoomTo(zoom));
    }

    /** move the camera; the camera-idle listener hears of it */
    public void animateCamera(CameraUpdate update) {
        CameraPosition p = update.apply.apply(this);
        camera = new CameraPosition(p.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, p.zoom)), p.tilt, p.bearing);
        final OnCameraIdleListener listener = cameraIdleListener;
        if (listener != null) {
            handler.post(listener::onCameraIdle);
        }
    }

    /** location source */
    public void setLocationSource(LocationSource source) {
        if (myLocationEnabled) {
            setMyLocationEnabled(false);
            locationSource = source;
            setMyLocationEnabled(true);
        } else {
            locationSource = source;
        }
    }

    /** map loaded: this map is loaded as soon as it is ready */
    public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            handler.post(callback::onMapLoaded);
        }
    }

    public void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
        myLocationButtonListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    /** add a tile overlay */
    public void addTileOverlay(TileOverlayOptions options) {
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

    public List<TileOverlayOptions> getTileOverlays() {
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
            marker.showInfoWindow();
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
        return infoWindowAdapter != null ? infoWindowAdapter.getInfoContents(marker) : null;
    }

    /** the camera that shows the bounds in width x height pixels, less the padding */
    CameraPosition fit(LatLngBounds bounds, int width, int height, int padding) {
        LatLng center = new LatLng((bounds.southwest.latitude + bounds.northeast.latitude) / 2, (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        double lngSpan = Math.max(bounds.northeast.longitude - bounds.southwest.longitude, 1e-9);
        double latSpan = Math.max(bounds.northeast.latitude - bounds.southwest.latitude, 1e-9) / Math.cos(Math.toRadians(center.latitude));
        double zoom = Math.min(zoomFor(width - 2 * padding, lngSpan), zoomFor(height - 2 * padding, latSpan));
        return new CameraPosition(center, (float) zoom, camera.tilt, camera.bearing);
    }

    private static double zoomFor(int pixels, double degrees) {
        return Math.log(Math.max(1, pixels) * 360d / (256d * degrees)) / Math.log(2);
    }

    public interface InfoWindowAdapter {
        /** the whole window */
        View getInfoWindow(Marker marker);

        /** the window's contents */
        View getInfoContents(Marker marker);
    }

    /** camera idle */
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** info window click */
    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    /** map loaded */
    public interface OnMapLoadedCallback {
        void onMapLoaded();
    }

    /** marker click */
    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** my-location button click */
    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }
}
