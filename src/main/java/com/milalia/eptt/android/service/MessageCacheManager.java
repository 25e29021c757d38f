package com.milalia.eptt.android.service;

import android.util.LruCache;

import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.data.MessageDatabase;
import com.milalia.eptt.core.client.MessageService;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Contains the caches for mmds as well as any operations that retrieve, or
 * update the MDB.
 */

public class MessageCacheManager {

    /**
     * the core service
     */
    private CoreService service;
    private AlarmTimers store;

    /**
     * Purge age in hours. Zero or less disables the periodic purge. It is kept so the timer
     * callback can repeat the last purge.
     */
    private long purgeHours;

    private MessageListenerHub messageSender;
    private MessageDatabase database;
    /**
     * Both caches hold at most 200 entries. messageCache is keyed by message id and positionCache
     * by list position. Position entries go stale whenever the sort order or the database counts
     * change.
     */
    private LruCache<Integer, MessageMetaData> messageCache = new LruCache<>(200);
    private LruCache<Integer, MessageMetaData> positionCache = new LruCache<>(200);

    /**
     * Runs the periodic purge of old messages when the timer expires.
     */
    private final TimerScheduler.TimerCallback expiryListener = new TimerScheduler.TimerCallback() {
        // Reruns the purge with the last age. purgeOldMessages sets the timer again, so this
        // repeats hourly while purgeHours is positive.
        @Override
        public void expired() {
            if (purgeHours > 0) {
                purgeOldMessages(purgeHours);
            }
        }
    };

    /**
     * Copies of the database counts. CacheChangeListener refreshes them and resetCaches sets them
     * to zero.
     */
    private int totalCount;
    private int pendingCount;
    private int oldestPosition;

    MessageCacheManager(CoreService service, AlarmTimers store) {
        this.service = service;
        this.store = store;

        this.database = new MessageDatabase(this.service);
        this.database.setListener(new CacheChangeListener());
        this.messageSender = new MessageListenerHub(this.service, this, this.database);

        // Initial counts come straight from the database. Later changes arrive through
        // CacheChangeListener.
        totalCount = database.getMessageCount();
        pendingCount = database.getUnopenedMessageCount();
        oldestPosition = database.getUnreadCount();
    }

    void registerMessageListener() {
        MessageService ms = service.getCoreInterface().getMessageService();
        if (ms != null) {
            ms.setMessageListener(messageSender);
        }
    }

    void setFilter(String unit) {
        database.setLocalSender(unit);
        if (messageSender != null) {
            messageSender.setOwnUserId(unit);
        }
    }

    /**
     * Empties both caches and deletes every stored message. Registered listeners are kept.
     */
    public void resetCaches() {
        totalCount = 0;
        pendingCount = 0;
        oldestPosition = 0;
        messageCache.evictAll();
        positionCache.evictAll();
        database.clearAllMessages();
    }

    public void addListener(CoreListenerAdapter observer) {
        messageSender.addListener(observer);
    }

    public void removeListener(CoreListenerAdapter observer) {
        messageSender.removeListener(observer);
    }

    public boolean hasListener(CoreListenerAdapter observer) {
        return messageSender.hasListener(observer);
    }

    /**
     * A new sort order remaps every position, so the position cache is emptied. The id cache stays
     * valid.
     */
    public void invalidatePosition(int position) {
        Debugger.i("CMM", "pos cache poisoned on setOrderOrder=" + position);
        database.setSortOrder(position);
        positionCache.evictAll();
    }

    /**
     * Reads through the id cache. A miss that the database also can't find returns null and is not
     * cached, so the next call queries again.
     */
    public MessageMetaData getMetaData(int mid) {
        MessageMetaData mmd = messageCache.get(mid);
        if (mmd == null) {
            mmd = database.getMessageMetaData(mid);
            if (mmd != null) {
                messageCache.put(mid, mmd);
            }
        }
        return mmd;
    }

