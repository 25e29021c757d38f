package com.milalia.eptt.core.common;

/**
 * The location of another user, as the location manager reports it.
 */
public class NamedLocationInfo extends LocationInfo {
	public int userId;
	public String username;
}
