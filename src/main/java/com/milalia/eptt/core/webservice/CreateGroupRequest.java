package com.milalia.eptt.core.webservice;

/**
 * Creates a personal group, or a group of which the members are members.
 */
public final class CreateGroupRequest extends WebserviceRequest.Request {
	public String request = "createGroup";
	public boolean personal;
	public String name;
	public int[] members;

	public CreateGroupRequest(boolean personal, String name, int[] members) {
		this.personal = personal;
		this.name = name;
		this.members = members;
	}
}