    /**
     * Fetch a page of up to 10 messages starting at the given position and add it to the
     * caches. Returns the meta data for the given position.
     */
    public MessageMetaData loadMetaDataPage(int position) {
        // Only a miss fetches a page. Example: position 20 fetches up to positions 20 to 29 and
        // returns the entry for 20. A null or empty page returns null.
        MessageMetaData mmd = positionCache.get(position);
        if (mmd == null) {
            MessageMetaData[] page = database.getMessageMetaDataPage(position, 10);

            if (page != null && page.length > 0) {
                mmd = page[0];

                // now populate pos cache with the pages
                for (int ii = 0; ii < page.length; ++ii) {
                    int mid = page[ii].mid;
                    int pos = position + ii;
                    Debugger.i("CMM", "add cache mmd for mid=" + mid + " at pos=" + pos);
                    messageCache.put(mid, page[ii]);
                    positionCache.put(pos, page[ii]);
                }
            }
        } else {
            Debugger.i("CMM", "cache hit for mid=" + mmd.mid + " at pos=" + position);
        }

        return mmd;
    }

    /**
     * get the message contents
     */
    public Message getMessage(int mid) {
        MessageService ms = service.getCoreInterface().getMessageService();
        Message msg = database.getMessage(mid);

        Debugger.i("CMM", "getMessage: " + mid + ", in db?" + (msg == null ? "No" : "Yes"));
        // When the message is not stored locally, cancelMessage is called for it and null is
        // returned. Without a message service the listeners get code 49 instead.
        if (msg == null) {
            if (ms != null) {
                ms.cancelMessage(mid);
            } else {
                Debugger.e("CMM", "mm null");
                messageSender.onMessageText(49, null);
            }
        }

        return msg;
    }

    /**
     * queue up a message to send
     */
    public void sendMessage(Message msg) {
        Debugger.i("CMM", "sendMessage");
        MessageService ms = service.getCoreInterface().getMessageService();
        if (ms != null) {
            ms.sendMessage(msg);
        } else {
            Debugger.e("CMM", "mm null");
            messageSender.onMessageText(49, null);
        }
    }

    /**
     * change status of a message. Must be done here to handle caches
     */
    public void updateMessageStatus(int mid, int status) {
        MessageService ms = service.getCoreInterface().getMessageService();
        if (ms != null) {
            Debugger.i("CMM", "statusMessage mid=" + mid + ", status="
                    + status);
            // The server call comes first, and local state changes only when a message service
            // exists. Any status other than 2 is written into the cached object in place, so
            // holders of that object see it.
            ms.markRead(mid, status);
            // status 2 deletes the message
            if (status == 2) {
                messageCache.remove(mid);
                database.deleteMessage(mid);
            } else {
                MessageMetaData mmd = messageCache.get(mid);
                if (mmd != null) {
                    Debugger.i("CMM", "update mid cache for mid="
                            + mid + ", status=" + status);
                    mmd.status = status;
                }
                database.updateStatus(mid, status);
            }
        } else {
            Debugger.e("CMM", "mm null");
            messageSender.onMessageText(49, null);
        }
    }

    /**
     * clear all messages: a server request is made and the caches of mmds are flushed.
     */
    public void clearMessages() {
        MessageService ms = service.getCoreInterface().getMessageService();
        if (ms != null) {
            // Locally the messages are marked read, not deleted. Both caches are flushed because
            // every cached status is now out of date.
            ms.clearMessages();
            database.markAllAsRead();
            messageCache.evictAll();
            positionCache.evictAll();
        } else {
            Debugger.e("CMM", "mm null");
            messageSender.onMessageText(49, null);
        }
    }

    /**
     * Delete all messages: flushes the caches of mmds and makes a server request (the message
     * service's loadMessages sends deleteAllMessages), whose answer clears the database.
     */
    public void syncMessages() {
        MessageService ms = service.getCoreInterface().getMessageService();
        if (ms != null) {
            // Caches are flushed before the request, so no entry outlives it.
            messageCache.evictAll();
            positionCache.evictAll();
            ms.loadMessages();
        } else {
            Debugger.e("CMM", "mm null");
            messageSender.onMessageText(49, null);
        }
    }

