/*
 * Bridges the core message service to the app. Incoming messages and metadata are written to a
 * MessageDatabase, and each event is then fanned out to the registered CoreListenerAdapter
 * objects. Bulk metadata and status lists are posted to the main thread as tasks. Those tasks
 * update the store, push fresh counts to listeners and may request the next page from a lazily
 * fetched MessageService. Delivered counts drive the service notification and the new-message
 * alert. That alert shares lastNotifiedCount with a timer callback that clears the alert and
 * resets the counts. Every fan-out copies the listener list to an array under the list's lock
 * before calling out.
 */
package com.milalia.eptt.android.service;

import android.os.Handler;
import android.os.Looper;

import com.milalia.eptt.android.common.data.MessageDatabase;
import com.milalia.eptt.core.client.MessageService;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.List;

/**
 * Object to dispatch message events to the listeners and keep the message store up to date.
 */

class MessageListenerHub implements MessageService.MessageListener {

    /**
     * Resolved from coreService the first time it is needed, whether in onPageLoaded,
     * onMessageCount or MessageListTask.
     */
    private MessageService messageFetcher = null;

    private final ArrayList<CoreListenerAdapter> listeners;
    private String ownUserId;
    private MessageCacheManager statusSink;
    private CoreService coreService;
    private MessageDatabase messageStore;

    /**
     * Delivered count from the previous deliverMessageCounts call. A notification fires only when
     * a new count exceeds it. The alert timeout resets it to 0, and so does an alert setting with
     * no timeout.
     */
    private int lastNotifiedCount = 0;


    MessageListenerHub(CoreService coreService, MessageCacheManager altStatusSink, MessageDatabase altMessageStore) {
        listeners = new ArrayList<>(2);
        Debugger.i("MMO", "new MMO");

        this.coreService = coreService;
        statusSink = altStatusSink;
        messageStore = altMessageStore;

        // Runs before setOwnUserId can have been called, so ownUserId is null here and the
        // notification receives an empty message list, only the counts.
        publishPendingMessages();
    }

    //--------------------------------------------------------------------------
    // listeners
    //--------------------------------------------------------------------------

    public boolean addListener(CoreListenerAdapter listener) {
        Debugger.i("MMO", "addListener: " + listener);
        synchronized (listeners) {
            // contains uses equals, so an equal adapter counts as a duplicate and raises
            // IllegalArgumentException.
            if (listeners.contains(listener)) {
                throw new IllegalArgumentException("duplicate listener");
            }

            try {
                listeners.add(listener);
            } catch (Exception e) {
                Debugger.e("MMO", "addListener: exception", e);
            }
        }

        // Read outside the lock; after a successful add it is true.
        return listeners.size() >= 1;
    }

    public boolean removeListener(CoreListenerAdapter listener) {
        Debugger.i("MMO", "removeListener: " + listener);
        synchronized (listeners) {
            // Removing an adapter that was never added raises IllegalArgumentException instead of
            // returning false.
            if (!listeners.contains(listener)) {
                throw new IllegalArgumentException("no such listener: " + listener);
            }

            try {
                listeners.remove(listener);
            } catch (Exception e) {
                Debugger.e("MMO", "removeListener: exception", e);
            }
        }

        // True once the last listener has been removed.
        return listeners.isEmpty();
    }

    public boolean hasListener(CoreListenerAdapter listener) {
        return listeners.contains(listener);
    }

    //--------------------------------------------------------------------------
    // receiver support

    public void setOwnUserId(String userId) {
        ownUserId = userId;
    }

    public void deliverMessageCounts(int deliveredMessage, int unopenedMessage, int historyCount) {
        // The notification and alert logic runs before listeners see the new counts.
        updateNotificationCount(deliveredMessage, unopenedMessage);

        synchronized (listeners) {
            // The array copy means a listener that adds or removes itself during its callback
            // re-enters the lock on the same thread without disturbing the loop.
            CoreListenerAdapter[] listenerArray = listeners.toArray(
                new CoreListenerAdapter[listeners.size()]);
            Debugger.i("MMO", "deliver to " + listenerArray.length + " listeners");
            for (CoreListenerAdapter l : listenerArray) {
                l.onStatusUpdate(deliveredMessage, unopenedMessage, historyCount);
            }
        }
    }

    //--------------------------------------------------------------------------
    // receiver

