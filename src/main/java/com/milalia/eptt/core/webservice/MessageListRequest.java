package com.milalia.eptt.core.webservice;

import java.util.Date;

/**
 * Asks for one page of the message list, of messages since the given time (seconds, 0 for all).
 */
public final class MessageListRequest extends WebserviceRequest.Request {
	public String request = "getMessageList";
	public int page;
	public long since;

	public MessageListRequest(int page, Date since) {
		this.page = page;
		this.since = since != null ? since.getTime() / 1000 : 0;
	}
}
