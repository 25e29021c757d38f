package com.milalia.eptt.core.webservice;

/**
 * One group operation: request is "addGroup", "hideGroup", "removeGroup" or "deleteGroup".
 */
public final class GroupRequest extends WebserviceRequest.Request {
	public String request;
	public int gid;

	public GroupRequest(String request, int gid) {
		this.request = request;
		this.gid = gid;
	}
}
