package com.milalia.eptt.android.common.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Date;

/**
 * This class abstracts the SQLite database that caches messages. Maintains a message meta
 * data table, a message content table and a table that identifies the receivers of a message.
 */
public class MessageDatabase {
    private static final String TAG = "MDB";

    private MessageCountListener listener = null;

    /**
     * Called with the in-memory unread count (only what was added since the last reset), the
     * number of status 0 rows in the database, and the total number of metadata rows.
     */
    public interface MessageCountListener {
        void onMessageCountsChanged(int updateCount, int unreadCount, int totalItems);
    }

    /**
     * Database Helper: Handles database creation if doesn't exist
     */
    private static class MessageDatabaseHelper extends SQLiteOpenHelper {

        /**
         * Message database file name
         */
        private static final String DATABASE_NAME = "messages.db";

        /**
         * Message Database version
         */
        private static final int DATABASE_VERSION = 3;

        /**
         * Message table
         */
        private static final String METADATA_TABLE = "metadata";
        /**
         * Message table ID column: message/transaction ID
         */
        private static final String ID_COL = BaseColumns._ID;
        /**
         * Message table sender user contact ID
         */
        private static final String SENDER_ID_COL = "msgfromid";
        /**
         * Message table sender username
         */
        private static final String SENDER_COL = "msgfrom";
        /**
         * Message table group ID
         */
        private static final String GROUP_ID_COL = "msggroupid";
        /**
         * Message table group name
         */
        private static final String GROUP_COL = "msggroup";
        /**
         * Message table timestamp (ms)
         */
        private static final String TIMESTAMP_COL = "timestamp";
        /**
         * Message table type
         */
        private static final String TYPE_COL = "type";
        /**
         * Message table read/opened status
         */
        private static final String STATUS_COL = "status";
        /**
         * Message table text summary
         */
        private static final String SUMMARY_COL = "summary";
        /**
         * Message table total recipient count
         */
        private static final String TOTAL_COL = "total";
        /**
         * Message table received recipient count
         */
        private static final String RECV_COL = "received";
        /**
         * Message table opened recipient count
         */
        private static final String OPENED_COL = "opened";

        /**
         * Message content table
         */
        private static final String MESSAGE_TABLE = "messages";
        /**
         * Message table ID column
         */
        private static final String MSG_ID_COL = BaseColumns._ID;
        /**
         * Message table sender user UID
         */
        private static final String MSG_SENDER_ID_COL = "senderid";
        /**
         * Message table sender name
         */
        private static final String MSG_SENDER_COL = "sender";
        /**
         * Message table receiver group ID
         */
        private static final String MSG_RECEIVER_GROUP_ID_COL = "receiverGroupId";
        /**
         * Message table receiver group name
         */
        private static final String MSG_RECEIVER_GROUP_COL = "receiverGroup";
        /**
         * Message table timestamp (ms)
         */
        private static final String MSG_TIMESTAMP_COL = "timestamp";
        /**
         * Message table type
         */
        private static final String MSG_TYPE_COL = "type";
        /**
         * Message table data column: text message, if applicable
         */
        private static final String MESSAGE_COL = "message";
        /**
         * Message table data column: image, if applicable
         */
        private static final String MSG_IMAGE_COL = "image";

        /**
         * Message Receiver table
         */
        private static final String MESSAGE_RECEIVER_TABLE = "mesgrxers";
        /**
         * Message Receiver Table message ID
         */
        private static final String MESSAGE_ID_COL = "mid";
        /**
         * Message Receiver Table USER UID
         */
        private static final String MESSAGE_USER_ID_COL = "uid";
        /**
         * Message Receiver Table USERNAME
         */
        private static final String MESSAGE_USER_COL = "username";

