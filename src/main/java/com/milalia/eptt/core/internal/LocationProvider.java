package com.milalia.eptt.core.internal;

import com.milalia.eptt.core.common.LocationInfo;

/**
 * A generic location feature. Returns the most recent location information.
 */
public interface LocationProvider {
	/**
	 * An Observer which can be registered and receive notifications when the
	 * location is updated.
	 */
	interface LocationObserver {
		/**
		 * Called with each new location, for every observer added through addListener.
		 */
		void onLocationChanged(LocationInfo locationInfo);
	}

	/**
	 * Obtain the most recent location.
	 */
	LocationInfo getLocation(boolean freshFix);

	/**
	 * Add an observer to be notified when location updated.
	 */
	void addListener(LocationObserver locationObserver);

	boolean isProviderActive(int minUpdateFrequency);

	boolean isGpsEnabled();

	boolean isNetworkEnabled();
}
