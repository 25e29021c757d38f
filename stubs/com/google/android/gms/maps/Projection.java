/* Stand-in for the maps library's Projection: it gives the visible region. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final VisibleRegion visibleRegion;

    Projection(VisibleRegion visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    /** visible region */
    public VisibleRegion getVisibleRegion() {
        return visibleRegion;
    }
}
