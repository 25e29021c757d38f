/*
 * A cluster item whose id and title are fixed at construction; an id of zero or less makes
 * ClusterItem compare it by title instead.
 */
package com.milalia.eptt.android.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Simple cluster item that wraps id and marker title.
 */
public class SimpleClusterItem extends ClusterItem {
	private final int id;
	private final String title;
	
	public SimpleClusterItem(LatLng position, int index, int id, String title) {
		super(position, index);
		
		this.id = id;
		this.title = title;
	}
	
	@Override
	public int getId() {
		return id;
	}
	
	@Override
	public String getTitle() {
		return title;
	}
}
