/*
 * Wraps a Google map and a cluster manager so callers can add, hide, restore and center user
 * location pins without calling the map API themselves. Pins flow from the add and update methods
 * into OverlayStore, whose ordered list and key index feed the ClusterManager on repopulate. Pins
 * whose index is 0, or that were hidden explicitly, are parked in hiddenOverlays under an
 * id-and-title key. onMapReady wires the listeners, tile overlay, map settings and cluster
 * manager, and onMapLoaded then replays any bounds that centerOverlays computed earlier. Camera
 * state moves between the map, the cameraPosition field and the default SharedPreferences, while
 * device fixes arrive through LocationCallback and dialog choices go out to Observable observers
 * and MapCallbacks.
 */
package com.milalia.eptt.android.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.internal.LocationProvider;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.lists.ContactLocationInfo;
import com.milalia.eptt.jcommon.lists.GenericLocationInfo;
import com.milalia.eptt.jcommon.lists.ListHelper;
import com.milalia.eptt.jcommon.lists.ParticipantLocationInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;

/**
 * This wraps map functionality and hides the internals of the map.
 */
public class MapViewWrapper extends Observable
        implements GoogleMap.OnCameraIdleListener,
        GoogleMap.OnMapLoadedCallback,
        GoogleMap.OnMyLocationButtonClickListener,
        com.google.android.gms.maps.LocationSource,
        OnMapReadyCallback,
        ClusterManager.OnClusterClickListener<ClusterItem>,
        ClusterManager.OnClusterInfoWindowClickListener<ClusterItem>,
        ClusterManager.OnClusterItemClickListener,
        ClusterManager.OnClusterItemInfoWindowClickListener,
        ClusterRenderer.MarkerRenderedListener {

    private static final String TAG = "MVW";

    /**
     * Used as the zoom when no zoom is stored, as the zoom that animateAndZoom resets to on every
     * call, and as the starting cluster threshold zoom.
     */
    private static final float DEFAULT_ZOOM_FACTOR = 16.0f;

    // Fragment whose view holds the map's my-location button
    private static MapFragmentHack mapFragment;
    /**
     * When non-empty, onMapReady adds a tile overlay built from this URL by WmsTileProvider;
     * restoreMapConfig only logs it.
     */
    private final String customTileUrl;
    /**
     * Created in the constructor and handed the GoogleMap in onMapReady; camera moves, zoom, map
     * type and the center used for on-screen tests all go through its getMapControls().
     */
    private final ImprovedMapView mapHolder;
    /**
     * Registered as the provider's real-time observer in setLocationProvider; it writes
     * deviceLocation and may recenter the map.
     */
    private final LocationCallback locationCallback = new LocationCallback();
    private final Context context;
    /**
     * Static row positions in the contact dialog, rewritten each time createContactDialog builds
     * it; -1 means that row is absent. Because they are static, every instance shares them, and
     * they describe the dialog built most recently.
     */
    public static int contactSendIndex = -1;
    public static int contactGroupIndex = -1;
    public static int contactLastIndex = -1;
    /**
     * Static row positions in the cluster dialog, rewritten by createClusterDialog on each build;
     * -1 means that row is absent.
     */
    public static int clusterSendIndex = -1;
    public static int clusterLastIndex = -1;
    /**
     * true when a group is set
     */
    private boolean isGroup = false;
    /**
     * Set by setAdhocGroup and cleared by setGroup; together with isGroup, the in-call state and
     * the force flag, it makes animateAndZoom fit the overlays instead of restoring the camera.
     */
    private boolean isAdhocGroup = false;
    private String groupName = null;
    /**
     * Kept so that initClusterManager can hand it to a renderer created later;
     * setClusteringThresholdZoom updates it.
     */
    private float clusterThresholdZoom = DEFAULT_ZOOM_FACTOR;
    /**
     * Supplied by the host through setCallbacks. It is used without null checks from
     * animateAndZoom, createDialog, onMapLoaded, initClusterManager and the click listeners, so it
     * must be set before the map is attached. Info window clicks call onMapTypeSelected with a
     * dialog id from this interface.
     */
    public interface MapCallbacks {
        void onMapTypeSelected(int typeSlot);
        void onClusterAction(Collection<ClusterItem> items, double lat, double lon, int index);
        void setMapLoaded(boolean loaded);
        boolean isInCall();
        boolean canMessageContact(int group, int contact);
        int getContactDialogId();
        int getClusterDialogId();
        int getInfoDialogId();
        int getErrorDialogId();
        int getErrorRequestCode();
        String getHideContactLabel();

        Activity getActivity();

        boolean shouldDeferCenter();

        boolean isLocationUpdateWanted();

        void onCameraUpdated();
    }

    private MapCallbacks callbacks;
    @SuppressWarnings("deprecation")
    private GoogleMap googleMap;
    private ClusterManager<ClusterItem> clusterManager;
    /**
     * Set true in onMapReady and never reset in this class; restoreCameraPosition animates the map
     * only once it is true.
     */
    private boolean mapReady;
    /**
     * Set true in onMapLoaded; before that, centerOverlays stores its bounds in pendingBounds
     * instead of animating.
     */
    private boolean mapLoaded;
    /**
     * When false, isProjectionValid reports false, which skips cluster() calls and the
     * camera-driven renderer updates in updateCameraPosition.
     */
    private boolean drawingEnabled = true;
    /**
     * These three flags cache the setter values so that onMapReady can apply them to a map that
     * did not exist when the setters ran.
     */
    private boolean trafficEnabled;
    private boolean buildingsEnabled;
    private boolean indoorEnabled;
    /**
     * Six micro-degree ints from centerOverlays, replayed once and cleared by onMapLoaded;
     * clearOverlays also clears them.
     */
    private int[] pendingBounds;

    private ClusterRenderer clusterRenderer;
    private MarkerInfoWindowAdapter clusterAdapter;

    /**
     * Listener the map passes to activate and that deactivate clears; LocationCallback feeds it
     * only while it is non-null.
     */
    private com.google.android.gms.maps.LocationSource.OnLocationChangedListener locationActivator;

    private OverlayStore overlayStore;
    /**
     * Pins kept off the map, keyed by ItemKey(id, title); addOverlay refuses any key found here,
     * and updateOverlay or unhideOverlayById takes entries back out.
     */
    private Map<ItemKey, ClusterItem> hiddenOverlays;

    /**
     * Last fix from LocationCallback or populateMarkers, with latitude and longitude in millionths
     * of a degree, which is why every use divides by 1e6f.
     */
    private LocationInfo deviceLocation;
    private BaseLocationProvider locationProvider;
    private GroupList.Entry selectedGroup;
    /**
     * True once startTracking has started the provider, false once stopTracking has stopped it;
     * onMapLoaded keeps location updates running while it is true.
     */
    private boolean tracking;
    /**
     * The tracking state callers asked for, recorded even before the map exists and replayed by
     * onMapReady.
     */
    private boolean wantTracking;
    /**
     * Cleared by restoreCameraPosition and animateAndZoom; while true, every location update calls
     * centerMap.
     */
    private boolean centerPending;
    /**
     * Left true when centering on the device was wanted but could not happen yet, so the next
     * location update retries through centerMap, which clears it on success.
     */
    private boolean centerOnLocation;
    private boolean clusteringAllowed;
    /**
     * Target zoom that animateAndZoom uses; it is loaded from the stored desiredZoom and reset to
     * the default on each animateAndZoom call.
     */
    private float zoom;
    /**
     * Copy of the last idle camera position, or one rebuilt from preferences; the constructor's
     * restore gives it a value from the start.
     */
    private CameraPosition cameraPosition;
    /**
     * Item the contact dialog acts on; set by item clicks and by rendering the pinned item,
     * cleared by restoreCameraPosition or when that item is removed.
     */
    private ClusterItem selectedOverlay;
    /**
     * Set by onClusterClick; the cluster dialog reads its size for the title and its items and
     * position when a row is chosen.
     */
    private Cluster<ClusterItem> selectedCluster;

    /**
     * The item last added with isFakeClick true; any later add without the flag clears it, and the
     * renderer callback opens its info window.
     */
    private ClusterItem pinnedOverlay;

    /**
     * Requires a Context for the default SharedPreferences that the constructor and
     * storeCameraPosition use.
     */
    public MapViewWrapper(Context context, String customTileUrl) {
        Debugger.i(TAG, "MapViewWrapper: " + com.google.android.gms.common.GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE);
        Debugger.s(TAG, "MapViewWrapper: customTileUrl=" + (customTileUrl != null ? customTileUrl : "null"));

        this.context = context;
        this.customTileUrl = customTileUrl;
        this.clusteringAllowed = true;

        // mapHolder and the overlay stores must exist before restoreCameraPosition, since
        // restoreMapConfig sets the map type through mapHolder; googleMap is still null here, so
        // the traffic, buildings and indoor flags are only cached for onMapReady.
        this.mapHolder = new ImprovedMapView(context);
        initOverlayStores();

        // Restore without moving the map
        restoreCameraPosition(false);
    }

    /**
     * Returns null when Play services report code 0; otherwise it returns the library's error
     * dialog for that code, which reports back under requestCode.
     */
    private static Dialog createErrorDialog(Activity activity, int requestCode) {
        int errorCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity);
        Debugger.w(TAG, "getErrorDialog: " + errorCode + ", " + requestCode);
        if (errorCode != 0) {
            return com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(activity, errorCode, requestCode);
        }
        return null;
    }

    public void setCallbacks(MapCallbacks callbacks) {
        this.callbacks = callbacks;
    }
    /**
     * Must run before tracking starts, before populateMarkers and before onMapReady, since those
     * dereference locationProvider without a check.
     */
    public void setLocationProvider(BaseLocationProvider locationProvider) {
        Debugger.i(TAG, "setRealLocation: " + locationProvider);
        this.locationProvider = locationProvider;
        locationProvider.setRealTimeObserver(locationCallback);
    }

    /**
     * A null group clears the flag and name but leaves selectedGroup as it was; the dialogs only
     * use selectedGroup when isGroup is true, so the old entry is ignored. Both branches clear the
     * adhoc flag.
     */
    public void setGroup(GroupList.Entry group) {
        if (group != null) {
            this.isGroup = true;
            this.isAdhocGroup = false;
            this.selectedGroup = group;
            this.groupName = group.name;
        } else {
            this.isGroup = false;
            this.isAdhocGroup = false;
            this.groupName = null;
        }
    }

    /**
     * Clears selectedGroup but leaves isGroup and groupName unchanged.
     */
    public void setAdhocGroup(boolean isAdhocGroup) {
        this.isAdhocGroup = isAdhocGroup;
        selectedGroup = null;
    }

    public boolean isGroup() {
        return isGroup;
    }

    public String getGroupName() {
        return groupName;
    }
    public GroupList.Entry getGroup() {
        return selectedGroup;
    }
    /**
     * Reads the type through mapHolder's controls rather than googleMap, and storeCameraPosition
     * calls it whether or not googleMap is set.
     */
    int getMapType() {
        return mapHolder.getMapControls().getMapType();
    }

    void setMapType(int type) {
        Debugger.i(TAG, "setMapType: " + type + ", " + googleMap);
        mapHolder.getMapControls().setMapType(type);
    }

    /**
     * Stored so initClusterManager can apply it to a renderer created later, and pushed at once to
     * an existing renderer.
     */
    @SuppressWarnings("WeakerAccess")
    public void setClusteringAllowed(boolean clusteringAllowed) {
        Debugger.i(TAG, "setClusteringAllowed: " + clusteringAllowed);
        this.clusteringAllowed = clusteringAllowed;
        if (clusterRenderer != null) {
            clusterRenderer.setClusteringAllowed(clusteringAllowed);
        }
    }

    /**
     * Each of these setters caches the value and applies it only when the map exists; onMapReady
     * reapplies the cached values.
     */
    void setTrafficEnabled(boolean trafficEnabled) {
        this.trafficEnabled = trafficEnabled;
        if (googleMap != null) {
            googleMap.setTrafficEnabled(trafficEnabled);
        }
    }

    /**
     * Not cached; onMapReady calls it with true once the map exists.
     */
    private void setMyLocationEnabled(boolean myLocationEnabled) {
        if (googleMap != null) {
            googleMap.setMyLocationEnabled(myLocationEnabled);
        }
    }

    void setBuildingsEnabled(boolean buildingsEnabled) {
        this.buildingsEnabled = buildingsEnabled;
        if (googleMap != null) {
            googleMap.setBuildingsEnabled(buildingsEnabled);
        }
    }

    void setIndoorEnabled(boolean indoorEnabled) {
        this.indoorEnabled = indoorEnabled;
        if (googleMap != null) {
            googleMap.setIndoorEnabled(indoorEnabled);
        }
    }

    private void setMyLocationButtonEnabled(boolean myLocationButtonEnabled) {
        if (googleMap != null) {
            googleMap.getUiSettings().setMyLocationButtonEnabled(myLocationButtonEnabled);
        }
    }

    /**
     * No-op until googleMap exists; called from onMapReady.
     */
    private void enableUiControls() {
        if (googleMap != null) {
            googleMap.getUiSettings().b(true);
            googleMap.getUiSettings().d(true);
            googleMap.getUiSettings().c(true);
        }
    }

    /**
     * These getters report false while googleMap is null, which is why storeCameraPosition writes
     * the flags only when a map exists, so stored values are not overwritten with false.
     */
    boolean isTrafficEnabled() {
        return (googleMap != null) && googleMap.isTrafficEnabled();
    }

    private boolean isMyLocationEnabled() {
        return (googleMap != null) && googleMap.isMyLocationEnabled();
    }

    boolean isBuildingsEnabled() {
        return (googleMap != null) && googleMap.isBuildingsEnabled();
    }

    boolean isIndoorEnabled() {
        return (googleMap != null) && googleMap.isIndoorEnabled();
    }

    /**
     * Stores the chosen dialog row as the item's rank, then notifies observers with the item;
     * setChanged is needed because Observable.notifyObservers does nothing otherwise.
     */
    private void updatePresence(ClusterItem overlay, int index) {
        overlay.setRank(index);
        setChanged();
        notifyObservers(overlay);
    }

    /**
     * Animates to the stored cameraPosition; restoreCameraPosition calls it only after mapReady.
     */
    private void restoreMapView() {
        Debugger.s(TAG, "restoreMapView: " + cameraPosition);
        CameraUpdate u = CameraUpdateFactory.newCameraPosition(cameraPosition);
        mapHolder.getMapControls().animateTo(u);
    }

    /**
     * Coordinates arrive as integers in millionths of a degree, so a latitude of 52520000 becomes
     * about 52.52. addOverlay then parks the item in hiddenOverlays if its getIndex() is 0.
     */
    public void addContactPin(ContactLocationInfo info, int presence) {
        Debugger.s(TAG, "addUserPin: Contact: " + info + ", " + presence);
        if (info != null) {
            ContactClusterItem overlay = new ContactClusterItem ( new LatLng(info.latitude / 1e6f, info.longitude / 1e6f),
                    presence, info.entry, info.isDuplicate);

            addOverlay(overlay);
        }

    }

    /**
     * Needs a non-null entry as well as info; otherwise nothing is added.
     */
    public void addParticipantPin(ParticipantLocationInfo info, int presence) {
        Debugger.s(TAG, "addUserPin: Participant: " + info + ", " + presence);
        if (info != null && info.entry != null) {
            ParticipantClusterItem overlay = new ParticipantClusterItem(new LatLng(info.latitude / 1e6f, info.longitude / 1e6f),
                    presence, info.entry, info.isDuplicate);
            addOverlay(overlay);
        }
    }

    /**
     * Builds a plain item from uid and username for users that are neither contacts nor
     * participants.
     */
    public void addUnknownPin(GenericLocationInfo info, int presence) {
        Debugger.s(TAG, "addUserPin: Unknown: " + info + ", " + presence);
        if (info != null) {
            SimpleClusterItem overlay = new SimpleClusterItem(new LatLng(info.latitude / 1e6f, info.longitude / 1e6f),
                    presence, info.uid, info.username);
            addOverlay(overlay);
        }
    }

    /**
     * Plain adds never pin, so each call through here also clears pinnedOverlay inside the store.
     * The item reaches the cluster manager through addItem, but it is not clustered until the next
     * repopulate.
     */
    private void addOverlay(ClusterItem overlay) {

        ItemKey k = (overlay != null) ? new ItemKey(overlay.getId(), overlay.getTitle()) : null;
        if (k == null) {
            Debugger.w(TAG, "Fail addOverlay null");
            return;
        }
        // Checked first so that a user hidden from the map stays hidden when a fresh location
        // arrives for them.
        if (hiddenOverlays.containsKey(k)) {
            Debugger.s(TAG, "addOverlay but item already removed for " + overlay.getTitle());
            return;
        }

        // An item with index 0 is kept in hiddenOverlays instead of the store, so a later unhide
        // or update can bring it back.
        if (overlay.getIndex() == 0) {
            Debugger.s(TAG, "add overlay as removed item because not joined for " + overlay.getTitle());
             hiddenOverlays.put(k, overlay);
            return;
        }
        boolean highlight = false;
        overlayStore.addOrReplaceOverlay(overlay, highlight);
    }

    /**
     * The location must be non-null because it is dereferenced; isFakeClick makes the new item the
     * pinned one, which the renderer then selects and pans to.
     */
    public void addParticipantOverlay(Participant p, int presence, LocationInfo location, boolean isFakeClick) {
        if (p != null) {
            ParticipantClusterItem overlay = new ParticipantClusterItem( new LatLng(location.latitude / 1e6f, location.longitude / 1e6f),
                    presence, p, false);
            updateOverlay(overlay, isFakeClick);
        }
    }

    /**
     * Unlike addOverlay, this brings a hidden item back when its index is non-zero and stores a
     * non-hidden item even when its index is 0. It repopulates at once so the change is drawn.
     */
    private void updateOverlay(ClusterItem overlay, boolean isFakeClick) {
        ItemKey k = (overlay != null) ? new ItemKey(overlay.getId(), overlay.getTitle()) : null;
        if (k == null) {
            Debugger.w(TAG, "Fail updateOverlay null");
            return;
        }
        // A hidden item that is still at index 0 stays hidden; for example, a participant hidden
        // earlier who sends a location with presence 0 is ignored here.
        if (hiddenOverlays.containsKey(k) && overlay.getIndex() == 0) {
            Debugger.s(TAG, "overlay is removed for name=" +  overlay.getTitle() + ", pres=" + overlay.getIndex());
            return;
        }
        if (hiddenOverlays.containsKey(k)) {
            hiddenOverlays.remove(k);
        }
        overlayStore.addOrReplaceOverlay(overlay, isFakeClick);
        overlayStore.repopulate();
    }

    /**
     * Looks the item up with a key built from the id and a null title, and does nothing when the
     * store index has no match for that key.
     */
    private void hideOverlayById(int id) {
        ItemKey k = new ItemKey(id, null);
        Debugger.s(TAG, "hideOverlay: " + id);
        ClusterItem overlay = overlayStore.getOverlayIndex().get(k);
        if (overlay != null) {
            hideOverlay(overlay);
        }
    }

    /**
     * Only positive user ids are looked up; null participants and ids of 0 or less are ignored.
     */
    public void hideParticipant(Participant p) {
        if (p != null && p.userId > 0) {
            Debugger.s(TAG, "hideOverlay: " + p.name + ", " + p.userId);
            hideOverlayById(p.userId);
        }
    }

    /**
     * Does nothing for an item that is already hidden. removeOverlay clears every item from the
     * cluster manager, so the repopulate that follows is what puts the remaining pins back on the
     * map.
     */
    public void hideOverlay(ClusterItem overlay) {

        ItemKey k = (overlay != null) ? new ItemKey(overlay.getId(), overlay.getTitle()) : null;
        if (k == null) {
            Debugger.w(TAG, "Fail addOverlay null");
            return;
        }
        Debugger.s(TAG, "hideOverlayFromView: " + overlay.getTitle());
        if (!hiddenOverlays.containsKey(k)) {
            Debugger.s(TAG, "hideOverlayFromView: remove: " + overlay.getTitle());
            hiddenOverlays.put(k, overlay);
            overlayStore.removeOverlay(overlay);
            overlayStore.repopulate();
        }
    }

    //This will re-add a hidden item
    private void unhideOverlayById(int id, int presence) {
        ItemKey k = new ItemKey(id, null);
        Debugger.s(TAG, "unhideOverlay: " + id + ", presence=" + presence);
        ClusterItem overlay = hiddenOverlays.get(k);
        if (overlay != null) {
            hiddenOverlays.remove(k);
            overlay.setIndex(presence);
            addOverlay(overlay);
            overlayStore.repopulate();
        }
    }

    public void unhideParticipant(Participant p, int presence) {
        if (p != null && p.userId > 0) {
            Debugger.s(TAG, "unhideOverlay: " + p.name + ", " + p.userId + ", presence=" + presence);
            unhideOverlayById(p.userId, presence);
        }
    }

    /**
     * Also drops pendingBounds, so onMapLoaded will not fly to pins that have been cleared.
     */
    public void clearOverlays() {
        Debugger.i(TAG, "clearOverlays");
        pendingBounds = null;
        hiddenOverlays.clear();
        overlayStore.clear();
    }

    /**
     * Does not redraw; the new value takes effect at the next isProjectionValid check.
     */
    public void setDrawingEnabled(boolean drawingEnabled) {
        Debugger.i(TAG, "setDrawingEnabled: " + tracking);
        this.drawingEnabled = drawingEnabled;
    }

    /**
     * Records the wish even before the map exists; the provider is started only once googleMap is
     * set and tracking is not already on, so repeated calls start it once.
     */
    private void startTracking() {
        Debugger.i(TAG, "startTracking: " + tracking + ", " + wantTracking);
        wantTracking = true;

        if (googleMap != null && !tracking) {
            tracking = true;
            locationProvider.startRealTimeTracking();
        }
    }

    /**
     * Mirrors startTracking: the wish is always recorded, and the provider is stopped only when a
     * map exists and tracking was on.
     */
    public void stopTracking() {
        Debugger.i(TAG, "stopTracking: " + tracking + ", " + wantTracking);
        wantTracking = false;

        if (googleMap != null && tracking) {
            tracking = false;
            locationProvider.stopRealTimeTracking();
        }
    }

    /**
     * The map tab's layer: active while the tab is shown, with real-time tracking on. Pausing
     * stops tracking, stopping ends the location updates and releasing keeps the camera.
     */
    public void setActive(boolean active) {
        if (active) {
            startTracking();
        } else {
            stopTracking();
        }
    }

    public void pause() {
        stopTracking();
    }

    /**
     * Stops the provider's real-time tracking directly and leaves tracking and wantTracking
     * unchanged.
     */
    public void stop() {
        stopMyLocationUpdating();
    }

    /**
     * Saves the camera and map settings to preferences so that the next construction restores
     * them.
     */
    public void release() {
        storeCameraPosition();
    }

    /**
     * Redraws all pins and reads the current location from the provider; it requires
     * setLocationProvider to have run.
     */
    public void populateMarkers() {
        Debugger.i(TAG, "populateMarkers");
        overlayStore.repopulate();
        deviceLocation = locationProvider.getCurrentLocation(false);
        Debugger.s(TAG, "populateMarkers: " + deviceLocation);
    }

    /**
     * Returns the zoom of the last known camera position, or 0 when none has been set.
     */
    public float getZoom() {
        float zoom;
        if (cameraPosition != null) {
            zoom = cameraPosition.zoom;
        } else {
            zoom = 0.0f;
        }
        Debugger.i(TAG, "Zoom is " + zoom);
        return zoom;
    }
    /**
     * The zoom is truncated to an int before it reaches the controls, so 15.7 becomes 15.
     */
    public void setZoom(float zoom) {
        mapHolder.getMapControls().setZoom((int) zoom);
    }

    /**
     * SharedPreferences has no double type, so the zoom and target coordinates are stored as raw
     * long bits and restoreCameraPosition reverses this. Bearing and tilt fit in floats. The map
     * flags are written only when a map exists.
     */
    public void storeCameraPosition() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();

        Debugger.i(TAG, "storeCameraPosition");
        if (cameraPosition != null) {
            Debugger.s(TAG, "storeCameraPosition: cameraPosition: " + cameraPosition);
            editor.putLong("desiredZoom", Double.doubleToRawLongBits(cameraPosition.zoom));
            editor.putLong("longitude", Double.doubleToRawLongBits(cameraPosition.target.longitude));
            editor.putLong("latitude", Double.doubleToRawLongBits(cameraPosition.target.latitude));
            editor.putFloat("bearing", cameraPosition.bearing);
            editor.putFloat("tilt", cameraPosition.tilt);
        }
        editor.putInt("mapType", getMapType());
        if (googleMap != null) {
            editor.putBoolean("isMyLocationEnabled", isMyLocationEnabled());
            editor.putBoolean("isTrafficEnabled", isTrafficEnabled());
            editor.putBoolean("isBuildingsEnabled", isBuildingsEnabled());
            editor.putBoolean("isIndoorEnabled", isIndoorEnabled());
        }

        editor.apply();
    }

    /**
     * Rebuilds cameraPosition from preferences; missing coordinates read as bits 0L, which is 0.0,
     * so the first run targets 0,0 at the default zoom. The map moves only when doUpdate is set
     * and the map is ready; the constructor passes false. The selected overlay is cleared too.
     */
    public void restoreCameraPosition(boolean doUpdate) {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
        centerPending = false;

        zoom = (float) Double.longBitsToDouble(p.getLong("desiredZoom", Double.doubleToRawLongBits(DEFAULT_ZOOM_FACTOR)));
        double lon = Double.longBitsToDouble(p.getLong("longitude", 0L));
        double lat = Double.longBitsToDouble(p.getLong("latitude", 0L));
        float bearing = p.getFloat("bearing", 0.0f);
        float tilt = p.getFloat("tilt", 0.0f);

        cameraPosition = new CameraPosition.Builder()
                .target(new LatLng(lat, lon))
                .zoom(zoom)
                .bearing(bearing)
                .tilt(tilt).build();
        Debugger.s(TAG, "restoreCameraPosition: pos: " + doUpdate + ", " + mapReady + ", "  + cameraPosition);
        if (doUpdate && mapReady) {
            restoreMapView();
        }
        restoreMapConfig();
        clearSelectedOverlay();
    }

    /**
     * Reapplies the stored map type, which defaults to 1, and the traffic, buildings and indoor
     * flags, which default to false. Called from the constructor before the map exists and again
     * from onMapReady so the flags reach the real map.
     */
    private void restoreMapConfig() {
        SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);

        zoom = (float) Double.longBitsToDouble(p.getLong("desiredZoom", Double.doubleToRawLongBits(DEFAULT_ZOOM_FACTOR)));
        Debugger.i(TAG, "restoreMapConfig: " + zoom);

        String s = customTileUrl;
        Debugger.s(TAG, "restoreMapConfig: customTileUrl=" + (s != null ? s : "null"));

        setMapType(p.getInt("mapType", 1));
        setTrafficEnabled(p.getBoolean("isTrafficEnabled", false));
        setBuildingsEnabled(p.getBoolean("isBuildingsEnabled", false));
        setIndoorEnabled(p.getBoolean("isIndoorEnabled", false));
    }

    /**
     * Returns null when nothing is on screen or the map center is unknown; otherwise it returns an
     * array, possibly empty, of the contact entries among the on-screen items in their on-screen
     * order.
     */
    public ContactList.Entry[] getOnScreenContacts() {
        List<ClusterItem> items = getOnScreenOverlays();
        if (items != null && items.size() > 0) {
            List<ContactList.Entry> contacts = new ArrayList<ContactList.Entry> ();

            for (ClusterItem item: items) {
                if (item != null) {
                    if (item instanceof ContactClusterItem) {
                        ContactList.Entry contact = ((ContactClusterItem)item).contact;
                        if (contact != null) {
                            Debugger.i(TAG, "getOnScreenOverlays: add " + contact.username);
                            contacts.add(contact);
                        }
                    }
                }
            }
            return contacts.toArray(new ContactList.Entry[contacts.size()]);
        }
        return null;
    }

    /**
     * The selected item comes first; each item is then kept when it lies within half the visible
     * span of the map center. Returns null when the center or the visible region cannot be read,
     * and it needs googleMap to be set.
     */
    public List<ClusterItem> getOnScreenOverlays() {
        List<ClusterItem> items = new ArrayList<> ();

        // The selected overlay is always first
        if (selectedOverlay != null) {
            Debugger.i(TAG, "getOnScreenOverlayItems: " + selectedOverlay.getTitle());
            items.add(selectedOverlay);
        }
        // Then every listed overlay but the selected one
        for (ClusterItem i: overlayStore.getOverlayList()) {
            // ListHelper.isSameUser compares id and title, so the selected item is not listed
            // twice.
            if (selectedOverlay == null || !ListHelper.isSameUser(selectedOverlay.getId(), selectedOverlay.getTitle(), i.getId(), i.getTitle())) {
                items.add(i);
            }
        }

        LatLng center = mapHolder.getMapControls().getCenter();
        if (center == null) {
            Debugger.w(TAG, "getOnScreenOverlayItems: center null");
            return null;
        }
        double centerLat = center.latitude;
        double centerLng = center.longitude;

        com.google.android.gms.maps.model.VisibleRegion vr;
        try {
            vr = googleMap.getProjection().getVisibleRegion();
        } catch (IllegalArgumentException e) {
            Debugger.w(TAG, "Fail getOnScreenOverlayItems: " + e);
            return null;
        }

        LatLngBounds lb = vr.latLngBounds;
        double minLat;
        double maxLat;
        // Swapping keeps max at or above min, so both spans come out non-negative.
        if (lb.northeast.latitude < lb.southwest.latitude) {
            maxLat = lb.southwest.latitude;
            minLat = lb.northeast.latitude;
        } else {
            maxLat = lb.northeast.latitude;
            minLat = lb.southwest.latitude;
        }
        double minLng;
        double maxLng;
        if (lb.northeast.longitude < lb.southwest.longitude) {
            maxLng = lb.southwest.longitude;
            minLng = lb.northeast.longitude;
        } else {
            maxLng = lb.northeast.longitude;
            minLng = lb.southwest.longitude;
        }
        double rangeLat = maxLat - minLat;
        double rangeLng = maxLng - minLng;

        List<ClusterItem> onScreen = new ArrayList<>();
        for (ClusterItem item : items) {
            double lat = item.getPosition().latitude;
            double lng = item.getPosition().longitude;
            // The second longitude test accepts items whose difference wraps past the
            // antimeridian: with the center at 179, an item at -179 and a half span of 3, the
            // difference 358 is at least 357, so the item is kept.
            if (Math.abs(centerLat - lat) <= Math.abs(rangeLat / 2)
                    && ((Math.abs(centerLng - lng) <= Math.abs(rangeLng / 2))
                    || (Math.abs(centerLng - lng) >= 360 - Math.abs(rangeLng / 2)))) {
                onScreen.add(item);
            }
        }
        return onScreen;
    }

    /**
     * Returns false only when it centered on the device or zoomed, and true when it fitted
     * overlays or restored the saved camera. Each call first resets the target zoom to the
     * default.
     */
    public boolean animateAndZoom(boolean extra) {
        boolean animate = true;
        Debugger.i(TAG, "animateAndZoom: isGroup=" + isGroup + ", force=" + extra
                + ", isAdhocGroup=" + isAdhocGroup + ", inCall=" + callbacks.isInCall()
                + ", count=" + overlayStore.getOverlayList().size()
                + ", cameraPosition=" + cameraPosition + ", " + googleMap);
        zoom = DEFAULT_ZOOM_FACTOR;

        // The overlays are fitted when a group or adhoc group is active, a call is in progress or
        // the caller forces it, and at least one overlay exists. Pending device centering is
        // cancelled so that a location update does not pull the view away.
        if ((isGroup || isAdhocGroup || callbacks.isInCall() || extra)
                && overlayStore.getOverlayList().size() > 0) {
            centerOnLocation = false;
            centerPending = false;
            centerOverlays();
        } else if (cameraPosition == null) {
            CameraUpdate u;
            if (googleMap != null) {
                // No camera position has been set, so let's center on me
                centerOnLocation = true;
                boolean centerOnDevice = true;
                // When the fix lacks valid coordinates, centerOnLocation stays true so the next
                // location update recenters through centerMap; meanwhile only the zoom changes.
                if (!isLocationValid(deviceLocation)) {
                    Debugger.w(TAG, "animateAndZoom: bad location for me: " + deviceLocation);
                    Debugger.s(TAG, "animateAndZoom: bad location for me: "
                            + (deviceLocation != null ? deviceLocation.getCsvString() : null));
                    centerOnDevice = false;
                }
                Debugger.s(TAG, "animateAndZoom: " + cameraPosition + ", " + deviceLocation + ", " + centerOnDevice);
                if (centerOnDevice) {
                    centerOnLocation = false;
                    Debugger.s(TAG, "animateAndZoom: deviceLocation: " + deviceLocation);
                    u = CameraUpdateFactory.newLatLngZoom(
                            new LatLng(deviceLocation.latitude / 1e6f, deviceLocation.longitude / 1e6f),
                            zoom);
                } else {
                    u = CameraUpdateFactory.zoomTo(zoom);
                }
                mapHolder.getMapControls().animateTo(u);
            } else {
                Debugger.w(TAG, "animateAndZoom: Skip null map");
            }
            animate = false;
        } else {
            // With a saved camera and no reason to fit overlays, the saved position is animated
            // to, provided the map is ready.
            restoreCameraPosition(true);
        }
        return animate;
    }

    private void clearSelectedOverlay() {
        selectedOverlay = null;
    }

    /**
     * Fits the camera around the pins near the largest cluster and the device. For pins at
     * latitudes 48.0 and 48.1 and longitudes 11.0 and 11.2, centerLat is 48050000, rangeLat is
     * 100000*6/5 = 120000 and rangeLng is 240000; neither minimum applies.
     */
    private void centerOverlays() {
        Debugger.i(TAG, "centerOverlays: " + mapLoaded + ", " + deviceLocation);
        List<ClusterItem> items = getClusterOverlays();

        // Bounds are in millionths of a degree, matching p.latitude * 1e6 below. Despite the names, the
        // loop leaves north as the smallest latitude, south as the largest, east as the smallest
        // longitude and west as the largest. With no items these start values survive: the center
        // becomes 0,0, the spans come out negative, and the minimums below replace them.
        int north = 81 * 1000 * 1000;
        int south = -81 * 1000 * 1000;
        int east = 181 * 1000 * 1000;
        int west = -181 * 1000 * 1000;

        // The casts to int truncate toward zero, so 48.1234567 degrees becomes 48123456.
        for (int i = 0; i < items.size(); i++) {

            LatLng p = (items.get(i)).getPosition();
            int lat = (int) (p.latitude * 1e6);
            int lng = (int) (p.longitude * 1e6);

            if (north > lat) {
                north = lat;
            }
            if (south < lat) {
                south = lat;
            }
            if (east > lng) {
                east = lng;
            }
            if (west < lng) {
                west = lng;
            }
        }
        // Integer division; each range is the span plus 20%, and it is used below as a half-width,
        // so the final box is 2.4 times the pins' span.
        int centerLat = (north + south) / 2;
        int centerLng = (east + west) / 2;

        int rangeLat = (south - north) * 6 / 5;
        int rangeLng = (west - east) * 6 / 5;

        // Now make sure our centered zoom factor will be sane
        if (rangeLat < 16055) {
            rangeLat = 16055;
        }
        // The longitude minimum works out to 360000000 / 19200 = 18750 micro-degrees.
        if (rangeLng < 360 * 1000 * 1000 / 19200) {
            rangeLng = 360 * 1000 * 1000 / 19200;
        }

        // From here on north and east hold the lower latitude and longitude, south and west the
        // higher ones. animateToBounds and pendingBounds receive them in that order.
        north = centerLat - rangeLat;
        east = centerLng - rangeLng;
        south = centerLat + rangeLat;
        west = centerLng + rangeLng;

        // Before onMapLoaded the bounds are kept and replayed once by onMapLoaded().
        if (mapLoaded) {
            mapHolder.getMapControls().animateToBounds(centerLat, centerLng, south, east, north, west);
        } else {
            // The slot order must match the replay in onMapLoaded(): center lat, center lng, south, east,
            // north, west.
            pendingBounds = new int[6];
            pendingBounds[0] = centerLat;
            pendingBounds[1] = centerLng;
            pendingBounds[2] = south;
            pendingBounds[3] = east;
            pendingBounds[4] = north;
            pendingBounds[5] = west;
        }
    }

    /**
     * Marks that device centering is wanted and clears the mark only after actually moving; with
     * no map or no valid fix, the next location update retries. moveToMicro takes millionths of a
     * degree.
     */
    public void centerMap() {
        Debugger.i(TAG, "centerMap: " + centerOnLocation + ", " + googleMap + ", " + deviceLocation);
        centerOnLocation = true;
        if (googleMap != null && isLocationValid(deviceLocation)) {
            centerOnLocation = false;
            Debugger.s(TAG, "centerMap: " + deviceLocation.getCsvString());
            mapHolder.getMapControls().moveToMicro(deviceLocation.latitude, deviceLocation.longitude);
        }
    }

    /**
     * Matches the id against the ids supplied by the callbacks, in order, and returns null for any
     * other id.
     */
    public Dialog createDialog(int id) {
        if (id == callbacks.getContactDialogId()) {
            return createContactDialog();
        } else if (id == callbacks.getClusterDialogId()) {
            return createClusterDialog();
        } else if (id == callbacks.getInfoDialogId()) {
            return createInfoDialog();
        } else if (id == callbacks.getErrorDialogId()) {
            return createPlayServicesErrorDialog();
        }
        return null;
    }

    /**
     * Returns null during a call or without a selected item. Rows 0 and 1 are fixed; with canTalk
     * the send row is 2, the group row 3 and navigate 4, and without it the group row is 2 and
     * navigate 3. The clicked row becomes the item's rank for observers, who read the static
     * indices to tell the rows apart.
     */
    private Dialog createContactDialog() {
        if (callbacks.isInCall() || selectedOverlay == null) {
            return null;
        }

        // Group id 0 is used when no group is active or the selected entry is absent.
        int group = (isGroup && selectedGroup != null) ? selectedGroup.id : 0;
        boolean canTalk = callbacks.canMessageContact(group, selectedOverlay.getId());

        contactSendIndex = contactGroupIndex = contactLastIndex = -1;
        int n = 2;
        if (canTalk) {
            contactSendIndex = n++;
        }

        contactGroupIndex = n++;
        contactLastIndex = n++;

        String[] items = new String[contactLastIndex + 1];
        items[0] = context.getString(AppResources.StringRes.contact_info);
        items[1] = context.getString(AppResources.StringRes.hide_contact);
        if (canTalk) {
            items[contactSendIndex] = context.getString(AppResources.StringRes.send_message);
        }
        items[contactGroupIndex] = callbacks.getHideContactLabel();
        items[contactLastIndex] = context.getString(AppResources.StringRes.menu_navigate_to);

        return new AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle(selectedOverlay.getTitle())
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        updatePresence(selectedOverlay, i);
                    }
                })
                .create();
    }

    /**
     * Rows 0 to 2 are fixed; when messaging is allowed and no call is active, send is row 3 and
     * navigate row 4, otherwise navigate is row 3. selectedCluster must already be set by
     * onClusterClick, since the title reads its size.
     */
    private Dialog createClusterDialog() {
        int groupId = (isGroup && selectedGroup != null) ? selectedGroup.id : 0;

        // Contact id 0 is passed because the check applies to the cluster as a whole rather than
        // to one contact.
        boolean canTalk = callbacks.canMessageContact(groupId, 0);
        boolean showMessage = canTalk && !callbacks.isInCall();

        clusterSendIndex = clusterLastIndex = -1;
        int n = 3;
        if (showMessage) {
            clusterSendIndex = n++;
        }
        clusterLastIndex = n++;

        String[] chooseContact = new String[clusterLastIndex + 1];
        chooseContact[0] = context.getString(AppResources.StringRes.menu_decluster);
        chooseContact[1] = context.getString(AppResources.StringRes.menu_cluster_info);
        chooseContact[2] = context.getString(AppResources.StringRes.menu_hide_cluster);
        if (showMessage) {
            chooseContact[clusterSendIndex] = context.getString(AppResources.StringRes.send_message);
        }
        chooseContact[clusterLastIndex] = context.getString(AppResources.StringRes.menu_navigate_to);

        return new AlertDialog.Builder(context)
                .setCancelable(true)
                .setTitle(selectedCluster.getSize() + " " + context.getString(AppResources.StringRes.clustered_users))
                .setItems(chooseContact, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int index) {
                        // The chosen row index and the cluster's items and position go to the
                        // host, which reads the static cluster indices to interpret the row.
                        LatLng p = selectedCluster.getPosition();
                        callbacks.onClusterAction(selectedCluster.getItems(), p.latitude, p.longitude, index);
                    }
                })
                .create();
    }

    /**
     * The layers dialog receives this wrapper so that it can call the package-level map type and
     * layer setters.
     */
    private Dialog createInfoDialog() {
        return new MapLayersDialog(context, this);
    }

    public void onDialogDismissed(int id, Dialog dialog) {
    }

    private Dialog createPlayServicesErrorDialog() {
        return createErrorDialog(callbacks.getActivity(), callbacks.getErrorRequestCode());
    }

    /**
     * Ignores a null map. A non-null map is stored and given its listeners and any custom tiles,
     * then handed to mapHolder; the cached flags, location layer and button placement are applied,
     * tracking is replayed, the stored config is reapplied and the cluster manager is created.
     * Callbacks must already be set.
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onMapReady(GoogleMap gMap) {
        Debugger.i(TAG, "onMapReady: " + gMap + ", " + centerPending + ", " + wantTracking);
        if (gMap == null) {
            return;
        }

        mapReady = true;
        googleMap = gMap;

        // Location source, map loaded and my-location button listeners
        gMap.setLocationSource(this);
        gMap.setOnMapLoadedCallback(this);
        gMap.setOnMyLocationButtonClickListener(this);

        if (customTileUrl != null && customTileUrl.length() > 0) {
            Debugger.i(TAG, "Use custom tile provider with URL: " + customTileUrl);
            WmsTileProvider tileProvider = WmsTileProvider.create(customTileUrl);
            com.google.android.gms.maps.model.TileOverlayOptions overlayOptions = new com.google.android.gms.maps.model.TileOverlayOptions().tileProvider(tileProvider);
            gMap.addTileOverlay(overlayOptions);
        }

        mapHolder.onMapReady(googleMap);

        setTrafficEnabled(trafficEnabled);
        setBuildingsEnabled(buildingsEnabled);
        setIndoorEnabled(indoorEnabled);

        // Turning the location layer on lets the map call activate on this LocationSource, which
        // is how LocationCallback's fixes reach the layer.
        setMyLocationEnabled(true);

        mapHolder.getMapControls().setMyLocationShown(true);
        // The map's own my-location button is turned off while the location dot stays shown.
        setMyLocationButtonEnabled(false);

        enableUiControls();

        if (!DeviceChecks.isAlpsN58A()) {
            adjustMyLocationButtonLayout();
        }

        // Replays a start or stop requested before the map existed, now that startTracking and
        // stopTracking can act.
        if (wantTracking) {
            startTracking();
        } else {
            stopTracking();
        }
        // Runs again now that googleMap exists; the stored preferences then override the flags
        // applied just above.
        restoreMapConfig();
        initClusterManager(); // Create a new instance of a cluster manager.

        // Started here so location arrives during the first load; onMapLoaded stops it again
        // unless tracking is on.
        if (callbacks.isLocationUpdateWanted()) {
            startMyLocationUpdating();
        }
    }

    // Moves the map's my-location button (view id 1) to the top right.
    @SuppressWarnings("WeakerAccess")
    private void adjustMyLocationButtonLayout() {
        View v = null;
        if (mapFragment != null && mapFragment.getView() != null) {
            v = mapFragment.getView().findViewById(1);
        }

        if (v != null && v.getLayoutParams() instanceof RelativeLayout.LayoutParams) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) v.getLayoutParams();
            p.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            p.setMargins(0, (int) TypedValue
                    .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 90, mapFragment.getResources().getDisplayMetrics()),
                    13, 80);
        }
    }

    /**
     * Bounds saved while the map was loading take priority over device centering; the host's
     * shouldDeferCenter can suppress centering when there are none.
     */
    @Override
    public void onMapLoaded() {
        boolean shouldDefer = callbacks.shouldDeferCenter();
        Debugger.i(TAG, "onMapLoaded: " + shouldDefer + ", " + pendingBounds);
        mapLoaded = true;

        if (pendingBounds != null) {
            mapHolder.getMapControls().animateToBounds(pendingBounds[0], pendingBounds[1],
                    pendingBounds[2], pendingBounds[3], pendingBounds[4], pendingBounds[5]);
            pendingBounds = null;
        } else if (!shouldDefer) {
            centerMap();
        }

        // This ends the updates started in onMapReady when isLocationUpdateWanted() was true,
        // unless real-time tracking is on.
        if (!tracking) {
            stopMyLocationUpdating();
        }
        callbacks.setMapLoaded(true);
    }

    public boolean isMapLoaded() {
        Debugger.i(TAG, "isMapLoaded: " + mapLoaded);
        return mapLoaded;
    }

    // Camera listener
    @Override
    public void onCameraIdle() {
        CameraPosition cp = googleMap.getCameraPosition();
        updateCameraPosition(cp);
    }

    @Override
    public boolean onMyLocationButtonClick() {
        Debugger.i(TAG,"onMyLocationButtonClick");
        return false;
    }

    @Override
    public boolean onClusterClick(Cluster<ClusterItem> cluster) {
        ClusterItem item = cluster.getItems().iterator().next();

        Debugger.i(TAG,"onClusterClick: " + cluster.getSize() + " (including " + item.getTitle() + ")");

        selectedCluster = cluster;
        clusterAdapter.setCluster(cluster);

        return false;
    }

    @Override
    public void onClusterInfoWindowClick(Cluster<ClusterItem> cluster) {
        // Only the first item is read, and only for the log line.
        ClusterItem item = cluster.getItems().iterator().next();

        Debugger.i(TAG,"onClusterInfoWindowClick: " + cluster.getSize() + " (including " + item.getTitle() + ")");

        // Shows the cluster dialog
        callbacks.onMapTypeSelected(callbacks.getClusterDialogId());
    }

    @Override
    public boolean onClusterItemClick(com.google.maps.android.clustering.ClusterItem item) {
        return onClusterItemClick((ClusterItem) item);
    }

    @Override
    public void onClusterItemInfoWindowClick(com.google.maps.android.clustering.ClusterItem item) {
        onClusterItemInfoWindowClick((ClusterItem) item);
    }

    /**
     * Records the clicked item as the target of the contact dialog.
     */
    public boolean onClusterItemClick(ClusterItem item) {
        Debugger.i(TAG, "onClusterItemClick: " + item.getTitle());

        // Click not consumed, so the default behavior (showing the info window) occurs
        selectedOverlay = item;
        return false;
    }

    public void onClusterItemInfoWindowClick(ClusterItem item) {
        Debugger.s(TAG, "onClusterItemInfoWindowClick: " + item.getTitle());

        // Shows an alert dialog when an item marker's info window is clicked.
        callbacks.onMapTypeSelected(callbacks.getContactDialogId());
    }

    @Override
    public void onClusterItemRendered(ClusterItem clusterItem, Marker marker) {
        // Only the pinned overlay's marker gets showInfoWindow() and a pan, and it becomes the selection. Every
        // other rendered marker gets hideInfoWindow().
        if (clusterItem.equals(pinnedOverlay)) {
            selectedOverlay = clusterItem;
            marker.showInfoWindow();
            mapHolder.getMapControls().moveToLatLng(marker.getPosition());
        } else {
            marker.hideInfoWindow();
        }
    }

    //
    // Private methods
    //

    private void initOverlayStores() {
        hiddenOverlays = new HashMap<>();
        overlayStore = new OverlayStore();
    }

    /**
     * Keeps an ordered list, with pinned items inserted at the front, and a key index that is
     * updated in step with it. Adding, removing and clearing are synchronized on the store;
     * repopulate and the getters are not.
     */
    private final class OverlayStore {
        private final ArrayList<ClusterItem> overlayList = new ArrayList<>();
        private final Map<ItemKey, ClusterItem> overlayIndex = new HashMap<>();

        /**
         * A new key is inserted; an existing key has its old item removed from both collections
         * first, so at most one item per key remains. Every call sets pinnedOverlay to this item
         * or to null, so only the latest fake click stays pinned. The item is pushed to the
         * cluster manager, but cluster() is not called.
         */
        synchronized void addOrReplaceOverlay(ClusterItem overlay, boolean isFakeClick) {
            ItemKey k = (overlay != null) ? new ItemKey(overlay.getId(), overlay.getTitle()) : null;
            if (k == null) {
                Debugger.w(TAG, "Failed add overlay: null");
                return;
            }

            Debugger.s(TAG, "add overlay test: " + k);
            if (!overlayIndex.containsKey(k)) {
                Debugger.s(TAG, "add overlay " + overlay.getTitle());
                if (isFakeClick) {
                    pinnedOverlay = overlay;
                    overlayList.add(0, overlay);
                } else {
                    pinnedOverlay = null;
                    overlayList.add(overlay);
                }
                overlayIndex.put(k, overlay);
            } else {
                Debugger.s(TAG, " updating item " + overlay.getTitle());
                ClusterItem oldItem = overlayIndex.get(k);
                overlayIndex.remove(k);
                overlayList.remove(oldItem);
                if (isFakeClick) {
                    pinnedOverlay = overlay;
                    overlayList.add(0, overlay);
                } else {
                    pinnedOverlay = null;
                    overlayList.add(overlay);
                }
                overlayIndex.put(k, overlay);
            }
            if (clusterManager != null) {
                clusterManager.addItem(overlay);
            }
        }

        /**
         * Re-adds each item that already has a marker, keeping pinned items pinned, then resets
         * the cluster manager to exactly overlayList and clusters it only when the projection is
         * valid.
         */
        void repopulate() {
            Debugger.i(TAG, "repopulate");
            // Iterates over a copy because addOrReplaceOverlay removes and re-inserts into
            // overlayList, which would break iteration over the live list.
            for (ClusterItem overlay : new ArrayList<>(overlayList)) {
                final Marker marker = overlay.getMarker();
                if (marker != null) {
                    Debugger.i(TAG, "repopulate: marker: " + marker.getTitle());
                    addOrReplaceOverlay(overlay, overlay == pinnedOverlay);
                }
            }

            // The manager gets the whole overlayList after clearItems(). cluster() runs only with a valid
            // projection.
            if (clusterManager != null) {
                Debugger.i(TAG, "repopulate: " + overlayList.size());
                clusterManager.clearItems();
                clusterManager.addItems(overlayList);
                if (isProjectionValid()) {
                    Debugger.i(TAG, "repopulate clusterMgr");
                    clusterManager.cluster();
                }
            }
        }

        /**
         * pinnedOverlay is compared by identity and selectedOverlay with equals. When the item is
         * found, all cluster manager items are cleared, so callers must repopulate to show the
         * rest, as hideOverlay does.
         */
        synchronized void removeOverlay(ClusterItem overlay) {
            Debugger.i(TAG, "removeOverlay: " + overlay.getTitle() + ", " + overlay);
            if (pinnedOverlay == overlay)
                pinnedOverlay = null;

            if (overlayList.contains(overlay)) {
                if (selectedOverlay != null) {
                    if (selectedOverlay.equals(overlay)) {
                        selectedOverlay = null;
                    }
                }
                overlayList.remove(overlay);
                overlayIndex.remove(new ItemKey(overlay.getId(), overlay.getTitle()));

                if (clusterManager != null) {
                    clusterManager.clearItems();
                }
            }
        }

        /**
         * The collections are emptied at once, while the manager reset and redraw are run through
         * the host activity's runOnUiThread, which posts the work when the caller is not on the UI
         * thread.
         */
        synchronized void clear() {
            Debugger.i(TAG, "clear");
            pinnedOverlay = null;
            overlayList.clear();
            overlayIndex.clear();

            if (clusterManager != null) {
                callbacks.getActivity().runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        clusterManager.clearItems();

                        if (isProjectionValid()) {
                            Debugger.i(TAG, "clear clusterMgr");
                            clusterManager.cluster();
                        }
                    }
                });
            }
        }
        /**
         * Returns the live collections, so callers see and iterate the store's current contents
         * directly.
         */
        Map<ItemKey, ClusterItem> getOverlayIndex() {
            return overlayIndex;
        }
        ArrayList<ClusterItem> getOverlayList() {
            return overlayList;
        }
    }

    /**
     * Needs googleMap and the callbacks' activity. Each call builds a new, empty manager and
     * renderer with the current threshold and clustering setting, and routes the map's idle,
     * marker and info window events through the manager to this class. Pins reach the new manager
     * only on the next repopulate.
     */
    private void initClusterManager() {
        Debugger.i(TAG, "initClusterManager: " + googleMap);
        if (googleMap != null) { // Set up standard clustering.
            this.clusterManager = new ClusterManager<>(context, googleMap);

            this.clusterRenderer = new ClusterRenderer(context, googleMap, clusterManager, this);

            this.clusterRenderer.setClusteringThresholdZoom(clusterThresholdZoom);
            this.clusterAdapter = new MarkerInfoWindowAdapter(this.callbacks.getActivity());

            setClusteringAllowed(clusteringAllowed);

            clusterManager.setRenderer(this.clusterRenderer);   // Replaces the off-shelf clustering renderer with our custom renderer.

            googleMap.setOnCameraIdleListener(this);
            googleMap.setOnMarkerClickListener(clusterManager);
            googleMap.setOnInfoWindowClickListener(clusterManager);
            googleMap.setInfoWindowAdapter(clusterManager.getMarkerManager());

            // Set some listeners to handle events on the cluster.
            clusterManager.setOnClusterClickListener(this);
            clusterManager.setOnClusterInfoWindowClickListener(this);

            // Add listeners to handle events on clusterItems
            clusterManager.setOnClusterItemClickListener(this);
            clusterManager.setOnClusterItemInfoWindowClickListener(this);

            clusterManager.getClusterMarkerCollection().setInfoWindowAdapter(clusterAdapter);
        }
    }

    /**
     * Starts and stops the provider directly, without touching tracking or wantTracking.
     */
    public void startMyLocationUpdating() {
        Debugger.i(TAG, "startMyLocationUpdating");
        locationProvider.startRealTimeTracking();
    }

    public void stopMyLocationUpdating() {
        Debugger.i(TAG, "stopMyLocationUpdating");
        locationProvider.stopRealTimeTracking();
    }

    /**
     * Both the latitude and the longitude validity bits must be set; a null fix is invalid.
     */
    private static boolean isLocationValid(LocationInfo info) {
        return (info != null)
                && (info.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE
                && (info.valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE;
    }

    /**
     * Reuses one Location object for every conversion, so each result is overwritten by the next
     * update.
     */
    private final class LocationCallback implements LocationProvider.LocationObserver {
        private final Location location = new Location("ptt");

        @Override
        public void onLocationUpdate(LocationInfo loc) {
            Debugger.i(TAG, "Got new location:" + locationActivator);
            Debugger.s(TAG, "Got new location: " + centerPending + ", " + centerOnLocation + ", " + loc.getCsvString());

            deviceLocation = loc;
            // This feeds the map's location layer only while activated. deactivate() clears
            // locationActivator.
            if (locationActivator != null) {
                locationActivator.onLocationChanged(toAndroidLocation(loc));
            }

            if (centerPending || centerOnLocation) {
                centerMap();
            }
        }

        /**
         * When the fix lacks valid coordinates, the reused object is returned with whatever it
         * held before. The optional fields are copied only when their validity bits are set, after
         * reset() clears the old values. The timestamp is cast to long before multiplying by 1000,
         * which turns seconds into Location's milliseconds without int overflow.
         */
        Location toAndroidLocation(LocationInfo loc) {
            int valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
            if (loc != null && (loc.valid & valid) == valid) {
                location.reset();

                location.setLatitude(loc.latitude  / 1e6f);
                location.setLongitude(loc.longitude / 1e6f);
                if ((loc.valid & LocationInfo.IS_VALID_ACCURACY) == LocationInfo.IS_VALID_ACCURACY) {
                    location.setAccuracy(loc.accuracy);
                }
                if ((loc.valid & LocationInfo.IS_VALID_ALTITUDE) == LocationInfo.IS_VALID_ALTITUDE) {
                    location.setAltitude(loc.altitude);
                }
                if ((loc.valid & LocationInfo.IS_VALID_HEADING) == LocationInfo.IS_VALID_HEADING) {
                    location.setBearing(loc.heading);
                }
                if ((loc.valid & LocationInfo.IS_VALID_SPEED) == LocationInfo.IS_VALID_SPEED) {
                    location.setSpeed(loc.speed / 4.0f);
                }
                location.setTime((long) loc.timestamp * 1000);
                location.setElapsedRealtimeNanos(System.nanoTime());
            }

            return location;
        }
    }
    /**
     * Formats the largest distance that MapUtils.maxDistance computes for the items.
     */
    public String getClusterDescription(Collection<ClusterItem> items) {
        return MapUtils.formatDistance(context, MapUtils.maxDistance(items));
    }

    /**
     * Turns clustering off for every pin and redraws, so the cluster's members appear as separate
     * markers.
     */
    public void decluster(Collection<ClusterItem> items) {
        Debugger.i(TAG, "decluster");
        setClusteringAllowed(false);
        populateMarkers();
    }

    /**
     * Stored for later renderers; an existing renderer also has clustering switched back on,
     * undoing decluster, and the markers are redrawn.
     */
    public void setClusteringThresholdZoom(float thresholdZoomFactor) {
        Debugger.i(TAG, "setClusteringThresholdZoom: " + thresholdZoomFactor + ", " +
                ((googleMap != null) ? googleMap.getMinZoomLevel() : -1f) + ", " +
                ((googleMap != null) ? googleMap.getMaxZoomLevel() : -1f) + ", " + clusterRenderer);
        this.clusterThresholdZoom = thresholdZoomFactor;
        if (clusterRenderer != null) {
            clusterRenderer.setClusteringAllowed(true);
            clusterRenderer.setClusteringThresholdZoom(thresholdZoomFactor);
            populateMarkers();
        }
    }

    @Override
    public void activate(com.google.android.gms.maps.LocationSource.OnLocationChangedListener activator) {
        Debugger.i(TAG, "activate: " + activator);
        locationActivator = activator;
    }

    /* Call to stop receiving location updates
     */
    @Override
    public void deactivate() {
        Debugger.i(TAG, "deactivate: " + locationActivator);
        locationActivator = null;
    }

    /**
     * Keeps its own copy of the position for getZoom and storeCameraPosition. The renderer zoom
     * and the manager's idle handling run only with a valid projection, which also means the
     * renderer created in initClusterManager exists.
     */
    private void updateCameraPosition(CameraPosition newCameraPosition) {
        if (newCameraPosition != null) {
            Debugger.s(TAG, "updateCameraPosition: pos=" + newCameraPosition + " <- "+ cameraPosition);
            // Keep a copy of the position
            cameraPosition = new CameraPosition.Builder(newCameraPosition).build();
            if (isProjectionValid()) {
                clusterRenderer.setCurrentZoom(newCameraPosition.zoom);
                clusterManager.onCameraIdle();
                callbacks.onCameraUpdated();
            }
        }
    }

    /**
     * Needs clusterManager and googleMap. Returns an empty list when the algorithm has no clusters
     * at the current zoom; in that case the device position is not added either.
     */
    private ArrayList<ClusterItem> getClusterOverlays() {
        ArrayList<ClusterItem> items = new ArrayList<>();
        final ArrayList<Cluster<ClusterItem>> clusters = new ArrayList<>(clusterManager.getAlgorithm().getClusters(googleMap.getCameraPosition().zoom));
        if (clusters.size() > 0) {
            // Largest clusters first
            Collections.sort(clusters, new Comparator() {
                @Override
                public int compare(Object a, Object b) {
                    return compareClusters((Cluster<ClusterItem>) a, ((Cluster<ClusterItem>) b));
                }
                private int compareClusters(Cluster<ClusterItem> a, Cluster<ClusterItem> b) {
                    // Sorts in descending order of size: sizes 3, 7 and 1 become 7, 3 and 1, so
                    // index 0 is the largest cluster.
                    return (b.getSize() - a.getSize());
                }
            });
            Cluster<ClusterItem> leadCluster = clusters.get(0);

            for (Cluster<ClusterItem> cluster : clusters) {
                // Only clusters whose SphericalUtil.computeDistanceBetween value against the lead cluster is at most 4.07164E06
                // are kept. The device position is admitted by the same test.
                if (SphericalUtil.computeDistanceBetween(cluster.getPosition(), leadCluster.getPosition()) <= 4.07164E06) {
                    Debugger.s(TAG, "centerOverlays: add cluster: " + cluster.getSize() + ", " +
                            cluster.getPosition());
                    items.addAll(cluster.getItems());
                }
            }
            // Let's add the device location if it's near the lead cluster
            if (BaseLocationProvider.isValid(deviceLocation)) {

                LatLng position = new LatLng(deviceLocation.latitude / 1e6f, deviceLocation.longitude / 1e6f);
                if (SphericalUtil.computeDistanceBetween(position, leadCluster.getPosition()) <= 4.07164E06) {
                    Debugger.s(TAG, "centerOverlays: add self: " + position);

                    // The device is added as a plain item with index 1, so it takes part in the
                    // bounds calculation only.
                    items.add(new ClusterItem(position, 1));
                }
            }
        }
        return items;
    }

    /**
     * Reports false with no map, with drawing disabled, or when getVisibleRegion throws
     * IllegalArgumentException, which is caught and logged.
     */
    private boolean isProjectionValid() {
        com.google.android.gms.maps.model.VisibleRegion vr = null;
        try {
            if (googleMap != null && drawingEnabled) {
                vr = googleMap.getProjection().getVisibleRegion();
            }
        } catch (IllegalArgumentException e) {
            Debugger.w(TAG, "Fail isProjectionValid: " + e);
        }
        Debugger.i(TAG, "isProjectionValid: m=" + googleMap + ", vr=" + vr + ", d=" + drawingEnabled);
        return (vr != null);
    }

    /**
     * The argument must be a Maps MapFragment; getMapAsync later delivers the map to onMapReady.
     */
    public void attachToFragment(Object fragment) {
        ((com.google.android.gms.maps.MapFragment) fragment).getMapAsync(this);
    }

    /**
     * Stored statically, so adjustMyLocationButtonLayout searches the view of the fragment created
     * most recently.
     */
    public static Object createFragment() {
        mapFragment = new MapFragmentHack();
        return mapFragment;
    }

    /**
     * The fragment type returned by createFragment; beyond the normal MapFragment detach, it
     * clears a framework field by reflection.
     */
    public static final class MapFragmentHack extends com.google.android.gms.maps.MapFragment {

        @Override
        public void onDetach() {
            Debugger.i(TAG, "onDetach: " + getActivity());

            super.onDetach();

            // After super.onDetach(), field "mChildFragmentManager" of Fragment is set to null on
            // this fragment by reflection. A missing or inaccessible field throws RuntimeException.
            try {
                Field childFragmentManager = android.app.Fragment.class.getDeclaredField("mChildFragmentManager");
                childFragmentManager.setAccessible(true);
                childFragmentManager.set(this, null);

            } catch (NoSuchFieldException e) {
                throw new RuntimeException(e);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
