/*
 * Manages one push-to-talk call. The inner CallStateHandler receives every CallStateMachine event,
 * and the inner ListEventHandler receives every list the ListCache delivers; participant arrays
 * are built from those lists. Results go to a UI CallListener, a CallInstanceListener, an error
 * reporter and a status sink. The Call methods that act on the call post their work onto the
 * EventQueue instead of running it directly. Notifies, emergency states, locations, adhoc invites
 * and a call end that depend on a list version not yet loaded are kept in pending fields, and
 * applyPendingUpdates replays them once onListLoaded has built the participants. A call history
 * entry is created once the participants are known and is passed to onCallRecorded when the call
 * ends, or when an emergency is cancelled on an idle call.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.client.CallManager.Listener;
import com.milalia.eptt.core.call.CallManager.CallHost;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.CallState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.dataplane.DataPlane;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.LocationProvider;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.core.internal.CallController;
import com.milalia.eptt.core.protocol.ProtocolCodec;
import com.milalia.eptt.core.protocol.SessionKey;
import com.milalia.eptt.core.protocol.TimerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

/**
 * A single ePTT call: call data, participants, floor state and call history.
 */
public class CallInstance implements Call {

    /**
     * Receives call state, emergency and call history events
     */
    interface CallInstanceListener {

        /**
         * Called from setCallState with the new state, 0 to 3 as CallStateHandler.onStateChanged
         * maps them. Also called by unmute when a cancelled emergency leaves the call idle.
         */
        void onStateChanged(CallInstance call, int state);

        /**
         * Forwarded from CallStateHandler.onCallActive with the playing flag unchanged.
         */
        void onAudioModeChanged(boolean playing);

        /**
         * Called by unmute while callData.conference is still true, before the flag is cleared and
         * the state machine is told.
         */
        void onEmergencyCancelled(CallInstance call);

        /**
         * Replaces onStateChanged when the call goes idle while callData.conference is set. callId
         * is callData.callId, which holds the group id for group calls.
         */
        void onEmergencyRestart(CallInstance call, int callId);

        /**
         * Receives a completed history entry; every caller here drops its reference to the entry
         * afterwards and ignores the returned value.
         */
        boolean onCallRecorded(CallHistEntry history);

    }

    /**
     * Receivers of call errors, call messages and call creation
     */
    private CallHost statusSink = null;
    /**
     * Called without a null check from setState, hold, unhold, mute, unmute, end and when a call
     * is reported created, so it must be set before any of those run.
     */
    private Listener errorReporter = null;

    /**
     * Receivers of call events
     */
    private CallInstanceListener instanceListener = null;
    /**
     * Set by setListener and cleared by resetCallState; every use here checks it for null first.
     */
    private CallListener callUi = null;

    /**
     * Lists delivered by the list cache
     */
    private ContactList contactList = null;
    /**
     * Used to name groups in handleGroupInvite and in a failed member list load; it stays null
     * until the cache delivers a list of type 1.
     */
    private GroupList groupList = null;

    /**
     * Internal state info
     */
    private int callState = 0;
    /**
     * Participant count of an adhoc invite that is parked until a newer contact list arrives;
     * onListLoaded passes it back to handleAdhocInvite.
     */
    private int pendingInvitePriority;
    /**
     * End reason held while pendingCallEnd is set; applyPendingUpdates replays it through
     * onReleased.
     */
    private int pendingEndReason;
    /**
     * Set when onReleased arrives before the call was reported created. While it is set,
     * setCallState defers any change to idle.
     */
    private boolean pendingCallEnd;
    /**
     * Marks an idle change deferred by setCallState; applyPendingUpdates applies it after the
     * deferred call end has been handled.
     */
    private boolean pendingIdleChange;

    /**
     * Null means there is no call: the queued commands then report message 36 with the command
     * name, and state machine events are logged and dropped.
     */
    private CallSession callData = null;
    /**
     * Parameters from the last startDataProtocol. Their session bytes are rewrapped by the voice
     * privacy layer and stored with their extra key bytes in the history entry of a recorded call.
     */
    private SessionKey mediaParams = null;
    /**
     * List the participant indices refer to: the group's member list for a group call, the cache's
     * adhoc list for an adhoc call. Its version decides whether notifies and emergency states can
     * be applied now.
     */
    private GroupMemberList groupMemberList = null;

    /**
     * Identity of the local user
     */
    private int localUserId = 0;
    private String localUsername = null;
    private String localFirstName = null;
    private String localLastName = null;

    /**
     * Track current talker by floor index and reference
     */
    private int floorIndex = -1;
    /**
     * Either an entry of callData.participants or a standalone placeholder built by a floor taken
     * event; floorIndex holds the server's index for it and is -1 when the floor is idle.
     */
    private Participant talker = null;
    /* Sequence of the burst the recorder began under user 0 for a talker not yet known, or -1 */
    private int unnamedBurstSeq = -1;

    /*
     * Notify states and locations kept until a newer list version is loaded
     */
    private int[] pendingNotifyStates = null;
    /**
     * List version the pending notify states refer to, or -1 when none are pending.
     */
    private int pendingNotifyVersion = -1;
    /**
     * Keyed by user id, so only the latest location of each user is kept; flushLocationInfo sends
     * them once the matching list version is loaded.
     */
    private HashMap<Integer, LocationInfo> pendingLocations = new HashMap<>();

    /**
     * Listens for list events from the list cache
     */
    private ListEventHandler listHandler = new ListEventHandler();

    /**
     * True once the call has been reported as created
     */
    private boolean callStartCalled = false;

    /**
     * Set by restoreCall so onListLoaded runs applyPendingUpdates even when callData.active is
     * set, instead of waiting for the server.
     */
    private boolean callRestored = false;
    /**
     * Read only when startDataProtocol starts the data plane and passed to it unchanged.
     */
    private int mediaFlags = 0;

    /**
     * Set when an adhoc invite arrives and the contact list is out of date.
     * Once a new version of the list is loaded, the adhoc invite is processed again.
     */
    private int[] pendingInviteContacts = null;
    /**
     * Originator id of the parked adhoc invite, or -1 when no invite is parked.
     */
    private int pendingInviteOriginatorId = -1;
    private String pendingInviteOriginatorName = null;
    /**
     * Holds the parked invite's recording flag; onListLoaded passes it back as the recording
     * argument of handleAdhocInvite.
     */
    private boolean pendingInviteReinvite = false;
    private boolean pendingInviteSilent = false;

    /**
     * Set when an emergency state indicator refers to a newer group member list version
     * than the one currently loaded. Once a new version of the list is loaded, the
     * emergency states are processed again.
     */
    private int pendingEmergencyVersion = -1;
    /**
     * Participant indices under emergency, applied by applyEmergencyStates once the list of
     * pendingEmergencyVersion is loaded.
     */
    private int[] pendingEmergencyStates = null;

    /**
     * Used to record call audio
     */
    private CallController voiceSession = null;

    /**
     * call id of the current recorded call
     */
    private UUID voiceCallId = null;

    /**
     * Passed to every collaborator and log line to tell calls apart; getState returns it.
     */
    private int instanceId;

    private EventQueue eventQueue;
    private TimerScheduler clock;
    /**
     * Audio recording and playback are started, stopped and queried per instance id through this
     * object.
     */
    private AudioBuffers floorControl;
    private ProtocolCodec protocolCodec;
    private IdleCipher voicePrivacy;
    private ListCache listManager;

    /**
     * Created per instance in the constructor; it also receives the voice recording sink and is
     * started by startDataProtocol.
     */
    private DataPlane mediaController;
    private CallStateMachine callStateMachine;
    private CallStateHandler stateHandler;

    CallInstance(int instanceId,
                 EventQueue eventQueue,
                 TimerScheduler clock,
                 ConnectionManager connectionManager,
                 AudioBuffers floorControl,
                 ProtocolCodec protocolCodec,
                 IdleCipher voicePrivacy,
                 ListCache listManager) {
        // The collaborators are stored before the list listener is registered, since onListLoaded
        // can reach listManager and instanceId.
        this.instanceId = instanceId;
        this.eventQueue = eventQueue;
        this.clock = clock;
        this.floorControl = floorControl;
        this.protocolCodec = protocolCodec;
        this.voicePrivacy = voicePrivacy;
        this.listManager = listManager;
        // From here on every list the cache delivers reaches listHandler, including lists for
        // other calls, which onListLoaded filters by this call's group id.
        listManager.addListener(listHandler);

        // The data plane is built first because the state machine takes it as a constructor
        // argument.
        this.mediaController = new DataPlane(instanceId, eventQueue, connectionManager, floorControl, voicePrivacy);
        this.callStateMachine = new CallStateMachine(instanceId, clock, connectionManager, mediaController);
        this.stateHandler = new CallStateHandler();
        // From here on every state machine event arrives in CallStateHandler.
        this.callStateMachine.setCallListener(stateHandler);
    }

    /**
     * Set the handler for call errors
     */
    void setStatusSink(CallHost sink) {
        statusSink = sink;
    }

    /**
     * Set the receiver of call messages and call creation
     */
    void setErrorReporter(Listener reporter) {
        errorReporter = reporter;
    }

    /**
     * Set the handler for state changes, emergency events and call history
     */
    void setInstanceListener(CallInstanceListener listener) {
        instanceListener = listener;
    }

    /**
     * Replays the current state to the new listener: a non-idle call state, an active emergency,
     * and the floor owner. Floor state 2 sends the local index through onCallEnded and state 3
     * sends the current talker, the same UI calls onFloorGranted and onFloorTaken make.
     */
    @Override
    public void setListener(CallListener listener) {

        callUi = listener;

        // State 0 is idle and is not replayed.
        if (callState != 0)
            listener.onCallState(callState);

        // isConnected reads callData.hasVideo, which onEmergencyState sets while an emergency is
        // active, so onReconnecting here repeats the emergency indication.
        if (isConnected())
            listener.onReconnecting();

        int state = callStateMachine.getFloorState();
        if (state == 2) {
            listener.onCallEnded(callData.priority);
        } else if (state == 3) {
            listener.onParticipantChanged(talker, false);
        }
    }

