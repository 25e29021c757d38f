/*
 * Builds the info window body for a marker from the cluster last passed to setCluster, without
 * looking at the marker itself. The text is a formatted string resource filled with the cluster
 * size and the formatted half of the largest distance between the cluster's items. With no cluster
 * set, null is returned.
 */
package com.milalia.eptt.android.map;

import com.milalia.eptt.android.R;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.clustering.Cluster;
import com.milalia.eptt.jcommon.Debugger;

class MarkerInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
	private static final String TAG = "CIWA";

	private final Activity activity;
	/**
	 * Stays set until replaced, so every marker's window shows this cluster until setCluster is
	 * called again.
	 */
	private Cluster<ClusterItem> clusterInfoSource;
	
	public MarkerInfoWindowAdapter(Activity activity) {
		this.activity = activity;
	}
	
	@Override
	public View getInfoContents(Marker marker) {
		Debugger.i(TAG, "getInfoContents: " + marker + ", " + clusterInfoSource);
		
		TextView tv = null;
		
		if(clusterInfoSource != null) {
			String text = String.format(activity.getString(R.string.cluster_info_contents), clusterInfoSource.getSize(), MapUtils.formatDistance(activity, MapUtils.maxDistance(clusterInfoSource.getItems())));
			Debugger.i(TAG, "getInfoContents: marker: " + marker + ", " + text);
			TextView tvx = new TextView(activity);
			tvx.setTypeface(null, Typeface.BOLD);
			tvx.setTextColor(Color.BLACK);
			tvx.setText(text);
			tv = tvx;
		}

		return tv;
	}

	/**
	 * Sets the cluster whose info is shown in the info window.
	 */
	public void setCluster(Cluster<ClusterItem> cluster) {
		this.clusterInfoSource = cluster;
	}
	
	@Override
	public View getInfoWindow(Marker marker) {
		// Returning null makes the map draw its default frame around the view from
		// getInfoContents.
		return null;
	}
}
