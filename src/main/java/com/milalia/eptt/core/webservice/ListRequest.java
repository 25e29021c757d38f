package com.milalia.eptt.core.webservice;

/**
 * Asks for a list: "contacts", "groups" or "members" (of group gid).
 */
public final class ListRequest extends WebserviceRequest.Request {
	public String request = "getList";
	public String list;
	public int gid;

	public ListRequest(String list, int gid) {
		this.list = list;
		this.gid = gid;
	}
}
