/* Stand-in for the maps utility library's ClusterItem: position a, title b, snippet c. */
package com.google.maps.android.clustering;

import com.google.android.gms.maps.model.LatLng;

public interface ClusterItem {
    LatLng a();

    String b();

    String c();
}
