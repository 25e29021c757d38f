/*
 * Runs each engine feature end to end between real client engines and one server created in this
 * process once for the whole class. Each test activates clients through the server's provisioning
 * URL and drives them through the engine's call, message, list, contact and session methods. It
 * then waits on their recorded listener calls by name, reading arguments from the returned array,
 * whose first element is the method name. Sessions of every client a test created are released
 * after it, while the server lives until the class ends. Ordering between clients is handled by
 * polling conditions with TestClient.until, except in the position test's own loop.
 */
package com.milalia.eptt.core.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.EngineFakes;
import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.client.ContactListener;
import com.milalia.eptt.core.client.ListListener;
import com.milalia.eptt.core.client.MessageService;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.CallController;
import com.milalia.eptt.jcommon.recording.RealVoiceRecorder;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;
import com.milalia.eptt.standin.server.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine's jobs, each through engines from ClientFactory with the real jcommon network, cipher
 * and parser, against one stand-in server: alice (activation code 1001) and bob (1002), both in
 * group 202 and each in the other's contacts. Call and CallListener members mean what their bodies
 * do, as the app calls them: unhold requests the floor, mute releases it, unmute cancels an
 * emergency, setState ends the call; onCallEnded is the floor granted, onParticipantChanged the
 * floor taken (by that talker), onMuteChanged the floor idle, onCallError the call ended (reason),
 * onDisconnected the emergency cancelled.
 */
public class CoreManagerTest {
    /**
     * One server for all tests, so clients of different tests meet the same accounts; release ends
     * every session after each test for that reason.
     */
    private static StandInServer server;
    /**
     * Every client built by the current test, released in order by release.
     */
    private final java.util.List<TestClient> clients = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // Listens on the loopback address with the accounts and groups read from the directory
        // file; stopServer closes it after the last test.
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @After
    public void release() {
        // Ends each session the test created, including any whose activation failed, since client
        // adds it before activating.
        for (TestClient c : clients) {
            c.session.release();
        }
    }

    /**
     * Adds the client to the release list before anything can throw, so its session is released
     * even if a later step fails.
     */
    private TestClient client() throws Exception {
        TestClient c = new TestClient();
        clients.add(c);
        return c;
    }

    private TestClient registered(String code) throws Exception {
        return client().activate(server.provisioningUrl(), code);
    }

    private static GroupList.Entry team(TestClient c) {
        // Index 1 of a client's lists holds the group list and index 0 the contacts, as the tests
        // cast them; this returns group 202 from the caller's own copy.
        return ((GroupList) c.lists.get(1)).getEntryByGid(202);
    }

    /** Sets up a group call from alice to bob and waits until bob holds the group's member list. */
    private static Call[] groupCall(TestClient alice, TestClient bob, boolean emergency) throws Exception {
        alice.session.getCallManager().setGroupSelected(team(alice), emergency);
        // Element 1 of an awaited call is the listener's first argument; element 0 is the method
        // name.
        Call call = (Call) alice.await("onCallCreated")[1];
        Call bobCall = (Call) bob.await("onCallCreated")[1];
        // Two participants means both alice and bob are listed; before that, bob's member list may
        // not be complete yet.
        TestClient.until("member list", () -> bobCall.getParticipants() != null && bobCall.getParticipants().length == 2);
        bobJoined();
        return new Call[] {call, bobCall};
    }

    /** Until bob's answer reached the relay: bob's engine is in the call once it sends it, but voice relayed before it arrives misses bob. */
    private static void bobJoined() throws InterruptedException {
        TestClient.until("bob joined on the server", () -> server.inCall(202, 102));
    }

    @Test
    public void activatesRegistersAndReceivesTheLists() throws Exception {
        // Alice starts with three contacts and two groups from the server's directory.
        TestClient alice = registered("1001");

        assertTrue(alice.session.isReady());
        assertEquals(3, alice.lists.get(0).getEntryCount());
        assertEquals(2, alice.lists.get(1).getEntryCount());
    }