    final private TimerScheduler.TimerCallback newMessageTimeout = new TimerScheduler.TimerCallback() {
        // Scheduled by notifyNewMessage with the configured alert time. When it expires it drops
        // audio priority and tells listeners the alert is over with zero counts. It also zeroes
        // lastNotifiedCount and the store's unread count, so the next positive delivered count
        // notifies again.
        @Override
        public void expired() {
            Debugger.i("MMO", "rxNewMessageRemoveDialogTimeout");
            coreService.getAudioManager().setPriority(false, 0);
            synchronized (listeners) {
                CoreListenerAdapter[] listenerArray = listeners.toArray(new CoreListenerAdapter[listeners.size()]);

                for (CoreListenerAdapter l : listenerArray) {
                    l.onCallStateChanged(false, 0, 0);
                }
            }
            lastNotifiedCount = 0;
            messageStore.resetUnreadCount();
        }
    };

    @Override
    public void onMessageText(int ack, String msg) {
        // The ack code and text are logged at error level and forwarded unchanged as an error
        // report.
        Debugger.e("MMO", "error=" + ack + ", extra=" + msg);

        synchronized (listeners) {
            CoreListenerAdapter[] listenerArray = listeners.toArray(new CoreListenerAdapter[listeners.size()]);

            for (CoreListenerAdapter l : listenerArray)
                l.onErrorReported(ack, msg);
        }
    }

    /*
     Handles messages received from the core library. Adds the message to the message
     database and delivers it to the listeners.
    */

    @Override
    public void onMessageReceived(Message message) {
        Debugger.i("MMO", "message, got message " + message.mid);
        // Stored before fan-out, so a listener that reads the store from its callback already
        // finds the message.
        messageStore.insertMessage(message);

        /* send the message directly */
        synchronized (listeners) {
            CoreListenerAdapter[] listenerArray = listeners.toArray(
                    new CoreListenerAdapter[listeners.size()]);

            Debugger.i("MMO", "deliver to " + listenerArray.length + " listeners");
            for (CoreListenerAdapter l: listenerArray)
                l.onMessageReceived(message);
        }

    }

