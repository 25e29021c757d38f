/*
 * Gson sets only the fields present in the reply JSON and leaves the others at their defaults, so
 * the request decides which group of fields is filled.
 */
package com.milalia.eptt.core.common;

/**
 * The success part of a message manager reply, read by Gson; timestamps in seconds.
 */
public class MessageManagerResponse {
	/**
	 * One row of getMessageList: its sender, target group and summary, its total, received and
	 * opened counts, and its receivers and content.
	 */
	public static final class MetaData {
		public int mid;
		public int fromUid;
		public String from;
		public int toGid;
		public String toGroup;
		public long timestamp;
		public int status;
		public String summary;
		public int total;
		public int received;
		public int opened;
		public MessageReceiver[] receivers;
		public MessageContent[] content;
	}

	/**
	 * Has the same receiver fields as MessageDeliveryStatus.RecipientInfo, but its timestamps stay
	 * long seconds, as the reply carries them.
	 */
	public static final class RecipientInfo {
		public int uid;
		public String username;
		public String customer;
		public boolean received;
		public long receivedTimestamp;
		public boolean opened;
		public long openedTimestamp;
	}

	/* getMessageList */
	public int total;
	public int unopened;
	public MetaData[] messages;
	public boolean hasMore;
	/* getMessage, sendMessage, statusMessage */
	public int mid;
	public long timestamp;
	public int fromUid;
	public String from;
	public int toGid;
	public String toGroup;
	public MessageReceiver[] toContacts;
	public String summary;
	public MessageContent[] content;
	/* getStatusList */
	public MessageStatusMetaData[] statuses;
	/* getDeliveryStatus */
	public RecipientInfo[] receivers;
}
