package com.milalia.eptt.core.common;

/**
 * The success part of a location manager reply, read by Gson.
 */
public class LocationManagerResponse {
	public NamedLocationInfo[] results;
}
