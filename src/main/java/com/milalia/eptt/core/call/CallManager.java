/*
 * Keeps a fixed pool of call instances for a push-to-talk client and moves calls through it.
 * Outgoing requests are checked and built in events posted to the event queue, sent as tracked
 * transactions, and held in pendingRequests until the server sets them up, refuses them or the
 * transaction fails. Incoming invites either take an idle instance or are answered with a cancel,
 * which may be recorded as a missed call. Instances move between idleCalls and activeCalls under
 * the activeCalls lock, and networkState (2 after onOffline, 0 or 1 otherwise) is reported to the
 * listener and host when it changes. An emergency group call is retried by a one-second timer
 * until it is set up, canceled through isBusy, or found already running.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.autotest.AutoCallTester;
import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.CallHistFilter;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.LocationProvider;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.core.internal.CallController;
import com.milalia.eptt.core.protocol.ProtocolCodec;
import com.milalia.eptt.core.protocol.SessionKey;
import com.milalia.eptt.core.protocol.SignalingConnection;
import com.milalia.eptt.core.protocol.TimerConfig;
import com.milalia.eptt.core.protocol.TransactionProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

public class CallManager implements com.milalia.eptt.core.client.CallManager {
    /**
     * Every public request method posts its work here, so request checks and packet building run
     * as queued events rather than on the caller's thread.
     */
    private EventQueue executor;
    private ConnectionManager packetManager;
    private ProtocolCodec packetBuilder;
    private CallHistFilter callFilter;
    private ContactList contacts;
    private GroupList groups = null;
    private Listener callback = null;
    private CallHost stateListener = null;
    /**
     * Starts at 2, the value onOffline also sets; onOnline sets 0 or 1, each request or accepted
     * invite raises 0 to 1, and the end paths lower 1 back to 0 once nothing is active.
     */
    private int networkState = 2;
    private CallInstance activeCall = null;
    private AudioBuffers audioBuffers;
    private TimerScheduler scheduler;
    /**
     * Call id last handled as missed; a repeat invite or cancel with the same id is not handled as
     * missed again, so one missed call is passed to an instance once.
     */
    private int lastMissedCallId = -1;
    private boolean externalPttAllowed = false;
    private int userId = 0;
    private String username = null, firstName = null, lastName = null;
    /**
     * sequence is the 8-bit counter sent with each outgoing request and stored in the session's
     * timeoutSeconds; it wraps from 255 to 0. cancelSequence is passed to every cancel packet and
     * is not changed in this class.
     */
    private int sequence = 0, cancelSequence = 0;
    private TransactionProcessor inviteTracker;
    private ListCache listLoader;
    /**
     * Each move of an instance between idleCalls and activeCalls happens inside synchronized
     * (activeCalls), so that one lock guards both vectors.
     */
    private final Vector<CallInstance> idleCalls;
    private final Vector<CallInstance> activeCalls;
    /**
     * Sessions whose request was sent but not yet answered, guarded by their own lock; entries
     * leave on setup, server reply, transaction failure, or an incoming invite for the same group.
     */
    private final Vector<CallSession> pendingRequests;
    private AutoCallTester actManager;
    /**
     * actCall is the instance bound to the call tester's session once onCallSetup matches
     * pendingActCall; the tester's PTT callbacks act on it.
     */
    private CallInstance actCall = null;
    private CallSession pendingActCall = null;
    /**
     * emergencyGid above 0 marks the group whose emergency call the timer keeps restarting; isBusy
     * sets it to 0 to stop that, and restartCall is the instance onCallSetup reuses for the
     * restarted call.
     */
    private EmergencyRestartTimer emergencyRestartTimer = new EmergencyRestartTimer();
    private CallInstance restartCall = null;
    private int emergencyGid = -1;

    /**
     * canStartCall returns 0 to let the listener's countCalls decide, a positive value to accept
     * without that check, or a negative value to refuse; the negation of a refusal is sent as the
     * cancel reason.
     */
    public interface CallHost {
        int canStartCall(boolean adhoc);
        void onStateChanged(int state);
        void onCallError(int callId, CallStateMachine.CallListener.Failure level, String message);
        void onAudioChanged(boolean modePlaying);
    }

    /**
     * CallManager Constructor
     * @param maxConnections Count of the number of possible calls
     * @param executor Event queue the call requests are posted to
     * @param scheduler Timer scheduler
     * @param packetService Packet manager object
     * @param audioBuffers Passed on to each call instance
     * @param builder Packet builder
     * @param idleCipher Passed on to each call instance
     * @param lstManager List manager
     * @param callFilter Decides which call history entries are accepted
     * @param tracker Invite tracker
     */
    public CallManager(int maxConnections, EventQueue executor, TimerScheduler scheduler, ConnectionManager packetService, AudioBuffers audioBuffers,
                       ProtocolCodec builder, IdleCipher idleCipher, ListCache lstManager, CallHistFilter callFilter,
                       TransactionProcessor tracker) {
        super();
        this.executor = executor;
        this.packetManager = packetService;
        this.packetBuilder = builder;
        this.callFilter = callFilter;
        this.audioBuffers = audioBuffers;
        this.scheduler = scheduler;
        this.inviteTracker = tracker;

        // These registrations are how transaction failures, incoming invites and server replies,
        // and loaded lists reach this manager; all are in place before the pool exists.
        tracker.addListener(new InviteFailureListener());
        listLoader = lstManager;
        builder.setCallListener(new InviteListener());
        listLoader.addListener(new ListLoadListener());
        idleCalls = new Vector<>(maxConnections);
        activeCalls = new Vector<>(maxConnections);
        pendingRequests = new Vector<>(maxConnections);
        // The whole pool is built here and every instance starts idle, each reporting back through
        // its own CallEventListener; with maxConnections of 0 every request and invite is refused
        // for lack of a free call.
        for (int wrap = 0; wrap < maxConnections; wrap++) {
            CallInstance call = new CallInstance(wrap, executor, scheduler, packetService, audioBuffers, builder, idleCipher, lstManager);
            call.setInstanceListener(new CallEventListener());
            idleCalls.add(call);
        }
        // The tester gets ActCallbacks so it can start, key, release and end its test calls
        // through this manager.
        actManager = new AutoCallTester(scheduler, new ActCallbacks());
    }

    /**
     * Stored identity fills the originator and first participant of later outgoing sessions; it is
     * also pushed to every pooled instance, idle or active.
     */
    public void setUserIdentity(int userId, String userName, String firstName, String lastName) {
        this.userId = userId;
        this.username = userName;
        this.firstName = firstName;
        this.lastName = lastName;
        CallInstance[] idle;
        CallInstance[] active;

        // Both vectors are copied inside the lock and the instances are called outside it, so the
        // lock is held only for the copy; the other broadcast methods below follow the same
        // pattern.
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        for (CallInstance call : idle) {
            call.setLocalIdentity(userId, userName, firstName, lastName);
        }
        for (CallInstance call : active) {
            call.setLocalIdentity(userId, userName, firstName, lastName);
        }
    }

    /**
     * Every pooled instance, idle or active, receives the same media flags.
     */
    public void setMode(int mediaMode) {
        CallInstance[] idle;
        CallInstance[] active;
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        for (CallInstance call : idle) {
            call.setMediaFlags(mediaMode);
        }
        for (CallInstance call : active) {
            call.setMediaFlags(mediaMode);
        }
    }

    /**
     * Read only by setGroupSelected, which refuses a selected call while this is false.
     */
    public void setExternalPttAllowed(boolean allowed) {
        externalPttAllowed = allowed;
    }

    /**
     * A single field holds the listener, so a later call replaces the earlier listener; every
     * instance also gets it as its error reporter.
     */
    @Override
    public void addCallListener(Listener listener) {
        callback = listener;
        CallInstance[] idle;
        CallInstance[] active;
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        for (CallInstance call : idle) {
            call.setErrorReporter(listener);
        }
        for (CallInstance call : active) {
            call.setErrorReporter(listener);
        }

    }

    /**
     * The host is kept for the manager's own state and refusal checks and is also given to every
     * instance as its status sink.
     */
    public void setHost(CallHost listener) {
        stateListener = listener;
        CallInstance[] idle;
        CallInstance[] active;
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        for (CallInstance call : idle) {
            call.setStatusSink(listener);
        }
        for (CallInstance call : active) {
            call.setStatusSink(listener);
        }
    }

    /**
     * Every pooled instance gets the same location source.
     */
    public void setLocationSource(LocationProvider locManager) {
        CallInstance[] idle;
        CallInstance[] active;
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        for (CallInstance call : idle) {
            call.setLocationSource(locManager);
        }
        for (CallInstance call : active) {
            call.setLocationSource(locManager);
        }
    }

    /**
     * Every pooled instance gets the same voice controller.
     */
    public void setVoiceSession(CallController session) {
        CallInstance[] idle;
        CallInstance[] active;
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        for (CallInstance call : idle) {
            call.setVoiceSession(session);
        }
        for (CallInstance call : active) {
            call.setVoiceSession(session);
        }
    }

    public String[][] getNames() {
        return null;
    }

    /**
     * True when at least one active instance is capturing; idle instances are not asked.
     * onAudioModeChanged uses this to decide whether audio has stopped for every call.
     */
    public boolean hasActiveCalls() {
        CallInstance[] active;
        synchronized (activeCalls) {
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        boolean capture = false;
        for (CallInstance call : active) {
            capture |= call.isCapturing();
        }
        return capture;
    }

    /**
     * True only if every pooled instance, idle ones included, reports playing; an empty pool gives
     * true because no instance sets ready to false.
     */
    public boolean allCallsReady() {
        CallInstance[] idle;
        CallInstance[] active;
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        boolean ready = true;
        for (CallInstance call : idle) {
            if (!call.isPlaying()) {
                ready = false;
            }
        }
        for (CallInstance call : active) {
            if (!call.isPlaying()) {
                ready = false;
            }
        }
        return ready;
    }

    /**
     * Ends and resets every instance and restarts the request counter at 0, so the next request
     * goes out with sequence 0.
     */
    public void resetSession() {
        CallInstance[] idle;
        CallInstance[] active;
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        for (CallInstance call : idle) {
            call.endCallAndReset();
        }
        for (CallInstance call : active) {
            call.endCallAndReset();
        }
        sequence = 0;
        // Only state 1 is lowered to 0 and reported; an offline state 2 stays as it is.
        if (networkState == 1) {
            networkState = 0;
            if (callback != null) {
                callback.onStatus(networkState);
            }
            if (stateListener != null) {
                stateListener.onStateChanged(networkState);
            }
        }
    }

    /**
     * Looks for active call matching id
     * @param id Call id to lookup in active list
     * @return null if not found, or Call if found.
     */
    @Override
    public Call getCall(int id) {
        CallInstance[] active;
        synchronized (activeCalls) {
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        for (CallInstance call : active) {
            // Compares the id with each active instance's getState() value in pool order and
            // returns the first match; idle instances are never returned.
            if (call.getState() == id) {
                return call;
            }
        }
        return null;
    }

    public void onOnline() {
        DebugLog.debug0(8, "CMI: online");
        CallInstance[] idle;
        CallInstance[] active;
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        // Any active instance gives state 1, none gives 0; only the listener is told here, not the
        // host.
        if (active.length > 0) {
            networkState = 1;
            if (callback != null) {
                callback.onStatus(networkState);
            }
        } else {
            networkState = 0;
            if (callback != null) {
                callback.onStatus(networkState);
            }
        }
        for (CallInstance call : idle) {
            call.startCapture();
        }
        for (CallInstance call : active) {
            call.startCapture();
        }
    }

    public void onOffline() {
        DebugLog.debug0(8, "CMI: offline");
        // State 2 is set first, so requests posted after this point are refused as offline by
        // their checks; then capture stops on every instance.
        networkState = 2;
        if (callback != null) {
            callback.onStatus(networkState);
        }
        CallInstance[] idle;
        CallInstance[] active;
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }

        for (CallInstance call : idle) {
            call.stopCapture();
        }
        for (CallInstance call : active) {
            call.stopCapture();
        }
    }

    /**
     * Starts playback on every pooled instance, idle or active.
     */
    public void onLowerLayerUp() {
        DebugLog.debug0(8, "CMI: lowerLayerUp");
        CallInstance[] idle;
        CallInstance[] active;
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }

        for (CallInstance call : idle) {
            call.startPlayback();
        }
        for (CallInstance call : active) {
            call.startPlayback();
        }
    }

    /**
     * Stops playback on every pooled instance, idle or active.
     */
    public void onLowerLayerDown() {
        DebugLog.debug0(8, "CMI: lowerLayerDown");
        CallInstance[] idle;
        CallInstance[] active;
        synchronized (activeCalls) {
            idle = idleCalls.toArray(new CallInstance[idleCalls.size()]);
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }

        for (CallInstance call : idle) {
            call.stopPlayback();
        }
        for (CallInstance call : active) {
            call.stopPlayback();
        }
    }

    public AutoCallTester getActManager() {
        return actManager;
    }

    /**
     * Returns each active instance's getMediaMode value in pool order, the same value
     * findActiveCallById matches invite call ids against; with none active it returns null rather
     * than an empty array. Example: two active instances with modes 7 and 9 give {7, 9}.
     */
    public int[] getActiveCallIds() {
        CallInstance[] active;
        synchronized (activeCalls) {
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        if (active.length == 0) {
            return null;
        }
        int[] ret = new int[active.length];
        DebugLog.debug2(8, "CMI: ", activeCalls.size(), " active calls");
        for (int wrap = 0; wrap < active.length; wrap++) {
            ret[wrap] = active[wrap].getMediaMode();
        }
        return ret;
    }

    public void endAllCalls() {
        DebugLog.debug0(8, "CMI: endAllCalls");
        CallInstance[] active;
        synchronized (activeCalls) {
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }

        // Sets state 12 on each instance in the snapshot; an instance that leaves activeCalls
        // because of this does not disturb the loop.
        for (int wrap = 0; wrap < active.length; wrap++) {
            DebugLog.debug2(8, "CMI: endCall[", wrap, "]");
            active[wrap].setState(12);
        }
    }

    @Override
    public void setContacts(final ContactList.Entry[] contacts) {
        // Starts one adhoc call to all given contacts; each failed check reports through
        // onCallMessage with call id -1 and stops before anything is sent.
        executor.post(new EventQueue.Event() {
            @Override
            public void execute() {
                DebugLog.debug1(8, "CMI: startAdhocCall count=", contacts.length);
                // Refused while state is 2 or the lower layer is down.
                if ((networkState == 2) || (!packetManager.isLowerLayerUp(false))) {
                    DebugLog.debug0(2, "CMI: Cannot do invite when network offline");
                    callback.onCallMessage(-1, 19, null);
                    return;
                }
                // A uid of 65535 is refused with the same code as offline, as the log calls it
                // unregistered.
                if (packetBuilder.getUid() == 65535) {
                    DebugLog.debug0(2, "CMI: Cannot do invite when unregistered");
                    callback.onCallMessage(-1, 19, null);
                    return;
                }
                // This only checks that an idle instance exists; no instance is taken until
                // onCallSetup.
                if (idleCalls.size() == 0) {
                    callback.onCallMessage(-1, 35, "No free calls or pending MO call");
                    return;
                }
                if (CallManager.this.contacts == null) {
                    DebugLog.debug0(1, "CMI: contact list null");
                    callback.onCallMessage(-1, 15, "No contact list");
                    return;
                }
                // At most 127 contacts, so with the local user the participant array holds at most
                // 128 entries.
                if (contacts.length > 127) {
                    DebugLog.debug0(1, "CMI: too many contacts");
                    callback.onCallMessage(-1, 15, "Too many contacts");
                    return;
                }
                CallSession cs = new CallSession();
                // Slot 0 is the local user with state 2; contacts follow from slot 1 in the given
                // order with state 1, and the history entry lists them in the same order. Example:
                // 3 contacts give 4 participants and 4 history participants.
                cs.participants = new Participant[contacts.length + 1];
                cs.active = true;
                cs.destination = "Adhoc";
                cs.groupId = userId;
                cs.label = username;
                cs.historyEntry = new CallHistEntry();
                cs.historyEntry.timestamp = System.currentTimeMillis() / 1000L;
                cs.historyEntry.callType = 0;
                cs.historyEntry.mobileOriginated = true;
                cs.historyEntry.missed = false;
                cs.historyEntry.originator = new CallHistEntry.Participant(userId, username, firstName, lastName);
                cs.historyEntry.participants = new ArrayList<>(contacts.length + 1);
                int wrap = 0;
                int[] cids = new int[contacts.length];
                cs.participants[wrap] = new Participant();
                cs.participants[wrap].index = wrap;
                cs.participants[wrap].name = username;
                cs.participants[wrap].userId = userId;
                cs.participants[wrap].firstName = firstName;
                cs.participants[wrap].lastName = lastName;
                cs.participants[wrap++].state = 2;
                cs.historyEntry.participants.add(new CallHistEntry.Participant(userId, username, firstName, lastName));
                cs.priority = 0;
                // A null entry or one not found in the loaded contact list aborts the whole
                // request; since nothing has been queued yet, no pending session is left behind.
                for (int cidx = 0; cidx < contacts.length; cidx++) {
                    int cid = -1;
                    if (contacts[cidx] != null) {
                        cid = CallManager.this.contacts.getIndex(contacts[cidx].id);
                    }
                    if (cid < 0) {
                        String name = "(null)";
                        if (contacts[cidx] != null) {
                            name = contacts[cidx].username;
                        }
                        DebugLog.debug2(1, "CMI: Could not find contact ", name, " in contact list");
                        callback.onCallMessage(-1, 15, "Could not find contact: " + name);
                        return;
                    }
                    ContactList.Entry ent = CallManager.this.contacts.getEntry(cid);
                    // ringing becomes true if any one contact has rxMessages and never goes back
                    // to false.
                    if (ent.rxMessages) {
                        cs.ringing = true;
                    }
                    cs.participants[wrap] = new Participant();
                    cs.participants[wrap].index = wrap;
                    cs.participants[wrap].name = ent.username;
                    cs.participants[wrap].userId = ent.id;
                    cs.participants[wrap].firstName = ent.firstName;
                    cs.participants[wrap].lastName = ent.lastName;
                    cs.participants[wrap++].state = 1;
                    cs.historyEntry.participants.add(new CallHistEntry.Participant(ent.id, ent.username, ent.firstName, ent.lastName));
                    cids[cidx] = cid;
                }
                // Contact list indexes, not user ids, go into the packet together with the list's
                // version.
                Packet pkt = packetBuilder.buildPresenceUpdate(sequence, 0, CallManager.this.contacts.version, cids);
                if (pkt == null) {
                    callback.onCallMessage(-1, 18, "null packet");
                    return;
                }
                // The sequence is stored in timeoutSeconds so onCallSetup and onPacketAck can find
                // this session, and the tracker's transaction id in endReason so
                // onTransactionFailed can.
                cs.timeoutSeconds = sequence;
                cs.endReason = inviteTracker.enqueueTransaction(pkt);
                // The packet is freed right after it is queued with the tracker.
                packetManager.freePacket(pkt);
                synchronized (pendingRequests) {
                    pendingRequests.add(cs);
                }
                // Wraps at 256: sequence 255 is followed by 0.
                sequence = (sequence + 1) % 0x100;
                // The first request from state 0 raises it to 1 and tells both listener and host;
                // stateListener is called without a null check, so setHost must have run.
                if (networkState == 0) {
                    networkState = 1;
                    if (callback != null) {
                        callback.onStatus(networkState);
                    }
                    stateListener.onStateChanged(networkState);
                }
            }
        });
    }

    /**
     * Two-party session: slot 0 is the local user with state 2, slot 1 the remote user with state
     * 1; the history entry names the local user as originator and lists both. cnt is kept as
     * participantCount and sent with the invite.
     */
    private CallSession createAdhocCall(int cnt, int id, String un, String first, String last) {
        CallSession cs = new CallSession();
        cs.participantCount = cnt;
        cs.active = true;
        cs.destination = "Adhoc";
        cs.groupId = userId;
        cs.label = username;
        cs.participants = new Participant[2];
        cs.participants[0] = new Participant();
        cs.participants[0].index = 0;
        cs.participants[0].name = username;
        cs.participants[0].userId = userId;
        cs.participants[0].firstName = firstName;
        cs.participants[0].lastName = lastName;
        cs.participants[0].state = 2;
        cs.priority = 0;
        cs.participants[1] = new Participant();
        cs.participants[1].index = 1;
        cs.participants[1].name = un;
        cs.participants[1].userId = id;
        cs.participants[1].firstName = first;
        cs.participants[1].lastName = last;
        cs.participants[1].state = 1;
        cs.historyEntry = new CallHistEntry();
        cs.historyEntry.timestamp = System.currentTimeMillis() / 1000L;
        cs.historyEntry.callType = 0;
        cs.historyEntry.mobileOriginated = true;
        cs.historyEntry.missed = false;
        cs.historyEntry.originator = new CallHistEntry.Participant(userId, username, firstName, lastName);
        cs.historyEntry.participants = new ArrayList<>(2);
        cs.historyEntry.participants.add(new CallHistEntry.Participant(userId, username, firstName, lastName));
        cs.historyEntry.participants.add(new CallHistEntry.Participant(id, un, first, last));
        return cs;
    }

    /**
     * From protocol version 12 with a positive id the invite addresses the user by id, otherwise
     * by name; for example id 0 on version 12 still falls back to the name.
     */
    private void sendInvite(CallSession cs, int id, String un) {
        Packet pkt;
        cs.timeoutSeconds = sequence;
        if ((packetBuilder.getProtocolVersion() >= 12) && (id > 0)) {
            pkt = packetBuilder.buildPresenceQuery(cs.timeoutSeconds, cs.participantCount, id);
        } else {
            pkt = packetBuilder.buildPresenceText(cs.timeoutSeconds, cs.participantCount, un);
        }
        // On a null packet nothing is queued, the session is not pending and the counter is not
        // advanced.
        if (pkt == null) {
            callback.onCallMessage(-1, 18, "null packet");
            return;
        }
        cs.endReason = inviteTracker.enqueueTransaction(pkt);
        packetManager.freePacket(pkt);
        synchronized (pendingRequests) {
            pendingRequests.add(cs);
        }

        // Same wrap and state raise as the multi-contact path.
        sequence = (sequence + 1) % 0x100;
        if (networkState == 0) {
            networkState = 1;
            if (callback != null) {
                callback.onStatus(networkState);
            }
            stateListener.onStateChanged(networkState);
        }
    }

    @Override
    public void addListEntry(final int cnt, final List.Entry u) {
        // Starts a one-to-one adhoc call to a contact entry or a group member entry; the same
        // offline, registration and free-call checks run first.
        executor.post(new EventQueue.Event() {
            @Override
            public void execute() {
                DebugLog.debug5(32, "CMI: startAdhocCall type=", cnt, ", userId=", u.id, ", username=",
                        u.getFullyQualifiedName());
                if ((networkState == 2) || (!packetManager.isLowerLayerUp(false))) {
                    DebugLog.debug0(2, "CMI: Cannot do invite when network offline");
                    callback.onCallMessage(-1, 19, null);
                    return;
                }
                if (packetBuilder.getUid() == 65535) {
                    DebugLog.debug0(2, "CMI: Cannot do invite when unregistered");
                    callback.onCallMessage(-1, 19, null);
                    return;
                }
                if (idleCalls.size() == 0) {
                    callback.onCallMessage(-1, 35, "No free calls or pending MO call");
                    return;
                }
                String first;
                String last;
                // Any other List.Entry type is refused before names are read.
                if ((!(u instanceof ContactList.Entry)) && (!(u instanceof GroupMemberList.Entry))) {
                    DebugLog.debug1(2, "CMI: cannot initiate adhoc call to List.Entry type ", u.getClass().toString());
                    callback.onCallMessage(-1, 15, "Bad List.Entry");
                    return;
                }
                if ((u instanceof ContactList.Entry)) {
                    first = ((ContactList.Entry) u).firstName;
                    last = ((ContactList.Entry) u).lastName;
                } else {
                    first = ((GroupMemberList.Entry) u).firstName;
                    last = ((GroupMemberList.Entry) u).lastName;
                }
                // For a group member the user id comes from its userId field instead of the entry
                // id.
                int id = u.id;
                if ((u instanceof GroupMemberList.Entry)) {
                    id = ((GroupMemberList.Entry) u).userId;
                }
                // The fully qualified name is used both as the remote name in the session and for
                // a by-name invite.
                String username = u.getFullyQualifiedName();
                CallSession cs = createAdhocCall(cnt, id, username, first, last);
                // Only contact entries set ringing; a group member session keeps the CallSession
                // default.
                if (u instanceof ContactList.Entry) {
                    cs.ringing = ((ContactList.Entry) u).rxMessages;
                }
                sendInvite(cs, id, username);
            }
        });
    }

    /**
     * Starts an adhoc call to a single user.
     * @param cnt Call type
     * @param id User id of the remote user
     * @param un User name of the remote user
     */
    @Override
    public void notifyCall(final int cnt, final int id, final String un) {
        // Same checks as addListEntry, but the remote first and last names are empty strings.
        executor.post(new EventQueue.Event() {
            @Override
            public void execute() {
                DebugLog.debug5(32, "CMI: startAdhocCall type=", cnt, ", userId=", id, ", username=", un);
                if ((networkState == 2) || (!packetManager.isLowerLayerUp(false))) {
                    DebugLog.debug0(2, "CMI: Cannot do invite when network offline");
                    callback.onCallMessage(-1, 19, null);
                    return;
                }
                if (packetBuilder.getUid() == 65535) {
                    DebugLog.debug0(2, "CMI: Cannot do invite when unregistered");
                    callback.onCallMessage(-1, 19, null);
                    return;
                }
                if (idleCalls.size() == 0) {
                    callback.onCallMessage(-1, 35, "No free calls or pending MO call");
                    return;
                }
                // The id passed here decides between an id invite and a by-name invite in
                // sendInvite.
                CallSession cs = createAdhocCall(cnt, id, un, "", "");
                sendInvite(cs, id, un);
            }
        });
    }

    @Override
    public void setGroupSelected(final GroupList.Entry ge, final boolean selected) {
        // selected is passed to createGroupCall as the emergency flag; a selected call is refused
        // unless external PTT is allowed.
        executor.post(new EventQueue.Event() {
            @Override
            public void execute() {
                if ((selected) && (!externalPttAllowed)) {
                    callback.onCallMessage(-1, 49, "External PTT");
                    return;
                }
                // emergencyGid is set after createGroupCall returns, whether or not a request was
                // sent; the restart timer and invite handlers then treat this group as the
                // emergency one.
                createGroupCall(ge.id, selected);
                if (selected) {
                    emergencyGid = ge.id;
                }
            }
        });
    }

    /**
     * Sends a floor request for group id with the emergency flag as 1 or 0, asks the list cache
     * for the group's member list as type 3, and returns the pending session or null on any
     * refusal.
     */
    private CallSession createGroupCall(int id, boolean isEmergency) {
        DebugLog.debug3(32, "CMI: startGroupCall gid=", id, ", isEmergency=", isEmergency);
        // Offline, lower layer down and uid 65535 all give the same refusal code 19.
        if ((networkState == 2) || (!packetManager.isLowerLayerUp(false)) || (packetBuilder.getUid() == 65535)) {
            DebugLog.debug0(2, "CMI: Cannot do invite when network offline or unregistered");
            callback.onCallMessage(-1, 19, null);
            return null;
        }
        // With no group list or no entry for this id the call is still allowed; only an entry with
        // canInitiate false blocks it.
        GroupList.Entry gle = groups == null ? null : groups.getEntryByGid(id);
        if ((gle != null) && (!gle.canInitiate)) {
            DebugLog.debug1(2, "CMI: Not allowed to initiate calls to gid=", id);
            callback.onCallMessage(-1, 33, "canInitiate=false");
            return null;
        }
        CallSession cs = new CallSession();
        cs.participantCount = 0;
        cs.active = true;
        cs.groupCall = true;
        cs.callId = id;
        // The emergency flag is kept in both hasVideo and conference; onInviteEx checks conference
        // when an incoming invite crosses this request.
        cs.hasVideo = isEmergency;
        cs.conference = isEmergency;
        cs.groupId = userId;
        cs.label = username;
        // ringing and listenOnly come from the group entry and are false when none is found.
        cs.ringing = (gle != null) && (gle.rxMessages);
        cs.listenOnly = (gle != null) && (gle.listenOnly);
        Packet pkt = packetBuilder.buildFloorRequest(sequence, id, isEmergency ? 1 : 0);
        if (pkt == null) {
            callback.onCallMessage(-1, 18, "null packet");
            return null;
        }
        // If the member list can't be requested the packet is freed and no session becomes
        // pending; a member list that loads later is attached by ListLoadListener.
        if (!listLoader.loadList(3, id)) {
            packetManager.freePacket(pkt);
            callback.onCallMessage(-1, 18, "bad list load reuqest");
            return null;
        }
        // Same bookkeeping as the adhoc paths: sequence in timeoutSeconds, tracker id in
        // endReason, then pending, counter wrap and state raise.
        cs.timeoutSeconds = sequence;
        cs.endReason = inviteTracker.enqueueTransaction(pkt);
        packetManager.freePacket(pkt);
        synchronized (pendingRequests) {
            pendingRequests.add(cs);
        }
        sequence = (sequence + 1) % 0x100;
        if (networkState == 0) {
            networkState = 1;
            if (callback != null) {
                callback.onStatus(networkState);
            }
            stateListener.onStateChanged(networkState);
        }
        return cs;
    }

    @Override
    public boolean isRegistered() {
        // True only when activeCall is set and reports held.
        if (activeCall != null && activeCall.isHeld()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isBusy() {
        // Returns whether an emergency gid was set, then clears it to 0, forgets restartCall and
        // cancels the restart timer; the log line runs even when nothing was set.
        boolean repeat = emergencyGid > 0;
        DebugLog.debug2(8, "CMI: Emergency call to gid=", emergencyGid, " canceled");
        emergencyGid = 0;
        restartCall = null;
        scheduler.cancelTimer(emergencyRestartTimer);
        return repeat;
    }

    /**
     * Invite call ids are matched against getMediaMode of active instances; idle instances are not
     * searched, and the first match in pool order wins.
     */
    private CallInstance findActiveCallById(int callid) {
        CallInstance[] active;
        synchronized (activeCalls) {
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        for (CallInstance call : active) {
            if (call.getMediaMode() == callid) {
                return call;
            }
        }
        return null;
    }

    /**
     * Returns the first active instance whose group call id equals gid, or null.
     */
    private CallInstance findCallByGroup(int gid) {
        CallInstance[] active;
        synchronized (activeCalls) {
            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
        }
        for (CallInstance call : active) {
            if (call.getGroupCallIdOrNegative() == gid) {
                return call;
            }
        }
        return null;
    }

    /**
     * Remembers the instance to reuse and the group to call, then arms the restart timer for one
     * second.
     */
    private void startEmergencyRestart(CallInstance call, int gid) {
        restartCall = call;
        emergencyGid = gid;
        scheduler.scheduleTimer(emergencyRestartTimer, 1000L);
    }

    /**
     * Only onTransactionFailed acts; the other callbacks are empty.
     */
    private final class InviteFailureListener implements TransactionProcessor.TransactionListener {
        @Override
        public void onStateChanged(TransactionProcessor.ProcessorState state) {
        }

        @Override
        public void onTransactionFailed(int txId) {
            // The failed transaction id is matched against endReason, where each send path stored
            // the id from enqueueTransaction; an id with no pending session is ignored.
            CallSession cs = null;
            synchronized (pendingRequests) {
                Iterator<CallSession> iterator = pendingRequests.iterator();
                while ((iterator.hasNext()) && (cs == null)) {
                    CallSession cs0 = iterator.next();
                    if (cs0.endReason == txId) {
                        cs = cs0;
                    }
                }
            }
            if (cs != null) {
                // Removing a session that another path already took out leaves the Vector
                // unchanged.
                synchronized (pendingRequests) {
                    pendingRequests.remove(cs);
                }
                // A failed emergency request re-arms the one-second restart timer instead of
                // ending the emergency.
                if ((emergencyGid > 0) && (cs.callId == emergencyGid)) {
                    DebugLog.debug0(2, "CMI: Failed to setup call. Restart emergency call timer");
                    scheduler.scheduleTimer(emergencyRestartTimer, 1000L);
                }
                // Group request failures report code 16, adhoc request failures code 15.
                if (cs.groupCall) {
                    callback.onCallMessage(-1, 16, "Invite failure");
                } else {
                    callback.onCallMessage(-1, 15, "Invite failure");
                }
            }
        }

        @Override
        public void onReady() {
        }
    }

    private final class ListLoadListener implements ListCache.ListCacheListener {
        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onListLoaded(List list) {
            // Type 0 replaces the contact list and type 1 the group list; any other type is cast
            // to a group member list and attached to every pending group session for that group
            // id.
            if (list.type == 0) {
                contacts = (ContactList) list;
            } else if (list.type == 1) {
                groups = (GroupList) list;
            } else {
                GroupMemberList gml = (GroupMemberList) list;
                synchronized (pendingRequests) {
                    Iterator<CallSession> iterator = pendingRequests.iterator();
                    while (iterator.hasNext()) {
                        CallSession cs = iterator.next();
                        if ((cs.groupCall) && (cs.callId == gml.id)) {
                            cs.memberList = gml;
                        }
                    }
                }
            }
        }

        @Override
        public void onListError(int errCode, int errLvl, int id) {
        }
    }

    /**
     * Receives incoming invites and server replies from the codec and turns them into instance
     * actions.
     */
    private final class InviteListener implements ProtocolCodec.CallListener {
        @Override
        public void onInviteEx(int sequence, int callId, boolean cancel, boolean silent, boolean disableRx,
                               boolean disableTx, boolean queueDisabled, SessionKey sessionKey, TimerConfig timerConfig,
                               int subtype, String mac, int usid) {
            // failure stays 0 for an accepted or duplicate invite; a negative value means refusal,
            // and its negation is sent as the cancel reason. Example: a blocked group sets -10, so
            // the cancel carries 10.
            int failure = 0;
            // A cancel from the server is handled as a missed call from the start and skips the
            // acceptance checks.
            boolean missedCall = cancel;
            CallInstance call = null;
            if (!cancel) {
                // A call id already on an active instance is a duplicate; it keeps that instance
                // and skips every acceptance check.
                call = findActiveCallById(callId);
                if (call == null) {
                    failure = stateListener.canStartCall(silent || disableTx);
                    // Being offline overrides whatever the host returned.
                    if (networkState == 2) {
                        failure = -1;
                    }
                    // countCalls is asked only when the host returned exactly 0.
                    if (failure == 0) {
                        failure = callback.countCalls(silent || disableTx);
                    }
                    // Blocked groups are checked only for invites that are neither silent nor
                    // transmit-disabled, and only once the group list has loaded.
                    if (!silent && !disableTx && failure >= 0 && groups != null) {
                        GroupList.Entry group = groups.getEntryByGid(usid);
                        if (group != null && group.isBlocked()) {
                            DebugLog.debug2(2, "CMI: Group ", group.getName(),
                                    " is blocked. Cancel call.");
                            failure = -10;
                        }
                    }
                    // An accepted invite takes the first idle instance; an empty idle pool turns
                    // acceptance into a refusal with reason 1.
                    if (failure >= 0) {
                        if (idleCalls.size() == 0) {
                            DebugLog.debug0(2, "CMI: No free calls. Sending cancel.");
                            failure = -1;
                        } else {
                            synchronized (activeCalls) {
                                call = idleCalls.firstElement();
                                idleCalls.remove(call);
                                activeCalls.add(call);
                            }
                        }
                    } else {
                        DebugLog.debug0(2, "CMI: Can't start call. Sending cancel.");
                    }
                } else {
                    DebugLog.debug0(8, "CMI: duplicate invite received");
                }

                // a duplicate invite keeps its call, so only a refused new invite is canceled
                if (failure < 0 || call == null) {
                    Packet pkt = packetBuilder.buildCancel(cancelSequence, callId, -failure);
                    if (pkt == null) {
                        stateListener.onCallError(-1, CallStateMachine.CallListener.Failure.FATAL, "null packet");
                        return;
                    }
                    inviteTracker.sendTransactionResponse(null, pkt, -1);
                    packetManager.freePacket(pkt);
                    // After the cancel, the invite is handled as missed only if its id differs
                    // from the last missed one, receive is not disabled and queueDisabled is true.
                    if (lastMissedCallId == callId || disableRx || !queueDisabled) {
                        return;
                    }
                    DebugLog.debug1(8, "CMI: Missed Call ", Integer.toString(callId));
                    missedCall = true;
                }
            }
            // Missed path: the invite is handed to an instance with its last argument true, and
            // that instance is then reset and returned to the idle pool at once.
            if (missedCall) {
                if (lastMissedCallId != callId) {
                    if (!disableRx && queueDisabled) {
                        DebugLog.debug1(8, "CMI: Missed Call ", Integer.toString(callId));
                        lastMissedCallId = callId;
                        if (call == null) {
                            // For a server cancel, an active instance already holding this call id
                            // means the call is running, so the cancel is not handled as missed.
                            call = findActiveCallById(callId);
                            if (call != null && cancel) {
                                DebugLog.debug1(2, "CMI: Dropped missed invite since call appears to be going, callid=", callId);
                                return;
                            }
                        }

                        if (call == null) {
                            // With no idle instance the missed invite is dropped, though
                            // lastMissedCallId has already been updated.
                            if (idleCalls.size() == 0) {
                                return;
                            }
                            synchronized (activeCalls) {
                                call = idleCalls.firstElement();
                                idleCalls.remove(call);
                                activeCalls.add(call);
                            }
                        }
                        call.handleGroupInvite(silent, disableRx, subtype, mac, usid, true);
                        synchronized (activeCalls) {
                            activeCalls.remove(call);
                            call.resetCallState();
                            idleCalls.add(call);
                        }
                    }
                }
            } else {
                // Accepted path: state 0 is raised to 1 before the call starts.
                if (networkState == 0) {
                    networkState = 1;
                    if (callback != null) {
                        callback.onStatus(networkState);
                    }
                    stateListener.onStateChanged(networkState);
                }
                // A pending request of our own for the same group is dropped and its transaction
                // canceled, so a later reply for it no longer matches a pending session.
                CallSession cs = findGroupRequest(usid);
                if (cs != null) {
                    DebugLog.debug1(2, "CMI: Got an invite for the same group we sent one for, gid=", usid);
                    inviteTracker.cancelTransaction(cs.endReason);
                    synchronized (pendingRequests) {
                        pendingRequests.remove(cs);
                    }
                    // If that request was an emergency, the restart timer is armed with this
                    // instance as restartCall, so the timer can find it in the group and a
                    // restarted setup can reuse it.
                    if (cs.conference) {
                        DebugLog.debug0(2, "CMI: The canceled invite was for an emergency. Escalate me.");
                        startEmergencyRestart(call, usid);
                    }
                }
                // call is non-null here, because a new invite either got an instance or went down
                // the missed path.
                call.startGroupCall(sequence, callId, silent, disableRx, disableTx, sessionKey, timerConfig, subtype, mac, usid);
            }
        }


        @Override
        public void onGroupInvite(int sequence, int callId, boolean cancel, boolean silent, int size, SessionKey sessionKey, TimerConfig timerConfig, int subtype, String mac, int x4, int coderType, int[] members) {
            // Same accept-or-cancel flow as onInviteEx for an adhoc invite with a member array,
            // but without the blocked-group check, and canStartCall and countCalls are always
            // asked with false.
            int failure = 0;
            boolean missedCall = cancel;
            CallInstance call = null;
            if (!cancel) {
                call = findActiveCallById(callId);
                if (call == null) {
                    failure = stateListener.canStartCall(false);
                    if (networkState == 2) {
                        failure = -1;
                    }
                    if (failure == 0) {
                        failure = callback.countCalls(false);
                    }
                    if (failure >= 0) {
                        if (idleCalls.size() == 0) {
                            DebugLog.debug0(2, "CMI: No free calls. Sending cancel.");
                            failure = -1;
                        } else {
                            synchronized (activeCalls) {
                                call = idleCalls.firstElement();
                                idleCalls.remove(call);
                                activeCalls.add(call);
                            }
                        }
                    } else {
                        DebugLog.debug0(2, "CMI: Can't start call. Sending cancel.");
                    }
                } else {
                    DebugLog.debug0(8, "CMI: duplicate invite received");
                }
                if (failure < 0 || call == null) {
                    Packet pkt = packetBuilder.buildCancel(cancelSequence, callId, -failure);
                    if (pkt == null) {
                        stateListener.onCallError(-1, CallStateMachine.CallListener.Failure.FATAL, "null packet");
                        return;
                    }
                    inviteTracker.sendTransactionResponse(null, pkt, -1);
                    packetManager.freePacket(pkt);
                    // Here silent alone decides whether a refused invite is handled as missed;
                    // there is no queueDisabled or receive check.
                    if (lastMissedCallId == callId || silent) {
                        return;
                    }
                    DebugLog.debug1(8, "CMI: Missed Call ", callId);
                    missedCall = true;
                }
            }
            if (missedCall) {
                if (lastMissedCallId != callId) {
                    if (!silent) {
                        DebugLog.debug1(8, "CMI: Missed Call ", callId);
                        lastMissedCallId = callId;
                        if (call == null) {
                            call = findActiveCallById(callId);
                            if (call != null && cancel) {
                                DebugLog.debug1(2, "CMI: Dropped missed invite since call appears to be going, callid=", callId);
                                return;
                            }
                        }
                        if (call == null) {
                            if (idleCalls.size() == 0) {
                                return;
                            }
                            synchronized (activeCalls) {
                                call = idleCalls.firstElement();
                                idleCalls.remove(call);
                                activeCalls.add(call);
                            }
                        }
                        call.handleAdhocInvite(silent, size, subtype, mac, x4, members, true);
                    }
                }
                // Any instance taken for the missed invite is reset and returned to the idle pool.
                if (call != null) {
                    synchronized (activeCalls) {
                        activeCalls.remove(call);
                        call.resetCallState();
                        idleCalls.add(call);
                    }
                }
            } else {
                if (networkState == 0) {
                    networkState = 1;
                    if (callback != null) {
                        callback.onStatus(networkState);
                    }
                    stateListener.onStateChanged(networkState);
                }
                // The coder type and member array are passed on only for an accepted adhoc call.
                call.startAdhocCall(sequence, callId, silent, size, sessionKey, timerConfig, subtype, mac, x4, coderType, members);
            }
        }

        @Override
        public void onCallSetup(int xactId, int callId, SessionKey sessionKey, TimerConfig timerConfig, boolean eventCall,
                                int participantCount) {
            // A setup whose call id is already on an active instance is taken as a repeat and
            // re-applied to that instance with no session.
            CallInstance call = findActiveCallById(callId);

            if (call != null) {
                DebugLog.debug1(8, "CMI: Got dup trying for callid ", callId);
                call.restoreCall(null, xactId, callId, sessionKey, timerConfig, eventCall);
                return;
            }
            // Otherwise the server's transaction id is matched against the sequence stored in
            // timeoutSeconds when the request was sent.
            CallSession cs = findRequestBySequence(xactId);
            if (cs != null) {
                synchronized (pendingRequests) {
                    pendingRequests.remove(cs);
                }
                // The tracker is told the transaction finished, using the id kept in endReason.
                inviteTracker.transactionComplete(cs.endReason);
                // A restarted emergency call reuses restartCall instead of taking another instance
                // from the pool.
                if ((emergencyGid > 0) && (cs.callId == emergencyGid) && (restartCall != null)) {
                    call = restartCall;
                } else {
                    call = takeFreeCall();
                }
                if (call != null) {
                    // If this is the tester's session, the instance is remembered for its PTT
                    // press, release and end callbacks.
                    if (cs == pendingActCall) {
                        actCall = call;
                    }
                    // A negative groupId is replaced by participantCount; sessions built here set
                    // groupId to userId, so this applies only when userId is negative.
                    if (cs.groupId < 0) {
                        cs.groupId = participantCount;
                    }
                    call.restoreCall(cs, xactId, callId, sessionKey, timerConfig, eventCall);
                } else {
                    // takeFreeCall found neither an idle instance nor one waiting to end, so the
                    // session is dropped after the tracker was already told it completed.
                    DebugLog.debug0(2, "CMI: No free calls");
                    callback.onCallMessage(-1, 35, "No free calls");
                }
            } else {
                DebugLog.debug1(2, "CMI: cannot get call for seq ", xactId);
            }
        }

        @Override
        public void onPacketAck(SignalingConnection connection, int xactId, int callId, int errNo) {
            // A server reply that ends a pending request: the session is removed and a floor grant
            // is sent back on the same connection with the session's transaction id.
            CallSession cs = findRequestBySequence(xactId);
            if (cs != null) {
                synchronized (pendingRequests) {
                    pendingRequests.remove(cs);
                }
                Packet pkt = packetBuilder.buildFloorGrant(xactId, callId);
                if (pkt != null) {
                    inviteTracker.sendTransactionResponse(connection, pkt, cs.endReason);
                    packetManager.freePacket(pkt);
                } else {
                    callback.onCallMessage(-1, 18, "null packet");
                }
                CallInstance call = null;
                // Only group requests are checked against instances already in that group.
                if (cs.groupCall) {
                    call = findCallByGroup(cs.callId);
                }
                boolean notify = false;
                if (call != null) {
                    DebugLog.debug1(2, "CMI: Got a cancel for group we are already in call with, gid=", cs.callId);
                    // If the group with a running call is the emergency group, that instance is
                    // ended.
                    if ((emergencyGid > 0) && (cs.callId == emergencyGid)) {
                        DebugLog.debug0(2, "CMI: And it's an emergency. Escalate it.");
                        call.end();
                    }
                } else {
                    // Emergency with no call in the group: re-arm the restart timer and set state
                    // 2 on the first active instance to free one; notify tells the listener this
                    // happened. Example: with three active instances only the first gets state 2.
                    if ((emergencyGid > 0) && (cs.callId == emergencyGid)) {
                        DebugLog.debug0(2, "CMI: Server canceled call. Restart emergency call timer");
                        scheduler.scheduleTimer(emergencyRestartTimer, 1000L);
                        CallInstance[] active;
                        synchronized (activeCalls) {
                            active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
                        }
                        notify = true;
                        boolean ended = false;
                        for (int wrap = 0; (wrap < active.length) && (!ended); wrap++) {
                            DebugLog.debug0(8, "CMI: Try to end active call to make room for emergency call");
                            active[wrap].setState(2);
                            ended = true;
                        }
                    }
                    // The listener gets the error number and whether an instance was released for
                    // the emergency.
                    callback.onMuteUpdate(errNo, notify);
                    // State drops back to 0 only when nothing is active or pending; the sizes are
                    // read without their locks.
                    if ((activeCalls.size() == 0) && (pendingRequests.size() == 0) && (networkState == 1)) {
                        networkState = 0;
                        if (callback != null) {
                            callback.onStatus(networkState);
                        }
                        stateListener.onStateChanged(networkState);
                    }
                }
            } else {
                DebugLog.debug1(2, "CMI: Cannot get call for seq ", xactId);
            }
        }

        @Override
        public void onCallAck(int xactId, int errNo) {
        }

        /**
         * Returns the earliest-added pending session whose stored sequence equals the given one,
         * or null.
         */
        private CallSession findRequestBySequence(int sequence) {
            CallSession ret = null;
            CallSession[] pending;
            synchronized (pendingRequests) {
                pending = pendingRequests.toArray(new CallSession[pendingRequests.size()]);
            }
            for (CallSession candidate : pending) {
                if (candidate.timeoutSeconds == sequence) {
                    ret = candidate;
                    break;
                }
            }
            return ret;
        }

        /**
         * Returns the earliest-added pending group session for gid, or null.
         */
        private CallSession findGroupRequest(int gid) {
            CallSession ret = null;
            CallSession[] pending;
            synchronized (pendingRequests) {
                pending = pendingRequests.toArray(new CallSession[pendingRequests.size()]);
            }
            for (CallSession candidate : pending) {
                if ((candidate.groupCall) && (candidate.callId == gid)) {
                    ret = candidate;
                    break;
                }
            }
            return ret;
        }

        /**
         * Prefers an idle instance. With none left, it takes an active instance whose end is still
         * pending, after resetting it. That instance stays in activeCalls. If several qualify, the
         * first one in the array is used.
         */
        private CallInstance takeFreeCall() {
            CallInstance ret = null;
            synchronized (activeCalls) {
                if (idleCalls.size() > 0) {
                    ret = idleCalls.firstElement();
                    idleCalls.remove(ret);
                    activeCalls.add(ret);
                } else {
                    CallInstance[] active = activeCalls.toArray(new CallInstance[activeCalls.size()]);
                    for (CallInstance candidate : active) {
                        if (candidate.hasPendingCallEnd()) {
                            DebugLog.debug0(2, "CMI: No free calls but found one in pending ended state. Taking it");
                            candidate.resetCallState();
                            ret = candidate;
                            break;
                        }
                    }
                }
            }
            return ret;
        }
    }

    private final class CallEventListener implements CallInstance.CallInstanceListener {
        /**
         * Each history entry is kept or dropped by the filter given to the constructor.
         */
        @Override
        public boolean onCallRecorded(CallHistEntry entry) {
            return callFilter.accept(entry);
        }

        @Override
        public void onStateChanged(CallInstance call, int state) {
            DebugLog.debug3(4, "CMI: Call[", call.getState(), "].stateChange: ", CallState.getName(state));
            // State 0 from an instance in activeCalls returns it to the idle pool after a reset;
            // the contains check keeps an instance that is already idle from being added twice.
            if ((state == 0) && (activeCalls.contains(call))) {
                synchronized (activeCalls) {
                    activeCalls.remove(call);
                    call.resetCallState();
                    idleCalls.add(call);
                }
                // Unlike onPacketAck, pending requests are not checked before state drops to 0.
                if ((activeCalls.size() == 0) && (networkState == 1)) {
                    networkState = 0;
                    if (callback != null) {
                        callback.onStatus(networkState);
                    }
                    stateListener.onStateChanged(networkState);
                }
            }
        }

        @Override
        public void onAudioModeChanged(boolean modePlaying) {
            // Audio start is always forwarded; audio stop is forwarded only when no active
            // instance is still capturing.
            if (modePlaying) {
                stateListener.onAudioChanged(true);
            } else if (!hasActiveCalls()) {
                stateListener.onAudioChanged(false);
            }
        }

        @Override
        public void onEmergencyRestart(CallInstance call, int gid) {
            // The instance reporting the restart becomes restartCall for the restarted emergency
            // setup.
            startEmergencyRestart(call, gid);
        }

        @Override
        public void onEmergencyCancelled(CallInstance call) {
            // Same effect as isBusy; its boolean result is not used.
            CallManager.this.isBusy();
        }
    }

    /**
     * Press unholds, release mutes and end sets state 2 on actCall; each does nothing until
     * onCallSetup has bound actCall.
     */
    private final class ActCallbacks implements AutoCallTester.Callback {
        @Override
        public void onPttPress() {
            if (actCall != null) {
                actCall.unhold();
            }
        }

        @Override
        public void onPttRelease() {
            if (actCall != null) {
                actCall.mute();
            }
        }

        @Override
        public void onCallStart(int gid) {
            // Tester calls are ordinary non-emergency group calls; a refused request stops the
            // tester.
            pendingActCall = createGroupCall(gid, false);
            if (pendingActCall == null) {
                DebugLog.debug1(1, "CMI: Failed to originate ACT call to gid=", gid);
                actManager.stop();
            }
        }

        @Override
        public void onCallEnd() {
            if (actCall != null) {
                actCall.setState(2);
            }
        }
    }

    private final class EmergencyRestartTimer extends TimerScheduler.TimerCallback {
        EmergencyRestartTimer() {
            name = "CmEmergencyCallRestartTimer";
        }

        /**
         * Runs once each time it is armed, one second later. Offline or a failed request re-arms
         * it; a sent request or a cleared emergencyGid ends the cycle until a reply or failure
         * arms it again.
         */
        @Override
        public void expired() {
            DebugLog.debug1(8, "CMI: Restart emergency call to gid=", emergencyGid);
            boolean restored = false;
            CallInstance call;
            if (networkState == 2) {
                DebugLog.debug2(1, "CMI: Failed to restart emergency call to gid=", emergencyGid, " because we are offline");
            } else if (emergencyGid > 0) {
                // An instance already in the emergency group whose getDuration is 1 or 3 is ended,
                // and the timer is not re-armed.
                call = findCallByGroup(emergencyGid);
                if (call != null) {
                    int duration = call.getDuration();
                    if ((duration == 1) || (duration == 3)) {
                        DebugLog.debug0(2, "CMI: Emergency group already in call. Escalate ourselves into emergency");
                        call.end();
                        return;
                    }
                }
                // The counter is advanced here and again inside createGroupCall. Example: 10
                // becomes 11 here, the request goes out with 11, and the next request uses 12.
                sequence = (sequence + 1) % 0x100;
                if (createGroupCall(emergencyGid, true) == null) {
                    DebugLog.debug1(1, "CMI: Failed to restart emergency call to gid=", emergencyGid);
                } else {
                    restored = true;
                }
            } else {
                // No emergency group is set, which counts as done, so the timer is not re-armed.
                DebugLog.debug0(2, "CM: emergenyCall not set in restart emergency call");
                restored = true;
            }
            if (!restored) {
                scheduler.scheduleTimer(emergencyRestartTimer, 1000L);
            }
        }
    }
}
