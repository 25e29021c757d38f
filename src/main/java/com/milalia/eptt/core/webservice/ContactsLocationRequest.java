package com.milalia.eptt.core.webservice;

/**
 * Asks for the locations of contacts.
 */
public final class ContactsLocationRequest extends WebserviceRequest.Request {
	public String request = "getContactsLocation";
	public int[] contacts;

	public ContactsLocationRequest(int[] contacts) {
		this.contacts = contacts;
	}
}