        MessageDatabaseHelper(Context context) {
            // Any change to DATABASE_VERSION, up or down, drops all three tables through
            // onUpgrade, so every cached message is lost.
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            Debugger.i(TAG, "Creating message database");

            // Column order matters because the read methods fetch by index with a null projection.
            // Metadata uses 0 to 11, messages 0 to 8, and receivers 0 mid, 1 uid, 2 username.
            // Reordering or inserting columns means updating those indices.
            String msgMetaData = "CREATE TABLE " + METADATA_TABLE + " (" +
                    ID_COL + " INTEGER PRIMARY KEY," +
                    SENDER_ID_COL + " INTEGER," +
                    SENDER_COL + " TEXT," +
                    GROUP_ID_COL + " INTEGER," +
                    GROUP_COL + " TEXT," +
                    TIMESTAMP_COL + " INTEGER," +
                    TYPE_COL + " INTEGER," +
                    STATUS_COL + " INTEGER," +
                    SUMMARY_COL + " TEXT," +
                    TOTAL_COL + " INTEGER," +
                    RECV_COL + " INTEGER," +
                    OPENED_COL + " INTEGER" +
                    ");";
            db.execSQL(msgMetaData);

            String msgContents = "CREATE TABLE " + MESSAGE_TABLE + " (" +
                    MSG_ID_COL + " INTEGER PRIMARY KEY," +
                    MSG_SENDER_ID_COL + " INTEGER," +
                    MSG_SENDER_COL + " TEXT," +
                    MSG_RECEIVER_GROUP_ID_COL + " INTEGER," +
                    MSG_RECEIVER_GROUP_COL + " TEXT," +
                    MSG_TIMESTAMP_COL + " INTEGER," +
                    MSG_TYPE_COL + " INTEGER," +
                    MESSAGE_COL + " TEXT," +
                    MSG_IMAGE_COL + " TEXT" +
                    ");";
            db.execSQL(msgContents);

            // This table has no key. There is one row per receiver per message, linked by mid and
            // removed together with that mid.
            String msgReceivers = "CREATE TABLE " + MESSAGE_RECEIVER_TABLE + " (" +
                    MESSAGE_ID_COL + " INTEGER," +
                    MESSAGE_USER_ID_COL + " INTEGER," +
                    MESSAGE_USER_COL + " TEXT" +
                    ");";
            db.execSQL(msgReceivers);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debugger.w(TAG, "Upgrading message database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            /* Drop all tables and recreate them */
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + METADATA_TABLE);
            db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_RECEIVER_TABLE);
            onCreate(db);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debugger.w(TAG, "Downgrading message database from version " + oldVersion + " to "
                    + newVersion + ", which will destroy all old data");

            // SQLiteOpenHelper's default onDowngrade throws. Routing it to onUpgrade drops and
            // recreates the tables instead of failing to open.
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Database Handler
     */
    private final MessageDatabaseHelper dbHelper;

    /**
     * Order of messages on fetch: 0 is ascending by timestamp, otherwise descending.
     */
    private int sortOrder = 1;

    /**
     * Tracks number of unread messages in the cache
     */
    private int unreadCount = 0;

    /**
     * The local sender username, used for determining whether the placed call
     * request message was placed by the current user.
     */
    private String localSender;

    public MessageDatabase(Context context) {
        this.dbHelper = new MessageDatabaseHelper(context);
    }

    public void setListener(MessageCountListener listener) {
        this.listener = listener;
    }

    @Override
    public void finalize() throws Throwable {
        // Closes the shared helper connection when this object is garbage collected.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        if (db != null) {
            db.close();
        }
        super.finalize();
    }

    /**
     * The sort order is used when fetching messages. If 0, messages are ordered by the earliest
     * timestamp first. Otherwise messages are ordered by most recent first
     *
     * @param sortOrder the desired sort order
     */
    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    /**
     * Return the count of unread messages
     *
     * @return the count of unread messages
     */
    public int getUnreadCount() {
        return unreadCount;
    }

    /**
     * Reset the unread message count to 0.
     */
    public void resetUnreadCount() {
        unreadCount = 0;
    }