    void setLocationSource(LocationProvider sink) {
        // Passed straight to the state machine; this class does not keep it.
        callStateMachine.setLocationSource(sink);
    }

    void setVoiceSession(CallController vrs) {
        // The same recorder is kept here for starting and ending recorded calls and bursts, and
        // handed to the data plane as its voice sink.
        voiceSession = vrs;
        mediaController.setVoiceSink(vrs);
    }

    /**
     * Sets the identity of the local user
     */
    void setLocalIdentity(int localUserId, String username, String firstName, String lastName) {
        // These values name the local participant whenever a list or invite adds the local user,
        // and identify re-invites by id or username.
        this.localUserId = localUserId;
        this.localUsername = username;
        this.localFirstName = firstName;
        this.localLastName = lastName;
    }

    void setMediaFlags(int flags) {
        mediaFlags = flags;
    }

    boolean isCapturing() {
        return callStateMachine.isActive();
    }

    boolean isPlaying() {
        // Returns the result of the state machine's start call.
        return callStateMachine.start();
    }

    /**
     * The state machine is stopped before the reset, so if it then reports STOPPED, IDLE or
     * OFFLINE the reset sends no further endCall.
     */
    void endCallAndReset() {
        callStateMachine.stop();
        resetCallState();
    }

    void startCapture() {
        callStateMachine.online();
    }

    void stopCapture() {
        callStateMachine.offline();
    }

    void startPlayback() {
        callStateMachine.onFloorRequestSent();
    }

    void stopPlayback() {
        callStateMachine.onFloorReleaseSent();
    }

    /**
     * Clears out the call info and stops the recorder
     */
    void resetCallState() {
        // Only a state machine outside STOPPED, IDLE and OFFLINE is ended, with reason 0, so
        // resetting an already ended call sends nothing.
        CallStateMachine.StateType state = callStateMachine.getState();
        if (state != CallStateMachine.StateType.STOPPED && state != CallStateMachine.StateType.IDLE
                && state != CallStateMachine.StateType.OFFLINE) {
            callStateMachine.endCall(0);
        }

        // Every per-call field is cleared here; contactList and groupList are kept for the next
        // call.
        callData = null;
        mediaParams = null;
        pendingNotifyStates = null;
        pendingNotifyVersion = -1;

        pendingLocations.clear();

        // The UI listener is dropped, so a later call on this instance has none until setListener
        // is called again.
        callUi = null;
        groupMemberList = null;
        talker = null;
        floorIndex = -1;

        pendingInviteContacts = null;
        pendingInviteOriginatorId = -1;
        pendingInviteOriginatorName = null;
        pendingInviteSilent = false;
        pendingInviteReinvite = false;

        callStartCalled = false;
        callRestored = false;
        pendingCallEnd = false;
        pendingIdleChange = false;

        pendingEmergencyVersion = -1;
        pendingEmergencyStates = null;

        // The recorder's burst and call are closed before the id is dropped; once voiceCallId is
        // null nothing here can close them.
        if (voiceSession != null && voiceCallId != null) {
            voiceSession.stopVoiceBurst(voiceCallId);
            voiceSession.endCall(voiceCallId);
        }

        voiceCallId = null;
    }

    @Override
    public int getState() {
        return instanceId;
    }

    /**
     * Returns the call state set by setCallState: 0 idle, 1 trying, 2 ringing, 3 connected, as
     * CallStateHandler.onStateChanged maps the state machine states.
     */
    @Override
    public int getDuration() {
        return callState;
    }

    /**
     * Returns the state machine's floor state; setListener and applyPendingUpdates act on its
     * values 2 and 3.
     */
    @Override
    public int getCallId() {
        return callStateMachine.getFloorState();
    }

    /**
     * The same state machine value is passed to mediaController.start as the call id.
     */
    int getMediaMode() {
        return callStateMachine.getCallId();
    }

    /**
     * Empty call data is created first so the invite handling and the state machine callbacks find
     * a non-null callData; the participants are built in handleAdhocInvite once the state machine
     * calls onAdhocInvite.
     */
    void startAdhocCall(int callId, int sessionId, boolean recording, int participantCount, SessionKey key,
                        TimerConfig config, int originatorId, String originatorName, int version, int mode,
                        int[] contacts) {
        if (callData == null)
            callData = new CallSession();

        callStateMachine.handleAdhocInvite(callId, sessionId, recording, participantCount, key, config, originatorId,
                originatorName, version, mode, contacts);
    }

    /**
     * As startAdhocCall, with the member list loaded by handleGroupInvite once the state machine
     * calls onGroupInvite.
     */
    void startGroupCall(int callId, int sessionId, boolean held, boolean recording, boolean emergency,
                        SessionKey key, TimerConfig config, int originatorId, String originatorName, int groupId) {
        if (callData == null)
            callData = new CallSession();

        callStateMachine.handleGroupInvite(callId, sessionId, held, recording, emergency, key, config, originatorId,
                originatorName, groupId);
    }

    void restoreCall(CallSession session, int callId, int sessionId, SessionKey key, TimerConfig config,
                     boolean resumed) {
        // A null session keeps the existing call data, which must then be non-null for the checks
        // below.
        if (session != null)
            callData = session;

        // The state machine is restarted in its trying handling before the lists are replayed.
        callStateMachine.handleTrying(callId, sessionId, key, config, resumed);
        // Set before the replay so onListLoaded does not wait for the server when callData.active
        // is set.
        callRestored = true;

        // A group call with a saved member list is rebuilt through onListLoaded as if the list had
        // just arrived; without one it waits for the cache to deliver it.
        if (callData.groupCall) {
            if (callData.memberList != null)
                listHandler.onListLoaded(callData.memberList);
        } else if (!callStartCalled && (!callData.groupCall || callData.participants != null)) {
            // This branch is reached only for an adhoc call, so the test reduces to
            // callStartCalled being false: the call is reported created here, and an adhoc call
            // already reported only logs.
            applyPendingUpdates();
        } else {
            DebugLog.debug7(8, "CI[", instanceId, "]: don't call doPendingUpdates, callStartCalled=", callStartCalled,
                    ", groupCall=", callData.groupCall, ", participants=", callData.participants != null);
        }
    }

    /**
     * Ends the call with the given reason on the event queue
     */
    @Override
    public void setState(final int endReason) {

        // Deferred to the event queue, as the other call commands are.
        eventQueue.post(new EventQueue.Event() {

            @Override
            public void execute() {

                if (callData == null) {
                    errorReporter.onCallMessage(instanceId, 36, "EndCall");
                } else {
                    // Clearing missed marks a call the user acted on; onReleased may set it again
                    // for certain end reasons.
                    if (callData.historyEntry != null)
                        callData.historyEntry.missed = false;

                    callStateMachine.endCall(endReason);
                }
            }

        });

    }

    @Override
    public boolean isHeld() {
        // Reads callData.held, which handleGroupInvite sets from its silent argument.
        return callData != null && callData.held;
    }

    @Override
    public boolean isIncoming() {
        // Reads callData.recording, which both invite handlers set from their recording argument.
        return callData != null && callData.recording;
    }

    @Override
    public boolean isConnected() {
        // Reads callData.hasVideo, which end() and an emergency state event set and which is
        // cleared when the emergency ends.
        return callData != null && callData.hasVideo;
    }

    /**
     * Posts an answer: with call data, the history entry is marked not missed and the state
     * machine is asked to answer; a refused answer is reported as message 28.
     */
    @Override
    public void hold() {

        eventQueue.post(new EventQueue.Event() {

            @Override
            public void execute() {

                if (callData == null) {
                    errorReporter.onCallMessage(instanceId, 36, "AnswerCall");
                } else {
                    if (callData.historyEntry != null)
                        callData.historyEntry.missed = false;

                    if (!callStateMachine.answer())
                        errorReporter.onCallMessage(instanceId, 28, null);
                }

            }

        });
    }

    @Override
    public void unhold() {
        // Posts a floor request. A listenOnly call and a request the state machine refuses are
        // both reported through onHoldChanged, the same callback onFloorDenied uses.
        eventQueue.post(new EventQueue.Event() {

            @Override
            public void execute() {

                if (callData == null) {
                    errorReporter.onCallMessage(instanceId, 36, "FloorRequest");

                } else {
                    if (callData.historyEntry != null)
                        callData.historyEntry.missed = false;

                    // listenOnly comes from the local user's member entry or from the group entry,
                    // set in onListLoaded and handleGroupInvite.
                    if (callData.listenOnly) {

                        /* we're not allowed to request the floor */
                        DebugLog.debug2(8, "CI[", instanceId, "]: cannot request floor in listenOnly call");
                        if (callUi != null)
                            callUi.onHoldChanged();
                    } else if (!callStateMachine.requestFloor()) {

                        /* state machine rejected the floor request */
                        if (callUi != null)
                            callUi.onHoldChanged();
                    }
                }

            }

        });
    }

    @Override
    public void mute() {
        // Posts a floor release: a recorder in state 1 is stopped first so capture ends before the
        // state machine releases the floor.
        eventQueue.post(new EventQueue.Event() {

            @Override
            public void execute() {

                if (callData == null) {
                    errorReporter.onCallMessage(instanceId, 36, "FloorRelease");
                } else {
                    // Recorder state 1 is the state in which this class stops voice recording;
                    // state 2 is the one in which it stops playback.
                    if (floorControl.getRecorderState(instanceId) == 1)
                        floorControl.stopVoiceRecord(instanceId);

                    callStateMachine.releaseFloor();
                }

            }

        });
    }

