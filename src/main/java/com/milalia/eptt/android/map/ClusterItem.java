package com.milalia.eptt.android.map;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

/**
 * Base map item; subclasses supply the id and title. A positive id identifies the item, and
 * otherwise the title does.
 */
public class ClusterItem implements com.google.maps.android.clustering.ClusterItem, Comparable {
	private final LatLng position;
	private int rank;
	public int index;
	private Marker marker;
	
	@Override
	public int compareTo(Object compareTo) {
		// Any argument that is not a ClusterItem throws ClassCastException.
		return compareWithItem((ClusterItem) compareTo);
	}
	
	@Override
	public boolean equals(Object other) {
		boolean result = other instanceof ClusterItem;
		
		if (result) {
			ClusterItem otherCi = (ClusterItem) other;
			
			// This item's id decides the path. Without a positive id the other item's title is
			// dereferenced, so it must be non-null here.
			if (getId() > 0) {
				result = getId() == otherCi.getId();
			} else {
				result = otherCi.getTitle().equals(getTitle());
			}
		}
		
		return result;
	}
	
	/** Compares by id when the other item has one, otherwise by title **/
	public int compareWithItem(ClusterItem other) {
		if (other == null) {
			throw new NullPointerException();
		}
		
		int result;
		
		// Unlike equals, this checks the other item's id. A null own title always sorts first
		// (-1); titles compare ignoring case.
		if (other.getId() > 0) {
			result = Integer.compare(getId(), other.getId());
			
		} else {
			result = getTitle() != null ? getTitle().compareToIgnoreCase(other.getTitle()) : -1;
		}
		
		return result;
	}
	
	public ClusterItem(LatLng position, int index) {
		this.position = position;
		setIndex(index);
	}
	
	@Override
	public LatLng a() {
		return position;
	}
	
	public void setRank(int rank) {
		this.rank = rank;
	}
	
	public int getRank() {
		return rank;
	}
	
	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
	
	@Override
	public String c() {
		return null;
	}
	
	@Override
	public String b() {
		return getTitle();
	}
	
	public int getId() {
		// The defaults -1 and null mean no id and no title.
		return -1;
	}
	
	public String getTitle() {
		return null;
	}
	
	public Marker getMarker() {
		return marker;
	}
}
