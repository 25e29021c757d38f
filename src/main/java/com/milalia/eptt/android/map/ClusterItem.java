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
			
			// Items with a positive id match by id; items without one match by title, which
			// may be null.
			if (getId() > 0) {
				result = getId() == otherCi.getId();
			} else {
				result = otherCi.getId() <= 0 && (getTitle() == null ? otherCi.getTitle() == null : getTitle().equals(otherCi.getTitle()));
			}
		}
		
		return result;
	}
	
	@Override
	public int hashCode() {
		if (getId() > 0) {
			return getId();
		}
		return getTitle() == null ? 0 : getTitle().hashCode();
	}
	
	/** Compares by id when either item has one, otherwise by title **/
	public int compareWithItem(ClusterItem other) {
		if (other == null) {
			throw new NullPointerException();
		}
		
		int result;
		
		// Items without a positive id sort before those with one. A null title sorts first;
		// titles compare ignoring case.
		if (getId() > 0 || other.getId() > 0) {
			result = Integer.compare(Math.max(getId(), 0), Math.max(other.getId(), 0));
			
		} else if (getTitle() == null) {
			result = other.getTitle() == null ? 0 : -1;
		} else {
			result = other.getTitle() == null ? 1 : getTitle().compareToIgnoreCase(other.getTitle());
		}
		
		return result;
	}
	
	public ClusterItem(LatLng position, int index) {
		this.position = position;
		setIndex(index);
	}
	
	@Override
	public LatLng getPosition() {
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
	public String getSnippet() {
		return null;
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
