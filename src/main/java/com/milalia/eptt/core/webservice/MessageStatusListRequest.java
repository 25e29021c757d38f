package com.milalia.eptt.core.webservice;

/**
 * Asks for the delivery counts of the sent messages.
 */
public final class MessageStatusListRequest extends WebserviceRequest.Request {
	public String request = "getStatusList";
}
