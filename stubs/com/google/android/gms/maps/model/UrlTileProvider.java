/*
 * Stand-in for the maps library's UrlTileProvider: tiles of the given size, found at the URL getTileUrl
 * gives for x, y and zoom. There is no renderer here, so no tile is fetched.
 */
package com.google.android.gms.maps.model;

import java.net.URL;

public abstract class UrlTileProvider {
    public final int width;
    public final int height;

    public UrlTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /** the URL of the tile */
    public abstract URL getTileUrl(int x, int y, int zoom);
}
