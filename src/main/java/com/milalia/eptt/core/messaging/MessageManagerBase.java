/*
 * Holds the state shared by message service implementations: the event queue that work is posted
 * to, the HTTP transaction client, the endpoint URL, the current listener and three feature flags.
 * Subclasses read these fields when building and answering requests. The listener field is never
 * null, because a no-op listener stands in whenever none is set.
 */
package com.milalia.eptt.core.messaging;

import com.milalia.eptt.core.client.MessageService;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.transaction.TransactionProcessor;

public abstract class MessageManagerBase implements MessageService {
    protected TransactionProcessor httpClient;
    protected EventQueue transport;

    private NullMessageListener nullListener = new NullMessageListener();
    protected MessageListener listener = nullListener;

    protected boolean supported = false;
    /**
     * ready starts true while supported starts false; subclasses check both before sending.
     */
    protected boolean ready = true;
    protected boolean statusListSupported = false;

    protected String url = null;

    public MessageManagerBase(EventQueue eventQueue, TransactionProcessor client) {
        transport = eventQueue;
        httpClient = client;
    }

    @Override
    public void setMessageListener(MessageListener listener) {
        // Passing null restores the no-op listener instead of storing null.
        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = nullListener;
        }
    }

    public void setUrl(String url) {
        DebugLog.debug1(8,"MM: setUrl: ", url);
        this.url = url;
    }

    public void setSupported(boolean yes) {
        supported = yes;
    }

    public void setReady(boolean yes) {
        ready = yes;
    }

    public void setStatusListSupported(boolean yes) {
        statusListSupported = yes;
    }

    /**
     * Forwarded only while ready; otherwise the status is dropped.
     */
    public void notifyStatus(final int statusCode, final int gid) {
        if (ready) {
            listener.onPageLoaded(statusCode, gid);
        }
    }

    public void refreshStatuses() {
        // Both flags must be set; syncMessages comes from the subclass.
        if (ready & statusListSupported) {
            syncMessages();
        }
    }

    /**
     * Ignores every callback, so code can call listener without null checks.
     */
    private final class NullMessageListener implements MessageListener {
        @Override
        public void onMessagesPage(int managerStatus, int messageCount, int unreadCount, MessageMetaData[] metaData) { }
        @Override
        public void onPageLoaded(int status, int messageID) { }
        @Override
        public void onMessagesUpdated(int status, int messageCount, boolean isDone, MessageMetaData[] metaData) { }
        @Override
        public void onMessageText(int status, String text) { }
        @Override
        public void onMessageReceived(Message message) { }
        @Override
        public void onDeliveryStatus(MessageDeliveryStatus status) { }
        @Override
        public void onStatusUpdates(MessageStatusMetaData[] status) { }
        @Override
        public void onMessageCount(int status, int messageCount, int unreadCount) { }
    }
}
