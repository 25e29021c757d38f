package com.milalia.eptt.android.map;

import com.google.android.gms.maps.model.UrlTileProvider;
import com.milalia.eptt.jcommon.Debugger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Builds WMS 1.1.1 GetMap URLs for 256-pixel PNG tiles in EPSG:4326 from spherical Mercator tile
 * coordinates.
 */
public class WmsTileProvider extends UrlTileProvider {
	private static final String TAG = "CWTP";
	// half the circumference of the spherical Mercator projection, in meters
	private static final double ORIGIN = 20037508.34789244;

	private final String urlTemplate;
	
	private WmsTileProvider(String baseUrl, int tileWidth, int tileHeight) {
		super(tileWidth, tileHeight);
		
		// A base URL that already has a query gets the parameters after '&' and supplies its own
		// layers; otherwise '?' is used and layers=Imagery is added.
		if (baseUrl.contains("?")) {
			urlTemplate = baseUrl + "&service=WMS&version=1.1.1&request=GetMap&styles=&bbox=%f,%f,%f,%f&width=256&height=256&srs=EPSG:4326&format=image/png";
			Debugger.i(TAG, "use enhanced formart string with baseUrl: " + urlTemplate);
		} else {
			// Web Map Service
			urlTemplate = baseUrl + "?service=WMS&version=1.1.1&request=GetMap&styles=&bbox=%f,%f,%f,%f&width=256&height=256&srs=EPSG:4326&format=image/png&layers=Imagery";
			Debugger.i(TAG, "use standard formart string with baseUrl: " + urlTemplate);
		}
	}
	
	public static WmsTileProvider create(String baseUrl) {
		return new WmsTileProvider(baseUrl, 256, 256);
	}
	
	@Override
	public synchronized URL getTileUrl(int x, int y, int zoom) {
		double[] bbox = computeBBox(x, y, zoom);
		String url;

		// bbox holds left, right, bottom, top, so the order 0, 2, 1, 3 yields minx, miny, maxx,
		// maxy. Locale.US keeps the decimal point a '.'.
		url = String.format(Locale.US, urlTemplate, bbox[0], bbox[2], bbox[1], bbox[3]);

		Debugger.s(TAG, "getTileUrl: " + url);

		try {
			return new URL(url);

		} catch (MalformedURLException ex) {
			// Turns the checked exception into an unchecked error.
			throw new AssertionError(ex);
		}	
	}
	
	private double[] computeBBox(int x, int y, int zoom) {
		// tile size in Mercator meters at this zoom level
		double mercatorTileSize = 2 * ORIGIN / Math.pow(2, zoom);

		double[] bbox = {
				// left
				toLongitude(x * mercatorTileSize - ORIGIN),
				// right
				toLongitude((x + 1) * mercatorTileSize - ORIGIN),
				// bottom
				toLatitude(ORIGIN - (y + 1) * mercatorTileSize),
				// top
				toLatitude(ORIGIN - y * mercatorTileSize),
		};

		return bbox;
	}
	
	/**
	 * Converts a spherical Mercator y coordinate in meters to latitude in degrees.
	 */
	private double toLatitude(double lat) {
		// Equal to 2*atan(exp(pi*y/ORIGIN)) - pi/2 in degrees. For example, y=0 gives 0 and
		// y=ORIGIN gives about 85.05.
		return 180 / Math.PI * (2 * Math.atan(Math.exp(lat / ORIGIN * 180 * Math.PI / 180)) - Math.PI / 2);
	}

	/**
	 * Converts a spherical Mercator x coordinate in meters to longitude in degrees.
	 */
	private double toLongitude(double lon) {
		return lon / ORIGIN * 180;
	}
}
