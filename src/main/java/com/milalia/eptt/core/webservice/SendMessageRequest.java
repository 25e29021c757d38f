/*
 * Builds the body of a send-message request from a Message. It copies the template id, the target
 * group and each contact's uid, and packs text and/or image content into an array. It also derives
 * a transaction id by hashing a zero-padded hex timestamp joined with that content.
 */
package com.milalia.eptt.core.webservice;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.internal.IdleCipher;

import java.util.Date;

public final class SendMessageRequest extends WebserviceRequest.Request {
	public String request = "sendMessage";

	public int templateId;
	public int toGroup;
	public int toContacts[];
	public MessageContent content[];
	public String transactionId;

	public SendMessageRequest(IdleCipher cipher, Message message) {
		StringBuilder sb = new StringBuilder();
		// This writes the current time back into the caller's Message, so the message and its
		// request keep the same timestamp.
		if (message.timestamp == null)
			message.timestamp = new Date();
		// Example: 1,000,000 ms becomes 1000 s, which is "3e8", and the loop below pads that to
		// "00000000000003e8".
		sb.append(Long.toHexString(message.timestamp.getTime() / 1000)); // seconds resolution
		// add leading zeros so the hashed string is 16 characters
		while (sb.length() < 16) {
			sb.insert(0, "0");
		}
		templateId = message.templateId;
		toGroup = message.receiverGid;
		if (message.receiverContacts != null) {
			toContacts = new int[message.receiverContacts.length];
			for (int i = 0; i < message.receiverContacts.length; i++) {
				toContacts[i] = message.receiverContacts[i].uid;
			}
		}
		// type bit 1 = text, bit 2 = image
		int nc = 0, idx = 0;
		if ((message.type & 1) == 1)
			nc++;
		if ((message.type & 2) == 2)
			nc++;
		content = new MessageContent[nc];
		if ((message.type & 1) == 1) {
			content[idx++] = new MessageContent(0, "text/plain", message.message);
			sb.append(message.message);
		}
		if ((message.type & 2) == 2) {
			// The image's id is idx, which is 1 when text came first and 0 when only the image is
			// sent.
			content[idx] = new MessageContent(idx, "image/jpeg", message.imageMessage);
			sb.append(message.imageMessage);
		}
		// The hash input is padded timestamp + text + image, in that order, so the same content at
		// a different second yields a different id.
		transactionId = Helpers.toHexString(cipher.getSha384(Helpers.stringToByteArray(sb.toString())));
	}
}