    /**
     * Posting to the main looper makes database writes from list tasks run on the UI thread, in
     * the order the events arrived.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());


    @Override
    public void onMessagesPage(int count, int unopened, int page, MessageMetaData[] messages) {
        Debugger.i("MMO", "messageList: " + count + "; page: " + page);
        // An empty first page (no count, no unopened, page 0 or 1, null array) means the server
        // holds nothing. coreStopping is set and the store is cleared, and no task is posted.
        if (count <= 0 && unopened <= 0 && page <= 1 && messages == null) {
            coreService.coreStopping = true;
            messageStore.clearAllMessages();
        } else {
            int actualCount = 0;
            if (messages != null) {
                for (MessageMetaData m : messages) {
                    if (m != null) {
                        ++actualCount;
                    }
                }
            } else {
                Debugger.w("MMO", "messageList: " + count + "; page: " + page + ": metadata null");
            }
            // Only non-null entries count, and the server's count is ignored. For example, 20
            // non-null entries ask for another page, while 19 entries, or 20 with one null, do
            // not.
            boolean hasMore = actualCount >= 20;        // a page with 20 or more entries is taken to have more to fetch

            mainHandler.post(new MessageListTask(hasMore, page, messages));
        }
    }

    @Override
    public void onMessagesUpdated(int count, int unopened, boolean hasMore, MessageMetaData[] messages) {
        Debugger.i("MMO", "messageList: " + count + "; hasMore: " + hasMore);

        // Same empty-list rule as onMessagesPage but without a page number; hasMore comes from the
        // caller.
        if (count <= 0 && unopened <= 0 && messages == null) {
            coreService.coreStopping = true;
            messageStore.clearAllMessages();
        } else {
            mainHandler.post(new MessageListTask(hasMore, messages));
        }
    }

    @Override
    public void onPageLoaded(int count, int unopened) {
        Debugger.i("MMO", "messageNotify total: " + count + ", unopened: " + unopened);
        if (messageFetcher == null) {
            messageFetcher = coreService.getCoreInterface().getMessageService();
        }

        // With more than one unread, fetching continues from the store's most recent mid, raised
        // to 0 when negative (for example, -1 becomes 0). Otherwise deleteMessage(1) is called.
        if (messageFetcher.getUnreadCount() > 1) {
            int mid = messageStore.getMostRecentMid();
            mid = mid < 0 ? 0 : mid;

            messageFetcher.scheduleMessage(mid, null);
        } else {
            messageFetcher.deleteMessage(1);
        }

    }

    @Override
    public void onStatusUpdates(MessageStatusMetaData[] messages) {
        Debugger.i("MMO", "messageStatusList: count=" + messages.length);
        // Status rows are applied later on the main thread by MessageStatusTask.
        mainHandler.post(new MessageStatusTask(messages));
    }

    @Override
    public void onDeliveryStatus(MessageDeliveryStatus status) {
        Debugger.i("MMO", "messageDeliveryStatus: " + status);
        synchronized (listeners) {
            CoreListenerAdapter[] listenerArray = listeners.toArray(new CoreListenerAdapter[listeners.size()]);

            for (CoreListenerAdapter l: listenerArray)
                l.onMessageDeliveryStatus(status);
        }
    }

    @Override
    public void onMessageCount(int status, int messageCount, int unopenedCount) {
        Debugger.i("MMO", "messagingResult: " + status + "; " + messageCount + "; " + unopenedCount);

        // Fetch new messages if possible.
        if (status == 2) {
            if (messageFetcher == null) {
                messageFetcher = coreService.getCoreInterface().getMessageService();
            }

            if (messageFetcher.getUnreadCount() > 1) {
                int mid = messageStore.getMostRecentMid();
                mid = mid < 0 ? 0 : mid;

                messageFetcher.scheduleMessage(mid, null);
            } else {
                messageFetcher.deleteMessage(1);
            }
        }

        synchronized (listeners) {
            CoreListenerAdapter[] listenerArray = listeners.toArray(new CoreListenerAdapter[listeners.size()]);

            for (CoreListenerAdapter l: listenerArray)
                l.onCallEventUpdate(status, messageCount, unopenedCount);
        }
    }

    //------------------------------------------------------------------------------
    // new message handling



    public void notifyNewMessage(int deliveredCount, int unopenedCount) {
        // With no configuration, nmaIdx is 0 and nothing below runs. config is therefore non-null
        // wherever newMessageAlertTime is read.
        Configuration config = coreService.getConfiguration2();
        boolean backgroundMessageNotified = coreService.isBackgroundMessageNotified();
        boolean inBackground = coreService.isUiReady();
        boolean nfanm =  config != null ? config.notifyForAllNewMessages.use : true;
        int nmaIdx = config != null ? config.newMessageAlert.use : 0;
        Debugger.i("MMO", "messageNotify: " + deliveredCount + ", " + unopenedCount + ", nfanm=" + nfanm + ", inBg=" + inBackground + ", bgMesgNot=" + backgroundMessageNotified + ", nmaIdx=" + nmaIdx);

        // The alert is skipped only when nfanm is off, inBackground is true and a background
        // notification was already made. For example, false, true, true skips; any other
        // combination continues.
        if (nfanm || !inBackground || !backgroundMessageNotified) {
            // An index of 0 or less disables the alert entirely.
            if (nmaIdx > 0) {
                coreService.getAudioManager().setPriority(true, nmaIdx);

                int newMsgInt = config.newMessageAlertTime.use;
                // An alert time of 1 suppresses the dialog but still schedules the timeout. With 0
                // or a negative value the dialog is shown, no timer is set and lastNotifiedCount
                // is reset. For example, 5 shows the dialog and schedules 5000 ms.
                if (newMsgInt != 1) {
                    Debugger.i("MMO", "show new message dialog: " + listeners.size());
                    synchronized (listeners) {
                        CoreListenerAdapter[] listenerArray = listeners.toArray(new CoreListenerAdapter[listeners.size()]);

                        for (int i = 0; i < listenerArray.length; i++) {
                            Debugger.i("MMO", "show new message dialog: l[" + i + "]=" + listenerArray[i]);
                            listenerArray[i].onCallStateChanged(true, deliveredCount, unopenedCount);
                        }
                    }
                }

                if (newMsgInt > 0) {
                    String msg = "Schedule newMessageAlertTimeout for " + (newMsgInt * 1000);
                    Debugger.i("MMO", msg);
                    // The configured value is in seconds and is converted to milliseconds for the
                    // scheduler.
                    coreService.getAlarmScheduler().scheduleTimer(newMessageTimeout, newMsgInt * 1000);
                } else {
                    Debugger.i("MMO", "messageNotify lastNotifyNewMessageCount");
                    lastNotifiedCount = 0;
                }
                // Set only when inBackground is true and nfanm is off. Later alerts in that state
                // are skipped until setBackgroundMessageNotified clears it.
                coreService.setBackgroundMessageNotified(inBackground && !nfanm);
            }
        }
    }

    //------------------------------------------------------------------------------

    private void publishPendingMessages() {
        // Without a notification object, nothing is published.
        ServiceNotification notification = coreService.getServiceNotification();
        if (notification != null) {
            notification.messageNotify(
                    messageStore.getUnreadCount(),
                    messageStore.getUnopenedMessageCount(),
                    collectUnreadMessages(messageStore.getUnreadCount()),
                    true);
            coreService.updateNotificationMessage();
        }
    }

    /*
     Inner class used to run on the main UI thread so that the android UI can safely be updated.
     */
    final class MessageListTask implements Runnable {

