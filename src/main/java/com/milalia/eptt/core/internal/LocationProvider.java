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
		 * Called with each new location, for the observer set through setObserver.
		 */
		void onLocationUpdate(LocationInfo locationInfo);
	}

	/**
	 * Obtain the most recent location.
	 */
	LocationInfo getCurrentLocation(boolean freshFix);

	/**
	 * Set the observer to be notified when location updated; null clears it.
	 */
	void setObserver(LocationObserver locationObserver);

	/**
	 * Ask for a fresh location; it comes to the observer.
	 */
	boolean updateCurrentLocation();

	/**
	 * Push locations to the observer every samplePeriod seconds.
	 */
	boolean startTracking(int samplePeriod);

	boolean stopTracking();
}
