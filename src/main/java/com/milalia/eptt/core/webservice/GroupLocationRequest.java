package com.milalia.eptt.core.webservice;

/**
 * Asks for the locations of a group's members.
 */
public final class GroupLocationRequest extends WebserviceRequest.Request {
	public String request = "getGroupLocation";
	public int gid;

	public GroupLocationRequest(int gid) {
		this.gid = gid;
	}
}
