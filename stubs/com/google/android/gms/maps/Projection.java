/* Stand-in for the maps library's Projection: it gives the visible region. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.k;

public final class Projection {
    private final k visibleRegion;

    Projection(k visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    /** visible region */
    public k getVisibleRegion() {
        return visibleRegion;
    }
}
