package com.milalia.eptt.core.webservice;

/**
 * One message operation by message id: request is "getMessage" or "getDeliveryStatus".
 */
public final class MessageRequest extends WebserviceRequest.Request {
	public String request;
	public int mid;

	public MessageRequest(String request, int mid) {
		this.request = request;
		this.mid = mid;
	}
}
