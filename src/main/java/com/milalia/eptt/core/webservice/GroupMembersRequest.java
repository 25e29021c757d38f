package com.milalia.eptt.core.webservice;

/**
 * Adds members to or deletes them from a group: request is "addMembersToGroup" or
 * "deleteMembersFromGroup".
 */
public final class GroupMembersRequest extends WebserviceRequest.Request {
	public String request;
	public int gid;
	public int[] members;

	public GroupMembersRequest(String request, int gid, int[] members) {
		this.request = request;
		this.gid = gid;
		this.members = members;
	}
}
