/*
 * Draws map markers for ClusterItem objects through the clustering library's default renderer. A
 * single item's icon comes from a table keyed by the item's index. A cluster marker is titled with
 * its size, position and member titles. Items cluster only while clustering is allowed, the
 * current zoom is at or below the threshold zoom, and the base renderer also agrees. Zoom and the
 * clustering switch are plain fields set from outside; the renderer never reads the zoom from the
 * map itself.
 */
package com.milalia.eptt.android.map;

import com.milalia.eptt.android.R;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.milalia.eptt.jcommon.Debugger;

import java.util.HashMap;
import java.util.Map;

class ClusterRenderer extends DefaultClusterRenderer<ClusterItem> {
	private static final String TAG = "MOIR";

	private final MarkerRenderedListener renderedListener;
	/**
	 * Both zooms start at 16, so until a setter is called items may cluster, subject to the base
	 * renderer's own rule.
	 */
	private float clusteringThresholdZoom = 16f;
	/**
	 * Must be kept current by the caller; for example, a current zoom of 17 against a threshold of
	 * 16 makes every item render alone.
	 */
	private float currentZoom = 16f;
	private boolean clusteringAllowed;
	/**
	 * Filled once in initIcons with keys 0 to 9.
	 */
	private Map<Integer, BitmapDescriptor> markerIcons;
	
	public ClusterRenderer(Context context, GoogleMap map, ClusterManager<ClusterItem> clusterManager, MarkerRenderedListener renderedListener) {
		super(context, map, clusterManager);
		this.renderedListener = renderedListener;
		this.clusteringAllowed = true;
		
		initIcons();
	}
	
	public void setClusteringAllowed(boolean clusteringAllowed) {
		Debugger.i(TAG, "setClusteringAllowed: " + clusteringAllowed);
		this.clusteringAllowed = clusteringAllowed;
	}
	
	public void setClusteringThresholdZoom(float clusteringThresholdZoom) {
		Debugger.i(TAG, "setClusteringThresholdZoom: " + clusteringThresholdZoom);
		this.clusteringThresholdZoom = clusteringThresholdZoom;
	}
	
    public void setCurrentZoom(float currentZoom) {
		this.currentZoom = currentZoom;
	}
    
	@Override
	protected void onBeforeClusterItemRendered(ClusterItem item, MarkerOptions markerOptions) {
		// Indexes above 9 are capped to 9, so every such item gets the last icon in the table.
		int idx = item.index;
		
		if (idx > 9) {
			idx = 9;
		}
        
		markerOptions.icon(markerIcons.get(idx))
			.snippet(item.getSnippet())
			.title(item.getTitle());
		
		super.onBeforeClusterItemRendered(item, markerOptions);
	}
	
	@Override
	protected void onClusterItemRendered(ClusterItem item, Marker marker) {
		// The listener is told about the new marker before the base class callback runs.
		this.renderedListener.onClusterItemRendered(item, marker);
		super.onClusterItemRendered(item, marker);
	}
	
	@Override
	protected void onBeforeClusterRendered(Cluster<ClusterItem> cluster, MarkerOptions markerOptions) {
		// Each title is followed by a comma until the running count reaches cluster.getSize(), where a
		// semicolon ends the list. With no cluster, the text is "Cluster: empty".
		String empty = "Cluster: empty";
		String names = "";
		
		if (cluster != null) {
			LatLng loc = cluster.getPosition();
			empty = "cluster: size=" + cluster.getSize() + "; loc=(" + loc.latitude + "," + loc.longitude + ")";
			int idx = 0;
	        names += "; names=";
			
			for (ClusterItem item : cluster.getItems()) {
				// Example: three items titled A, B and C give "; names=A,B,C;". A null title is
				// written as the text null by string concatenation.
				names += item.getTitle() + (++idx < cluster.getSize() ? "," : ";");
			}
		}
		
		markerOptions.title(empty + names);
		super.onBeforeClusterRendered(cluster, markerOptions);
	}
	
	@Override
	protected boolean shouldRenderAsCluster(Cluster<ClusterItem> cluster) {
		Debugger.i(TAG, "shouldRenderAsCluster: " + clusteringAllowed + ", " + currentZoom + ", " + clusteringThresholdZoom);
		// Short-circuits, so the base rule is consulted only when clustering is allowed and the
		// zoom permits it.
		return clusteringAllowed && currentZoom <= clusteringThresholdZoom && super.shouldRenderAsCluster(cluster);
	}
	
    @SuppressLint("UseSparseArrays")
	private void initIcons() {
    	// Receives hue, saturation and value from colorToHSV; only the hue is passed on to
    	// defaultMarker.
    	float[] hsv = {0f, 0f, 0f};
    	
    	BitmapDescriptor activeIcon_idle = BitmapDescriptorFactory.defaultMarker(120f);
        BitmapDescriptor noninvite_active = BitmapDescriptorFactory.defaultMarker(0f);
        BitmapDescriptor queuedActiveIcon_active = BitmapDescriptorFactory.defaultMarker(270f);
        Color.colorToHSV(Color.GRAY, hsv);
        BitmapDescriptor standbyActiveIcon_active = BitmapDescriptorFactory.defaultMarker(hsv[0]);
        BitmapDescriptor dndNoCallIcon = BitmapDescriptorFactory.fromResource(R.drawable.dnd_marker_40);
        
        // marker icon for each item index
        markerIcons = new HashMap<Integer, BitmapDescriptor>(19);
        // Several indexes share a descriptor: 1, 4 and 6 get the hue 120 marker, 2, 7 and 8 the
        // hue 0 marker, and 3 and 5 the drawable resource.
        markerIcons.put(0, standbyActiveIcon_active);
        markerIcons.put(1, activeIcon_idle);
        markerIcons.put(2, noninvite_active);
        markerIcons.put(3, dndNoCallIcon);
        markerIcons.put(4, activeIcon_idle);
        markerIcons.put(5, dndNoCallIcon);
        markerIcons.put(6, activeIcon_idle);
        markerIcons.put(7, noninvite_active);
        markerIcons.put(8, noninvite_active);
        markerIcons.put(9, queuedActiveIcon_active);
	}
    
    /**
     * Implemented by the renderer's owner to learn which marker was created for which item.
     */
    public interface MarkerRenderedListener {
    	public void onClusterItemRendered(ClusterItem item, Marker marker);
    }
}
