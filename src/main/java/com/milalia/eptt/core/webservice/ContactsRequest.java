package com.milalia.eptt.core.webservice;

/**
 * Adds or deletes contacts: request is "addContacts" or "deleteContacts".
 */
public final class ContactsRequest extends WebserviceRequest.Request {
	public String request;
	public int[] contacts;

	public ContactsRequest(String request, int[] contacts) {
		this.request = request;
		this.contacts = contacts;
	}
}
