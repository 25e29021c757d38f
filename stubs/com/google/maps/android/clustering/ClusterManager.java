/*
 * Stand-in for the maps utility library's ClusterManager: it keeps the items, groups them by
 * distance for a zoom (getAlgorithm), has its renderer draw the groups as markers on the map (cluster), and hands
 * marker and info-window clicks on to the cluster and item listeners.
 */
package com.google.maps.android.clustering;

import android.content.Context;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Everything runs on the calling thread and the renderer puts markers straight onto the map; the
 * library clusters in the background and files its markers in MarkerManager collections.
 */
public class ClusterManager<T extends ClusterItem> implements GoogleMap.OnCameraIdleListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener {
    /** items closer than this many pixels on screen are grouped */
    private static final double CLUSTER_DISTANCE_PX = 100d;

    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private final Algorithm algorithm = new Algorithm();
    private final MarkerCollection clusterMarkers = new MarkerCollection();
    private final MarkerCollection itemMarkers = new MarkerCollection();
    private final GoogleMap.InfoWindowAdapter markerManager = new GoogleMap.InfoWindowAdapter() {
        @Override
        public View getInfoWindow(Marker marker) {
            GoogleMap.InfoWindowAdapter adapter = collectionOf(marker).adapter;
            return adapter != null ? adapter.getInfoWindow(marker) : null;
        }

        @Override
        public View getInfoContents(Marker marker) {
            GoogleMap.InfoWindowAdapter adapter = collectionOf(marker).adapter;
            return adapter != null ? adapter.getInfoContents(marker) : null;
        }
    };
    private DefaultClusterRenderer<T> renderer;
    private OnClusterClickListener<T> clusterClickListener;
    private OnClusterInfoWindowClickListener<T> clusterInfoWindowClickListener;
    private OnClusterItemClickListener<T> itemClickListener;
    private OnClusterItemInfoWindowClickListener<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /** add an item; an equal one is replaced */
    public void addItem(T item) {
        int i = items.indexOf(item);
        if (i >= 0) {
            items.set(i, item);
        } else {
            items.add(item);
        }
    }

    /** add the items */
    public void addItems(Collection<T> items) {
        for (T item : items) {
            addItem(item);
        }
    }

    /** clear the items */
    public void clearItems() {
        items.clear();
    }

    /** cluster the items at the camera's zoom and draw them */
    public void cluster() {
        renderer.render(algorithm.getClusters(map.getCameraPosition().zoom));
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        // Unlike the library, which clusters again with the new renderer, this leaves the map
        // without cluster markers until cluster is called.
        this.renderer.render(new LinkedHashSet<Cluster<T>>());
        this.renderer = renderer;
    }

    /** the cluster markers */
    public MarkerCollection getClusterMarkerCollection() {
        return clusterMarkers;
    }

    /** the marker manager: the info windows of both collections */
    public GoogleMap.InfoWindowAdapter getMarkerManager() {
        // Returns only an info-window adapter, where the library returns a MarkerManager.
        return markerManager;
    }

    /** the clustering algorithm */
    public Algorithm getAlgorithm() {
        return algorithm;
    }

    public void setOnClusterClickListener(OnClusterClickListener<T> listener) {
        clusterClickListener = listener;
    }

    public void setOnClusterInfoWindowClickListener(OnClusterInfoWindowClickListener<T> listener) {
        clusterInfoWindowClickListener = listener;
    }

    public void setOnClusterItemClickListener(OnClusterItemClickListener<T> listener) {
        itemClickListener = listener;
    }

    public void setOnClusterItemInfoWindowClickListener(OnClusterItemInfoWindowClickListener<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    /** camera idle: cluster again for the new zoom */
    @Override
    public void onCameraIdle() {
        // Reclusters on every idle camera, where the library's default algorithm does so only when
        // the zoom has changed.
        cluster();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.onClusterClick(cluster);
        }
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.onClusterItemClick(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        T item = renderer.getClusterItem(marker);
        if (cluster != null && clusterInfoWindowClickListener != null) {
            clusterInfoWindowClickListener.onClusterInfoWindowClick(cluster);
        } else if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.onClusterItemInfoWindowClick(item);
        }
    }

    private MarkerCollection collectionOf(Marker marker) {
        return renderer.getCluster(marker) != null ? clusterMarkers : itemMarkers;
    }

    /** groups the items by distance: each group holds the items near its first one */
    public class Algorithm {
        /**
         * Greedy circles of 100 screen pixels around each first remaining item; the library
         * searches a square of that size at the zoom rounded down and moves items to their nearest
         * cluster.
         */
        public Set<Cluster<T>> getClusters(float zoom) {
            Set<Cluster<T>> clusters = new LinkedHashSet<>();
            List<T> left = new ArrayList<>(items);
            while (!left.isEmpty()) {
                T first = left.remove(0);
                LatLng center = first.getPosition();
                double metresPerPixel = 2 * Math.PI * 6371009d * Math.cos(Math.toRadians(center.latitude)) / (256d * Math.pow(2, zoom));
                List<T> members = new ArrayList<>();
                members.add(first);
                for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                    T item = it.next();
                    if (SphericalUtil.computeDistanceBetween(center, item.getPosition()) <= CLUSTER_DISTANCE_PX * metresPerPixel) {
                        members.add(item);
                        it.remove();
                    }
                }
                clusters.add(new StaticCluster<>(center, members));
            }
            return clusters;
        }
    }

    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
        private final LatLng position;
        private final List<T> members;

        StaticCluster(LatLng position, List<T> members) {
            this.position = position;
            this.members = members;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return members;
        }

        @Override
        public int getSize() {
            return members.size();
        }
    }

    /** a set of markers with its own info-window adapter */
    public static final class MarkerCollection {
        /**
         * Holds only the adapter; the renderer here never adds markers to these collections.
         */
        private GoogleMap.InfoWindowAdapter adapter;

        public void setInfoWindowAdapter(GoogleMap.InfoWindowAdapter adapter) {
            this.adapter = adapter;
        }
    }

    /** cluster click */
    public interface OnClusterClickListener<T extends ClusterItem> {
        boolean onClusterClick(Cluster<T> cluster);
    }

    /** cluster info-window click */
    public interface OnClusterInfoWindowClickListener<T extends ClusterItem> {
        void onClusterInfoWindowClick(Cluster<T> cluster);
    }

    /** item click */
    public interface OnClusterItemClickListener<T extends ClusterItem> {
        boolean onClusterItemClick(T item);
    }

    /** item info-window click */
    public interface OnClusterItemInfoWindowClickListener<T extends ClusterItem> {
        void onClusterItemInfoWindowClick(T item);
    }
}
