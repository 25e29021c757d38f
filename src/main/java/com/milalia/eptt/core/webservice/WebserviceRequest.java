/*
 * Wraps a request payload together with an authenticator that holds the nonce. It also supplies
 * the HTTP headers that pick the protocol version.
 */
package com.milalia.eptt.core.webservice;

import java.util.Hashtable;

public final class WebserviceRequest {
	public Authenticator auth;
	public Request data;
	
	public static abstract class Request {
	}

	public static final class Authenticator {
	    public String nonce;
	}

	public WebserviceRequest(Request request, String nonce) {
		auth = new Authenticator();
		data = request;
		auth.nonce = nonce;
	}
	
	public static Hashtable<String, String> getHeaders(boolean isSsl) {
		Hashtable<String, String> h = new Hashtable<String, String>(1);
		// With SSL both ACCEPT and Content-Type name v3, and otherwise both name v2. The table
		// starts at capacity 1 and grows to hold both entries.
		h.put("ACCEPT", isSsl ? "application/eschat-client-webservice-v3" : "application/eschat-client-webservice-v2");
		h.put("Content-Type", isSsl ? "application/eschat-client-webservice-v3" : "application/eschat-client-webservice-v2");
		return h;
	}
}