    @Test
    public void groupCallPassesTheFloorAndVoiceEachWayThenGoesToTheHistory() throws Exception {
        TestClient alice = registered("1001");
        TestClient bob = registered("1002");
        alice.session.getCallManager().setGroupSelected(team(alice), false);
        Call[] calls = {(Call) alice.await("onCallCreated")[1], (Call) bob.await("onCallCreated")[1]};

        // pressed once bob is in the call, before bob's member list is awaited: bob may still hold
        // the placeholder member list when the floor is taken
        bobJoined();
        calls[0].unhold();
        alice.await("onCallEnded");
        // The expected voice is ten bytes of value 1; bob's playBlob carries it as its second
        // argument, element 2.
        byte[] voice = new byte[10];
        Arrays.fill(voice, (byte) 1);
        assertArrayEquals(voice, (byte[]) bob.await("playBlob")[2]);
        // Polled rather than read at once, since the talker name and the voice reach bob on
        // separate paths.
        TestClient.until("alice talks", () -> "alice".equals(calls[1].getParticipant().name));
        calls[0].mute();
        bob.await("onMuteChanged");

        calls[1].unhold();
        bob.await("onCallEnded");
        assertArrayEquals(voice, (byte[]) alice.await("playBlob")[2]);
        // the talker comes by signalling, the voice by UDP: either may be handled first
        TestClient.until("bob talks", () -> "bob".equals(calls[0].getParticipant().name));
        calls[1].mute();
        alice.await("onMuteChanged");

        // The value 2 given to setState comes back unchanged as the first argument of bob's
        // onCallError.
        calls[0].setState(2);
        assertEquals(2, bob.await("onCallError")[1]);
        // Each side writes its own history entry: alice's is marked as originated by her, bob's
        // names group 202 and the originator alice.
        CallHistEntry mine = (CallHistEntry) alice.await("addCallHistoryEntry")[1];
        CallHistEntry theirs = (CallHistEntry) bob.await("addCallHistoryEntry")[1];
        assertTrue(mine.mobileOriginated);
        assertFalse(theirs.mobileOriginated);
        assertEquals(202, theirs.groupId);
        assertEquals("alice", theirs.originator.username);
    }

    @Test
    public void receivedCallIsRecordedAndPlaysBack() throws Exception {
        TestClient alice = registered("1001");
        TestClient bob = registered("1002");
        // Recordings go to a fresh temporary directory, kept for 24 hours, and only bob's session
        // records.
        File recordings = Files.createTempDirectory("recordings").toFile();
        RealVoiceRecorder recorder = new RealVoiceRecorder(recordings);
        recorder.setStorageHours(24);
        bob.session.setVoiceRecorder(recorder);
        Call[] calls = groupCall(alice, bob, false);
        calls[0].unhold();
        // Waits for five blobs played on bob's side before alice releases the floor, so the
        // recorded burst holds voice.
        for (int i = 0; i < 5; i++) {
            bob.await("playBlob");
        }
        calls[0].mute();
        bob.await("onMuteChanged");
        calls[0].setState(2);
        // The entry names the finished call whose bursts are read back from the recordings
        // directory below.
        CallHistEntry entry = (CallHistEntry) bob.await("addCallHistoryEntry")[1];

        java.util.List<byte[]> played = new java.util.concurrent.CopyOnWriteArrayList<>();
        // The voice fake returns a 256-byte buffer and reports 3 frames per blob. It copies only
        // the first length bytes of each played buffer, so comparisons ignore unused capacity; any
        // other method answers null, which fake turns into zero or false for primitive returns.
        RecordedCallPlayer player = new RecordedCallPlayer(recordings, EngineFakes.fake(RecordedCallPlayerInterface.Voice.class, (p, m, a) -> {
            switch (m.getName()) {
                case "createEncodedBuffer":
                    AudioBuffers.EncodedBuffer blob = new AudioBuffers.EncodedBuffer();
                    blob.data = new byte[256];
                    return blob;
                case "getBlobFrameCount":
                    return 3;
                case "playRecordedVoiceBlob":
                    played.add(Arrays.copyOf(((AudioBuffers.EncodedBuffer) a[0]).data, ((AudioBuffers.EncodedBuffer) a[0]).length));
                    return 0;
                default:
                    return null;
            }
        }), bob.cipher);
        // Player callbacks land in bob's record, so playbackComplete can be awaited like any
        // engine callback.
        player.setListener(bob.recorder(RecordedCallPlayerInterface.Listener.class));
        // Exactly one burst is expected, spoken by user 101, alice's id in bob's contacts.
        java.util.List<RecordedTalkBurst> bursts = player.getRecordedTalkBursts(entry);
        assertEquals(1, bursts.size());
        assertEquals(101, bursts.get(0).userId);
        assertTrue(player.play(bursts.get(0)));
        bob.await("playbackComplete");
        byte[] voice = new byte[10];
        Arrays.fill(voice, (byte) 1);
        // Only the first played blob is compared, and it must match the ten bytes alice sent.
        assertArrayEquals(voice, played.get(0));
    }