    /**
     * Adds an array of message meta data to the database
     *
     * @param mmds the meta data info to add to the database
     * @return false if any of the messages was already in the database
     */
    public boolean addMetaDataToDatabase(MessageMetaData[] mmds) {
        // Null input returns false without touching the database or the listener.
        if (mmds == null) {
            Debugger.w(TAG, "Ignore addMetaDataToDatabase null");
            return false;
        }
        int[] existingIds = null;
        StringBuilder messageList = new StringBuilder();
        int i = 0;
        // Collects the mids for a single IN query, for example mids 5 and 9 give "_id IN (5,9)".
        // Null entries and own call requests are skipped here and in the insert loop below, so
        // both loops must apply the same filter.
        for (MessageMetaData mmd : mmds) {
            if (mmd != null && !isOwnCallRequest(mmd)) {
                if (i > 0) {
                    messageList.append(",");
                }
                messageList.append(Integer.toString(mmd.mid));
                i++;
            }
        }

        SQLiteDatabase readDb = dbHelper.getReadableDatabase();
        // If every entry was skipped the clause becomes IN (), which SQLite accepts and which
        // matches no rows.
        String whereClause = MessageDatabaseHelper.ID_COL + " IN (" + messageList + ")";
        Cursor topCursor = readDb.query(MessageDatabaseHelper.METADATA_TABLE,
                new String[]{MessageDatabaseHelper.ID_COL},
                whereClause, null, null, null, null, null);
        if (topCursor != null) {
            try {
                if (topCursor.getCount() > 0) {
                    existingIds = new int[topCursor.getCount()];
                    for (int j = 0; j < existingIds.length; j++) {
                        // A cursor starts before the first row, so it must be advanced before each
                        // read.
                        topCursor.moveToNext();
                        existingIds[j] = topCursor.getInt(0);
                    }
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail addMetaDataToDatabase: " + e);
            } finally {
                topCursor.close();
            }
        }
        boolean retval = true;
        int inserted = 0;
        int newUnread = 0;
        // Each entry is checked linearly against the mids already stored. When existingIds is
        // null, every entry is treated as new.
        for (MessageMetaData mmd : mmds) {
            if (mmd != null && !isOwnCallRequest(mmd)) {
                boolean found = false;
                for (int idx = 0; !found && existingIds != null && idx < existingIds.length; idx++) {
                    if (mmd.mid == existingIds[idx]) {
                        Debugger.i(TAG, "message meta data " + mmd.mid
                                + " already in DB");
                        retval = false; // at least one message exists
                        found = true;
                    }
                }
                if (!found) {
                    insertMetaData(mmd);
                    inserted++;
                    // Status 0 means unread. Only rows inserted by this call add to unreadCount,
                    // so duplicates already in the database are not counted twice.
                    if (mmd.status == 0) {
                        newUnread++;
                    }
                }
            }
        }
        // The listener fires only when at least one row was actually inserted.
        if (inserted > 0) {
            Debugger.i(TAG, "Added " + inserted + " metadatas to db");
            unreadCount += newUnread;
            if (listener != null) {
                listener.onMessageCountsChanged(unreadCount, getUnopenedMessageCount(),
                        getMessageCount());
            }
        }
        return retval;
    }

    /**
     * Helper method to insert a single message to the database
     *
     * @param mmd meta data of the single message
     */
    private void insertMetaData(MessageMetaData mmd) {
        // timestamp must be non-null. It is stored as epoch milliseconds.
        long fromTime = mmd.timestamp.getTime();
        Debugger.i(TAG, "add mid " + mmd.mid + " to metadata in db, ts=" + fromTime + ",r="
                + mmd.received);

        SQLiteDatabase writeDb = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MessageDatabaseHelper.ID_COL, mmd.mid);
        values.put(MessageDatabaseHelper.SENDER_ID_COL, mmd.fromUid);
        values.put(MessageDatabaseHelper.SENDER_COL, mmd.from);
        // The group ID is stored only together with a group name. For a message with no group,
        // both columns stay NULL.
        if (mmd.group != null) {
            values.put(MessageDatabaseHelper.GROUP_ID_COL, mmd.gid);
            values.put(MessageDatabaseHelper.GROUP_COL, mmd.group);
        }
        values.put(MessageDatabaseHelper.TIMESTAMP_COL, fromTime);
        values.put(MessageDatabaseHelper.TYPE_COL, mmd.type);
        values.put(MessageDatabaseHelper.STATUS_COL, mmd.status);
        if (mmd.summary != null) {
            values.put(MessageDatabaseHelper.SUMMARY_COL, mmd.summary);
        }
        values.put(MessageDatabaseHelper.TOTAL_COL, mmd.total);
        values.put(MessageDatabaseHelper.RECV_COL, mmd.received);
        values.put(MessageDatabaseHelper.OPENED_COL, mmd.opened);
        writeDb.insert(MessageDatabaseHelper.METADATA_TABLE, null, values);
        // This is the only place receiver rows are written. getMessage later reads these rows by
        // mid, including for content added through insertMessage.
        if (mmd.receiverContacts != null) {
            for (int idx = 0; idx < mmd.receiverContacts.length; idx++) {
                ContentValues receiverValues = new ContentValues();
                receiverValues.put(MessageDatabaseHelper.MESSAGE_ID_COL, mmd.mid);
                receiverValues.put(MessageDatabaseHelper.MESSAGE_USER_ID_COL,
                        mmd.receiverContacts[idx].uid);
                receiverValues.put(MessageDatabaseHelper.MESSAGE_USER_COL,
                        mmd.receiverContacts[idx].username);
                Debugger.i(TAG, "add receiver to mid=" + mmd.mid
                        + ", " + mmd.receiverContacts[idx].uid
                        + ":" + mmd.receiverContacts[idx].username);
                writeDb.insert(MessageDatabaseHelper.MESSAGE_RECEIVER_TABLE, null, receiverValues);
            }
        }
    }

