/* Stand-in for the maps library's CameraUpdate: the camera position it gives a map. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

import java.util.function.Function;

public final class CameraUpdate {
    final Function<GoogleMap, CameraPosition> apply;

    CameraUpdate(Function<GoogleMap, CameraPosition> apply) {
        this.apply = apply;
    }
}
