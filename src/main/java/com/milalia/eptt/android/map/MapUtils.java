package com.milalia.eptt.android.map;

import com.milalia.eptt.android.R;
import android.content.Context;

import com.google.maps.android.SphericalUtil;

import java.util.Collection;

final class MapUtils {

	/**
	 * Half of the largest distance between any two of the items, rounded to two decimals.
	 */
	public static double maxDistance(Collection<ClusterItem> items) {
		double distance = 0d;
		
		if (items != null && items.size() > 0) {
			for (ClusterItem source : items) {
				for (ClusterItem other : items) {
					double d = SphericalUtil.computeDistanceBetween(source.getPosition(), other.getPosition());

					if (d > distance) {
						distance = d;
					}
				}
			}
		}
		
		// HALF of this value is the radius
		return ((double) Math.round((distance / 2.0) * 100)) / 100.0;
	}
	
	public static String formatDistance(Context context, double distance) {
		// Non-positive input gives "0". From 1000 on, the km format is used, so 1534.567 becomes
		// 1.53 with the km string.
		if (distance > 0) {
			int fmtRes = R.string.meter;
			
			if (distance >= 1000) {
				fmtRes = R.string.km;
				distance /= 1000.0;
			}
		
			distance = Math.round(distance * 100.0) / 100.0;
			return String.format(context.getString(fmtRes), Double.toString(distance)); 
		}
		
		return "0";
	}
}