    /**
     * Cancels the emergency state of an emergency call; an error for a non-emergency call
     */
    @Override
    public void unmute() {

        eventQueue.post(new EventQueue.Event() {

            @Override
            public void execute() {

                if (callData == null) {
                    errorReporter.onCallMessage(instanceId, 36, "CancelEmergency");
                    return;
                }

                DebugLog.debug3(8, "CI[", instanceId, "]: cancelEmergency=", callData.conference);
                // callData.conference is the local emergency flag set by end(); without it the
                // cancel is reported as message 33.
                if (callData.conference) {
                    instanceListener.onEmergencyCancelled(CallInstance.this);
                    callData.conference = false;
                    // The state machine is told after the listener and the local flag, so
                    // listeners see the cancel before any state machine callback it causes.
                    callStateMachine.setEmergencyState(EmergencyState.NO_EMERGENCY);

                    // Only an idle call is finished here: the UI gets onCallError(2), the history
                    // entry is completed with end reason 2 and recorded, and the listener gets the
                    // idle state. A call that is not idle only loses its emergency flag.
                    if (callState == 0) {

                        DebugLog.debug2(8, "CI[", instanceId, "]: tell upper layer emergency call ended");
                        if (callUi != null)
                            callUi.onCallError(2);

                        if (callData.historyEntry != null) {
                            // The recording is attached only when a recorder, a recording id and
                            // media parameters all exist; the key is rewrapped before it is
                            // stored.
                            if (voiceSession != null && voiceCallId != null && mediaParams != null) {
                                callData.historyEntry.voiceRecorderUuid = voiceCallId;
                                callData.historyEntry.voiceRecorderKey = voicePrivacy.reWrapRecordedCallKey(mediaParams.sessionBytes);
                                callData.historyEntry.voiceRecorderNonce = mediaParams.extraKeyBytes;
                            }

                            callData.historyEntry.endReason = 2;
                            // Seconds since the entry was created; example: timestamp 1000 and a
                            // clock of 1065000 ms give 65.
                            callData.historyEntry.duration = (int) (System.currentTimeMillis() / 1000 - callData.historyEntry.timestamp);

                            instanceListener.onCallRecorded(callData.historyEntry);
                            callData.historyEntry = null;
                        }

                        instanceListener.onStateChanged(CallInstance.this, callState);
                    }
                } else {
                    errorReporter.onCallMessage(instanceId, 33, "CancelEmergency");
                }

            }

        });

    }

    @Override
    public int getCallType() {
        // participantCount is set from an adhoc invite and reset to 0 by a group invite.
        return callData != null ? callData.participantCount : 0;
    }

    /**
     * Title of the call
     */
    @Override
    public String getNumber() {
        if (callData == null) {
            DebugLog.debug2(2, "CI[", instanceId, "]: null call data");
            return null;
        }

        // The destination is set when an invite or member list is processed; until then the title
        // is "Unknown".
        if (callData.destination == null) {
            DebugLog.debug2(2, "CI[", instanceId, "]: null call title");
            return "Unknown";
        }

        return callData.destination;
    }

    @Override
    public boolean isEmergency() {
        // Reads callData.active, which both invite handlers reset to false and which marks history
        // entries as mobile originated.
        return callData != null && callData.active;
    }

    @Override
    public boolean isConference() {
        // Reads callData.conference, the local emergency flag that end() sets and unmute or
        // onReleased clear.
        return callData != null && callData.conference;
    }

    @Override
    public Participant[] getParticipants() {
        // The array itself is returned, so a caller sees the state and emergency changes made to
        // its entries later.
        return callData != null ? callData.participants : null;
    }

    /**
     * The participant who currently holds the floor
     */
    @Override
    public Participant getParticipant() {
        // Null while the floor is idle; may be a placeholder that is not in getParticipants.
        return talker;
    }

    @Override
    public boolean isRinging() {
        // Reads callData.groupCall, true only after handleGroupInvite.
        return callData != null && callData.groupCall;
    }

    /**
     * True when a floor index names the local user. While a group's member list is still the
     * placeholder (version 0, the local user alone at index 0) no server index names it: the talker
     * is then unknown until the list arrives and applyPendingUpdates names it.
     */
    private boolean ownIndex(int index) {
        // Example: priority 2 with a member list of version 5 gives true for index 2; with the
        // version 0 placeholder list it gives false for every index.
        return index == callData.priority && (groupMemberList == null || groupMemberList.version != 0);
    }

    /**
     * Group id of a group call, or -1
     */
    int getGroupCallIdOrNegative() {
        // Example: a group call to group 42 gives 42; an adhoc call has callId -1 and gives -1.
        return callData != null && callData.groupCall && callData.callId > 0 ? callData.callId : -1;
    }

    @Override
    public GroupList.Entry getGroup() {
        // Looked up by group id in the group list, so a group missing from that list gives null.
        return callData != null && groupList != null && callData.groupCall && callData.callId > 0 ? groupList.getEntryByGid(callData.callId) : null;
    }

    @Override
    public boolean isActive() {
        // Reads callData.ringing, set from the group's or a contact's rxMessages flag.
        return callData != null && callData.ringing;
    }

    @Override
    public boolean isAnswered() {
        // Reads callData.listenOnly, which makes unhold refuse to request the floor.
        return callData != null && callData.listenOnly;
    }

    @Override
    public void end() {
        // Posts an escalation to emergency. Only group calls qualify; an adhoc call gets message
        // 33, and a call already in emergency is left unchanged.
        eventQueue.post(new EventQueue.Event() {

            @Override
            public void execute() {

                if (callData == null) {
                    errorReporter.onCallMessage(instanceId, 36, "EscalateToEmergency");
                    return;
                }

                /* This only makes sense on group calls */
                if (!callData.groupCall) {
                    errorReporter.onCallMessage(instanceId, 33, "EscalateToEmergency");
                    return;
                }

                if (!callData.conference) {
                    callData.hasVideo = true;
                    callData.conference = true;

                    // priority is -1 until the local user's index is known, and the local
                    // participant is marked only when it is non-negative.
                    if (callData.priority >= 0)
                        callData.participants[callData.priority].isEmergency = true;

                    // The local flags are set before the state machine is told, so an emergency
                    // state event it sends back finds them already set.
                    callStateMachine.setEmergencyState(EmergencyState.EMERGENCY);
                }
            }

        });
    }

    /**
     * Applies participant states from a notify; keeps them pending while the list is missing or out of date
     */
    private void processNotify(int version, int[] entries, boolean processPending) {

        // Callers pass a non-null entries array; its length is read before any check.
        DebugLog.debug5(8, "CI[", Integer.toString(instanceId), "]: processNotify version=", version, ", count=", entries.length);

        if (callData != null) {
            // A group notify for a newer list version than loaded asks the cache for that version
            // and parks the states; applyPendingUpdates replays them when a list of exactly that
            // version is loaded.
            if (callData.groupCall && groupMemberList != null && version > groupMemberList.version) {

                DebugLog.debug5(2, "CI[", instanceId, "]: list version out of date. ", version, " > ", groupMemberList.version);
                listManager.refreshList(3, groupMemberList.id, version);
                pendingNotifyVersion = version;
                pendingNotifyStates = entries;

            } else {

                // An adhoc notify, or one for the loaded version, still waits while the
                // participants have not been built.
                if (callData.participants == null) {

                    DebugLog.debug2(2, "CI[", Integer.toString(instanceId), "]: processNotify null participants. set pending");
                    pendingNotifyVersion = version;
                    pendingNotifyStates = entries;

                } else {
                    // With an odd participant count the last entry is not applied. Example: 3
                    // participants and 4 entries give core 3 and apply entries 0 to 2; 3
                    // participants and 3 entries give core 2 and only a logged mismatch.
                    int core = entries.length;

                    if (callData.participants.length % 2 != 0) {
                        --core;
                    }

                    if (callData.participants.length != core) {
                        DebugLog.debug5(2, "CI[", instanceId, "]: participants/entries length mismatch: ", callData.participants.length, " != ",
                                entries.length);
                    } else {
                        for (int i = 0; i < core; i++) {
                            callData.participants[i].state = entries[i];
                            DebugLog.debug5(8, "CI[", instanceId, "]: participant[", i,
                                    "]: state=", Participant.State.getName(callData.participants[i].state));

                            // State 2 is the state floor taken events give a talker that has
                            // joined, so each such participant is also added to the call history.
                            if (entries[i] == 2)
                                addCallHistParticipant(callData.participants[i]);
                        }

                        // processPending is false when applyPendingUpdates replays a notify, and
                        // that method then tells the UI itself after reporting the call.
                        if (callUi != null && processPending) {
                            callUi.onRinging();
                        }
                    }
                }
            }
        }
    }

    /**
     * Copies a participant into the call history participants. Avoids duplicates.
     */
    private void addCallHistParticipant(Participant entry) {
        // Requires callData.historyEntry to be non-null; the list is created on first use.
        if (callData.historyEntry.participants == null)
            callData.historyEntry.participants = new ArrayList<>(2);

        for (CallHistEntry.Participant part : callData.historyEntry.participants) {
            // A participant with a positive id matches by id, one with id 0 by username. Example:
            // ids 7 and 7 are duplicates; two id-0 entries with the same name are duplicates.
            if (entry.userId > 0 && part.userId == entry.userId || entry.userId == 0 && part.username.equals(entry.name)) {
                return;
            }
        }

        DebugLog.debug3(32, "CI[", instanceId, "]: add call hist participant entry for ", entry.name);

        callData.historyEntry.participants.add(new CallHistEntry.Participant(entry.userId, entry.name, entry.firstName, entry.lastName));
    }

