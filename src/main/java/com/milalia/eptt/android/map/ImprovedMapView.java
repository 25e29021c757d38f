/*
 * Holds a GoogleMap once the map reports ready and exposes camera and display changes through the
 * inner MapControls object. Until onMapReady delivers the map, the void control calls do nothing,
 * getZoom returns -1 and getCenter returns null. setMapType and getMapType are the exceptions,
 * because setMapType always records the type so it can be read back. Positions given as integers
 * are micro-degrees, divided by one million to get degrees.
 */
package com.milalia.eptt.android.map;

import android.content.Context;
import android.util.DisplayMetrics;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Wrapper around a GoogleMap instance that gives access to its view settings.
 */
public class ImprovedMapView implements OnMapReadyCallback {
	private static final String TAG = "IMV";

	private final Context context;
	private final MapControls mapControls;
	
	/**
	 * Null until onMapReady; each MapControls method checks it before use.
	 */
	private GoogleMap map;
	
	public ImprovedMapView(Context context) {
		Debugger.i(TAG, "ImprovedMapView: " + context);
		mapControls = new MapControls();
		this.context = context;
	}
	
	@Override
	public void onMapReady(GoogleMap googleMap) {
		Debugger.i(TAG, "onMapReady: " + googleMap);
		map = googleMap;
	}
	
	public class MapControls {
		/**
		 * Starts at 1 and keeps the last requested type even while the map is null.
		 */
		private int mapType = 1;
		
	    /**
	     * The type is kept until the map is ready, and MapViewWrapper sets it again then.
	     */
	    public void setMapType(int type) {
	        mapType = type;
	        if (ImprovedMapView.this.map != null) {
	            ImprovedMapView.this.map.setMapType(type);
	        }
	    }
	    
	    public int getMapType() {
	        return mapType;
	    }
	    
	    public void setMyLocationShown(boolean shown) {
	        if (ImprovedMapView.this.map != null) {
	            ImprovedMapView.this.map.setMyLocationEnabled(shown);
	        }
	    }
	    
	    public void setTrafficEnabled(boolean enabled) {
	        if (ImprovedMapView.this.map != null) {
	            ImprovedMapView.this.map.getUiSettings().a(enabled);
	        }
	    }
	    
	    public int getZoom() {
	    	return ImprovedMapView.this.map != null ? map.d() : -1;
	    }
	    
	    public void setZoom(int zoom) {
	        if (ImprovedMapView.this.map != null) {
	            ImprovedMapView.this.map.a(zoom);
	        }
	    }
	    
	    public void moveToMicro(int latMicro, int lonMicro) {
	        if (ImprovedMapView.this.map != null) {
	            // Example: latMicro 52500000 becomes 52.5 degrees; the division is done in float
	            // before the LatLng is built.
	            animateTo(CameraUpdateFactory.newLatLng(new LatLng(latMicro / 1e6f, lonMicro / 1e6f)));
	        }
	    }
	    
	    public void moveToLatLng(LatLng location) {
	        if (ImprovedMapView.this.map != null && location != null) {
	            animateTo(CameraUpdateFactory.newLatLng(location));
	        }
	    }
	    
	    /**
	     * An IllegalStateException from the animation is logged and swallowed, so callers never
	     * see it.
	     */
	    public void animateTo(CameraUpdate update) {
	    	synchronized (this) {
	    		if (ImprovedMapView.this.map != null && update != null) {
	    			synchronized (this) {
	    				try {
	    					ImprovedMapView.this.map.animateCamera(update);
	    				} catch (IllegalStateException e) {
	    					Debugger.w(TAG, "Fail animateTo: " + update + ", " + e);
	    					Debugger.exception((e));
	    				}
	    			}
	    		}
	    	}
	    }

	    public void animateToBounds(int latMicro, int lonMicro, int latMicro1, int lonMicro1, int latMicro2, int lonMicro2) {
	        if (ImprovedMapView.this.map != null) {
	            // First animates to the first point. Then it starts a second animation that fits a
	            // box around the other two points, with 10 pixels of padding.
	            animateTo(CameraUpdateFactory.newLatLng(new LatLng(latMicro / 1e6f, lonMicro / 1e6f)));
	            
	            if (ImprovedMapView.this.map != null) {
	            	synchronized (this) {
	            		try {
	            			ImprovedMapView.this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder()
	            							.include(new LatLng(latMicro1 / 1e6f, lonMicro1 / 1e6f))
	            							.include(new LatLng(latMicro2 / 1e6f, lonMicro2 / 1e6f))
	            							.build(),
	            					10));
	            		} catch (IllegalStateException e) {
	            			// The retry passes the display's full width and height as the map size
	            			// instead of relying on the map's own layout; an exception from this
	            			// retry is not caught.
	            			final DisplayMetrics dm = ImprovedMapView.this.context.getResources().getDisplayMetrics();
	            			final int mapWidth = dm.widthPixels;
	            			final int mapHeight = dm.heightPixels;
	            			Debugger.w(TAG, "Fail animateToBounds: " + mapWidth + ", " + mapHeight + ", " + e);
	            			Debugger.exception(e);
	            			
	            			ImprovedMapView.this.map.animateCamera(CameraUpdateFactory.newLatLngBounds(new LatLngBounds.Builder()
	            							.include(new LatLng(latMicro1 / 1e6f, lonMicro1 / 1e6f))
	            							.include(new LatLng(latMicro2 / 1e6f, lonMicro2 / 1e6f))
	            							.build(),
	            					mapWidth,
	            					mapHeight,
	            					10));
	            		}
	            	}
	            }
	        }
	    }
	    
	    public LatLng getCenter() {
	        return getCameraTarget();
	    }
	}
	
	public MapControls getMapControls() {
		return mapControls;
	}
	
	/**
	 * Returns null when the map is not ready or has no camera position.
	 */
	private LatLng getCameraTarget() {
		// if map is null, simply return null
		final CameraPosition camPos = map != null ? map.getCameraPosition() : null; 
        return camPos != null ? camPos.target : null;
    }
}
