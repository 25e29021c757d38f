/*
 * Summary record for a message: ids, sender, group, time, type, a status code, a short text
 * summary and three counters. One constructor builds it from a Message with a given status. The
 * counters start at 0 and the summary is cut from the message text. The other constructor copies
 * an existing record.
 */
package com.milalia.eptt.core.common;

import java.util.Date;

public final class MessageMetaData {

	public int mid;
	
	public int fromUid;
	public String from;
	
	public int gid;
	public String group;
	public MessageReceiver[] receiverContacts = null;
	
	public Date timestamp;
	public int type;
	public int status;
	public String summary;
	public int total;
	public int received;
	public int opened;
	
	public MessageMetaData() {
	}
	
	/**
	 * m.message must be non-null when m is given. Only from is copied from m, not fromUid.
	 */
	public MessageMetaData(Message m, int status) {
		this.status = status;
		
		if (m == null) {
			return;
		}
		
		this.mid = m.mid;
		
		this.from = m.sender;
		
		this.gid = m.receiverGid;
		this.group = m.receiverGroup;
		
		this.timestamp = m.timestamp;
		this.type = m.type;

		// summary holds at most 63 characters
		int len = m.message.length();
		if (len > 63) {
			len = 63;
		}
		// Example: a 100-character message keeps characters 0 to 62; a 10-character one is kept
		// whole.
		this.summary = m.message.substring(0, len);
		
		this.total = 0;
		this.received = 0;
		this.opened = 0;
	}

	/**
	 * Copies the summary fields but not fromUid, gid or receiverContacts, which keep their
	 * defaults. The Date object is shared with mmd.
	 */
	public MessageMetaData(MessageMetaData mmd) {
		if (mmd == null) {
			return;
		}
		
		this.mid = mmd.mid;
		
		this.from = mmd.from;
		
		this.group = mmd.group;
		
		this.timestamp = mmd.timestamp;
		this.type = mmd.type;
		this.status = mmd.status;
		this.summary = mmd.summary;
		
		this.total = mmd.total;
		this.received = mmd.received;
		this.opened = mmd.opened;
	}

	@Override
	public String toString() {
		String timestampStr = "NULL";
		if (this.timestamp != null) {
			timestampStr = timestamp.toString();
		}
		String out = "MID: " + mid + " Fr: " + from + " G: " + group + " T: " + timestampStr + " : " +
					 type + " : " + status + " : " + summary + " : " + total +
					 " : " + received + " : " + opened;
		return out;
	}
}