    private void flushLocationInfo(int listId) {
        // Without a UI listener the parked locations are dropped rather than kept.
        if (callUi == null)
            pendingLocations.clear();
        else {
            // Only send location info if the matching list has been loaded
            boolean doCallList = (callData != null && callData.groupCall);
            // A group call compares the member list version, an adhoc call the contact list
            // version. When neither matches the map is kept for a later flush.
            if ((doCallList && groupMemberList != null && groupMemberList.version == listId) ||
                    (!doCallList && contactList != null && contactList.version == listId)) {
                for (Integer userId : pendingLocations.keySet()) {
                    LocationInfo location = pendingLocations.get(userId);
                    if (location != null)
                        callUi.onLocationUpdate(userId, location);
                }

                pendingLocations.clear();
            }
        }
    }

    /**
     * Marks exactly the given participants as under emergency
     */
    private void applyEmergencyStates(int version, int[] emergencyStates) {
        // Applies only to the exact loaded member list version with participants built; otherwise
        // nothing changes and nothing is parked here.
        if (groupMemberList != null && groupMemberList.version == version && callData.participants != null) {
            for (int i = 0; i < callData.participants.length; i++)
                callData.participants[i].isEmergency = false;

            // Indices beyond the participant array are skipped.
            for (int indice : emergencyStates) {
                if ( indice < callData.participants.length ) {
                    DebugLog.debug6(8, "CI[", instanceId,
                            "]: Participant[", indice, "] = ", callData.participants[indice].name, " is under emergency");
                    callData.participants[indice].isEmergency = true;

                    // An emergency the server reports for the local user while conference is false
                    // is only logged; the local flag is not changed.
                    if ( indice == callData.priority && !callData.conference ) {
                        DebugLog.debug2(2, "CI[", instanceId, "]: Server thinks I am under emergency but I don't. Make it so. Psych! Bug10494");
                    }
                }
            }

            if (callUi != null) {
                callUi.onRinging();
            }
        }
    }

    /**
     * Changes the call state; a change to idle waits while a call end is pending
     */
    private void setCallState(int newState) {
        // An idle change is deferred while a call end waits for the call to be reported created,
        // so the UI does not see idle before that end.
        if (newState == 0 && pendingCallEnd) {
            DebugLog.debug2(2, "CI[", instanceId, "]: Don't change to idle state until pendingCallEnded called");
            pendingIdleChange = true;
        } else {
            DebugLog.debug5(4, "CI[", instanceId, "]: State Change: ", CallState.getName(callState), "->", CallState.getName(newState));
            callState = newState;

            // The UI hears every state change, including an idle one that then restarts an
            // emergency call.
            if (callUi != null)
                callUi.onCallState(callState);

            /* An emergency call that went idle is restarted */
            if (instanceListener != null) {
                // An idle change while conference is set goes to onEmergencyRestart with
                // callData.callId instead of onStateChanged; any other change goes to
                // onStateChanged.
                if (newState == 0 && callData != null && callData.conference) {
                    DebugLog.debug3(1, "CI[", instanceId, "]: Restart emergency call to ", callData.destination);
                    instanceListener.onEmergencyRestart(this, callData.callId);
                } else {
                    instanceListener.onStateChanged(CallInstance.this, callState);
                }
            }
        }
    }

    /**
     * Builds the call data for an adhoc invite, or records it in the call history if silent.
     * If the contact list is out of date, the invite is kept until a newer list is loaded.
     */
    void handleAdhocInvite(boolean recording, int participantCount, int originatorId, String originatorName, int version, int[] contacts, boolean silent) {

        // A re-invite carries the recording flag and names the local user as originator, by id
        // when it is positive and by username when it is 0.
        boolean reinvite = false;
        if (recording && ((originatorId > 0 && originatorId == localUserId) || (originatorId == 0 && originatorName != null && originatorName.equals(localUsername)))) {
            DebugLog.debug2(8, "CI[", instanceId, "]: This is a re-invite for a call I started.");
            reinvite = true;
        }

        // The contact list version is compared with the invite's: ours newer ends the call with
        // reason 7, equal builds the call, and older or missing parks the invite and refetches.
        // Example: ours 5 and invite 4 end; 5 and 5 build; 4 and 5, or no list, wait.
        if (contactList != null && contactList.version > version) {
            DebugLog.debug6(1, "CI[", instanceId, "]: Our contact list is newer than servers. ", contactList.version, " > ", version,
                    ". Reject call.");

            // A silent invite is never ended. For others callStartCalled is set before the end so
            // onReleased handles it at once instead of deferring it.
            if (!silent) {
                callStartCalled = true;
                setState(7);
            }

        } else if (contactList != null && contactList.version >= version) {
            // A version match with no contact array ends the call with reason 0.
            if (contacts == null) {
                DebugLog.debug2(2, "CI[", Integer.toString(instanceId), "]: Failed adhocInvite null contacts");

                if (!silent) {
                    callStartCalled = true;
                    setState(0);
                }
            } else {
                if (callData == null)
                    callData = new CallSession();

                callData.groupId = originatorId;
                callData.label = originatorName;
                // Contact values from 895 upwards are looked up in this adhoc list.
                groupMemberList = listManager.getAdhocList();

                callData.historyEntry = new CallHistEntry();
                callData.historyEntry.timestamp = System.currentTimeMillis() / 1000;
                callData.historyEntry.callType = 0;
                // Marked mobile originated for a re-invite or when callData.active is already set.
                callData.historyEntry.mobileOriginated = reinvite || callData.active;
                // Only a two-entry invite starts as missed; example: contacts [1023, 12] give
                // missed true, three contacts give false.
                callData.historyEntry.missed = (contacts.length == 2);

                // Without a positive originator id, a named originator is stored by name alone; a
                // matching participant below may replace it with full details.
                if (originatorId <= 0 && originatorName != null) {
                    DebugLog.debug3(32, "CI[", instanceId, "]: Set V11 originator to ", originatorName);
                    callData.historyEntry.originator = new CallHistEntry.Participant(originatorId, originatorName, null, null);
                }

                // priority becomes the index of the 1023 entry; with no such entry it stays 0.
                callData.priority = 0;
                callData.participants = new Participant[contacts.length];

                for (int i = 0; i < contacts.length; i++) {
                    DebugLog.debug3(8, "CI[", Integer.toString(instanceId), "]: Lookup contact ", Integer.toString(contacts[i]));

                    /* Adhoc calls can include self as a participant */
                    if (contacts[i] == 1023) {

                        // The local user is added as joined (state 2), unlike other invitees,
                        // which start in state 1.
                        DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: Adding myself");
                        callData.participants[i] = new Participant();
                        callData.participants[i].index = i;
                        callData.participants[i].userId = localUserId;
                        callData.participants[i].name = localUsername;
                        callData.participants[i].firstName = localFirstName;
                        callData.participants[i].lastName = localLastName;
                        callData.participants[i].state = 2;

                        // The local user's index is what ownIndex and onFloorGranted use to
                        // recognise the local user.
                        callData.priority = i;
                    } else {
                        String name;
                        int userId;
                        String first;
                        String last;

                        // Values below 895 index the contact list; 895 and above index the adhoc
                        // member list after subtracting 895. Example: 900 looks up member 5.
                        if (contacts[i] < 895) {
                            if (contactList == null) {
                                DebugLog.debug2(2, "CI[", Integer.toString(instanceId), "]: contact list null");

                                if (!silent) {
                                    callStartCalled = true;
                                    setState(0);
                                }
                                // Any failed lookup abandons the invite at once; a non-silent
                                // invite is ended with reason 0 and the remaining contacts are not
                                // read.
                                return;
                            }

                            ContactList.Entry contact = contactList.getEntry(contacts[i]);
                            if (contact == null) {
                                DebugLog.debug4(2, "CI[", Integer.toString(instanceId), "]: Contact ", Integer.toString(contacts[i]),
                                        " not found in contact list");

                                if (!silent) {
                                    callStartCalled = true;
                                    setState(0);
                                }
                                return;
                            }

                            name = contact.username;
                            userId = contact.id;
                            first = contact.firstName;
                            last = contact.lastName;

                            // A contact with rxMessages set marks the call ringing, which isActive
                            // reports.
                            if (contact.rxMessages) {
                                callData.ringing = true;
                            }

                        } else {
                            if (groupMemberList == null) {
                                DebugLog.debug2(2, "CI[", Integer.toString(instanceId), "]: other list is null");

                                if (!silent) {
                                    callStartCalled = true;
                                    setState(0);
                                }
                                return;
                            }

                            // Example: contact value 897 reads entry 2 of the adhoc list.
                            GroupMemberList.Entry member = groupMemberList.getEntry(contacts[i] - 895);
                            if (member == null) {
                                DebugLog.debug4(2, "CI[", Integer.toString(instanceId), "]: Contact ", Integer.toString(contacts[i]),
                                        " not found in other list");

                                if (!silent) {
                                    callStartCalled = true;
                                    setState(0);
                                }
                                return;
                            }

                            name = member.username;
                            userId = member.userId;
                            first = member.firstName;
                            last = member.lastName;
                        }

                        callData.participants[i] = new Participant();
                        callData.participants[i].index = i;
                        callData.participants[i].name = name;
                        callData.participants[i].userId = userId;
                        callData.participants[i].firstName = first;
                        callData.participants[i].lastName = last;
                        callData.participants[i].state = 1;

                        // The originator is the participant whose id equals a positive originator
                        // id, or, in a two-entry invite with no originator id or name, the only
                        // other party. Example: [1023, 12] with id 0 and a null name makes contact
                        // 12 the originator.
                        if ((originatorId <= 0 && originatorName == null && contacts.length == 2) || (originatorId > 0 && userId == originatorId)) {
                            DebugLog.debug5(32, "CI[", instanceId, "]: ", originatorId <= 0 ? "infering" : "setting", " originator to be ", name);
                            callData.groupId = userId;
                            callData.label = name;
                            callData.historyEntry.originator = new CallHistEntry.Participant(userId, name, first, last);
                        }
                    }
                }

                // The invite's participants go into the history as an outgoing call's do, so a call
                // left unanswered (no notify reaches a callee that has not joined) still names them.
                for (Participant p : callData.participants)
                    addCallHistParticipant(p);

                // A silent invite is only recorded, with end reason 0 and duration 0; the call is
                // not reported created and its other fields are left as they are.
                if (silent) {
                    callData.historyEntry.endReason = 0;
                    callData.historyEntry.duration = 0;

                    if (instanceListener != null)
                        instanceListener.onCallRecorded(callData.historyEntry);

                    callData.historyEntry = null;
                } else {
                    // A non-silent invite fills the adhoc call fields; callId -1 keeps member list
                    // events and getGroup from treating the call as a group call.
                    callData.groupCall = false;
                    callData.callId = -1;
                    callData.held = false;
                    callData.recording = recording;
                    callData.hasVideo = false;
                    callData.active = false;
                    callData.conference = false;
                    callData.participantCount = participantCount;
                    // An adhoc call is marked modified when the data plane already reports
                    // encryption.
                    callData.modified = mediaController.isEncrypted();
                    callData.destination = "Adhoc";

                    // onCallCreated comes before callStartCalled is set, so an end arriving
                    // meanwhile is still deferred.
                    errorReporter.onCallCreated(CallInstance.this);
                    callStartCalled = true;
                }
            }
        } else {

            // refreshList(0, 0, version) asks for the contact list at the invite's version; when a
            // type-0 list arrives, onListLoaded replays the parked invite with that list's
            // version.
            DebugLog.debug6(2, "CI[", instanceId, "]: Contact list out of date. ",
                    contactList != null ? contactList.version : -1, " < ", version, ". Re-fetch");
            listManager.refreshList(0, 0, version);

            pendingInvitePriority = participantCount;
            pendingInviteContacts = contacts;
            pendingInviteOriginatorId = originatorId;
            pendingInviteOriginatorName = originatorName;
            pendingInviteSilent = silent;
            // The recording flag is parked under this name; it is passed back as the recording
            // argument.
            pendingInviteReinvite = recording;
        }
    }