    @Test
    public void alertCallRingsIsAnsweredOrRejectedAndEndsWhenTheCalleeHangsUp() throws Exception {
        TestClient alice = registered("1001");
        TestClient bob = registered("1002");
        ContactList.Entry bobEntry = ((ContactList) alice.lists.get(0)).getEntryByUid(102);

        // addListEntry with 1 and bob's contact entry places the alert call; while it rings, bob's
        // side reads getDuration 2 and getCallType 1.
        alice.session.getCallManager().addListEntry(1, bobEntry);
        Call call = (Call) alice.await("onCallCreated")[1];
        Call bobCall = (Call) bob.await("onCallCreated")[1];
        assertEquals(2, bobCall.getDuration());
        assertEquals(1, bobCall.getCallType());
        // hold answers on bob's side; the test then waits until both calls read getDuration 3
        // before alice takes the floor.
        bobCall.hold();
        TestClient.until("answered", () -> call.getDuration() == 3 && bobCall.getDuration() == 3);
        call.unhold();
        alice.await("onCallEnded");
        bob.await("playBlob");
        call.mute();
        bob.await("onMuteChanged");
        // The callee hangs up; bob's history entry has callType 0 and is not missed, unlike the
        // rejected call further down.
        bobCall.setState(2);
        alice.await("onCallError");
        CallHistEntry theirs = (CallHistEntry) bob.await("addCallHistoryEntry")[1];
        assertEquals(0, theirs.callType);
        assertFalse(theirs.missed);
        // the callee's call ends with the server's ByeAck; a call before that finds it busy (its only call)
        TestClient.until("callee's call ended", () -> bobCall.getDuration() == 0);

        alice.session.getCallManager().addListEntry(1, bobEntry);
        Call again = (Call) alice.await("onCallCreated")[1];
        Call rejected = (Call) bob.await("onCallCreated")[1];
        // Waits until alice's call reads 3, so this reject reaches a caller already connected; the
        // not-yet-connected case is in callerNotYetConnectedHearsTheCalleeReject.
        TestClient.until("caller connected to the relay", () -> again.getDuration() == 3);
        // The value 16 reaches alice's onCallError unchanged, and bob's unanswered call is logged
        // as missed.
        rejected.setState(16);
        assertEquals(16, alice.await("onCallError")[1]);
        assertTrue(((CallHistEntry) bob.await("addCallHistoryEntry")[1]).missed);
    }

    @Test
    public void ringingCalleeHearsTheCallerHangUp() throws Exception {
        TestClient alice = registered("1001");
        TestClient bob = registered("1002");
        alice.session.getCallManager().addListEntry(1, ((ContactList) alice.lists.get(0)).getEntryByUid(102));
        Call call = (Call) alice.await("onCallCreated")[1];
        bob.await("onCallCreated");

        // Alice hangs up before bob answers, so bob gets 2 as the reason and his entry counts as
        // missed.
        call.setState(2);
        assertEquals(2, bob.await("onCallError")[1]);
        assertTrue(((CallHistEntry) bob.await("addCallHistoryEntry")[1]).missed);
    }

    @Test
    public void callerNotYetConnectedHearsTheCalleeReject() throws Exception {
        TestClient alice = registered("1001");
        TestClient bob = registered("1002");
        CountDownLatch rejected = new CountDownLatch(1);
        // Every call into this fake blocks on the latch for up to 20 seconds, then answers null.
        // This holds alice's engine back until bob has rejected and logged the call.
        alice.session.setVoiceRecorder(EngineFakes.fake(CallController.class, (p, m, a) -> {
            rejected.await(20, TimeUnit.SECONDS);   // the call's recording starts before alice answers the Trying
            return null;
        }));
        alice.session.getCallManager().addListEntry(1, ((ContactList) alice.lists.get(0)).getEntryByUid(102));
        ((Call) bob.await("onCallCreated")[1]).setState(16);
        bob.await("addCallHistoryEntry");

        // Opened only after bob logged the rejected call; alice must still report 16 once she
        // resumes.
        rejected.countDown();
        assertEquals(16, alice.await("onCallError")[1]);
    }

