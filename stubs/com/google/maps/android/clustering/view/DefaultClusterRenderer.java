/*
 * Stand-in for the maps utility library's DefaultClusterRenderer: it draws each cluster as one
 * marker when shouldRenderAsCluster says so (two items or more), else each of its items as a marker, through the
 * hooks a subclass overrides.
 */
package com.google.maps.android.clustering.view;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class DefaultClusterRenderer<T extends ClusterItem> {
    private final GoogleMap map;
    private final Map<Marker, T> itemMarkers = new HashMap<>();
    private final Map<Marker, Cluster<T>> clusterMarkers = new HashMap<>();

    public DefaultClusterRenderer(Context context, GoogleMap map, ClusterManager<T> clusterManager) {
        this.map = map;
    }

    /** before an item's marker is added */
    protected void onBeforeClusterItemRendered(T item, MarkerOptions markerOptions) {
    }

    /** after an item's marker is added */
    protected void onClusterItemRendered(T item, Marker marker) {
    }

    /** before a cluster's marker is added */
    protected void onBeforeClusterRendered(Cluster<T> cluster, MarkerOptions markerOptions) {
    }

    /** should the cluster be drawn as one marker */
    protected boolean shouldRenderAsCluster(Cluster<T> cluster) {
        return cluster.getSize() > 1;
    }

    /** replaces the markers drawn before with the clusters' */
    public void render(Set<? extends Cluster<T>> clusters) {
        for (Marker marker : itemMarkers.keySet()) {
            marker.remove();
        }
        for (Marker marker : clusterMarkers.keySet()) {
            marker.remove();
        }
        itemMarkers.clear();
        clusterMarkers.clear();
        for (Cluster<T> cluster : clusters) {
            if (shouldRenderAsCluster(cluster)) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                onBeforeClusterRendered(cluster, options);
                clusterMarkers.put(map.addMarker(options), cluster);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    onBeforeClusterItemRendered(item, options);
                    Marker marker = map.addMarker(options);
                    itemMarkers.put(marker, item);
                    onClusterItemRendered(item, marker);
                }
            }
        }
    }

    public Cluster<T> getCluster(Marker marker) {
        return clusterMarkers.get(marker);
    }

    public T getClusterItem(Marker marker) {
        return itemMarkers.get(marker);
    }
}