    /**
     * Builds the call data for a group invite and loads the group member list, or records the
     * invite in the call history if recordOnly is set.
     */
    void handleGroupInvite(boolean silent, boolean recording, int originatorId, String originatorName, int groupId, boolean recordOnly) {

        if (callData == null)
            callData = new CallSession();

        // For a group call callId holds the group id, which onListLoaded and onListError match
        // list ids against.
        callData.groupCall = true;
        callData.callId = groupId;

        // held mirrors the silent argument and is reported by isHeld.
        callData.held = silent;
        callData.recording = recording;

        callData.participantCount = 0;
        callData.active = false;
        callData.conference = false;

        // groupId and label hold the originator's id and name, which onListLoaded later uses to
        // find the originator among the members.
        callData.groupId = originatorId;
        callData.label = originatorName;

        String blackLabel;
        String whiteLabel;

        // With no matching group entry both titles fall back to "Group" and ringing and listenOnly
        // keep their previous values.
        GroupList.Entry group = groupList != null ? groupList.getEntryByGid(groupId) : null;
        if (group == null) {
            blackLabel = "Group";
            whiteLabel = "Group";
        } else {
            blackLabel = group.name;
            whiteLabel = group.getFullyQualifiedName();
            callData.ringing = group.rxMessages;
            callData.listenOnly = group.listenOnly;
        }

        // A record-only invite writes a history entry at once with end reason 0 and duration 0 and
        // loads no list.
        if (recordOnly) {

            boolean reinvite = (recording && ((originatorId > 0 && originatorId == localUserId) || (originatorId == 0 && originatorName != null &&
                            originatorName.equals(localUsername))));
            if (reinvite) {
                DebugLog.debug2(8, "CI[", instanceId, "]: This is a re-invite for a call I started.");
            }

            callData.historyEntry = new CallHistEntry();
            callData.historyEntry.timestamp = System.currentTimeMillis() / 1000;
            callData.historyEntry.callType = 1;
            callData.historyEntry.mobileOriginated = reinvite;
            callData.historyEntry.missed = false;
            callData.historyEntry.groupId = groupId;
            callData.historyEntry.groupName = whiteLabel;
            callData.historyEntry.endReason = 0;
            callData.historyEntry.duration = 0;

            if (originatorId <= 0 && originatorName != null) {
                DebugLog.debug3(32, "CI[", instanceId, "]: Set V11 originator to ", originatorName);
                callData.historyEntry.originator = new CallHistEntry.Participant(originatorId, originatorName, null, null);
            }

            instanceListener.onCallRecorded(callData.historyEntry);
            callData.historyEntry = null;
        } else {
            callData.destination = blackLabel;

            // A group call is marked modified when the data plane reports encryption and
            // callData.active is not set.
            if (!callData.active && mediaController.isEncrypted()) {
                callData.modified = true;
            }

            /* Don't keep old list version before we actually load it */
            callData.participants = null;
            // Clearing the member list also means a list of the same version arriving next is not
            // dropped as a duplicate.
            groupMemberList = null;

            DebugLog.debug3(8, "CI[", instanceId, "]: Call to group gid=", groupId);
            // A refused load ends the call with reason 0 after marking it created so the end is
            // handled at once; otherwise the call continues in onListLoaded or onListError.
            if (!listManager.loadList(3, groupId)) {
                DebugLog.debug5(2, "CI[", instanceId, "]: Fail groupInvite gid=", groupId, " lcState=", listManager.getState());

                callStartCalled = true;
                setState(0);
            }
        }

    }

    boolean hasPendingCallEnd() {
        // True while a call end waits for the call to be reported created.
        return pendingCallEnd;
    }

    /**
     * Applies the updates that waited for the call list, then reports the call as created
     */
    private void applyPendingUpdates() {
        DebugLog.debug2(8, "CI[", instanceId, "]: doPendingUpdates");

        // The order matters: the talker is named, emergency states and notifies are applied, the
        // call is reported, locations are flushed, and only then are a deferred call end and idle
        // change replayed, so the UI never sees an end for a call it was not told about.
        int floorState = callStateMachine.getFloorState();
        // With floor state 3 and a valid floorIndex, the listed participant replaces any
        // placeholder talker and is marked joined.
        if (floorState == 3 && callData.participants != null && floorIndex >= 0 && floorIndex < callData.participants.length &&
                callData.participants[floorIndex] != null) {
            callData.participants[floorIndex].state = 2;
            talker = callData.participants[floorIndex];
            // A burst the recorder began under user 0 is begun again under the talker's user id,
            // once the member list is no longer the placeholder (see ownIndex).
            if (unnamedBurstSeq >= 0 && (groupMemberList == null || groupMemberList.version != 0)
                    && voiceSession != null && voiceCallId != null) {
                // The burst is begun again with the sequence saved by the floor taken event, then
                // forgotten so it is not begun twice.
                voiceSession.startNewVoiceBurst(voiceCallId, clock.currentTimeMillis() / 1000, talker.userId, unnamedBurstSeq);
                unnamedBurstSeq = -1;
            }
        }

        boolean doPendingListOps = false;

        // Pending emergency states apply only when the loaded list has exactly the awaited
        // version.
        if (pendingEmergencyVersion > 0 && pendingEmergencyVersion == groupMemberList.version) {

            int version = pendingEmergencyVersion;
            int[] states = pendingEmergencyStates;
            pendingEmergencyVersion = -1;
            pendingEmergencyStates = null;

            DebugLog.debug2(2, "CI[", instanceId, "]: process pending emergency states");

            applyEmergencyStates(version, states);
        }

        // For an adhoc call parked notifies apply at any version; for a group call only when the
        // member list has the awaited version.
        if ( pendingNotifyStates != null && (!callData.groupCall || (groupMemberList != null && pendingNotifyVersion == groupMemberList.version)) ) {
            DebugLog.debug2(2, "CI[", instanceId, "]: process pending notify");
            int[] entries = pendingNotifyStates;
            int version = pendingNotifyVersion;
            pendingNotifyStates = null;
            pendingNotifyVersion = -1;
            // Locations are flushed below only when a parked notify was replayed in this run.
            doPendingListOps = true;

            processNotify(version, entries, false);
        }

        // The first run reports the call through onCallCreated; later runs refresh the UI and
        // re-announce the talker.
        if (!callStartCalled) {
            callStartCalled = true;
            errorReporter.onCallCreated(CallInstance.this);
        } else if (callUi != null) {
            callUi.onRinging();

            if ( floorState == 3 && talker != null )
                callUi.onParticipantChanged(talker, false);
        }

        if (doPendingListOps && groupMemberList != null)
            flushLocationInfo(groupMemberList.version);

        // pendingCallEnd is cleared first and callStartCalled is already true here, so onReleased
        // handles the end rather than deferring it again.
        if (pendingCallEnd) {
            DebugLog.debug2(8, "CI[", instanceId, "]: process pending call end");
            pendingCallEnd = false;
            stateHandler.onReleased(pendingEndReason);
        }

        // Run after the call end, and with pendingCallEnd already cleared, so setCallState applies
        // the idle change instead of deferring it again.
        if (pendingIdleChange) {
            DebugLog.debug2(8, "CI[", instanceId, "]: process pending idle state change");
            pendingIdleChange = false;
            setCallState(0);
        }
    }

    /**
     * Routes each delivered list by type: contact lists (type 0) replay a parked adhoc invite,
     * group lists (type 1) are stored, and any other list whose id equals this group call's id
     * becomes the member list the participants are built from.
     */
    private final class ListEventHandler implements ListCache.ListCacheListener {