    /**
     * Helper to insert a single message content to the database. If content with the same mid
     * already exists, the message is not inserted.
     *
     * @param msg the message content to add to the database
     */
    public void insertMessage(Message msg) {
        // Duplicate check by mid. It reads the full row plus its receivers just to test for
        // existence.
        Message existing = getMessage(msg.mid);
        if (existing != null) {
            Debugger.i(TAG, "already have mid " + msg.mid + " in the db");
            return;
        }

        Debugger.i(TAG, "add mid " + msg.mid + " to messages in db");
        SQLiteDatabase writeDb = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(MessageDatabaseHelper.MSG_ID_COL, msg.mid);
        values.put(MessageDatabaseHelper.MSG_SENDER_ID_COL, msg.senderUid);
        values.put(MessageDatabaseHelper.MSG_SENDER_COL, msg.sender);
        if (msg.receiverGroup != null) {
            values.put(MessageDatabaseHelper.MSG_RECEIVER_GROUP_ID_COL, msg.receiverGid);
            values.put(MessageDatabaseHelper.MSG_RECEIVER_GROUP_COL, msg.receiverGroup);
        }
        // timestamp must be non-null here as well.
        values.put(MessageDatabaseHelper.MSG_TIMESTAMP_COL, msg.timestamp.getTime());
        values.put(MessageDatabaseHelper.MSG_TYPE_COL, msg.type);
        if (msg.message != null) {
            values.put(MessageDatabaseHelper.MESSAGE_COL, msg.message);
        }
        if (msg.imageMessage != null) {
            values.put(MessageDatabaseHelper.MSG_IMAGE_COL, msg.imageMessage);
        }
        writeDb.insert(MessageDatabaseHelper.MESSAGE_TABLE, null, values);
    }

