package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.LocationInfo;

/**
 * A user's fix for the map, when the user is neither a contact nor a call participant.
 */
public class GenericLocationInfo extends LocationInfo {
	public final int uid;
	public final String username;

	public GenericLocationInfo(int uid, String username, LocationInfo location) {
		this.uid = uid;
		this.username = username;
		copy(location, this);
	}

	static void copy(LocationInfo from, LocationInfo to) {
		to.valid = from.valid;
		to.latitude = from.latitude;
		to.longitude = from.longitude;
		to.altitude = from.altitude;
		to.heading = from.heading;
		to.speed = from.speed;
		to.accuracy = from.accuracy;
		to.timestamp = from.timestamp;
	}
}
