/*
 * Mutable text message addressed either to a group (receiverGid, receiverGroup) or to a list of
 * contacts (receiverContacts). Every constructor first resets all fields to empty defaults and
 * then fills in what it is given. The two text constructors set type 1. The copy constructors take
 * fields from another Message or from a MessageMetaData record. reply turns a received message
 * into a draft answer by rebuilding the contact list and making the caller the sender.
 * getReceiverContactsAsString and toString produce readable text for display and logging.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.internal.DebugLog;

import java.util.Date;

public final class Message {

	public static final String EMERGENCY_MESSAGE = "!!!Emergency Call!!!";
	public static final String RTT_MESSAGE = "!!!Request to Talk!!!";

	public int mid;
	
	public int senderUid;
	public String sender;
	
	public int receiverGid;
	public String receiverGroup;
	public MessageReceiver[] receiverContacts;
	
	public Date timestamp;
	public int type;
	public String message;
	public String imageMessage;
	public String summary;
	
	public int templateId;
	
	public Message() {
		mid = 0;
		
		senderUid = 0;
		sender = null;
		
		receiverGid = 0;
		receiverGroup = null;
		receiverContacts = null;
		
		timestamp = null;
		type = 0;
		message = null;
		imageMessage = null;
		summary = null;
		
		templateId = 0;
	}
	
	public Message(int mid, int senderUid, String sender, int receiverGid, String receiverGroup, Date timestamp, String text) {
		this.mid = 0;
		
		this.senderUid = 0;
		this.sender = null;
		
		this.receiverGid = 0;
		this.receiverGroup = null;
		this.receiverContacts = null;
		
		this.timestamp = null;
		this.type = 0;
		this.message = null;
		this.imageMessage = null;
		this.summary = null;
		
		this.templateId = 0;
		
		this.mid = mid;
		this.senderUid = senderUid;
		this.sender = sender;
		this.receiverGid = receiverGid;
		this.receiverGroup = receiverGroup;
		this.timestamp = timestamp;
		// Both text constructors set type 1; the other constructors take type from their source.
		this.type = 1;
		this.message = text;
	}
	
	public Message(int mid, int senderUid, String sender, MessageReceiver[] receiverContacts, Date timestamp, String text) {
		this.mid = 0;
		
		this.senderUid = 0;
		this.sender = null;
		
		this.receiverGid = 0;
		this.receiverGroup = null;
		this.receiverContacts = null;
		
		this.timestamp = null;
		this.type = 0;
		this.message = null;
		this.imageMessage = null;
		this.summary = null;
		
		this.templateId = 0;
		
		this.mid = mid;
		this.senderUid = senderUid;
		this.sender = sender;
		this.receiverContacts = receiverContacts;
		this.timestamp = timestamp;
		this.type = 1;
		this.message = text;
	}
	
	public Message(Message m) {
		this.mid = 0;
		
		this.senderUid = 0;
		this.sender = null;
		
		this.receiverGid = 0;
		this.receiverGroup = null;
		this.receiverContacts = null;
		
		this.timestamp = null;
		this.type = 0;
		this.message = null;
		
		this.imageMessage = null;
		
		this.summary = null;
		
		this.templateId = 0;
		
		if (m == null) {
			return;
		}
		
		this.mid = m.mid;
		
		this.senderUid = m.senderUid;
		this.sender = m.sender;
		
		this.receiverGid = m.receiverGid;
		this.receiverGroup = m.receiverGroup;
		
		// Copies the array but shares the MessageReceiver objects, so changes to a receiver are
		// seen by both messages.
		if (m.receiverContacts != null) {
			int len = m.receiverContacts.length;
			this.receiverContacts = new MessageReceiver[len];
			
			if (this.receiverContacts != null) {
				for (int i = 0; i < len; i++) {
					this.receiverContacts[i] = m.receiverContacts[i];
				}
			} else {
				DebugLog.debug0(2, "M: Fail Message copy");
			}
		}
		
		if (m.timestamp != null) {
			this.timestamp = new Date(m.timestamp.getTime());
		} else {
			// A source without a timestamp gets the current time instead of null.
			this.timestamp = new Date();
		}
		
		this.type = m.type;
		this.message = m.message;
		this.templateId = m.templateId;
	}
	
	public Message(MessageMetaData metadata) {
		this.mid = 0;
		
		this.senderUid = 0;
		this.sender = null;
		
		this.receiverGid = 0;
		this.receiverGroup = null;
		this.receiverContacts = null;
		
		this.timestamp = null;
		this.type = 0;
		this.message = null;
		this.imageMessage = null;
		this.summary = null;
		
		this.templateId = 0;
		
		if (metadata == null) {
			return;
		}
		
		// status 2 marks a deleted message
		if (metadata.status == 2) {
			DebugLog.debug1(2, "M: Replying to a deleted mid: ", String.valueOf(metadata.mid));
		}
		
		this.mid = metadata.mid;
		
		this.senderUid = metadata.fromUid;
		this.sender = metadata.from;
		
		this.receiverGid = metadata.gid;
		this.receiverGroup = metadata.group; 
		
		// metadata.timestamp must be non-null here.
		this.timestamp = new Date(metadata.timestamp.getTime());
		this.type = metadata.type;
	}
	
	/**
	 * Clears mid and message, rewrites receiverContacts when present and makes the caller the
	 * sender. The new list keeps each receiver that is neither the caller nor the original sender,
	 * then adds the original sender unless the caller sent the original. Example: sender S,
	 * receivers [R1, Me], reply as Me: newLength 2, +1 for S, 1 deleted, giving [R1, S]. Needs
	 * this.sender non-null whenever receiverContacts is non-null.
	 */
	public void reply(int sender_uid, String sender) {
		mid = 0;
		
		// delete sender and receiver from MessageReceiver list
		int newLength = 0;
		int filteredLength = 0;
		if (this.receiverContacts != null) {
			if (this.receiverContacts.length > 0) {
				newLength = this.receiverContacts.length;
			}
			if (!this.sender.equals(sender)) {
				filteredLength++;
			}
			int deleteIndex = 0;
			for (int i = 0; i < newLength; i++) {
				if (this.receiverContacts[i].username.equals(sender)|| this.receiverContacts[i].username.equals(this.sender)) {
					deleteIndex++;
				}
			}
			// The array size is the receiver count, plus one for re-adding the original sender,
			// minus the receivers dropped by the loop above.
			filteredLength = newLength + filteredLength - deleteIndex;
			if (filteredLength > 0) {
				MessageReceiver[] sanitizedReceiverContacts = new MessageReceiver[filteredLength];
				int counter = 0;
				for (int i = 0; i < newLength; i++) {
					if (!this.receiverContacts[i].username.equals(sender) && !this.receiverContacts[i].username.equals(this.sender)) {
						sanitizedReceiverContacts[counter] = this.receiverContacts[i];
						counter++;
					}
				}
				if (!this.sender.equals(sender)) {
					sanitizedReceiverContacts[counter] = new MessageReceiver();
					// Reads the original sender's uid; this must run before senderUid is
					// overwritten below.
					sanitizedReceiverContacts[counter].uid =  senderUid;
					sanitizedReceiverContacts[counter].username = this.sender;
				}
				this.receiverContacts = sanitizedReceiverContacts;
			} else {
				DebugLog.debug0(2, "M: reply: receiverContacts empty");
				this.receiverContacts = null;
			}
		}
		
		this.senderUid = sender_uid;
		this.sender = sender;
		this.timestamp = new Date();
		
		this.message = null;
	}
	
	/**
	 * Returns null when there is no contact list. Otherwise it joins usernames with ", ", skipping
	 * null slots and, when omitSelf is set, the sender's own name. Uids above zero are appended in
	 * parentheses only when omitSelf is false. Example: [A(5), S, B(0)] with sender S gives "A, B"
	 * with omitSelf and "A(5), S, B" without.
	 */
	public String getReceiverContactsAsString(boolean omitSelf) {
		String out;
		
		if (this.receiverContacts != null) {
			// The first pass counts the names that will be printed, so the second pass knows when
			// to stop adding separators.
			int entries = 0;
			for (int i = 0; i < this.receiverContacts.length; i++) {
				if ((this.receiverContacts[i] != null) &&
						!(omitSelf &&
						(this.receiverContacts[i].username != null) &&
						this.receiverContacts[i].username.equals(this.sender))) {
					entries++;
				}
			}
			
			out = "";
			for (int i = 0; i < this.receiverContacts.length; i++) {
				if (omitSelf &&
						(this.receiverContacts[i] != null) &&
						(this.receiverContacts[i].username != null) &&
						(this.receiverContacts[i].username.equals(this.sender))) {
					continue;
				}
				if (this.receiverContacts[i] != null) {
					String showUid = "";
					if (this.receiverContacts[i].uid > 0) {
						showUid = "(" + this.receiverContacts[i].uid + ")";
					}
					out += this.receiverContacts[i].username + (omitSelf ? "" : showUid);
					
					if (--entries > 0) {
						out += ", ";
					}
					
				}
			}
		} else {
			out = null;
		}
		return out;
	}
	
	/**
	 * Switches the message to a single direct recipient and clears any group addressing; a null
	 * recipient leaves the message unchanged.
	 */
	public void setRecipient(MessageReceiver recipient) {
		if (recipient == null) {
			DebugLog.debug0(2, "M: Fail setRecipient: null");
			return;
		}
		this.receiverGid = 0;
		this.receiverGroup = null;
		this.receiverContacts = new MessageReceiver[1];
		this.receiverContacts[0] = recipient;
	}

	@Override
	public String toString() {
		// The gid is shown only when a group name is set and the gid is above zero.
		int gid = -1;
		String to = null;
		String timestampStr = "NULL";
		
		if (this.receiverGroup != null) {
			gid = this.receiverGid;
			to = this.receiverGroup;
		}
		
		if (this.receiverContacts != null) {
			to = ((to != null) ? to + ", " : "") + "(" + this.getReceiverContactsAsString(false) + ")";
		}
		
		if (to == null) {
			to = "NULL";
		}
		
		if (this.timestamp != null) {
			timestampStr = timestamp.toString();
		} else {
			timestampStr = "NULL";
		}
		
		String out = "MID: " + mid + " : " + timestampStr + " TID: " + templateId + " Fr: " + sender + " To: "+ to + ((gid > 0) ? (" (" + gid + ")") : "") + " T: " + type + " : " + message;
		
		return out;
	}
}
