package com.milalia.eptt.core.webservice;

/**
 * Searches groups or users whose name holds value; page counts from 1.
 */
public final class SearchRequest extends WebserviceRequest.Request {
	public String request = "search";
	public boolean group;
	public String value;
	public int page;

	public SearchRequest(boolean group, String value, int page) {
		this.group = group;
		this.value = value;
		this.page = page;
	}
}