    /**
     * Updates an array of status meta data from the database
     *
     * @param statuses the status info to update to the database
     * @return false if any of the statuses matched a message in the database
     */
    public boolean updateMessageStatusMetaDataInDatabase(MessageStatusMetaData[] statuses) {
        if (statuses == null) {
            Debugger.w(TAG, "Ignore updateMessageStatusMetaDataInDatabase null");
            return false;
        }
        int[] existingIds = null;
        StringBuilder messageList = new StringBuilder();
        int i = 0;
        // Builds the same comma-separated mid list as addMetaDataToDatabase, skipping null
        // entries.
        for (MessageStatusMetaData status : statuses) {
            if (status != null) {
                Debugger.i(TAG, "updateMessageStatusMetaDataInDatabase: " + status);
                if (i > 0) {
                    messageList.append(",");
                }
                messageList.append(Integer.toString(status.mid));
                i++;
            }
        }
        SQLiteDatabase readDb = dbHelper.getReadableDatabase();
        String whereClause = MessageDatabaseHelper.ID_COL + " IN (" + messageList + ")";
        Cursor topCursor = readDb.query(MessageDatabaseHelper.METADATA_TABLE,
                new String[]{MessageDatabaseHelper.ID_COL},
                whereClause, null, null, null, null, null);
        if (topCursor != null) {
            try {
                if (topCursor.getCount() > 0) {
                    existingIds = new int[topCursor.getCount()];
                    for (int idx = 0; idx < existingIds.length; idx++) {
                        topCursor.moveToNext();
                        existingIds[idx] = topCursor.getInt(0);
                    }
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail updateMessageStatusMetaDataInDatabase: " + e);
            } finally {
                topCursor.close();
            }
        }
        boolean retval = true;
        for (MessageStatusMetaData status : statuses) {
            if (status != null) {
                boolean found = false;
                for (int idx = 0; !found && existingIds != null && idx < existingIds.length; idx++) {
                    if (status.mid == existingIds[idx]) {
                        retval = false; // at least one update exists
                        found = true;
                    }
                }
                // Only mids already in the metadata table are updated. Unknown mids are logged and
                // skipped, never inserted.
                if (found) {
                    updateMessageStatus(status);
                } else {
                    Debugger.i(TAG, "message meta data " + status.mid + " not in DB");
                }
            }
        }
        return retval;
    }

    /**
     * Helper method to update a single message status in the database
     *
     * @param status meta data of the status to upload
     */
    private void updateMessageStatus(MessageStatusMetaData status) {
        Debugger.i(TAG, "update mid " + status.mid + " MessageStatusMetaData in db");

        SQLiteDatabase writeDb = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        // Only the recipient counters change. The read status stays as it is, and no listener call
        // is made.
        values.put(MessageDatabaseHelper.TOTAL_COL, status.total);
        values.put(MessageDatabaseHelper.RECV_COL, status.received);
        values.put(MessageDatabaseHelper.OPENED_COL, status.opened);
        writeDb.update(MessageDatabaseHelper.METADATA_TABLE, values,
                MessageDatabaseHelper.ID_COL + "=" + status.mid, null);
    }

    /**
     * @return the number of messages in the database that are unopened
     */
    public int getUnopenedMessageCount() {
        Debugger.i(TAG, "getUnopenedMessageCount");
        int unopened = 0;
        SQLiteDatabase readDb = dbHelper.getReadableDatabase();
        // Counts rows with status 0, the same value that markAllAsRead overwrites with 1.
        String whereClause = MessageDatabaseHelper.STATUS_COL + "=" + 0;
        Cursor topCursor = readDb.query(MessageDatabaseHelper.METADATA_TABLE,
                new String[]{MessageDatabaseHelper.ID_COL},
                whereClause, null, null, null, null, null);
        if (topCursor != null) {
            try {
                if (topCursor.getCount() > 0) {
                    // Returns 0 when the table is empty or the query fails.
                    unopened = topCursor.getCount();
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail getUnopenedMessageCount: " + e);
            } finally {
                topCursor.close();
            }
        }
        Debugger.i(TAG, "got " + unopened + " unopened messages");
        return unopened;
    }

    /**
     * @return the total number of messages in the database
     */
    public int getMessageCount() {
        int total = 0;
        SQLiteDatabase readDb = dbHelper.getReadableDatabase();
        Cursor topCursor = readDb.query(MessageDatabaseHelper.METADATA_TABLE,
                new String[]{MessageDatabaseHelper.ID_COL},
                null, null, null, null, null, null);
        if (topCursor != null) {
            try {
                if (topCursor.getCount() > 0) {
                    total = topCursor.getCount();
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail getMessageCount: " + e);
            } finally {
                topCursor.close();
            }
        }
        Debugger.i(TAG, "got " + total + " total messages");
        return total;
    }

    /**
     * @param mid the message ID
     * @return the message meta data of the given message
     */
    public MessageMetaData getMessageMetaData(int mid) {
        Debugger.i(TAG, "getMessageMetaData mid=" + mid);
        SQLiteDatabase readDb = dbHelper.getReadableDatabase();
        String query = MessageDatabaseHelper.ID_COL + "=" + mid;
        Cursor topCursor = readDb.query(MessageDatabaseHelper.METADATA_TABLE,
                null,
                query, null, null, null,
                null, "1");
        // Limited to one row. Returns null when the mid is not stored.
        MessageMetaData[] msgs = readMessageMetaData(readDb, topCursor);
        if (msgs != null && msgs.length > 0) {
            return msgs[0];
        }
        return null;
    }

    /**
     * @param position the top index of message metadatas requested
     * @param count    the count of the applicable message metadatas
     * @return the array of message metadatas
     */
    public MessageMetaData[] getMessageMetaDataPage(int position, int count) {
        Debugger.i(TAG, "getMessageMetaData pos=" + position + ", count=" + count);
        // sortOrder 0 gives oldest first. Any other value, including the default of 1, gives
        // newest first.
        String order = MessageDatabaseHelper.TIMESTAMP_COL + " DESC";
        if (sortOrder == 0) {
            order = MessageDatabaseHelper.TIMESTAMP_COL + " ASC";
        }
        SQLiteDatabase readDb = dbHelper.getReadableDatabase();
        Cursor topCursor = readDb.query(MessageDatabaseHelper.METADATA_TABLE,
                null,
                null, null, null, null,
                order, " " + position + ", " + count);
        return readMessageMetaData(readDb, topCursor);
    }

    /**
     * Helper method to transform the message metadata cursor into an array of message metadatas
     *
     * @param readDb    the database handler to the message metadata database
     * @param topCursor the resulting cursor to the metadata query
     * @return the array of message metadatas
     */
    private MessageMetaData[] readMessageMetaData(SQLiteDatabase readDb, Cursor topCursor) {
        // Returns null, not an empty array, when no rows match.
        MessageMetaData[] msgs = null;
        if (topCursor != null) {
            try {
                if (topCursor.getCount() > 0) {
                    msgs = new MessageMetaData[topCursor.getCount()];
                    int i = 0;
                    while (topCursor.moveToNext()) {
                        msgs[i] = new MessageMetaData();
                        // The indices follow the CREATE TABLE column order of the metadata table.
                        msgs[i].mid = topCursor.getInt(0);
                        msgs[i].fromUid = topCursor.getInt(1);
                        msgs[i].from = topCursor.getString(2);
                        msgs[i].gid = topCursor.getInt(3);
                        msgs[i].group = topCursor.getString(4);
                        long timestamp = topCursor.getLong(5);
                        msgs[i].timestamp = new Date(timestamp);
                        msgs[i].type = topCursor.getInt(6);
                        msgs[i].status = topCursor.getInt(7);
                        msgs[i].summary = topCursor.getString(8);
                        msgs[i].total = topCursor.getInt(9);
                        msgs[i].received = topCursor.getInt(10);
                        msgs[i].opened = topCursor.getInt(11);
                        Debugger.i(TAG, "Got mid " + msgs[i].mid);
                        i++;
                    }
                }
            } catch (Exception e) {
                Debugger.w(TAG, "Fail getMessageMetaData, query=" + topCursor.toString() + ": " + e);
            } finally {
                topCursor.close();
            }
        }
        // One extra query per message loads its receivers. receiverContacts is left unassigned
        // when a message has none.
        if (msgs != null && msgs.length > 0) {
            for (MessageMetaData msg : msgs) {
                Cursor subCursor;
                // joins messages with the receiver contacts, 1 to many relationship
                String query = MessageDatabaseHelper.MESSAGE_ID_COL + "=" + msg.mid;
                subCursor = readDb.query(MessageDatabaseHelper.MESSAGE_RECEIVER_TABLE,
                        null,
                        query, null, null, null,
                        null, null);
                if (subCursor != null) {
                    try {
                        if (subCursor.getCount() > 0) {
                            msg.receiverContacts = new MessageReceiver[subCursor.getCount()];
                            int index = 0;
                            while (subCursor.moveToNext()) {
                                msg.receiverContacts[index] = new MessageReceiver();
                                msg.receiverContacts[index].uid = subCursor.getInt(1);
                                msg.receiverContacts[index].username = subCursor.getString(2);
                                index++;
                            }
                        }
                    } catch (Exception e) {
                        Debugger.w(TAG, "Fail getMessageReceivers mid=" + msg.mid + ": " + e);
                    } finally {
                        subCursor.close();
                    }
                }
            }
        }
        return msgs;
    }

    /**
     * @param timestamp the timestamp in unix epoch ms
     * @return the array of message ids older than the given timestamp, or null if none
     */
    public int[] getMessageMidsOlderThan(long timestamp) {
        int[] mids = null;
        SQLiteDatabase readDb = dbHelper.getReadableDatabase();
        // Reads every row oldest first and filters in Java rather than in SQL.
        Cursor topCursor = readDb.query(MessageDatabaseHelper.METADATA_TABLE,
                null,
                null, null, null, null,
                MessageDatabaseHelper.TIMESTAMP_COL + " ASC", null);
        if (topCursor != null) {
            try {
                if (topCursor.getCount() > 0) {
                    int[] candidates = new int[topCursor.getCount()];
                    int matches = 0;
                    for (int i = 0; i < candidates.length; i++) {
                        topCursor.moveToNext();
                        long ts = topCursor.getLong(5);
                        // Because rows come in ascending timestamp order, the matching rows form a
                        // prefix. This means candidates[0..matches-1] are exactly the hits kept by
                        // arraycopy. For example, timestamps 100, 200 and 300 with a cutoff of 250
                        // give matches = 2.
                        if (ts < timestamp) {
                            candidates[i] = topCursor.getInt(0);
                            Debugger.i(TAG, "mid=" + candidates[i] + ", " + topCursor.getLong(3)
                                    + " < " + timestamp);
                            matches++;
                        }
                    }
                    // Returns null rather than an empty array when nothing is older than the
                    // cutoff.
                    if (matches > 0) {
                        mids = new int[matches];
                        System.arraycopy(candidates, 0, mids, 0, matches);
                    }
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail getMessageMidsOlderThan: " + e);
            } finally {
                topCursor.close();
            }
        }
        Debugger.i(TAG, "getMessageMidsOlderThan: " + timestamp + ", "
                + (mids != null ? mids.length : 0));
        return mids;
    }

    /**
     * @return the message id of the most recent message (-1 if none exist)
     */
    public int getMostRecentMid() {
        int mid = -1;
        SQLiteDatabase readDb = dbHelper.getReadableDatabase();
        // Newest timestamp first, one row. The result stays -1 when the table is empty or the read
        // fails.
        Cursor topCursor = readDb.query(MessageDatabaseHelper.METADATA_TABLE,
                null,
                null, null, null, null,
                MessageDatabaseHelper.TIMESTAMP_COL + " DESC", "1");
        if (topCursor != null) {
            try {
                if (topCursor.getCount() > 0) {
                    topCursor.moveToNext();
                    mid = topCursor.getInt(0);
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail getMessageMidsOlderThan: " + e);
            } finally {
                topCursor.close();
            }
        }
        Debugger.i(TAG, "getMostRecentMid: " + mid);
        return mid;
    }

    /**
     * @param mid the message id if the message content to retrieve
     * @return the message contents
     */
    public Message getMessage(int mid) {
        Message msg = null;
        Debugger.i(TAG, "getMessage: " + mid);
        SQLiteDatabase readDb = dbHelper.getReadableDatabase();
        //join with mesgrxers if needed
        String query = MessageDatabaseHelper.MSG_ID_COL + "=" + mid;
        // Only the content table is queried here. Receivers come from the separate table filled by
        // insertMetaData.
        Cursor topCursor = readDb.query(MessageDatabaseHelper.MESSAGE_TABLE,
                null,
                query, null, null, null,
                null, "1");
        if (topCursor != null) {
            try {
                if (topCursor.getCount() > 0) {
                    topCursor.moveToNext();
                    msg = new Message();
                    // The indices follow the CREATE TABLE column order of the messages table.
                    msg.mid = topCursor.getInt(0);
                    msg.senderUid = topCursor.getInt(1);
                    msg.sender = topCursor.getString(2);
                    msg.receiverGid = topCursor.getInt(3);
                    msg.receiverGroup = topCursor.getString(4);
                    long timestamp = topCursor.getLong(5);
                    msg.timestamp = new Date(timestamp);
                    msg.type = topCursor.getInt(6);
                    msg.message = topCursor.getString(7);
                    msg.imageMessage = topCursor.getString(8);
                }
            } catch (Exception e) {
                Debugger.i(TAG, "Fail getMessage: " + e);
            } finally {
                topCursor.close();
            }
        }

        // Receivers are loaded only when the content row exists.
        if (msg != null) {
            Cursor subCursor;
            // joins message with the receiver contacts, 1 to many relationship
            query = MessageDatabaseHelper.MESSAGE_ID_COL + "=" + msg.mid;
            subCursor = readDb.query(MessageDatabaseHelper.MESSAGE_RECEIVER_TABLE,
                    null,
                    query, null, null, null,
                    null, null);

            if (subCursor != null) {
                try {
                    if (subCursor.getCount() > 0) {
                        msg.receiverContacts = new MessageReceiver[subCursor.getCount()];
                        int index = 0;
                        while (subCursor.moveToNext()) {
                            msg.receiverContacts[index] = new MessageReceiver();
                            msg.receiverContacts[index].uid = subCursor.getInt(1);
                            msg.receiverContacts[index].username = subCursor.getString(2);
                            index++;
                        }
                    }
                } catch (Exception e) {
                    Debugger.w(TAG, "Fail getMessageReceivers mid=" + msg.mid + ": " + e);
                } finally {
                    subCursor.close();
                }
            }
        } else {
            Debugger.i(TAG, "Message not in DB. mid=" + mid);
        }
        return msg;
    }

    /**
     * Update the status of a particualr message meta data
     *
     * @param mid    the ID of the message to update
     * @param status the new status of the message
     */
    public void updateStatus(int mid, int status) {
        ContentValues values = new ContentValues();
        values.put(MessageDatabaseHelper.STATUS_COL, status);
        SQLiteDatabase writeDb = dbHelper.getWritableDatabase();
        writeDb.update(MessageDatabaseHelper.METADATA_TABLE,
                values,
                MessageDatabaseHelper.ID_COL + "=" + mid, null);
        // Any single status change zeroes the whole in-memory unread count rather than
        // decrementing it.
        resetUnreadCount();
        if (listener != null) {
            listener.onMessageCountsChanged(unreadCount, getUnopenedMessageCount(),
                    getMessageCount());
        }
    }

    /**
     * @param mid the ID of the message to delete
     */
    public void deleteMessage(int mid) {
        deleteMessageAndNotify(mid, true);
    }

    /**
     * @param mid    the ID of the message to delete
     * @param notify whether to notify the listener
     */
    public void deleteMessageAndNotify(int mid, boolean notify) {
        // Removes the mid from all three tables. No row is required to exist.
        SQLiteDatabase writeDb = dbHelper.getWritableDatabase();
        writeDb.delete(MessageDatabaseHelper.METADATA_TABLE,
                MessageDatabaseHelper.ID_COL + "=" + mid, null);
        writeDb.delete(MessageDatabaseHelper.MESSAGE_TABLE,
                MessageDatabaseHelper.MSG_ID_COL + "=" + mid, null);
        writeDb.delete(MessageDatabaseHelper.MESSAGE_RECEIVER_TABLE,
                MessageDatabaseHelper.MESSAGE_ID_COL + "=" + mid, null);
        // The unread count is reset even when notify is false. Only the listener call is
        // suppressed.
        resetUnreadCount();
        if (listener != null && notify) {
            listener.onMessageCountsChanged(unreadCount, getUnopenedMessageCount(),
                    getMessageCount());
        }
    }

    /**
     * Marks all messages as read and resets the unread message count.
     */
    public void markAllAsRead() {
        ContentValues values = new ContentValues();
        // 1 marks a message read, the opposite of the status 0 counted as unopened.
        values.put(MessageDatabaseHelper.STATUS_COL, 1);
        SQLiteDatabase writeDb = dbHelper.getWritableDatabase();
        writeDb.update(MessageDatabaseHelper.METADATA_TABLE,
                values,
                null, null);
        resetUnreadCount();
        if (listener != null) {
            listener.onMessageCountsChanged(unreadCount, getUnopenedMessageCount(),
                    getMessageCount());
        }
    }

    /**
     * Removes all messages from the cache
     */
    public void clearAllMessages() {
        SQLiteDatabase writeDb = dbHelper.getWritableDatabase();
        writeDb.delete(MessageDatabaseHelper.METADATA_TABLE, null, null);
        writeDb.delete(MessageDatabaseHelper.MESSAGE_TABLE, null, null);
        writeDb.delete(MessageDatabaseHelper.MESSAGE_RECEIVER_TABLE, null, null);
        resetUnreadCount();
        if (listener != null) {
            listener.onMessageCountsChanged(unreadCount, getUnopenedMessageCount(),
                    getMessageCount());
        }
    }

    /**
     * @param mmd the meta data of the message
     * @return whether the message was this user's own call request
     */
    private boolean isOwnCallRequest(MessageMetaData mmd) {
        // Matches only when localSender is set and equals the sender, the summary is exactly one
        // of the two strings, a group is present and type is 1. Matching entries are never cached.
        return (mmd != null
                && ("!!!Request to Talk!!!".equals(mmd.summary)
                || "!!!Emergency Call!!!".equals(mmd.summary))
                && localSender != null
                && localSender.equals(mmd.from)
                && mmd.group != null
                && mmd.type == 1);
    }

    /**
     * This must be set before metadata is added, otherwise isOwnCallRequest matches nothing and
     * own call requests are stored.
     */
    public void setLocalSender(String username) {
        localSender = username;
    }

}
