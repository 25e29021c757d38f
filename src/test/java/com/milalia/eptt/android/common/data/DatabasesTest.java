/*
 * Round-trips data through the two SQLite stores on a Robolectric application: the message
 * metadata cache and the call history. The message test adds batches, then checks the counts,
 * paging in both sort orders, status changes and deletion; the call test saves an outgoing and an
 * incoming entry and reads them back with participants and recording data. Each test builds its
 * own database object on the same application context.
 */
package com.milalia.eptt.android.common.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** The message cache and the call history as the service keeps them in SQLite. */
@RunWith(RobolectricTestRunner.class)
public class DatabasesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * fromUid is ten times mid and the summary carries mid, so each row read back can be matched
     * to the message it came from.
     */
    private static MessageMetaData message(int mid, long time, String from, int status) {
        MessageMetaData m = new MessageMetaData();
        m.mid = mid;
        m.from = from;
        m.fromUid = mid * 10;
        m.timestamp = new Date(time);
        m.status = status;
        m.summary = "text " + mid;
        return m;
    }

    @Test
    public void messagesAreStoredOncePagedNewestFirstAndCountedUntilRead() {
        MessageDatabase db = new MessageDatabase(context);
        MessageMetaData withReceivers = message(2, 2000L, "bob", 0);
        withReceivers.receiverContacts = new MessageReceiver[] {new MessageReceiver(7, "carol")};
        // Both mids are new, so the batch reports true; mid 2 also carries one receiver contact
        // that is stored with it.
        assertTrue(db.addMetaDataToDatabase(new MessageMetaData[] {message(1, 1000L, "ann", 0), withReceivers}));
        // mid 2 is already stored, so this batch returns false, yet mid 3 is still added: the
        // count becomes 3, not 2.
        assertFalse(db.addMetaDataToDatabase(new MessageMetaData[] {message(2, 2000L, "bob", 0), message(3, 3000L, "dan", 1)}));
        assertEquals(3, db.getMessageCount());
        // mids 1 and 2 have status 0 and mid 3 has status 1, which gives 2 unopened and 2 unread.
        assertEquals(2, db.getUnopenedMessageCount());
        assertEquals(2, db.getUnreadCount());

        // Newest first the rows are 3, 2, 1; starting at offset 1 and taking 2 gives mid 2 then
        // mid 1, with mid 2's receiver read back.
        MessageMetaData[] page = db.getMessageMetaDataPage(1, 2);
        assertEquals(2, page[0].mid);
        assertEquals("carol", page[0].receiverContacts[0].username);
        assertEquals(1, page[1].mid);
        // Sort order 0 turns the list oldest first, so offset 0 with count 1 returns mid 1.
        db.setSortOrder(0);
        assertEquals(1, db.getMessageMetaDataPage(0, 1)[0].mid);

        // Setting mid 1 to status 1 leaves only mid 2 unopened.
        db.updateStatus(1, 1);
        assertEquals(1, db.getUnopenedMessageCount());
        db.markAllAsRead();
        assertEquals(0, db.getUnopenedMessageCount());
        db.deleteMessage(3);
        assertNull(db.getMessageMetaData(3));
    }

    @Test
    public void callsComeBackNewestFirstWithOriginatorParticipantsAndRecording() {
        CallHistoryDatabase db = new CallHistoryDatabase(context, "ann");
        IncomingCallHistEntry in = new IncomingCallHistEntry();
        in.groupId = 5;
        in.groupName = "dispatch";
        in.timestamp = 2000L;
        in.duration = 12;
        in.missed = true;
        in.originator = new CallHistEntry.Participant(3, "bob", "Bob", "");
        in.participants = new ArrayList<>(List.of(new CallHistEntry.Participant(4, "carol", "Carol", "C")));
        in.voiceRecorderUuid = UUID.randomUUID();
        in.voiceRecorderKey = new byte[] {1, 2, 3};
        in.voiceRecorderNonce = new byte[] {4, 5};
        OutgoingCallHistEntry out = new OutgoingCallHistEntry();
        out.timestamp = 1000L;
        out.mobileOriginated = true;
        out.originator = new CallHistEntry.Participant(9, "dan", "Dan", "D");
        db.saveCall(out);
        // The incoming entry is both saved last and has the later timestamp, so it is expected
        // first when read back.
        db.saveCall(in);

        TimedCallHistEntry[] calls = db.getRecentCalls();
        assertEquals(2, calls.length);
        // The stored row comes back as its concrete subclass, which is what makes this cast and
        // the one below valid.
        IncomingCallHistEntry first = (IncomingCallHistEntry) calls[0];
        assertEquals("dispatch", first.groupName);
        assertEquals(5, first.groupId);
        assertTrue(first.missed);
        assertEquals("bob", first.originator.username);
        assertNull(first.originator.lastName);
        assertEquals("carol", first.participants.get(0).username);
        assertEquals(in.voiceRecorderUuid, first.voiceRecorderUuid);
        assertArrayEquals(in.voiceRecorderKey, first.voiceRecorderKey);
        OutgoingCallHistEntry second = (OutgoingCallHistEntry) calls[1];
        assertEquals(9, second.originator.userId);
        assertEquals("dan", second.originator.username);
        assertTrue(second.mobileOriginated);

        // The id comes from the stored row; the entry built above never set one.
        db.deleteCall(first.id);
        assertEquals(1, db.countRecents());
    }
}