        /**
         * A failed load of this call's member list is replaced by an empty list
         */
        @Override
        public void onListError(int event, int listType, int refNumber) {

            // Only errors for this group call's member list matter; 3 is the list type this class
            // passes when loading and refreshing member lists.
            if (listType != 3 || callData == null || callData.callId <= 0 || refNumber != callData.callId)
                return;

            // Events 0, 1 and 5 replace the list; any other event is ignored and the call keeps
            // waiting.
            switch (event) {
                case 0:
                case 1:
                case 5:
                    DebugLog.debug5(2, "CI[", Integer.toString(instanceId), "]: LCO: asyncStatusInd: Fail to fetch call list: ",
                            String.valueOf(refNumber), ", status=", Integer.toString(event));

                    // An empty member list with the call's id and the group's name is passed to
                    // onListLoaded in place of the list that failed to load.
                    GroupMemberList newList = new GroupMemberList();
                    newList.id = refNumber;

                    if (groupList != null) {
                        GroupList.Entry group = groupList.getEntryByGid(newList.id);
                        if (group != null)
                            newList.name = group.name;
                        else
                            newList.name = "Unknown";
                    } else
                        newList.name = "Unknown";

                    newList.dirtyState = 0;

                    onListLoaded(newList);
                    break;

                default:
                    break;
            }
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onListLoaded(List data) {

            // -1 when there is no call, so no member list can match.
            int callListId = callData != null ? callData.callId : -1;
            int checkVersion = data.version;

            DebugLog.debug5(32, "CI[", instanceId, "]: ListData: ", data.name, ", callWaitList=", callListId);

            // A contact list is stored before any parked invite is replayed, so the replay sees
            // it.
            if (data.type == 0) {
                contactList = (ContactList) data;

                // The invite is replayed with this list's version, so handleAdhocInvite takes its
                // equal-version branch and builds the call.
                if (pendingInviteContacts != null) {
                    DebugLog.debug2(8, "CI[", instanceId, "]: reprocess invite");
                    int priority = pendingInvitePriority;
                    int[] callees = pendingInviteContacts;
                    int originator = pendingInviteOriginatorId;
                    String aka = pendingInviteOriginatorName;
                    boolean silent = pendingInviteSilent;
                    boolean reinvite = pendingInviteReinvite;

                    // The parked fields are cleared first so the invite is replayed only once.
                    pendingInvitePriority = 0;
                    pendingInviteContacts = null;
                    pendingInviteOriginatorId = -1;
                    pendingInviteOriginatorName = null;
                    pendingInviteSilent = false;
                    pendingInviteReinvite = false;

                    handleAdhocInvite(reinvite, priority, originator, aka, data.version, callees, silent);

                    // A silent invite is only recorded, so there is no call to report or update.
                    if (!silent)
                        applyPendingUpdates();
                }
            } else if (data.type == 1) {
                groupList = (GroupList) data;
            } else if (callListId > 0 && ((GroupMemberList) data).id == callListId) {
                // The same list id and version loaded again is dropped; during an emergency
                // callStartCalled is set so that a call end is handled at once.
                if (groupMemberList != null && groupMemberList.id == callListId && groupMemberList.version == checkVersion) {
                    DebugLog.debug6(2, "CI[", instanceId, "]: ListData. Got same list ", callListId, " and version ", checkVersion,
                            ". Drop this one.");

                    if (callData.conference) {
                        DebugLog.debug2(2, "CI[", instanceId, "]: ListData. Emergency");
                        callStartCalled = true;
                    }
                } else {
                    groupMemberList = (GroupMemberList) data;

                    // A matching list of type 2 is stored as the member list but no participants
                    // are built from it.
                    if (data.type != 2) {

                        callData.destination = data.name;
                        // priority stays -1 until the local user is found among the members or
                        // appended below.
                        callData.priority = -1;

                        /* Room for the dispatch caller */
                        int participantLen = groupMemberList.getEntryCount();
                        // One extra slot is kept at the end of the array for the dispatch caller.
                        if (callData.dispatchCaller > 0)
                        {
                            DebugLog.debug0(8, "CM: Make room for dispatch caller");
                            participantLen++;
                        }

                        // callData.groupId and label hold the originator here, so this is the same
                        // re-invite test handleAdhocInvite uses.
                        boolean reinvite = (callData.recording && ((callData.groupId > 0 && callData.groupId == localUserId) || (callData.groupId == 0 && callData.label != null && callData.label.equals(localUsername))));
                        if (reinvite) {
                            DebugLog.debug2(8, "CI[", instanceId, "]: This is a re-invite for a call I started.");
                        }

                        callData.historyEntry = new CallHistEntry();
                        callData.historyEntry.timestamp = System.currentTimeMillis() / 1000;
                        callData.historyEntry.callType = 1;
                        // Marked mobile originated for a re-invite or when callData.active is set.
                        callData.historyEntry.mobileOriginated = (reinvite || callData.active);
                        callData.historyEntry.missed = false;
                        callData.historyEntry.groupId = callListId;
                        callData.historyEntry.groupName = callData.destination;

                        callData.participants = new Participant[participantLen];
                        GroupMemberList.GroupMemberListIterator iterator = groupMemberList.iterator();
                        int index = 0;

                        while (iterator.hasNext()) {
                            GroupMemberList.Entry member = iterator.next();
                            callData.participants[index] = new Participant();
                            callData.participants[index].index = index;
                            callData.participants[index].name = member.username;
                            callData.participants[index].userId = member.userId;
                            callData.participants[index].firstName = member.firstName;
                            callData.participants[index].lastName = member.lastName;

                            // The local user is matched by id when localUserId is positive,
                            // otherwise by username.
                            if ((localUserId > 0 && member.userId == localUserId) || (localUserId <= 0 && member.username.compareTo(localUsername) == 0)) {
                                if (callData.conference) {
                                    DebugLog.debug2(8, "CI[", instanceId, "]: Setting myself in emergency state");
                                    callData.participants[index].isEmergency = true;
                                }

                                callData.priority = index;
                                // The local member's listenOnly flag is what unhold checks before
                                // requesting the floor.
                                callData.listenOnly = member.listenOnly;
                            }

                            callData.participants[index].state = 1;
                            callData.participants[index].listenOnly = member.listenOnly;

                            // A positive originator id found among the members replaces the stored
                            // name and sets the history originator with full details.
                            if (callData.groupId > 0 && callData.participants[index].userId == callData.groupId) {
                                DebugLog.debug3(32, "CI[", instanceId, "]: setting originator to be ", callData.participants[index].name);
                                callData.label = callData.participants[index].name;
                                callData.historyEntry.originator = new CallHistEntry.Participant(callData.participants[index].userId,
                                        callData.participants[index].name, callData.participants[index].firstName, callData.participants[index].lastName);
                            }

                            ++index;
                        }

                        /* The dispatch caller comes from the adhoc list and goes last */
                        if (callData.dispatchCaller > 0) {
                            DebugLog.debug3(8, "CI[", Integer.toString(instanceId), "]: Adding originator ", Integer.toString(callData.dispatchCaller));

                            GroupMemberList other = listManager.getAdhocList();
                            // A missing adhoc list or member ends the call with reason 0 after
                            // marking it created, and no pending updates run.
                            if (other == null) {
                                DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: adhoc list is null");
                                callData.priority = -1;
                                callData.dispatchCaller = -1;
                                callStartCalled = true;
                                setState(0);
                                return;
                            }

                            // dispatchCaller uses the same 895 offset as adhoc contact values;
                            // example: 896 reads adhoc entry 1.
                            GroupMemberList.Entry member = other.getEntry(callData.dispatchCaller - 895);
                            if (member == null) {
                                DebugLog.debug4(8, "CI[", Integer.toString(instanceId), "]: Contact ",
                                        Integer.toString(callData.dispatchCaller), " not found in other list");

                                callData.priority = -1;
                                callData.dispatchCaller = -1;
                                callStartCalled = true;
                                setState(0);
                                return;
                            }

                            DebugLog.debug3(32, "CI[", Integer.toString(instanceId), "]: Dispatch caller is ", member.username);
                            callData.participants[participantLen - 1] = new Participant();
                            callData.participants[participantLen - 1].index = participantLen - 1;
                            callData.participants[participantLen - 1].name = member.username;
                            callData.participants[participantLen - 1].userId = member.userId;
                            callData.participants[participantLen - 1].firstName = member.firstName;
                            callData.participants[participantLen - 1].lastName = member.lastName;
                            callData.participants[participantLen - 1].state = 1;
                            callData.participants[participantLen - 1].listenOnly = member.listenOnly;

                            // After the loop index equals participantLen - 1, so this reads the
                            // dispatch caller's slot.
                            if (callData.groupId > 0 && callData.participants[index].userId == callData.groupId) {
                                DebugLog.debug3(32, "CI[", instanceId, "]: setting originator to be ", callData.participants[participantLen - 1].name);
                                callData.label = callData.participants[participantLen - 1].name;
                                callData.historyEntry.originator = new CallHistEntry.Participant(callData.participants[participantLen - 1].userId,
                                        callData.participants[participantLen - 1].name, callData.participants[participantLen - 1].firstName,
                                        callData.participants[participantLen - 1].lastName);
                            }
                        }

                        if (callData.priority == -1) { /* the local user must always be in the list */
                            DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: Add myself to group list");
                            // Example: 3 members with no local entry give 4 participants, the
                            // local user at index 3 in state 2 and priority 3.
                            Participant[] newParticipants = new Participant[callData.participants.length + 1];
                            for (index = 0; index < callData.participants.length; index++)
                                newParticipants[index] = callData.participants[index];

                            newParticipants[index] = new Participant();
                            newParticipants[index].index = index;
                            newParticipants[index].name = localUsername;
                            newParticipants[index].userId = localUserId;
                            newParticipants[index].firstName = localFirstName;
                            newParticipants[index].lastName = localLastName;
                            newParticipants[index].state = 2;

                            if (callData.conference) {
                                DebugLog.debug2(8, "CI[", instanceId, "]: Setting myself in emergency state");
                                newParticipants[index].isEmergency = true;
                            }

                            callData.priority = index;
                            callData.participants = newParticipants;
                        }

                        // With callData.active set the call waits for the server unless it was
                        // restored; otherwise the participants are now known and pending updates
                        // run, which reports the call on its first load.
                        if (callData.active && !callRestored)
                            DebugLog.debug2(2, "CI[", instanceId, "]: waiting for server, don't call doPendingUpdates");
                        else
                            applyPendingUpdates();
                    }
                }
            }
        }
    }

