/* Stand-in for the maps utility library's Cluster: position a, items b, size c. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface Cluster<T extends ClusterItem> {
    LatLng a();

    Collection<T> b();

    int c();
}