        MessageListTask(boolean hasMore, int page, MessageMetaData[] messages) {
            this.hasMore = hasMore;
            this.page = page;
            this.messages = messages;
        }

        /**
         * Page -1 marks a list that came from onMessagesUpdated without a page number.
         */
        MessageListTask(boolean hasMore, MessageMetaData[] messages) {
            this.hasMore = hasMore;
            this.page = -1;
            this.messages = messages;
        }

        private boolean hasMore;
        private int page;
        private MessageMetaData[] messages;

        @Override
        public void run() {

            // The returned flag decides below whether another page is requested.
            boolean updated = messageStore.addMetaDataToDatabase(messages);

            synchronized (listeners) {
                CoreListenerAdapter[] listenerArray = listeners.toArray(new CoreListenerAdapter[listeners.size()]);

                // Counts are read from the store after the write, so listeners see totals that
                // include this batch.
                for (CoreListenerAdapter l: listenerArray)
                    l.onStatusUpdate(
                            messageStore.getUnreadCount(),
                            messageStore.getUnopenedMessageCount(),
                            messageStore.getMessageCount());
            }

            if (hasMore) {
                // load the next page of messages
                if (messageFetcher == null) {
                    messageFetcher = coreService.getCoreInterface().getMessageService();
                }

                // With more than one unread, fetching continues from the most recent mid without
                // clamping. Otherwise the next page is requested only when the write changed the
                // store. For example, page 1 with updated true calls deleteMessage(2).
                if (messageFetcher.getUnreadCount() > 1) {
                    Debugger.i("MMO", "fetching more message meta data since mid " + (page + 1));
                    messageFetcher.scheduleMessage(messageStore.getMostRecentMid(), null);
                } else if (updated) {
                    Debugger.i("MMO", "fetching page " + (page + 1));
                    messageFetcher.deleteMessage(page + 1);
                }
            } else if(!coreService.coreStopping) {
                coreService.coreStopping = true;
                coreService.purgeOldMessages();
            }
        }
    }

    final private class MessageStatusTask implements Runnable {

        MessageStatusTask(MessageStatusMetaData[] messages) {
            this.messages = messages;
        }

        MessageStatusMetaData[] messages;

        /**
         * Updates the message status in the database and notifies all listeners of the change.
         */
        @Override
        public void run() {
            // The database is updated first, then the status sink, and listeners get counts only
            // after both have been applied.
            messageStore.updateMessageStatusMetaDataInDatabase(messages);
            statusSink.applyStatusUpdates(messages);

            synchronized (listeners) {
                CoreListenerAdapter[] listenerArray = listeners.toArray(new CoreListenerAdapter[listeners.size()]);

                for (CoreListenerAdapter l: listenerArray)
                    l.onStatusUpdate(
                            messageStore.getUnreadCount(),
                            messageStore.getUnopenedMessageCount(),
                            messageStore.getMessageCount());
            }
        }
    }

    /**
     * Reads page 0 with up to maxCount entries and keeps non-null entries whose sender is set, is
     * not ownUserId and whose status is 0. The result is empty when ownUserId or the page is null.
     */
    private List<MessageMetaData> collectUnreadMessages(int maxCount) {
        List<MessageMetaData> result = new ArrayList<>(0);
        // collect up to maxCount messages with status 0 that were sent by other users
        MessageMetaData[] walker = messageStore.getMessageMetaDataPage(0, maxCount);

        if (walker != null && ownUserId != null) {
            int countCollected = 0;

            for (int index = 0; index < walker.length && countCollected < maxCount; index++) {
                if (walker[index] != null && walker[index].from != null && !walker[index].from.equals(ownUserId)
                        && walker[index].status == 0) {
                    result.add(walker[index]);
                    ++countCollected;
                }
            }

        }
        return result;
    }

    private void updateNotificationCount(int deliveredMessage, int unopenedMessage) {
        // post a new notification if we've increased from the last
        if (deliveredMessage > 0 && deliveredMessage > lastNotifiedCount) {
            ServiceNotification notification = coreService.getServiceNotification();
            if (notification != null) {
                notification.messageNotify(
                        messageStore.getUnreadCount(),
                        messageStore.getUnopenedMessageCount(),
                        collectUnreadMessages(messageStore.getUnreadCount()),
                        false);
                coreService.updateNotificationMessage();
            }

            // Post the new message dialog.
            notifyNewMessage(deliveredMessage, unopenedMessage);
        }

        // Stored even when the count drops. Going from 5 to 2 and then to 3 therefore notifies
        // again.
        lastNotifiedCount = deliveredMessage;
    }
}
