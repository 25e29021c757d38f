package com.milalia.eptt.core.common;

/**
 * A position fix: coordinates in millionths of a degree, each value counted only when its bit is
 * set in valid.
 */
public class LocationInfo {
	public static final int IS_VALID_LATITUDE = 0x01;
	public static final int IS_VALID_LONGITUDE = 0x02;
	public static final int IS_VALID_ALTITUDE = 0x04;
	public static final int IS_VALID_HEADING = 0x08;
	public static final int IS_VALID_SPEED = 0x10;
	public static final int IS_VALID_ACCURACY = 0x20;

	public int valid;
	public int latitude;
	public int longitude;
	public int altitude;
	public int heading;
	public int speed;
	public int accuracy;
	/* Seconds since the epoch */
	public int timestamp;

	/**
	 * The values in the order of the location CSV records: longitude, latitude, altitude, heading,
	 * speed, accuracy, each left empty when not valid.
	 */
	public String getCsvString() {
		return csv(IS_VALID_LONGITUDE, longitude) + "," + csv(IS_VALID_LATITUDE, latitude) + ","
				+ csv(IS_VALID_ALTITUDE, altitude) + "," + csv(IS_VALID_HEADING, heading) + ","
				+ csv(IS_VALID_SPEED, speed) + "," + csv(IS_VALID_ACCURACY, accuracy);
	}

	private String csv(int bit, int value) {
		return (valid & bit) != 0 ? Integer.toString(value) : "";
	}
}
