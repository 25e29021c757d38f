/*
 * Holds one RecipientInfo per receiver of message mid, telling whether and when each got and
 * opened it; unlike the webservice reply, timestamps here are Date values.
 */
package com.milalia.eptt.core.common;

import java.util.Date;

/**
 * Per receiver delivery of one sent message.
 */
public class MessageDeliveryStatus {
	public static final class RecipientInfo {
		public int uid;
		public String username;
		public String customer;
		public boolean received;
		public Date receivedTimestamp;
		public boolean opened;
		public Date openedTimestamp;
	}

	public int mid;
	public RecipientInfo[] receivers;
}
