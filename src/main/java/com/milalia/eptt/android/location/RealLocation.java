/*
 * Supplies device locations from the platform LocationManager to the shared provider base class.
 * Starting updates marks the provider running and refreshes service state. It then seeds
 * lastLocation from the last known GPS fix, or from the network fix if GPS has none. Finally it
 * registers one listener with each enabled provider at zero interval and zero distance. The inner
 * listener hands each fix to useNewLocation, and a location timeout tears everything down and sets
 * it up again. Stopping unregisters the listener and clears the manager, so the next start looks
 * the manager up afresh.
 */
package com.milalia.eptt.android.location;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

public class RealLocation extends BaseLocationProvider {
	private static final String TAG = "AOSPL";

	/**
	 * Looked up lazily in activateLocationUpdating and set back to null by stopLocationUpdates, so
	 * it is null before the first start and after every stop.
	 */
	private LocationManager locationManager = null;
	/**
	 * One listener instance is registered with both providers, so the single removeUpdates call in
	 * stopLocationUpdates unregisters it from both.
	 */
	private LocationUpdateListener locationListener = new LocationUpdateListener();
	
	public RealLocation(Context context, TimerScheduler timerScheduler) {
		super(context, timerScheduler);
		Debugger.i(TAG, "RealLocation init");
	}
	
	/**
	 * Only checks that the location system service exists; it does not check whether any provider
	 * is enabled.
	 */
	public static boolean isAvailable(Context context) {
		LocationManager locMgr = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locMgr != null;
	}
	
	@Override
	public boolean isAvailable(Object params) { return false; }
	@Override
	public int getAvailabilityCode(Object params) { return -1; }
	@Override
	public void resolveAvailability(Object params, Activity activity, int code) throws IntentSender.SendIntentException {}
	
	@Override
	public void resetLocation() {}
	
	@Override
	public void release() { Debugger.i(TAG, "reconnect"); }
	
	@Override
	public void connect() {
		stopped = false;
	}
	
	@Override
	public void disconnect() {
		stopped = false;
	}

	/**
	 * Fills lastLocation only while it is still null, so a fix already held is never replaced
	 * here; an exception from either provider is logged and treated as no fix.
	 */
	private void activateLocationUpdating() {
		if(locationManager == null) {
			locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		}
		
		if(locationManager != null && lastLocation == null) {
			try {
				lastLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				
			} catch (Exception e) {
				Debugger.e(TAG, "exception getting last known location from GPS_PROVIDER", e);
			}
			
			// if gps provides a null last location then try the network provider
			if(lastLocation == null) {
				try {
					lastLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				} catch (Exception e2) {
					Debugger.e(TAG, "exception getting last known location from NETWORK_PROVIDER", e2);
				}
			}
		}
	}

	@Override
	protected void startLocationUpdates() {
		Debugger.i(TAG, "activateLocationUpdating");
		stopped = false;
		updateServiceState();
		activateLocationUpdating();
		
		// Each provider has its own try block, so a failure on the network provider still lets GPS
		// be registered; a provider that is disabled now is skipped and can be added later by
		// onProviderEnabled.
		if(locationManager != null) {
			try {
				if(locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0L, 0.0f, locationListener);
				} else {
					Debugger.i(TAG, "network provider disabled");
				}
			} catch (Exception e) {
				Debugger.e(TAG, "exception enabling NETWORK_PROVIDER", e);
			}
	
			try {
				if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0L, 0.0f, locationListener);
				} else {
					Debugger.i(TAG, "GPS provider disabled");
				}
			} catch (Exception e2) {
				Debugger.e(TAG, "exception enabling GPS_PROVIDER", e2);
			}
		} else {
			Debugger.e(TAG, "location manager null");
		}
	}

	@Override
	protected void stopLocationUpdates() {
		if(locationManager != null) {
			locationManager.removeUpdates(locationListener);
			locationManager = null;
		}
	}

	@Override
	protected boolean requestLocationUpdates() {
		// Always reports success; the actual registration is done in startLocationUpdates.
		return true;
	}

	@Override
	protected void onLocationTimeout() {
		// Stopping first nulls the manager, so the restart fetches it again and registers with
		// whichever providers are enabled at that moment.
		stopLocationUpdates();
		startLocationUpdates();
	}
	
	private class LocationUpdateListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			Debugger.s(TAG, "onLocationChanged: " + loc.getLatitude() + " x " + loc.getLongitude() + ": " + loc.getAccuracy());
			stopLocationChangeTimer();
			useNewLocation(loc);
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			Debugger.i(TAG, "onStatusChanged " + provider + ": " + status);
		}
		
		@Override
		public void onProviderEnabled(String provider) {
			Debugger.i(TAG, "providerEnabled: " + provider);
			// Registers the same listener with the provider that just came on, using the zero
			// interval and zero distance used at start.
			locationManager.requestLocationUpdates(provider, 0L, 0.0f, this);
			updateServiceState();
		}
		
		@Override
		public void onProviderDisabled(String provider) {
			Debugger.i(TAG, "providerDisabled: " + provider);
			updateServiceState();
		}
	}
}