    @Test
    public void emergencyCallNeedsTheConfigurationThenIsSignalledAndCancelled() throws Exception {
        TestClient alice = registered("1001");
        TestClient bob = client();
        // Only bob's configuration lacks emergencyCall; alice keeps hers for the call below.
        bob.configure = c -> c.emergencyCall = null;
        bob.activate(server.provisioningUrl(), "1002");

        bob.session.getCallManager().setGroupSelected(team(bob), true);
        // Bob's own emergency selection ends in onCallMessage with 49 as its second argument, and
        // no call is made.
        assertEquals(49, bob.await("onCallMessage")[2]);

        Call[] calls = groupCall(alice, bob, true);
        // Alice's emergency call reads isConference true, and bob's call reads isConnected true
        // until alice's unmute.
        assertTrue(calls[0].isConference());
        assertTrue(calls[1].isConnected());
        calls[0].unmute();
        bob.await("onDisconnected");
        // After onDisconnected, bob's call reads not connected but stays open until alice ends it.
        assertFalse(calls[1].isConnected());
        calls[0].setState(2);
        bob.await("onCallError");
    }

    @Test
    public void messageIsNotifiedListedReadWithTheReadStatusBackToTheSenderAndDeleted() throws Exception {
        TestClient alice = registered("1001");
        TestClient bob = registered("1002");
        MessageService outbox = alice.session.getMessageService();
        MessageService inbox = bob.session.getMessageService();
        // Both sides record message callbacks so the test can await them by name on each client.
        outbox.setMessageListener(alice.recorder(MessageService.MessageListener.class));
        inbox.setMessageListener(bob.recorder(MessageService.MessageListener.class));
        Message message = new Message();
        message.type = 1;
        message.message = "hello bob";
        message.receiverContacts = new MessageReceiver[] {new MessageReceiver(102, "bob")};

        outbox.sendMessage(message);
        // Alice's onMessageCount carries the new message id as its second argument; the rest of
        // the test follows that id.
        int mid = (Integer) alice.await("onMessageCount")[2];
        assertEquals(1, bob.await("onPageLoaded")[2]);
        // scheduleMessage(0, null) makes bob's service list the messages; the fourth argument of
        // onMessagesUpdated holds the metadata, with alice's message first.
        inbox.scheduleMessage(0, null);
        MessageMetaData[] listed = (MessageMetaData[]) bob.await("onMessagesUpdated")[4];
        assertEquals(mid, listed[0].mid);
        assertEquals("alice", listed[0].from);
        // cancelMessage with the id fetches the body, which arrives through onMessageReceived.
        inbox.cancelMessage(mid);
        assertEquals("hello bob", ((Message) bob.await("onMessageReceived")[1]).message);
        // markRead gives bob an onMessageCount of 3, the id and 0. It also gives alice an
        // onStatusUpdates entry for the same id with opened set to 1.
        inbox.markRead(mid, 1);
        assertArrayEquals(new Object[] {"onMessageCount", 3, mid, 0}, bob.await("onMessageCount"));
        MessageStatusMetaData status = ((MessageStatusMetaData[]) alice.await("onStatusUpdates")[1])[0];
        assertEquals(mid, status.mid);
        assertEquals(1, status.opened);
        // Reloading after the read lists nothing: the fourth argument of onMessagesUpdated is
        // null.
        inbox.loadMessages();
        assertEquals(null, bob.await("onMessagesUpdated")[4]);
    }

    @Test
    public void listManagementSearchesCreatesAndDeletesAGroupDeletesAndAddsAContact() throws Exception {
        TestClient alice = registered("1001");
        // Each request's result arrives on alice's recorded management listener, and every step
        // below must report 0 through onListError.
        ListListener lists = alice.session.getListManager();
        lists.setListManagementListener(alice.recorder(ListListener.ListManagementListener.class));
        ContactList contacts = (ContactList) alice.lists.get(0);

        // A search for carol reports 1 through onListPage.
        lists.onListResult(false, "carol", 1);
        assertEquals(1, alice.await("onListPage")[1]);
        // onContactsFor with a name and contact 103 creates a group that alice's list then holds
        // as Pair@alice, the name followed by its owner.
        lists.onContactsFor("Pair", new ContactList.Entry[] {(ContactList.Entry) contacts.getEntryById(103)});
        assertEquals(0, alice.await("onListError")[1]);
        // a personal group, listed with its owner as the client reads it
        TestClient.until("group created", () -> alice.lists.get(1).getEntry("Pair@alice") != null);
        // Passing the created entry to onGroupUpdated deletes it, bringing the group count back to
        // 2.
        lists.onGroupUpdated(((GroupList) alice.lists.get(1)).getEntry("Pair@alice"));
        assertEquals(0, alice.await("onListError")[1]);
        TestClient.until("group deleted", () -> alice.lists.get(1).getEntryCount() == 2);
        // onContacts with contact 104 deletes it, leaving 2 of alice's 3 contacts; onLmEntry then
        // adds uid 104 back as dave, restoring 3.
        lists.onContacts(new ContactList.Entry[] {(ContactList.Entry) contacts.getEntryById(104)});
        assertEquals(0, alice.await("onListError")[1]);
        TestClient.until("contact deleted", () -> alice.lists.get(0).getEntryCount() == 2);
        lists.onLmEntry(new ListManagementResponse.LmEntry(104, "dave"));
        assertEquals(0, alice.await("onListError")[1]);
        TestClient.until("contact added", () -> alice.lists.get(0).getEntryCount() == 3);
    }