    /**
     * Turns state machine events into changes to this call: states, invites, releases, notifies,
     * floor events, locations, emergency states and the data plane start. Most events arriving
     * with no call data are logged and dropped.
     */
    private final class CallStateHandler implements CallStateMachine.CallListener {

        @Override
        public void onFailure(CallStateMachine.CallListener.Failure failure, String message) {
            // The audio channel is released before the error is reported to the status sink.
            floorControl.releaseChannel(instanceId);
            statusSink.onCallError(instanceId, failure, message);
        }

        @Override
        public void onStateChanged(CallStateMachine.StateType state) {
            // STOPPED, IDLE and OFFLINE map to 0, TRYING to 1, RINGING to 2 and CONNECTED to 3;
            // any other state changes nothing.
            if (state == CallStateMachine.StateType.STOPPED) {
                setCallState(0);
            } else if (state == CallStateMachine.StateType.IDLE) {
                setCallState(0);
            } else if (state == CallStateMachine.StateType.TRYING) {
                setCallState(1);
            } else if (state == CallStateMachine.StateType.RINGING) {
                setCallState(2);
            } else if (state == CallStateMachine.StateType.CONNECTED) {
                setCallState(3);
            } else if (state == CallStateMachine.StateType.OFFLINE) {
                setCallState(0);
            }
        }

        @Override
        public void onAdhocInvite(boolean recording, int participantCount, int originatorId, String originatorName, int version, int[] contactIds) {
            // Invites from the state machine are never silent.
            handleAdhocInvite(recording, participantCount, originatorId, originatorName, version, contactIds, false);
        }

        @Override
        public void onGroupInvite(boolean silent, boolean recording, int originatorId, String originatorName, int groupId) {
            // Invites from the state machine are never record-only, so the member list is always
            // loaded.
            handleGroupInvite(silent, recording, originatorId, originatorName, groupId, false);
        }

        @Override
        public void onReleased(int endReason) {

            // A release with no call data is dropped, so nothing is recorded or reported.
            if (callData == null) {
                DebugLog.debug2(2, "CI[", instanceId, "]: Drop call ended on invalid call");
                return;
            }

            if (!callStartCalled) {
                /* the call end is processed once the call has been reported as created */
                DebugLog.debug2(2, "CI[", instanceId, "]: got callEnded when callStart has not been called yet. Wait.");
                // The reason is kept so applyPendingUpdates can replay exactly this end.
                pendingCallEnd = true;
                pendingEndReason = endReason;
            } else {

                DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: callEndedInd, reason: " + endReason);

                // Floor, notify, location, emergency and restore state are reset, but callData
                // stays, so the title and flags remain readable after the end.
                callData.priority = -1;
                pendingNotifyStates = null;
                pendingNotifyVersion = -1;
                pendingLocations.clear();
                callData.dispatchCaller = -1;
                // Cleared so the next invite on this call data is reported created again.
                callStartCalled = false;
                pendingEmergencyVersion = -1;
                pendingEmergencyStates = null;
                callRestored = false;

                if (voiceSession != null && voiceCallId != null) {
                    voiceSession.stopVoiceBurst(voiceCallId);
                    voiceSession.endCall(voiceCallId);
                }

                // A local emergency call is restarted unless it ended for reason 3, 4 or 9; in
                // those cases the emergency flags are cleared and the end is reported normally.
                if (callData.conference) {
                    /* An emergency call is restarted unless it ended for one of these reasons */
                    if (endReason != 3 && endReason != 4 && endReason != 9) {
                        DebugLog.debug3(1, "CI[", instanceId, "]: mobile originated emergency call ended. Will restart call to ", callData.destination);
                        // Returning here skips the UI end and the history entry. The member list
                        // is dropped so the restarted call loads it again, and setCallState later
                        // sends onEmergencyRestart when the call goes idle with conference still
                        // set.
                        groupMemberList = null;
                        return;
                    } else {
                        DebugLog.debug2(2, "CI[", instanceId, "]: no one to tell about our emergency");
                        callData.hasVideo = false;
                        callData.conference = false;
                    }
                }

                if (callUi != null)
                    callUi.onCallError(endReason);

                if (callData.historyEntry != null) {
                    // An outgoing call ending for one of the listed reasons, or an incoming call
                    // ending with 16, is marked missed. Example: outgoing with 5 is missed;
                    // incoming with 5 is left as it was.
                    if ((callData.historyEntry.mobileOriginated && (endReason == 3 || endReason == 4 || endReason == 5 ||
                            endReason == 6 || endReason == 11 || endReason == 10 || endReason == 14 ||
                            endReason == 1 || endReason == 7 || endReason == 8 || endReason == 9 || endReason == 22)) ||
                            (!callData.historyEntry.mobileOriginated && endReason == 16)) {
                        callData.historyEntry.missed = true;
                    }

                    // The recording is attached only when a recorder, a recording id and media
                    // parameters all exist.
                    if (voiceSession != null && voiceCallId != null && mediaParams != null) {
                        callData.historyEntry.voiceRecorderUuid = voiceCallId;
                        callData.historyEntry.voiceRecorderKey = voicePrivacy.reWrapRecordedCallKey(mediaParams.sessionBytes);
                        callData.historyEntry.voiceRecorderNonce = mediaParams.extraKeyBytes;
                    } else {
                        DebugLog.debug5(8, "CI: no recorder: ", voiceSession != null ? "true" : "false", ",", voiceCallId, ",", mediaParams != null ? "true" : "false");
                    }

                    callData.historyEntry.endReason = endReason;
                    // Seconds since the entry was created, as in unmute.
                    callData.historyEntry.duration = (int) (System.currentTimeMillis() / 1000 - callData.historyEntry.timestamp);

                    instanceListener.onCallRecorded(callData.historyEntry);
                    callData.historyEntry = null;
                } else {
                    DebugLog.debug2(2, "CI[", Integer.toString(instanceId), "]: CallHist entry was null");
                }
            }
        }

        @Override
        public void onNotify(int version, int[] entries) {
            // A notify from the state machine tells the UI when its states are applied.
            processNotify(version, entries, true);
        }

        @Override
        public void onConnected() {

            if (callData == null) {
                DebugLog.debug2(2, "CI[", instanceId, "]: Drop floor idle on invalid call");
                return;
            }

            DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: floorIdleInd");

            if (floorControl.getRecorderState(instanceId) == 1)
                floorControl.stopVoiceRecord(instanceId);
            else if (floorControl.getRecorderState(instanceId) == 2) {
                mediaController.stopPlaying();
                // An IllegalStateException from stopping playback is logged so the talker is still
                // cleared and the UI told.
                try {
                    floorControl.stopVoicePlayback(instanceId);
                } catch (IllegalStateException e) {
                    DebugLog.debug2(2, "CI[", Integer.toString(instanceId), "]: floorIdleInd: stopVoicePlayback: ISE");
                    DebugLog.exception(e);
                }
            }

            mediaController.resetSequence();
            floorIndex = -1;
            talker = null;
            unnamedBurstSeq = -1;

            if (callUi != null)
                callUi.onMuteChanged();
        }

        @Override
        public void onFloorGranted(int seq) {

            if (callData == null) {
                DebugLog.debug2(2, "CI[", instanceId, "]: Drop floor grant on invalid call");
                return;
            }

            DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: floorGrantInd");
            if (callUi != null)
                callUi.onCallEnded(callData.priority);

            int userId = 0;
            // With no participants the burst is logged under user 0 and talker and floorIndex keep
            // their earlier values.
            if (callData.participants != null && callData.priority < callData.participants.length) {
                floorIndex = callData.priority;
                talker = callData.participants[callData.priority];
                userId = talker.userId;
            }

            if (voiceSession != null && voiceCallId != null) {
                voiceSession.startNewVoiceBurst(voiceCallId, clock.currentTimeMillis() / 1000, userId, seq);
            }

            // Audio capture starts before the data plane records with the grant's sequence.
            floorControl.startVoiceRecord(instanceId);
            mediaController.startRecording(seq);
        }

        @Override
        public void onFloorDenied() {

            if (callData == null) {
                DebugLog.debug2(2, "CI[", instanceId, "]: Drop floor deny on invalid call");
                return;
            }

            DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: floorDenyInd");

            if (floorControl.getRecorderState(instanceId) == 1)
                floorControl.stopVoiceRecord(instanceId);

            if (callUi != null)
                callUi.onHoldChanged();
        }

