/*
 * A message receiver: its uid and username, plus an optional customer; it is Serializable, so it
 * can be passed around as a serialized object.
 */
package com.milalia.eptt.core.common;

import java.io.Serializable;

/**
 * A contact a message is sent to.
 */
public class MessageReceiver implements Serializable {
	public int uid;
	public String username;
	public String customer;

	/**
	 * Gson uses this empty constructor and then sets the fields from the JSON.
	 */
	public MessageReceiver() {
	}

	public MessageReceiver(int uid, String username) {
		this.uid = uid;
		this.username = username;
	}

	public MessageReceiver(int uid, String username, String customer) {
		this(uid, username);
		this.customer = customer;
	}
}
