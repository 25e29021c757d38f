/* Stand-in for the maps library's TileOverlayOptions (shrunk name h): the tile provider of an overlay. */
package com.google.android.gms.maps.model;

public final class h {
    private UrlTileProvider tileProvider;

    /** tile provider */
    public h a(UrlTileProvider tileProvider) {
        this.tileProvider = tileProvider;
        return this;
    }

    public UrlTileProvider getTileProvider() {
        return tileProvider;
    }
}