    public int getTotalCount() {
        return totalCount;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    /**
     * Zeroes the local position and the database unread counter. The other counts are left
     * unchanged.
     */
    public void resetPositions() {
        oldestPosition = 0;
        database.resetUnreadCount();
    }

    /**
     * Notify listeners of the current counts, but only while the audio manager is active.
     */
    public void flushStatusUpdates() {
        RealVoice am = service.getAudioManager();
        if (am == null || !am.isActive()) {
            return;
        }

        // Counts are read fresh from the database, not from the cached fields.
        messageSender.notifyNewMessage(database.getUnreadCount(), database.getUnopenedMessageCount());
    }

    /**
     * Delete messages older than the given number of hours and start the timer for the next
     * automatic purge.
     */
    void purgeOldMessages(long hours) {
        purgeHours = hours;
        // The timer is cancelled before anything else, so an age of zero or less stops the
        // periodic purge and deletes nothing.
        store.cancelTimer(expiryListener);

        // auto purge messages older than a timestamp
        if (purgeHours > 0) {
            // Example: 24 hours gives a cutoff 86,400,000 ms before now. purgeHours is a long, so
            // the product is computed in long arithmetic.
            long lastAcceptableDate = System.currentTimeMillis() - purgeHours * 60 * 60 * 1000;
            int[] staleMids = database.getMessageMidsOlderThan(lastAcceptableDate);

            // do the purge operation
            Debugger.i("CMM", "purgeOldMessages: purgeHours=" + purgeHours + ", count=" + (staleMids != null ? staleMids.length : 0));
            if (staleMids != null) {
                for (int mid : staleMids) {
                    MessageService ms = service.getCoreInterface().getMessageService();
                    // Messages are deleted only while a message service exists. Otherwise the id
                    // is skipped and stays in the database until a later purge.
                    if (ms != null) {
                        messageCache.remove(mid);
                        ms.markRead(mid, 2);
                        database.deleteMessageAndNotify(mid, false);
                    }
                }
            }

            // report the new counts
            messageSender.deliverMessageCounts(database.getUnreadCount(), database.getUnopenedMessageCount(), database.getMessageCount());

            // schedule next purge operation in one hour
            store.scheduleTimer(expiryListener, 1000 * 60 * 60);
        }
    }

    /**
     * Apply received status counts to the matching mmds in the message cache.
     */
    void applyStatusUpdates(MessageStatusMetaData[] mmds) {
        // mmds must not be null. Only messages already in the id cache are updated; others are
        // ignored and the database is not touched.
        for (MessageStatusMetaData sr : mmds) {
            MessageMetaData cacheMmd = messageCache.get(sr.mid);
            if (cacheMmd != null) {
                cacheMmd.total = sr.total;
                cacheMmd.received = sr.received;
                cacheMmd.opened = sr.opened;
            }
        }
    }

    /**
     * listen to local database counts change and invalidate when relevant
     */
    private class CacheChangeListener implements MessageDatabase.MessageCountListener {
        @Override
        public void onMessageCountsChanged(int sortOrder, int pendingMessages, int totalMessages) {
            Debugger.i("CMM", "newMessage: newCount=" + sortOrder);
            totalCount = totalMessages;
            pendingCount = pendingMessages;
            oldestPosition = sortOrder;

            Debugger.i("CMM", "pos cache poisoned on db change");
            // Any count change may shift positions, so the position cache is always emptied. The
            // id cache is emptied only when no messages remain.
            positionCache.evictAll();
            if (totalMessages == 0) {
                messageCache.evictAll(); // all messages gone
            }

            messageSender.deliverMessageCounts(sortOrder, pendingMessages, totalMessages);
        }
    }
}
