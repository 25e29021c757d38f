package com.milalia.eptt.core.webservice;

/**
 * Sets the status of all messages (MessageStatus: 1 opened, 2 deleted).
 */
public final class StatusAllMessageRequest extends WebserviceRequest.Request {
	public String request = "statusAllMessages";
	public int status;

	public StatusAllMessageRequest(int status) {
		this.status = status;
	}
}
