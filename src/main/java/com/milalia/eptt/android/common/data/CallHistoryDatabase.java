/*
 * Stores a user's call history in two SQLite files named after the user: one row per call in a
 * recents table, and zero or more rows per call in a separate participants table, linked by the
 * call's row id. saveCall writes the call row first and then uses the id that insert returns as
 * the link for its participant rows. loadCall and getRecentCalls rebuild an incoming or outgoing
 * entry from a row according to its type column, then attach participants through
 * loadParticipants. deleteCall, clearAll and the size cap in saveCall remove rows from both files
 * together.
 */
package com.milalia.eptt.android.common.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;
import java.util.UUID;

public class CallHistoryDatabase {

    /**
     * Helper for the recents file; the schema version it declares drives the migrations in
     * RecentsDbHelper.onUpgrade.
     */
    private final RecentsDbHelper recentsDb;
    /**
     * Helper for the participants file, whose rows refer to recents rows only through the rid
     * column; nothing in SQLite ties the two files together.
     */
    private final ParticipantsDbHelper participantsDb;



    /**
     * File names embed userName, so each user gets a separate pair of files; e.g. user u1 opens
     * recents-u1.db and participants-u1.db. Constructing the helpers does not open the files,
     * since SQLiteOpenHelper does that on the first getReadableDatabase or getWritableDatabase
     * call.
     */
    public CallHistoryDatabase(Context ctx, String userName) {
        String db = "recents-" + userName + ".db";
        String pdb = "participants-" + userName + ".db";
        Debugger.w("RDA", "open db=" + db + ", table=" + RecentsDbHelper.TABLE_RECENTS + ", version=" + RecentsDbHelper.DATABASE_VERSION);
        recentsDb = new RecentsDbHelper(ctx, db);
        Debugger.w("RDA", "open pdb=" + pdb + ", table=" + ParticipantsDbHelper.TABLE_RECENTS + ", version=" + ParticipantsDbHelper.DATABASE_VERSION);
        participantsDb = new ParticipantsDbHelper(ctx, pdb);
    }

    /**
     * Runs on the finalizer thread when the instance is collected, closing the connections both
     * helpers hold before chaining to Object.finalize.
     */
    @Override
    public void finalize() throws Throwable {
        Debugger.w("RDA", "close db");
        // close() closes what is open; opening the files here (on the finalizer's thread) raced
        // a newer instance creating the same tables
        recentsDb.close();
        participantsDb.close();
        super.finalize();
    }

    /**
     * Counts rows with DatabaseUtils.queryNumEntries, a SELECT COUNT(*) on the recents table; the
     * participants file is not consulted.
     */
    public long countRecents() {
        SQLiteDatabase rdb = recentsDb.getReadableDatabase();
        long ret = DatabaseUtils.queryNumEntries(rdb, RecentsDbHelper.TABLE_RECENTS);
        rdb.close();
        return ret;
    }

