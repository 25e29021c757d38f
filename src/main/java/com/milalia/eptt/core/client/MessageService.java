/*
 * Contract for messaging. Messages are sent, scheduled by date, cancelled, deleted or marked read
 * with flags by id, and loaded, synced or cleared in bulk. Results come back through one
 * MessageListener. That listener gets message texts, received messages, delivery and status
 * updates, counts of total, scheduled and unread messages, and paged metadata.
 */
package com.milalia.eptt.core.client;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;

import java.util.Date;

public interface MessageService {

	void scheduleMessage(int messageId, Date dateTime);

	void deleteMessage(int messageId);

	void syncMessages();

	void loadMessages();

	void clearMessages();

	int getUnreadCount();

	void markRead(int messageId, int flags);

	void sendMessage(Message msg);

	void cancelMessage(int messageId);

	void setMessageListener(MessageListener listener);

	public interface MessageListener {
		void onMessageText(int messageId, String text);

		void onMessagesUpdated(int page, int index, boolean flag, MessageMetaData[] metas);

		void onStatusUpdates(MessageStatusMetaData[] metas);

		void onDeliveryStatus(MessageDeliveryStatus status);

		void onMessageCount(int total, int scheduled, int unread);

		void onMessageReceived(Message message);

		void onMessagesPage(int page, int count, int offset, MessageMetaData[] metas);

		void onPageLoaded(int page, int remaining);
	}

}