    @Test
    public void presenceAndDoNotDisturbReachTheOther() throws Exception {
        TestClient alice = registered("1001");
        TestClient bob = registered("1002");
        ContactList.Entry aliceSeenByBob = ((ContactList) bob.lists.get(0)).getEntryByUid(101);
        // Bob's view of alice reads presence 1 once she is online.
        TestClient.until("alice online", () -> aliceSeenByBob.presence == 1);

        // start after each change of dnd sends the new state; bob then reads presence 3, and 1
        // again once dnd is back to 0.
        alice.states.dnd = 1;
        alice.session.start();
        TestClient.until("alice in do not disturb", () -> aliceSeenByBob.presence == 3);
        alice.states.dnd = 0;
        alice.session.start();
        TestClient.until("alice back", () -> aliceSeenByBob.presence == 1);
    }

    @Test
    public void ownPositionIsReportedAndReadByTheOther() throws Exception {
        TestClient alice = client();
        // Tracking settings and the location provider are set before activate, so they are in
        // place when alice's engine starts.
        alice.platform.locationOsDriven = true;
        alice.configure = c -> {
            c.featureKeys[FeatureKey.FK_LOC_TRACKING_ENABLED] = true;
            c.featureKeyInts[1] = 30;
            c.featureKeyInts[2] = 5;
        };
        // Alice's provider yields latitude 52500000 and longitude 13400000.
        alice.session.setLocationProvider(alice.position(52500000, 13400000));
        alice.activate(server.provisioningUrl(), "1001");
        TestClient bob = registered("1002");
        ContactListener locations = bob.session.getContactManager();
        locations.setLocationListener(bob.recorder(ContactListener.LocationListener.class));
        ContactList.Entry aliceEntry = ((ContactList) bob.lists.get(0)).getEntryByUid(101);

        NamedLocationInfo[] found;
        // Polls for up to 20 seconds, and every 200 ms bob requests alice's position through
        // onContacts and takes the next onLocations report. It stops once a report holds latitude
        // 52501000, not the 52500000 given to the provider; the longitude must equal the given
        // value.
        long end = System.currentTimeMillis() + 20000;
        do {
            assertTrue("alice's position not read in time", System.currentTimeMillis() < end);
            Thread.sleep(200);
            locations.onContacts(new ContactList.Entry[] {aliceEntry});
            found = (NamedLocationInfo[]) bob.await("onLocations")[1];
        } while (found.length == 0 || found[0].latitude != 52501000);
        assertEquals(13400000, found[0].longitude);
    }

    @Test
    public void debugLogIsUploadedNextToTheProvisioningPage() throws Exception {
        TestClient alice = registered("1001");

        // A null first argument still uploads the bytes; the server keeps every upload, and the
        // newest must be the bytes of "log".
        alice.session.sendData(null, "log".getBytes());

        alice.await("onEmailSupportCompleted");
        assertArrayEquals("log".getBytes(), server.debugUploads().get(server.debugUploads().size() - 1));
    }

    @Test
    public void autoCallTesterCallsTheConfiguredGroupAndTalks() throws Exception {
        TestClient alice = client();
        // With the auto call tester on and group 202 as the default callee, alice's engine places
        // the call and takes and releases the floor with no further test action, while bob hears
        // the voice.
        alice.configure = c -> {
            c.featureKeys[FeatureKey.FK_ENABLE_ACT] = true;
            c.defaultCalleeId.use = 202;
        };
        alice.activate(server.provisioningUrl(), "1001");
        TestClient bob = registered("1002");

        alice.await("onCallCreated");
        alice.await("onCallEnded");
        bob.await("playBlob");
        alice.await("onMuteChanged");
    }
}