    /**
     * Returns every stored call, newest timestamp first, or null when the table is empty, so
     * callers get null rather than an empty array. The query asks for all columns, so positions
     * follow the order in CREATE_TABLE_RECENTS. Each built entry gets its participants from the
     * second file before it goes into the array.
     */
    public TimedCallHistEntry[] getRecentCalls() {
        TimedCallHistEntry[] ret = null;
        SQLiteDatabase rdb = recentsDb.getReadableDatabase();
        Cursor recentsCursor = rdb.query(RecentsDbHelper.TABLE_RECENTS, null, null, null, null, null, RecentsDbHelper.COLUMN_TIMESTAMP + " DESC", null);
        try {
            if (recentsCursor != null && recentsCursor.getCount() > 0 && recentsCursor.getColumnCount() >= 2) {
                // The array is sized from the cursor count, so a row whose type is neither 0 nor 1
                // leaves its slot null in the returned array.
                ret = new TimedCallHistEntry[recentsCursor.getCount()];
                for (int i = 0; i < ret.length; i++) {
                    // One moveToNext per slot; the loop runs exactly getCount times, so it never
                    // steps past the last row.
                    recentsCursor.moveToNext();
                    // Column 2 holds the value saveCall stored from getType(); here 1 selects the
                    // incoming layout and 0 the outgoing one.
                    int recentsColumnUserType = recentsCursor.getInt(2);
                    if (recentsColumnUserType == 1 && recentsCursor.getColumnCount() >= 13) {
                        IncomingCallHistEntry timedCallHistEntry = new IncomingCallHistEntry();
                        timedCallHistEntry.id = recentsCursor.getInt(0);
                        // For incoming rows, column 1 (callfrom) carries the group name, and
                        // columns 10 to 12 carry the group id and the originator's id and
                        // username.
                        timedCallHistEntry.groupName = recentsCursor.getString(1);
                        timedCallHistEntry.duration = recentsCursor.getInt(3);
                        timedCallHistEntry.endReason = recentsCursor.getInt(4);
                        // missed and mobileOriginated were stored as "1" or "0"; any nonzero value
                        // reads back as true.
                        timedCallHistEntry.missed = recentsCursor.getInt(5) != 0;
                        timedCallHistEntry.mobileOriginated = recentsCursor.getInt(6) != 0;
                        timedCallHistEntry.timestamp = recentsCursor.getInt(7);
                        String firstname = recentsCursor.getString(8);
                        String lastname = recentsCursor.getString(9);
                        timedCallHistEntry.groupId = recentsCursor.getInt(10);
                        int originatorUserId = recentsCursor.getInt(11);
                        String originatorUsername = recentsCursor.getString(12);
                        // A null UUID means no recording was saved; the key and nonce are read
                        // only alongside it, matching saveCall, which writes all three together.
                        String voiceRecorderUuidStr = recentsCursor.getString(13);
                        if (voiceRecorderUuidStr != null) {
                            timedCallHistEntry.voiceRecorderUuid = UUID.fromString(voiceRecorderUuidStr);
                            timedCallHistEntry.voiceRecorderKey = recentsCursor.getBlob(14);
                            timedCallHistEntry.voiceRecorderNonce = recentsCursor.getBlob(15);
                        }
                        // Empty first or last names become null here, so a name stored as "" reads
                        // back the same as one never set.
                        timedCallHistEntry.originator = new CallHistEntry.Participant(originatorUserId,
                                originatorUsername,
                                firstname == null || firstname.length() <= 0 ? null : firstname,
                                lastname == null || lastname.length() <= 0 ? null : lastname);
                        ret[i] = loadParticipants(timedCallHistEntry);
                    } else if (recentsColumnUserType == 0 && recentsCursor.getColumnCount() >= 13) {
                        OutgoingCallHistEntry timedCallHistEntry = new OutgoingCallHistEntry();
                        timedCallHistEntry.id = recentsCursor.getInt(0);
                        // For outgoing rows, callfrom holds the originator's username and column
                        // 10 (entryId) holds its user id, mirroring how saveCall stores them;
                        // columns 11 and 12 are not read.
                        String callName = recentsCursor.getString(1);
                        timedCallHistEntry.duration = recentsCursor.getInt(3);
                        timedCallHistEntry.endReason = recentsCursor.getInt(4);
                        timedCallHistEntry.missed = recentsCursor.getInt(5) != 0;
                        timedCallHistEntry.mobileOriginated = recentsCursor.getInt(6) != 0;
                        timedCallHistEntry.timestamp = recentsCursor.getInt(7);
                        String firstname = recentsCursor.getString(8);
                        String lastname = recentsCursor.getString(9);
                        int originatorUserId = recentsCursor.getInt(10);
                        String voiceRecorderUuidStr = recentsCursor.getString(13);
                        if (voiceRecorderUuidStr != null) {
                            timedCallHistEntry.voiceRecorderUuid = UUID.fromString(voiceRecorderUuidStr);
                            timedCallHistEntry.voiceRecorderKey = recentsCursor.getBlob(14);
                            timedCallHistEntry.voiceRecorderNonce = recentsCursor.getBlob(15);
                        }
                        // Unlike the incoming branch, names are passed through as stored, so an
                        // empty string stays empty.
                        timedCallHistEntry.originator = new CallHistEntry.Participant(originatorUserId,
                                callName,
                                firstname,
                                lastname);
                        ret[i] = loadParticipants(timedCallHistEntry);
                    } else {
                        // Logs the type and column count and moves on to the next row; this slot
                        // stays null.
                        Debugger.e("RDA", "Fail getRecentCalls: " + "type: " + recentsColumnUserType + ": " + recentsCursor.getColumnCount());
                    }
                }
            }
        } finally {
            // Errors from closing are swallowed so they cannot mask an exception from the read or
            // discard the built result.
            try {
                if (recentsCursor != null) {
                    recentsCursor.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return ret;
    }

    /**
     * Passing -1 drops the id filter in loadCall, so the query returns the row with the latest
     * timestamp.
     */
    public TimedCallHistEntry getLastCall() {
        return loadCall(-1);
    }

    /**
     * Loads one call: with id >= 0, the row whose _id matches; otherwise the row with the greatest
     * timestamp (descending order, limit 1). Returns null when no row matches or its type is
     * neither 0 nor 1. Row decoding repeats getRecentCalls, so a column change must be made in
     * both readers and in saveCall.
     */
    public TimedCallHistEntry loadCall(long id) {
        TimedCallHistEntry ret;
        SQLiteDatabase rdb = recentsDb.getReadableDatabase();
        // The id is a long concatenated straight into the SQL, so no quoting is needed; e.g. id 42
        // gives the selection _id=42.
        String selection = id >= 0 ? RecentsDbHelper.COLUMN_ID + "=" + id : null;
        // With a filter on the primary key at most one row matches, so the ordering matters only
        // in the unfiltered case.
        Cursor recentsCursor = rdb.query(RecentsDbHelper.TABLE_RECENTS, null, selection, null, null, null, RecentsDbHelper.COLUMN_TIMESTAMP + " DESC", "1");
        try {
            if (recentsCursor != null && recentsCursor.getCount() > 0 && recentsCursor.getColumnCount() >= 2) {
                recentsCursor.moveToNext();
                int recentsColumnUserType = recentsCursor.getInt(2);
                if (recentsColumnUserType == 1 && recentsCursor.getColumnCount() >= 13) {
                    IncomingCallHistEntry timedCallHistEntry = new IncomingCallHistEntry();
                    timedCallHistEntry.id = recentsCursor.getInt(0);
                    timedCallHistEntry.groupName = recentsCursor.getString(1);
                    timedCallHistEntry.duration = recentsCursor.getInt(3);
                    timedCallHistEntry.endReason = recentsCursor.getInt(4);
                    timedCallHistEntry.missed = recentsCursor.getInt(5) != 0;
                    timedCallHistEntry.mobileOriginated = recentsCursor.getInt(6) != 0;
                    timedCallHistEntry.timestamp = recentsCursor.getInt(7);
                    String firstname = recentsCursor.getString(8);
                    String lastname = recentsCursor.getString(9);
                    timedCallHistEntry.groupId = recentsCursor.getInt(10);
                    int originatorUserId = recentsCursor.getInt(11);
                    String originatorUsername = recentsCursor.getString(12);
                    String voiceRecorderUuidStr = recentsCursor.getString(13);
                    if (voiceRecorderUuidStr != null) {
                        timedCallHistEntry.voiceRecorderUuid = UUID.fromString(voiceRecorderUuidStr);
                        timedCallHistEntry.voiceRecorderKey = recentsCursor.getBlob(14);
                        timedCallHistEntry.voiceRecorderNonce = recentsCursor.getBlob(15);
                    }
                    timedCallHistEntry.originator = new CallHistEntry.Participant(originatorUserId,
                            originatorUsername,
                            firstname == null || firstname.length() <= 0 ? null : firstname,
                            lastname == null || lastname.length() <= 0 ? null : lastname);
                    ret = loadParticipants(timedCallHistEntry);
                } else if (recentsColumnUserType == 0 && recentsCursor.getColumnCount() >= 13) {
                    OutgoingCallHistEntry timedCallHistEntry = new OutgoingCallHistEntry();
                    timedCallHistEntry.id = recentsCursor.getInt(0);
                    String callName = recentsCursor.getString(1);
                    timedCallHistEntry.duration = recentsCursor.getInt(3);
                    timedCallHistEntry.endReason = recentsCursor.getInt(4);
                    timedCallHistEntry.missed = recentsCursor.getInt(5) != 0;
                    timedCallHistEntry.mobileOriginated = recentsCursor.getInt(6) != 0;
                    timedCallHistEntry.timestamp = recentsCursor.getInt(7);
                    String firstname = recentsCursor.getString(8);
                    String lastname = recentsCursor.getString(9);
                    int originatorUserId = recentsCursor.getInt(10);
                    String voiceRecorderUuidStr = recentsCursor.getString(13);
                    if (voiceRecorderUuidStr != null) {
                        timedCallHistEntry.voiceRecorderUuid = UUID.fromString(voiceRecorderUuidStr);
                        timedCallHistEntry.voiceRecorderKey = recentsCursor.getBlob(14);
                        timedCallHistEntry.voiceRecorderNonce = recentsCursor.getBlob(15);
                    }
                    timedCallHistEntry.originator = new CallHistEntry.Participant(originatorUserId,
                            callName,
                            firstname,
                            lastname);
                    ret = loadParticipants(timedCallHistEntry);
                } else {
                    Debugger.e("RDA", "Fail getRecentCall: " + "type: " + recentsColumnUserType + ": " + recentsCursor.getColumnCount());
                    ret = null;
                }
            } else {
                ret = null;
            }
        } finally {
            try {
                if (recentsCursor != null) {
                    recentsCursor.close();
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return ret;
    }

    /**
     * Inserts call as a new row, sets call.id to the row id that insert returns (-1 if the insert
     * fails), then writes its participants under that id. Entries of any other TimedCallHistEntry
     * subtype are ignored. The two subtypes use some columns differently: incoming stores the
     * group name in callfrom and the group id in entryId, while outgoing stores the originator's
     * username and user id there. The readers depend on this mapping.
     */
    public void saveCall(TimedCallHistEntry call) {
        if (!(call instanceof OutgoingCallHistEntry) && !(call instanceof IncomingCallHistEntry)) {
            return;
        }
        SQLiteDatabase rdb = recentsDb.getReadableDatabase();
        SQLiteDatabase wdb = recentsDb.getWritableDatabase();
        // Only ids are fetched, in ascending order, so the first row holds the lowest _id.
        Cursor cursor = rdb.query(RecentsDbHelper.TABLE_RECENTS, new String[]{RecentsDbHelper.COLUMN_ID}, null, null, null, null, RecentsDbHelper.COLUMN_ID, null);
        // keep at most 500 entries: drop the oldest one
        if (cursor != null && cursor.getCount() >= 500) {
            // With 500 rows present this deletes one, so after the insert the count is 500 again;
            // a table already above 500 shrinks by only one row per save.
            cursor.moveToFirst();
            int id = cursor.getInt(0);
            wdb.delete(RecentsDbHelper.TABLE_RECENTS, RecentsDbHelper.COLUMN_ID + "=" + id, null);
            // The dropped call's participant rows are deleted too, keyed by the same id.
            participantsDb.getWritableDatabase().delete(ParticipantsDbHelper.TABLE_RECENTS, ParticipantsDbHelper.COLUMN_RECENT_ID + "=" + id, null);
        }
        ContentValues cv = new ContentValues();
        if (call instanceof IncomingCallHistEntry) {
            IncomingCallHistEntry incomingEntry = (IncomingCallHistEntry) call;
            cv.put(RecentsDbHelper.COLUMN_CALLFROM, incomingEntry.groupName);
            cv.put(RecentsDbHelper.COLUMN_TYPE, incomingEntry.getType());
            cv.put(RecentsDbHelper.COLUMN_DURATION, call.duration);
            cv.put(RecentsDbHelper.COLUMN_ENDREASON, call.endReason);
            // Booleans are stored as the strings "1" and "0"; the INTEGER column affinity stores
            // them as numbers, and the readers treat any nonzero value as true.
            cv.put(RecentsDbHelper.COLUMN_MISSED, call.missed ? "1" : "0");
            cv.put(RecentsDbHelper.COLUMN_FROMMOBILE, call.mobileOriginated ? "1" : "0");
            cv.put(RecentsDbHelper.COLUMN_TIMESTAMP, call.timestamp);
            cv.put(RecentsDbHelper.COLUMN_ENTRYID, incomingEntry.groupId);
            // With no originator, these four columns stay NULL in the new row.
            if (incomingEntry.originator != null) {
                cv.put(RecentsDbHelper.COLUMN_ORIGINATOR_USERID, incomingEntry.originator.userId);
                cv.put(RecentsDbHelper.COLUMN_ORIGINATOR_USERNAME, incomingEntry.originator.username);
                cv.put(RecentsDbHelper.COLUMN_FIRSTNAME, incomingEntry.originator.firstName);
                cv.put(RecentsDbHelper.COLUMN_LASTNAME, incomingEntry.originator.lastName);
            }
            // Key and nonce are written only together with the UUID, which is the field the
            // readers test.
            if (incomingEntry.voiceRecorderUuid != null) {
                cv.put(RecentsDbHelper.COLUMN_VOICE_RECORDER_UUID, incomingEntry.voiceRecorderUuid.toString());
                cv.put(RecentsDbHelper.COLUMN_VOICE_RECORDER_KEY, incomingEntry.voiceRecorderKey);
                cv.put(RecentsDbHelper.COLUMN_VOICE_RECORDER_NONCE, incomingEntry.voiceRecorderNonce);
            }
        } else {
            OutgoingCallHistEntry outgoingEntry = (OutgoingCallHistEntry) call;
            cv.put(RecentsDbHelper.COLUMN_TYPE, outgoingEntry.getType());
            cv.put(RecentsDbHelper.COLUMN_DURATION, call.duration);
            cv.put(RecentsDbHelper.COLUMN_ENDREASON, call.endReason);
            cv.put(RecentsDbHelper.COLUMN_MISSED, call.missed ? "1" : "0");
            cv.put(RecentsDbHelper.COLUMN_FROMMOBILE, call.mobileOriginated ? "1" : "0");
            cv.put(RecentsDbHelper.COLUMN_TIMESTAMP, call.timestamp);
            if (outgoingEntry.originator != null) {
                // Outgoing calls reuse entryId for the originator's user id and callfrom for its
                // username; originatorUid and originator stay NULL.
                cv.put(RecentsDbHelper.COLUMN_ENTRYID, outgoingEntry.originator.userId);
                cv.put(RecentsDbHelper.COLUMN_CALLFROM, outgoingEntry.originator.username);
                cv.put(RecentsDbHelper.COLUMN_FIRSTNAME, outgoingEntry.originator.firstName);
                cv.put(RecentsDbHelper.COLUMN_LASTNAME, outgoingEntry.originator.lastName);
            }
            if (outgoingEntry.voiceRecorderUuid != null) {
                cv.put(RecentsDbHelper.COLUMN_VOICE_RECORDER_UUID, outgoingEntry.voiceRecorderUuid.toString());
                cv.put(RecentsDbHelper.COLUMN_VOICE_RECORDER_KEY, outgoingEntry.voiceRecorderKey);
                cv.put(RecentsDbHelper.COLUMN_VOICE_RECORDER_NONCE, outgoingEntry.voiceRecorderNonce);
            }
        }
        // The id cursor is needed only for the cap check, so it is closed before the insert.
        try {
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            //ignore
        }
        // The new row id is the link for the participant rows, so it must be assigned before
        // insertParticipants runs.
        call.id = wdb.insert(RecentsDbHelper.TABLE_RECENTS, null, cv);
        // A null list skips participants entirely; an empty list inserts nothing.
        if (call.participants != null) {
            insertParticipants(call);
        }
    }

    /**
     * Deletes the call row and its participant rows; an id with no row deletes nothing in either
     * file.
     */
    public void deleteCall(long id) {
        SQLiteDatabase wdb = recentsDb.getWritableDatabase();
        wdb.delete(RecentsDbHelper.TABLE_RECENTS, RecentsDbHelper.COLUMN_ID + "=" + id, null);
        wdb = participantsDb.getWritableDatabase();
        wdb.delete(ParticipantsDbHelper.TABLE_RECENTS, ParticipantsDbHelper.COLUMN_RECENT_ID + "=" + id, null);
    }

    /**
     * Empties both tables but keeps the files and their schema.
     */
    public void clearAll() {
        SQLiteDatabase wdb = recentsDb.getWritableDatabase();
        wdb.delete(RecentsDbHelper.TABLE_RECENTS, null, null);
        wdb = participantsDb.getWritableDatabase();
        wdb.delete(ParticipantsDbHelper.TABLE_RECENTS, null, null);
    }

    /**
     * Fills call.participants from the rows whose rid equals call.id, sorted by username. With no
     * rows the field is left as it was, which is null for entries freshly built by the readers.
     * Returns the same object so callers can assign in one step.
     */
    private TimedCallHistEntry loadParticipants(TimedCallHistEntry call) {
        if (call != null) {
            SQLiteDatabase pdb = participantsDb.getReadableDatabase();
            Cursor cursor = pdb.query(ParticipantsDbHelper.TABLE_RECENTS, null, ParticipantsDbHelper.COLUMN_RECENT_ID + "=" + call.id, null, null, null, ParticipantsDbHelper.COLUMN_USERNAME + " ASC", null);
            try {
                // Participant columns by position: 0 rid, 1 uid, 2 username, 3 firstname, 4
                // lastname, 5 phonenumber.
                if (cursor != null && cursor.getCount() > 0 && cursor.getColumnCount() >= 6) {
                    call.participants = new ArrayList<>(cursor.getCount());
                    for (int i = 0; i < cursor.getCount(); i++) {
                        cursor.moveToNext();
                        cursor.getString(0);
                        int userId = cursor.getInt(1);
                        String username = cursor.getString(2);
                        String firstname = cursor.getString(3);
                        String lastname = cursor.getString(4);
                        // Names come back as stored; insertParticipants writes "" for null, so a
                        // missing name reads back as an empty string, not null.
                        CallHistEntry.Participant participant = new CallHistEntry.Participant(userId, username, firstname, lastname);
                        call.participants.add(participant);
                    }
                }
            } finally {
                try {
                    if (cursor != null) {
                        cursor.close();
                    }
                } catch (Exception e) {
                    //ignore
                }
            }
        }
        return call;
    }

    /**
     * Writes one participants row per entry of call.participants, each tagged with call.id; only
     * that list is iterated, and the originator is not written here.
     */
    private void insertParticipants(TimedCallHistEntry call) {
        if (call == null || (call.participants == null && call.originator == null)) //nothing to insert
            return;
        SQLiteDatabase pdb = participantsDb.getWritableDatabase();
        ContentValues cvp = new ContentValues();
        for (int i = 0; i < call.participants.size(); i++) {
            CallHistEntry.Participant participant = call.participants.get(i);
            cvp.clear();
            cvp.put(ParticipantsDbHelper.COLUMN_RECENT_ID, call.id);
            cvp.put(ParticipantsDbHelper.COLUMN_USER_ID, participant.userId);
            // Null names and the phone number are stored as empty strings.
            cvp.put(ParticipantsDbHelper.COLUMN_USERNAME, participant.username != null ? participant.username : "");
            cvp.put(ParticipantsDbHelper.COLUMN_FIRSTNAME, participant.firstName != null ? participant.firstName : "");
            cvp.put(ParticipantsDbHelper.COLUMN_LASTNAME, participant.lastName != null ? participant.lastName : "");
            cvp.put(ParticipantsDbHelper.COLUMN_PHONE_NUMBER, "");
            pdb.insert(ParticipantsDbHelper.TABLE_RECENTS, null, cvp);
        }
    }

    /**
     * Schema and migrations for the recents file; the readers address columns by position, so the
     * order in CREATE_TABLE_RECENTS must be kept.
     */
    private static class RecentsDbHelper extends SQLiteOpenHelper {
        private static final String TABLE_RECENTS = "recents";

        /**
         * As INTEGER PRIMARY KEY, _id is assigned by SQLite on insert and serves as the link to
         * participant rows.
         */
        private static final String COLUMN_ID = "_id";
        private static final String COLUMN_CALLFROM = "callfrom";
        private static final String COLUMN_TYPE = "type";
        private static final String COLUMN_DURATION = "duration";
        private static final String COLUMN_ENDREASON = "endReason";
        private static final String COLUMN_MISSED = "missed";
        private static final String COLUMN_FROMMOBILE = "mobileOriginated";
        private static final String COLUMN_TIMESTAMP = "timestamp";

        private static final String COLUMN_FIRSTNAME = "firstname";
        private static final String COLUMN_LASTNAME = "lastname";
        private static final String COLUMN_ENTRYID = "entryId"; // for incoming: groupId; for outgoing: the user id of the call's originator

        private static final String COLUMN_ORIGINATOR_USERID = "originatorUid"; // for incoming: who started the call; not written for outgoing
        private static final String COLUMN_ORIGINATOR_USERNAME = "originator";

        private static final String COLUMN_VOICE_RECORDER_UUID = "voiceRecorderUuid";
        private static final String COLUMN_VOICE_RECORDER_KEY = "voiceRecorderKey";
        private static final String COLUMN_VOICE_RECORDER_NONCE = "voiceRecorderNonce";

        private static final String CREATE_TABLE_RECENTS = "CREATE TABLE " + TABLE_RECENTS + " (" +
                COLUMN_ID + " INTEGER PRIMARY KEY," +
                COLUMN_CALLFROM + " TEXT," +
                COLUMN_TYPE + " INTEGER," +
                COLUMN_DURATION + " INTEGER," +
                COLUMN_ENDREASON + " INTEGER," +
                COLUMN_MISSED + " INTEGER," +
                COLUMN_FROMMOBILE + " INTEGER," +
                COLUMN_TIMESTAMP + " INTEGER," +
                COLUMN_FIRSTNAME + " TEXT," +
                COLUMN_LASTNAME + " TEXT," +
                COLUMN_ENTRYID + " INTEGER," +
                COLUMN_ORIGINATOR_USERID + " INTEGER," +
                COLUMN_ORIGINATOR_USERNAME + " TEXT," +
                COLUMN_VOICE_RECORDER_UUID + " TEXT," +
                COLUMN_VOICE_RECORDER_KEY + " BLOB," +
                COLUMN_VOICE_RECORDER_NONCE + " BLOB" +
                ");";

        /**
         * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version, so a new
         * column needs a matching ALTER in every path that must reach it.
         */
        private static final int DATABASE_VERSION = 6;

        RecentsDbHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_RECENTS);
        }

        /**
         * Brings a stored schema up to version 6. Below 2, both tables are dropped and recreated,
         * and the history is lost. From 2 to 5, the switch adds the columns each version lacks,
         * and the block after it adds the voice recorder columns for versions 2 to 4. E.g. from 3,
         * case 3 adds entryId, originatorUid and originator, and then the three voice recorder
         * columns follow.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debugger.w("RDA", "Upgrading recents database from version " + oldVersion + " to " + newVersion);

            if (oldVersion < 2) {
                Debugger.w("RDA", "Upgrading recents database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

                db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
                // Drops a participants table in this same file if one exists; the helper's own
                // participants table lives in its separate file.
                ParticipantsDbHelper.dropParticipantsTable(db);

                onCreate(db);
            } else {
                switch (oldVersion) {
                    case 2:
                        Debugger.w("RDA", "Upgrading recents database from version " + oldVersion + " to " + newVersion + ", which will preserve all old data");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_FIRSTNAME + " TEXT;");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_LASTNAME + " TEXT;");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_ENTRYID + " INTEGER;");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_ORIGINATOR_USERID + " INTEGER;");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_ORIGINATOR_USERNAME + " TEXT;");
                        break;
                    case 3:
                        Debugger.w("RDA", "Upgrading recents database from version " + oldVersion + " to " + newVersion + ", which will preserve all old data");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_ENTRYID + " INTEGER;");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_ORIGINATOR_USERID + " INTEGER;");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_ORIGINATOR_USERNAME + " TEXT;");
                        break;
                    case 4:
                        Debugger.w("RDA", "Upgrading recents database from version " + oldVersion + " to " + newVersion + ", which will preserve all old data");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_ORIGINATOR_USERID + " INTEGER;");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_ORIGINATOR_USERNAME + " TEXT;");
                        break;
                    case 5:
                        Debugger.w("RDA", "Upgrading recents database from version " + oldVersion + " to " + newVersion + ", which will preserve all old data");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_VOICE_RECORDER_UUID + " TEXT;");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_VOICE_RECORDER_KEY + " BLOB;");
                        db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_VOICE_RECORDER_NONCE + " BLOB;");
                        break;
                    default:
                        // Stored versions newer than DATABASE_VERSION arrive here through
                        // onDowngrade, and the table is rebuilt empty.
                        if (oldVersion > DATABASE_VERSION) {
                            Debugger.w("RDA", "Downgrading recents database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");
                            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
                            ParticipantsDbHelper.dropParticipantsTable(db);
                            onCreate(db);
                        }
                        break;
                }
                // Versions 2 to 4 also lack the voice recorder columns that case 5 adds.
                if (oldVersion < 5) {
                    db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_VOICE_RECORDER_UUID + " TEXT;");
                    db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_VOICE_RECORDER_KEY + " BLOB;");
                    db.execSQL("ALTER TABLE " + TABLE_RECENTS + " ADD COLUMN " + COLUMN_VOICE_RECORDER_NONCE + " BLOB;");
                }
            }
        }

        /**
         * Routes downgrades into onUpgrade, where a stored version above 6 takes the
         * drop-and-recreate branch; SQLiteOpenHelper's default onDowngrade would throw instead.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debugger.w("RDA", "Downgrading recents database from version " + oldVersion + " to " + newVersion);
            onUpgrade(db, oldVersion, newVersion);
        }
    }

    /**
     * Schema for the participants file: one row per participant, linked to a recents row by rid.
     * The table has no primary key.
     */
    private static class ParticipantsDbHelper extends SQLiteOpenHelper {
        private static final String TABLE_RECENTS = "participants";

        private static final String COLUMN_RECENT_ID = "rid";
        private static final String COLUMN_USER_ID = "uid";
        private static final String COLUMN_USERNAME = "username";
        private static final String COLUMN_FIRSTNAME = "firstname";
        private static final String COLUMN_LASTNAME = "lastname";
        private static final String COLUMN_PHONE_NUMBER = "phonenumber";

        private static final String CREATE_TABLE_RECENTS = "CREATE TABLE " + TABLE_RECENTS + " (" +
                COLUMN_RECENT_ID + " INTEGER," +
                COLUMN_USER_ID + " INTEGER," +
                COLUMN_USERNAME + " TEXT," +
                COLUMN_FIRSTNAME + " TEXT," +
                COLUMN_LASTNAME + " TEXT," +
                COLUMN_PHONE_NUMBER + " TEXT" +
                ");";

        /**
         * Static so that RecentsDbHelper can call it on the recents file during a destructive
         * migration.
         */
        private static void dropParticipantsTable(SQLiteDatabase db) {
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_RECENTS);
        }

        /**
         * Only one schema exists, so onUpgrade acts only when the stored version is higher than 1.
         */
        private static final int DATABASE_VERSION = 1;

        ParticipantsDbHelper(Context context, String name) {
            super(context, name, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(CREATE_TABLE_RECENTS);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debugger.w("RDA", "Upgrading participants database from version " + oldVersion + " to " + newVersion);

            if (oldVersion > 1) {
                Debugger.w("RDA", "Downgrading participants database from version " + oldVersion + " to " + newVersion + ", which will destroy all old data");

                dropParticipantsTable(db);
                onCreate(db);
            }
        }

        /**
         * Same routing as in RecentsDbHelper: a newer stored version wipes the table instead of
         * throwing.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Debugger.w("RDA", "Downgrading participants database from version " + oldVersion + " to " + newVersion);
            onUpgrade(db, oldVersion, newVersion);
        }
    }
}