        @Override
        public void onFloorTaken(int index, boolean noJoin, int seq) {

            if (callData == null) {
                DebugLog.debug2(2, "CI[", instanceId, "]: Drop floor taken on invalid call");
                return;
            }

            DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: floorTakenInd");

            if (floorControl.getRecorderState(instanceId) == 1) {
                DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: stopping record in floor taken");
                floorControl.stopVoiceRecord(instanceId);
            }

            int playState = mediaController.getState();
            // In any of the data plane states 1 to 4 its recording and sending are stopped before
            // playback starts.
            if (playState == 1 || playState == 3 || playState == 4 || playState == 2) {
                DebugLog.debug2(8, "CI[", instanceId, "]: stop data protocol record mode");

                mediaController.stopRecording();
                mediaController.stopSending();
            }

            // The server's index is kept even when it is not in the participant array, so
            // applyPendingUpdates can name the talker later.
            floorIndex = index;

            int userId = 0;
            boolean noNames = false;

            // An index without a participant gets a placeholder talker named "Unknown", and the
            // burst is logged under user 0 until applyPendingUpdates names the talker.
            if (callData.participants == null || index >= callData.participants.length || callData.participants[index] == null
                    || (index == callData.priority && !ownIndex(index))) {
                DebugLog.debug5(1, "CI[", instanceId, "]: floorTakenInd null participants",
                        callData.participants, ", ", instanceId);
                talker = new Participant();
                talker.index = index;
                talker.name = "Unknown";
                talker.firstName = null;
                talker.lastName = null;
                talker.state = 2;
                noNames = true;
            } else {

                if (callData.participants[index].state != 2) {
                    DebugLog.debug4(32, "CI[", instanceId, "]: marking participant ", callData.participants[index].name, " as joined");
                    callData.participants[index].state = 2;
                }

                talker = callData.participants[index];
                userId = talker.userId;
            }

            // The sequence is saved only for a placeholder talker, so applyPendingUpdates can
            // begin the burst again under the real user id.
            unnamedBurstSeq = noNames ? seq : -1;
            if (voiceSession != null && voiceCallId != null) {
                // The local user's own bursts are started by onFloorGranted, not here.
                if (noNames || !ownIndex(index)) {
                    voiceSession.startNewVoiceBurst(voiceCallId, clock.currentTimeMillis() / 1000, userId, seq);
                }
            }

            mediaController.resetSequence();

            // For the local index no playback starts; the event is only logged as early media.
            if (ownIndex(index)) {
                // Early Media
                DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: early media taken");
            } else {
                mediaController.startPlaying(seq);
                floorControl.startVoicePlayback(instanceId);
            }

            if (callUi != null)
                callUi.onParticipantChanged(talker, noJoin);
        }

        @Override
        public void onFloorTakenName(int sequence, int index, String name, boolean noJoin, int seq) {

            if (callData == null) {
                DebugLog.debug2(2, "CI[", instanceId, "]: Drop floor taken named on invalid call");
                return;
            }

            DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: floorTakenNameInd");

            if (floorControl.getRecorderState(instanceId) == 1) {
                DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: stopping record in floor taken");
                floorControl.stopVoiceRecord(instanceId);
            }

            int playState = mediaController.getState();
            if (playState == 1 || playState == 3 || playState == 4 || playState == 2) {
                DebugLog.debug2(2, "CI[", instanceId, "]: stop data protocol record mode");

                mediaController.stopRecording();
                mediaController.stopSending();
            }

            // Only a group call with a loaded member list can be out of date here.
            if (callData.groupCall && groupMemberList != null && sequence > groupMemberList.version) {
                DebugLog.debug2(2, "CI[", instanceId, "]: list version out of date. Get new copy");
                listManager.refreshList(3, groupMemberList.id, sequence);
                // Only the awaited version is recorded; pendingNotifyStates is left as it is.
                pendingNotifyVersion = sequence;
            }

            floorIndex = index;

            int userId = 0;
            boolean noNames = false;

            // A participant whose name differs from the one sent is not used; a placeholder with
            // the sent name is built instead.
            if (callData.participants != null && index < callData.participants.length && callData.participants[index] != null && callData.participants[index].name
                    .equals(name)) {
                if (callData.participants[index].state != 2) {
                    DebugLog.debug4(32, "CI[", instanceId, "]: marking participant ", callData.participants[index].name, " as joined");
                    callData.participants[index].state = 2;
                }

                talker = callData.participants[index];
                userId = talker.userId;
            } else {
                DebugLog.debug3(32, "CI[", instanceId, "]: no list. make fake talker for ", name);

                talker = new Participant();
                talker.index = index;
                talker.name = name;
                talker.firstName = null;
                talker.lastName = null;
                talker.state = 2;
                noNames = true;
            }

            unnamedBurstSeq = noNames ? seq : -1;
            if (voiceSession != null && voiceCallId != null) {
                // Here the local user is recognised by comparing index with priority directly
                // rather than through ownIndex.
                if (noNames || (index != callData.priority)) {
                    voiceSession.startNewVoiceBurst(voiceCallId, clock.currentTimeMillis() / 1000, userId, seq);
                }
            }

            mediaController.resetSequence();
            // Unlike onFloorTaken, playback starts even when the index is the local user's.
            mediaController.startPlaying(seq);
            floorControl.startVoicePlayback(instanceId);

            if (callUi != null)
                callUi.onParticipantChanged(talker, noJoin);
        }

        @Override
        public void onFloorRevoked() {

            if (callData == null) {
                DebugLog.debug2(2, "CI[", instanceId, "]: Drop floor taken named on invalid call");
                return;
            }

            DebugLog.debug2(8, "CI[", Integer.toString(instanceId), "]: floorRevokeInd");

            if (floorControl.getRecorderState(instanceId) == 1)
                floorControl.stopVoiceRecord(instanceId);

            mediaController.stopRecording();

            floorIndex = -1;
            talker = null;

            if (callUi != null)
                callUi.onAnswered();
        }

        @Override
        public void onLocation(int userId, LocationInfo info) {

            if (callData == null) {
                DebugLog.debug2(2, "CI[", instanceId, "]: Drop locationInd on invalid call");
                return;
            }

            /*
             * Group call: call list not yet processed
             * Adhoc call: contact list not yet processed
             */
            if ((callData.groupCall && pendingNotifyStates != null) || (!callData.groupCall && pendingInviteContacts != null)) {
                DebugLog.debug2(2, "CI[", instanceId, "]: list version out of date. Waiting for new list to process locations");
                // A newer location for the same user replaces the parked one.
                pendingLocations.put(userId, info);
            } else {
                if (callUi != null)
                    callUi.onLocationUpdate(userId, info);
            }
        }

        @Override
        public void onCallActive(boolean playing) {
            // Passed straight to the instance listener, without a null check.
            instanceListener.onAudioModeChanged(playing);
        }

        /**
         * Enter/Exit call emergency state with the participants under emergency
         */
        @Override
        public void onEmergencyState(EmergencyState state, int version, int[] emergencyStates) {

            if (callData == null) {
                DebugLog.debug2(2, "CI[", instanceId, "]: Drop emergencyStateInd on invalid call");
                return;
            }

            // hasVideo follows the server's emergency state and is what isConnected and
            // setListener report.
            callData.hasVideo = (state == EmergencyState.EMERGENCY);
            DebugLog.debug3(8, "CI[", instanceId, "]: EmergencyStateInd: emergency=", callData.hasVideo);

            if (callData.hasVideo) {
                DebugLog.debug4(8, "CI[", instanceId, "]: Emergency active: ", emergencyStates != null ? emergencyStates.length : 0, " users in emergency state");

                if (callUi != null)
                    callUi.onReconnecting();

                if (emergencyStates != null) {
                    // A list at least as new as the given version is applied at once; an older or
                    // missing list is refreshed and the states parked until that version loads.
                    if (groupMemberList != null && groupMemberList.version >= version) {
                        applyEmergencyStates(version, emergencyStates);
                    } else {
                        DebugLog.debug6(2, "CI[", instanceId, "]: Group member list out of date. ",
                                groupMemberList != null ? groupMemberList.version : -1, " < ", version, ". Re-fetch");
                        // callData.callId holds the group id the member list is refreshed for.
                        listManager.refreshList(3, callData.callId, version);
                        pendingEmergencyVersion = version;
                        pendingEmergencyStates = emergencyStates;
                    }
                }
            } else {
                DebugLog.debug2(2, "CI[", instanceId, "]: Emergency canceled");
                // Cancelling clears every participant's emergency flag but leaves
                // callData.conference as it is.
                if (callData.participants != null) {
                    for (int i = 0; i < callData.participants.length; i++)
                        callData.participants[i].isEmergency = false;
                }

                if (callUi != null)
                    callUi.onDisconnected();
            }
        }

        @Override
        public boolean startDataProtocol(SessionKey params) {
            // Only a data plane that is not running is started; otherwise true is returned and
            // nothing changes.
            if (!mediaController.isRunning()) {
                mediaParams = params;

                // Only kinds 0 and 2 are accepted; any other kind returns false after mediaParams
                // has been replaced.
                if (params.kind != 0 && params.kind != 2) {
                    DebugLog.debug3(2, "CI[", instanceId, "]: Unsupported media type received: ", Integer.toString(params.kind));
                    return false;
                }

                // Keys are loaded for kind 2, or for any kind when the voice privacy layer reports
                // version 3; kind 2 without that layer fails.
                if ((params.kind == 2) || ((voicePrivacy != null) && (voicePrivacy.getVoicePrivacyVersion() == 3))) {
                    if (voicePrivacy == null) {
                        DebugLog.debug2(1, "CI[", instanceId, "]: Tried to start secure call with no VP layer");
                        return false;
                    }
                    voicePrivacy.setKey(instanceId, params.sessionBytes, params.extraKeyBytes);
                }

                // Kind 2 marks the call modified and turns on data plane encryption; kind 0 turns
                // it off.
                if (params.kind == 2) {
                    DebugLog.debug2(4, "CI[", instanceId, "]: This is a secure call");
                    if (callData != null)
                        callData.modified = true;
                    mediaController.setEncrypted(true);
                } else {
                    DebugLog.debug2(1, "CI[", instanceId, "]: This is an insecure call");
                    mediaController.setEncrypted(false);
                }

                // Each data plane start opens a new recorded call; resetCallState and onReleased
                // close it.
                if (voiceSession != null) {
                    voiceCallId = voiceSession.startNewCall();
                }

                // The result of starting the data plane is returned; the last flag is true when
                // the codec's protocol version is 12 or higher.
                return mediaController.start(params, callStateMachine.getCallId(), protocolCodec.isEncrypted(),
                   protocolCodec.getProtocolVersion() >= 12, mediaFlags, voiceCallId);
            }

            // A data plane already running counts as started.
            return true;
        }

    }

}
