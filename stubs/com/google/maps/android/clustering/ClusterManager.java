/*
 * Stand-in for the maps utility library's ClusterManager: it keeps the items, groups them by
 * distance for a zoom (e), has its renderer draw the groups as markers on the map (g), and hands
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
    private b<T> clusterClickListener;
    private c_2<T> clusterInfoWindowClickListener;
    private d<T> itemClickListener;
    private e<T> itemInfoWindowClickListener;

    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
        this.renderer = new DefaultClusterRenderer<>(context, map, this);
    }

    /** add an item; an equal one is replaced */
    public void a(T item) {
        int i = items.indexOf(item);
        if (i >= 0) {
            items.set(i, item);
        } else {
            items.add(item);
        }
    }

    /** add the items */
    public void a(Collection<T> items) {
        for (T item : items) {
            a(item);
        }
    }

    /** clear the items */
    public void f() {
        items.clear();
    }

    /** cluster the items at the camera's zoom and draw them */
    public void g() {
        renderer.render(algorithm.a(map.getCameraPosition().zoom));
    }

    public void a(DefaultClusterRenderer<T> renderer) {
        this.renderer.render(new LinkedHashSet<Cluster<T>>());
        this.renderer = renderer;
    }

    /** the cluster markers */
    public MarkerCollection c() {
        return clusterMarkers;
    }

    /** the marker manager: the info windows of both collections */
    public GoogleMap.InfoWindowAdapter d() {
        return markerManager;
    }

    /** the clustering algorithm */
    public Algorithm e() {
        return algorithm;
    }

    public void a(b<T> listener) {
        clusterClickListener = listener;
    }

    public void a(c_2<T> listener) {
        clusterInfoWindowClickListener = listener;
    }

    public void a(d<T> listener) {
        itemClickListener = listener;
    }

    public void a(e<T> listener) {
        itemInfoWindowClickListener = listener;
    }

    /** camera idle: cluster again for the new zoom */
    @Override
    public void onCameraIdle() {
        g();
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        if (cluster != null) {
            return clusterClickListener != null && clusterClickListener.a(cluster);
        }
        T item = renderer.getClusterItem(marker);
        return item != null && itemClickListener != null && itemClickListener.a(item);
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        Cluster<T> cluster = renderer.getCluster(marker);
        T item = renderer.getClusterItem(marker);
        if (cluster != null && clusterInfoWindowClickListener != null) {
            clusterInfoWindowClickListener.b(cluster);
        } else if (item != null && itemInfoWindowClickListener != null) {
            itemInfoWindowClickListener.b(item);
        }
    }

    private MarkerCollection collectionOf(Marker marker) {
        return renderer.getCluster(marker) != null ? clusterMarkers : itemMarkers;
    }

    /** groups the items by distance: each group holds the items near its first one */
    public class Algorithm {
        public Set<Cluster<T>> a(float zoom) {
            Set<Cluster<T>> clusters = new LinkedHashSet<>();
            List<T> left = new ArrayList<>(items);
            while (!left.isEmpty()) {
                T first = left.remove(0);
                LatLng center = first.a();
                double metresPerPixel = 2 * Math.PI * 6371009d * Math.cos(Math.toRadians(center.latitude)) / (256d * Math.pow(2, zoom));
                List<T> members = new ArrayList<>();
                members.add(first);
                for (Iterator<T> it = left.iterator(); it.hasNext(); ) {
                    T item = it.next();
                    if (SphericalUtil.b(center, item.a()) <= CLUSTER_DISTANCE_PX * metresPerPixel) {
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
        public LatLng a() {
            return position;
        }

        @Override
        public Collection<T> b() {
            return members;
        }

        @Override
        public int c() {
            return members.size();
        }
    }

    /** a set of markers with its own info-window adapter */
    public static final class MarkerCollection {
        private GoogleMap.InfoWindowAdapter adapter;

        public void a(GoogleMap.InfoWindowAdapter adapter) {
            this.adapter = adapter;
        }
    }

    /** cluster click */
    public interface b<T extends ClusterItem> {
        boolean a(Cluster<T> cluster);
    }

    /** cluster info-window click */
    public interface c_2<T extends ClusterItem> {
        void b(Cluster<T> cluster);
    }

    /** item click */
    public interface d<T extends ClusterItem> {
        boolean a(T item);
    }

    /** item info-window click */
    public interface e<T extends ClusterItem> {
        void b(T item);
    }
}
