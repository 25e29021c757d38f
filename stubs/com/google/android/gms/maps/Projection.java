/* Stand-in for the maps library's Projection: a gives the visible region. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.k;

public final class Projection {
    private final k visibleRegion;

    Projection(k visibleRegion) {
        this.visibleRegion = visibleRegion;
    }

    /** visible region */
    public k a() {
        return visibleRegion;
    }
}
