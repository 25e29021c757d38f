/*
 * Runs a small state machine that sends idle-time signaling requests and answers the peer's
 * queries. Each public call is passed to the current StateHandler. The handler builds a packet
 * through the codec, enqueues it with the transaction processor, and records it in the shared
 * transactions list under a message id and sequence number. Codec callbacks (ServiceCallbacks) and
 * transaction failures (TransactionEventHandler) come back into the current state, which completes
 * or cancels the matching records and moves to the next state. Queued call-drop and
 * network-failure reports are packed into update packets whenever the processor reaches IDLE with
 * no batch in flight. A listener must be set before start, because every state change calls it
 * without a null check.
 */
package com.milalia.eptt.core.idleproc;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.LocationProvider;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.core.protocol.CounterBase;
import com.milalia.eptt.core.protocol.ProtocolCodec;
import com.milalia.eptt.core.protocol.RetryPolicy;
import com.milalia.eptt.core.protocol.SignalingConnection;
import com.milalia.eptt.core.protocol.SignalingContext;
import com.milalia.eptt.core.protocol.TransactionProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

/**
 * Only the transactions list is guarded by a lock. The state pointer, the sequence counters, the
 * report queues and the location flags are read and written without one.
 */
public final class IdleProcessor {

    /**
     * Declaration order matters: sendInitialLocation accepts only states whose ordinal lies
     * strictly between STOPPED and OFFLINE, which are IDLE, PRESENCE, GROUP_PRESENCE and UPDATE.
     * Reordering the constants would change that check.
     */
    public enum ProcState {
        STOPPED, IDLE, PRESENCE, GROUP_PRESENCE, UPDATE, OFFLINE
    }

    /**
     * Receives state changes, errors and events forwarded from the codec, and also supplies the
     * flag arrays and counts that sendUpdatePacket places in location updates.
     */
    public interface Listener {
        void onOnline();
        void onEmpty();
        void onText(String text);
        void onCodes(int softwareVersion, int pendingVersion, int committedVersion);
        void onStateChange(ProcState state);
        void onGroupUpdate(int group, int[] flags);
        void onGroupAck(int contact, int[] flags);
        void onGroupPresenceInfo(int seq, int count, int[] ids, int flags, int groupId);
        void onCallDrop(int reason);
        void onSessionState(int state, int reason);
        void onLocationReport(boolean enabled);
        void onPresenceChange(int ip, boolean active, SignalingConnection connection);
        void onWarning(boolean primary, String alert);
        void onDisconnect();

        void onError(ErrorType errorType, String description);
        /**
         * FATAL is reported after a packet build returns null, once the processor has already
         * moved to STOPPED. TRANSACTION_FAILURE is reported after a presence, group-presence or
         * update transaction fails, once the processor has moved to OFFLINE.
         */
        enum ErrorType {
            FATAL,
            TRANSACTION_FAILURE
        }
        boolean[] getPendingFlags();
        int getCount();
        boolean[] getFlags();
        int getNext();
    }

    /**
     * Registered with the transaction processor in the constructor. Of its three callbacks, only
     * failures change anything.
     */
    private final class TransactionEventHandler implements TransactionProcessor.TransactionListener {

        @Override
        public void onStateChanged(TransactionProcessor.ProcessorState state) {
        }

        @Override
        public void onReady() {
        }

        @Override
        public void onTransactionFailed(int tid) {
            // Each record with the failed tid is removed and reported to the current state. The
            // base handler only logs, so a failure in IDLE, OFFLINE or STOPPED leaves the state
            // unchanged.
            synchronized(transactions) {
                Iterator<Transaction> i = transactions.iterator();
                while (i.hasNext()) {
                    Transaction t = i.next();
                    if (t != null && t.tid == tid) {
                        // found the transaction, pass the failure up to the current state
                        currentState.onTransactionFailure();
                        i.remove();
                    }
                }
            }
        }
    }

    /**
     * Installed on the codec in the constructor. Some callbacks go straight to the listener; the
     * others go through currentState, so the response depends on the state the processor is in
     * when the message arrives.
     */
    private final class ServiceCallbacks implements ProtocolCodec.GroupListener {

        @Override
        public void onStateNotify() {
            listener.onOnline();
        }

        @Override
        public void onAckReceived(SignalingConnection connection, int type) {
            // PresenceState overrides this to answer its pending presence transactions. Every
            // other state uses the base reply, which may also send queued reports.
            currentState.sendLocationReply(connection, type);
        }

        @Override
        public void onProtocolMismatch(int type) {
            // The type value serves as the sequence number matched against msgId 49 records, so it
            // acknowledges an update or DND request sent with that sequence.
            currentState.completeUpdate(type);
        }

        @Override
        public void onTextMessage(SignalingConnection connection, int msgIndex, String text) {
            // The text reaches the listener only after the response has been sent. If the packet
            // cannot be built, the text is dropped.
            currentState.sendReplyWithText(connection, msgIndex, text);
        }

        @Override
        @Deprecated
        public boolean[] getActiveFlags() {
            return listener.getPendingFlags();
        }

        @Override
        public void onRedundancy(int intVal, boolean boolVal, SignalingConnection connection) {
            listener.onPresenceChange(intVal, boolVal, connection);
        }

        @Override
        public void onContactStates(int group, int[] flags) {
            listener.onGroupUpdate(group, flags);
        }

        @Override
        public void onGroupPresence(int contact, int[] flags) {
            listener.onGroupAck(contact, flags);
        }

        @Override
        public void onListVersion(int memberGroupId, int groupId, int groupState, int[] members,
                int groupFlags, int memberCount) {
            // Only GroupPresenceState acts on this; every other state inherits the empty base
            // method and ignores it.
            currentState.onGroupPresence(memberGroupId, groupId, groupState, members,
                    groupFlags, memberCount);
        }

        @Override
        public void onListVersion(int softwareVersion, int pendingVersion,
                int committedVersion) {
            listener.onCodes(softwareVersion, pendingVersion, committedVersion);
        }

        @Override
        public void onSoftwareUpgrade(int reason) {
            listener.onCallDrop(reason);
        }

        @Override
        public void onGroupState(int earlyDeactivation, int connectedParties) {
            listener.onSessionState(earlyDeactivation, connectedParties);
        }

        @Override
        public void onRequestToTalk(boolean active, String warnString) {
            listener.onWarning(active, warnString);
        }

        @Override
        public void onSessionReset() {
            listener.onEmpty();
        }

        @Override
        @Deprecated
        public boolean[] getInactiveFlags() {
            return listener.getFlags();
        }

        @Override
        public void onOtherAck(SignalingConnection connection, int type) {
            currentState.sendReply(connection, type);
        }
    }

    /**
     * Holds the default behaviour for every state that does not override a method. start succeeds
     * only from STOPPED. updatePresence and getGroupPresence succeed only in IDLE. The cancel
     * methods return true as no-ops.
     */
    private abstract class StateHandler {
        public abstract ProcState getState();

        public boolean start() {
            return false;
        }

        /**
         * Works from any state, including STOPPED. reset runs before the change, so tracked
         * transactions are cancelled and the location report is switched off before the listener
         * hears STOPPED.
         */
        public void stop() {
            DebugLog.debug0(8, "IP: stop");
            reset();
            changeState(ProcState.STOPPED);
        }

        public boolean updatePresence() {
            DebugLog.debug2(8, "IP: Wrong state(", getState(), ") in updatePresnce");
            return false;
        }

        public boolean cancelPresence() {
            return true;
        }

        public boolean getGroupPresence(int mainGroup, int subGroup) {
            DebugLog.debug2(8, "IP: Wrong state(", getState(), ") in getGroupPresence");
            return false;
        }

        public boolean cancelGroupPresence() {
            return true;
        }

        /**
         * The response goes out with tid -1 rather than an id from the transactions list. The
         * packet is freed right after sending. On a null packet the processor stops and reports
         * FATAL.
         */
        public void sendReplyWithText(SignalingConnection connection, int type, String text) {
            final var packet = packetBuilder.buildListRequest(type);
            if (packet == null) {
                changeState(ProcState.STOPPED);
                listener.onError(Listener.ErrorType.FATAL, "null packet");
                return;
            }
            transactionManager.sendTransactionResponse(connection, packet, -1);
            packetAllocator.freePacket(packet);
            listener.onText(text);
        }

        public void sendReply(SignalingConnection connection, int type) {
            final var packet = packetBuilder.buildPing(type);
            if (packet == null) {
                changeState(ProcState.STOPPED);
                listener.onError(Listener.ErrorType.FATAL, "null packet");
                return;
            }
            transactionManager.sendTransactionResponse(connection, packet, -1);
            packetAllocator.freePacket(packet);
        }

        /**
         * Outside IDLE an update is only deferred: the flag is set, and changeState calls
         * requestUpdate again when IDLE is next entered. IdleState overrides this method to send
         * at once. In STOPPED the request is ignored.
         */
        public void requestUpdate() {
            if (currentState.getState() != ProcState.STOPPED) {
                updatePending = true;
            }
        }

        /**
         * Base ack reply. It reads the current location, sends it as a location report, and may
         * then flush the report queue.
         */
        public void sendLocationReply(SignalingConnection connection, int type) {
            LocationInfo   location;

            // Get report info
            if (locationProvider != null) {
                location = locationProvider.getCurrentLocation(false);
                // Both the latitude and longitude bits must be set. A latitude-only fix leaves the
                // timer running and locationValid unchanged.
                if (((location.valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE) &&
                    ((location.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE)) {

                    // Clear initial location valid timer (if running)
                    timerService.cancelTimer(initialLocTimer);
                    locationValid = true;
                }

                // Clear the location report active indication
                if (locationValid && reportActive) {
                    reportActive = false;
                    listener.onLocationReport(false);
                }
            } else {
                location = null;
            }

            // locSeq advances even when the build fails and the packet is discarded.
            final var packet = packetBuilder.buildLocationReport(type, locSeq++, location);
            if (packet == null) {
                changeState(ProcState.STOPPED);
                listener.onError(Listener.ErrorType.FATAL, "null packet");
                return;
            }
            transactionManager.sendTransactionResponse(connection, packet, -1);
            packetAllocator.freePacket(packet);
            // Reports are sent only when no earlier batch is still awaiting acknowledgement, which
            // keeps at most one batch in flight.
            if (currentState.getState() != ProcState.PRESENCE
                        && sentReports.size() == 0 && pendingReports.size() > 0) {
                sendPendingReports();
            }
        }

        /**
         * In any state except STOPPED, this sends one block or unblock request and records it
         * under msgId 49. In STOPPED it returns true without sending anything. It returns false
         * only when the packet cannot be built.
         */
        public boolean updateDnd(DndState information) {
            if (currentState.getState() != ProcState.STOPPED) {
                Packet packet;
                int seq = seqNumber;
                // seqNumber starts at 250 and wraps at 256: after 255 the next value is 0.
                seqNumber = (seqNumber + 1) % 256;
                if (information.entry instanceof ContactList.Entry) {
                    DebugLog.debug3(32, "IP: ", information.state ? "" : "un",
                            "block contact ", information.entry.getFullyQualifiedName());
                    // Protocol version 12 and above identify the contact by its numeric id; older
                    // versions use the fully qualified name as text. Group entries take the same
                    // split below.
                    if (packetBuilder.getProtocolVersion() >= 12) {
                        packet = packetBuilder.buildStatusInt(seq, information.state,
                                information.entry.id);
                    } else {
                        packet = packetBuilder.buildTextMessage(seq, information.state,
                                information.entry.getFullyQualifiedName());
                    }
                } else {
                    DebugLog.debug3(32, "IP: ", information.state ? "" : "un",
                            "block group ", information.entry.getFullyQualifiedName());
                    if (packetBuilder.getProtocolVersion() >= 12) {
                        packet = packetBuilder.buildSecondaryInt(seq, information.state,
                                information.entry.id);
                    } else {
                        packet = packetBuilder.buildSecondaryText(seq, information.state,
                                information.entry.getFullyQualifiedName());
                    }
                }

                if (packet == null) {
                    changeState(ProcState.STOPPED);
                    listener.onError(Listener.ErrorType.FATAL, "null packet");
                    return false;
                }     
                synchronized(transactions) {           
                    var tid = transactionManager.enqueueTransaction(packet);
                    // DND requests share msgId 49 with location updates, so completeUpdate with a
                    // matching type completes them too.
                    transactions.add(new Transaction(49, seq, tid));
                }
                packetAllocator.freePacket(packet);
            }
            return true;
        }

        public void onGroupPresence(int memberGroupId, int groupId, int groupState, int[] members,
                int groupFlags, int memberCount) {
        }

        /**
         * Completes msgId 49 records whose seq equals type. It then clears sentReports whether or
         * not a record matched, treating the in-flight batch as acknowledged. Any queued reports
         * then go out in a new packet.
         */
        public void completeUpdate(int type) {
            completeTransactions(49, type);
            sentReports.clear();

            if (pendingReports.size() > 0) {
                sendPendingReports();
            }
        }

        public void onTransactionFailure() {
            DebugLog.debug1(8, "IP: Transaction Failure in state ", getState());
        }
    }

    /**
     * The initial state. Only start leaves it, moving to OFFLINE. Leaving STOPPED also resets
     * locSeq to 0 in changeState.
     */
    private final class StoppedState extends StateHandler {

        @Override
        public ProcState getState() {
            return ProcState.STOPPED;
        }

        @Override
        public boolean start() {
            DebugLog.debug0(8, "IP: start");
            changeState(ProcState.OFFLINE);
            return true;
        }
    }

    private final class IdleState extends StateHandler {

        @Override
        public ProcState getState() {
            return ProcState.IDLE;
        }

        /**
         * Uses idleSeq, a separate counter that starts at 0 and wraps at 256. The record is tagged
         * msgId 16, which cancelPresence and PresenceState.sendLocationReply look for.
         */
        @Override
        public boolean updatePresence() {
            final int seq = idleSeq;
            idleSeq = (idleSeq + 1) % 256;
            final var packet = packetBuilder.buildFloorIdle(seq);

            if (packet == null) {
                changeState(ProcState.STOPPED);
                listener.onError(Listener.ErrorType.FATAL, "null packet");
                return false;
            }
            synchronized(transactions) {
                final int tid = transactionManager.enqueueTransaction(packet);
                transactions.add(new Transaction(16, seq, tid));
            }
            packetAllocator.freePacket(packet);
            changeState(ProcState.PRESENCE);
            return true;
        }

        @Override
        public boolean getGroupPresence(int mainGroup, int subGroup) {
            // groupSeq is not advanced here; only a group-presence reply advances it. A cancelled
            // query therefore leaves the next request with the same sequence.
            final var packet = packetBuilder.buildCancel(groupSeq, mainGroup, subGroup);
            if (packet == null) {
                changeState(ProcState.STOPPED);
                listener.onError(Listener.ErrorType.FATAL, "null packet");
                return false;
            }
            synchronized(transactions) {
                var tid = transactionManager.enqueueTransaction(packet);
                transactions.add(new Transaction(56, groupSeq, tid));
            }
            packetAllocator.freePacket(packet);
            changeState(ProcState.GROUP_PRESENCE);
            return true;
        }

        /**
         * Protocol versions above 10 send the update immediately. Otherwise nothing is sent and
         * the listener is asked to disconnect.
         */
        @Override
        public void requestUpdate() {
            if (packetBuilder.getProtocolVersion() > 10) {
                sendUpdatePacket();
            } else {
                listener.onDisconnect();
            }
        }
    }

    /**
     * Waits for the peer's ack. Replying to it answers every pending msgId 16 transaction and
     * returns to IDLE.
     */
    private final class PresenceState extends StateHandler {

        @Override
        public ProcState getState() {
            return ProcState.PRESENCE;
        }

        /**
         * Entering IDLE can immediately send a deferred update or queued reports.
         */
        @Override
        public boolean cancelPresence() {
            cancelTransactions(16);
            changeState(ProcState.IDLE);
            return true;
        }

        /**
         * The processor stays OFFLINE until goOnline moves it back to IDLE.
         */
        @Override
        public void onTransactionFailure() {
            DebugLog.debug0(2, "IP: Transaction Failure in Presence State");
            changeState(ProcState.OFFLINE);
            listener.onError(Listener.ErrorType.TRANSACTION_FAILURE, null);
        }

        @Override
        public void sendLocationReply(SignalingConnection connection, int type) {
            // Unlike the base reply, this does not check fix validity or touch locationValid or
            // reportActive, and it never flushes the report queue.
            LocationInfo   location;

            // Get report info
            if (locationProvider != null) {
                location = locationProvider.getCurrentLocation(false);
            } else {
                location = null;
            }

            final var packet = packetBuilder.buildLocationReport(type, locSeq++, location);
            if (packet == null) {
                changeState(ProcState.STOPPED);
                listener.onError(Listener.ErrorType.FATAL, "null packet");
                return;
            }
            // Answer every pending presence transaction with the report
            synchronized(transactions) {
                Iterator<Transaction> i = transactions.iterator();
                while (i.hasNext()) {
                    Transaction t = i.next();
                    if (t != null && t.msgId == 16) {
                        DebugLog.debug1(8, "IP: send transaction response for tid=", t.tid);
                        transactionManager.sendTransactionResponse(connection, packet, t.tid);
                        i.remove();
                    }
                }
            }
            packetAllocator.freePacket(packet);
            changeState(ProcState.IDLE);
        }
    }

    private final class GroupPresenceState extends StateHandler {

        @Override
        public ProcState getState() {
            return ProcState.GROUP_PRESENCE;
        }

        @Override
        public boolean cancelGroupPresence() {
            cancelTransactions(56);
            changeState(ProcState.IDLE);
            return true;
        }

        @Override
        public void onTransactionFailure() {
            DebugLog.debug0(2, "IP: Transaction Failure in GroupPresence State");
            changeState(ProcState.OFFLINE);
            listener.onError(Listener.ErrorType.TRANSACTION_FAILURE, null);
        }

        /**
         * groupSeq advances before completion. The records are matched against memberGroupId, not
         * against groupSeq. The listener is called only after the move to IDLE, which may already
         * have sent a deferred update or queued reports.
         */
        @Override
        public void onGroupPresence(int memberGroupId, int groupId, int groupState, int[] members,
                int groupFlags, int memberCount) {
            groupSeq = (groupSeq + 1) % 256;
            completeTransactions(56, memberGroupId);
            changeState(ProcState.IDLE);
            listener.onGroupPresenceInfo(groupId, groupState, members, groupFlags, memberCount);
        }
    }

    /**
     * Entered from sendUpdatePacket, and from sendPendingReports when that starts in IDLE. It
     * waits for the msgId 49 acknowledgement.
     */
    private final class UpdateState extends StateHandler {

        @Override
        public ProcState getState() {
            return ProcState.UPDATE;
        }

        @Override
        public void onTransactionFailure() {
            DebugLog.debug0(2, "IP: Transaction Failure in Update State");
            changeState(ProcState.OFFLINE);
            listener.onError(Listener.ErrorType.TRANSACTION_FAILURE, null);
        }

        @Override
        public void completeUpdate(int type) {
            // The base call runs while the state is still UPDATE, so any reports it sends do not
            // change the state. The move to IDLE then finds sentReports non-empty and sends only a
            // deferred update, if one is pending.
            super.completeUpdate(type);
            changeState(ProcState.IDLE);
        }
    }

    /**
     * Uses only the defaults. goOnline leaves it for IDLE, stop resets it, and start returns
     * false.
     */
    private final class OfflineState extends StateHandler {

        @Override
        public ProcState getState() {
            return ProcState.OFFLINE;
        }
    }

    /**
     * msgId marks the request kind: 16 for presence, 56 for group presence, 49 for updates, DND
     * and report batches. seq is matched against replies, and tid is the transaction processor's
     * id.
     */
    private final class Transaction {

        public int msgId, seq, tid;

        public Transaction(int msgId, int seq, int tid) {
            DebugLog.debug5(8, "IP: new Transaction for msgid=", msgId,
                    ", seq=", seq, ", tid=", tid);
            this.msgId = msgId;
            this.seq   = seq;
            this.tid   = tid;
        }
    }

    /**
     * Scheduled for 20000 ms by sendInitialLocation and cancelled when a valid fix is read. On
     * expiry, IDLE sends an update at once; other states defer it through updatePending.
     */
    private final class InitialLocationTimer extends TimerScheduler.TimerCallback {

        public InitialLocationTimer() {
            name = "IpInitialLocUpTimer";
        }

        @Override
        public void expired() {
            currentState.requestUpdate();
        }
    }

    private final TimerScheduler timerService;
    /**
     * Frees each packet after it is sent or enqueued, and supplies the network type and signal
     * strength stored in call-drop reports.
     */
    private final ConnectionManager packetAllocator;
    private final ProtocolCodec packetBuilder;
    private final TransactionProcessor transactionManager;
    private final StoppedState stoppedState = new StoppedState();
    private final IdleState idleState = new IdleState();
    private final PresenceState presenceState = new PresenceState();
    private final GroupPresenceState groupPresenceState = new GroupPresenceState();
    private final UpdateState updateState = new UpdateState();
    private final OfflineState offlineState = new OfflineState();
    /**
     * Replaced only by changeState; every public operation is passed to it.
     */
    private StateHandler currentState = stoppedState;
    private LocationProvider locationProvider = null;
    private Listener listener = null;
    /**
     * Shared by DND requests, location updates and report batches, so their sequences never
     * collide within the 256-value window.
     */
    private int seqNumber = 250;
    private int idleSeq = 0;
    private int groupSeq = 0;
    /**
     * The location index. It is reset to 0 when leaving STOPPED and advanced by every location
     * report, by every update, and by each packed report that carries a location.
     */
    private int locSeq = 0;
    /**
     * In-flight requests. Every access is inside a block synchronized on this list.
     */
    private final ArrayList<Transaction> transactions = new ArrayList<>(5);
    /**
     * Set by a requestUpdate outside IDLE. Cleared when an update packet is built or when reset
     * runs.
     */
    private boolean updatePending = false;
    /**
     * Mirrors the last value passed to onLocationReport, except when setLocationProvider clears it
     * silently.
     */
    private boolean reportActive  = false;
    private boolean locationValid  = false;

    private final InitialLocationTimer initialLocTimer = new InitialLocationTimer();
    /**
     * Reports waiting to be sent. sentReports holds the batch awaiting completeUpdate. The add
     * methods cap the two queues together at 10 entries.
     */
    private final Vector<SignalingContext> pendingReports = new Vector<>(10);
    private final Vector<SignalingContext> sentReports    = new Vector<>(10);

    /**
     * Registers both callback objects before any state change can occur. The listener is still
     * null at this point, so setListener must be called before start.
     */
    public IdleProcessor(TimerScheduler timerService, 
                         ConnectionManager packetAllocator,
                         ProtocolCodec packetBuilder,
                         TransactionProcessor transactionManager) {

        this.timerService = timerService;
        this.packetAllocator = packetAllocator;
        this.packetBuilder = packetBuilder;
        packetBuilder.setGroupListener(new ServiceCallbacks());
        this.transactionManager = transactionManager;
        transactionManager.addListener(new TransactionEventHandler());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setLocationProvider(LocationProvider locationProvider) {
        // Removing the provider clears reportActive without calling onLocationReport.
        this.locationProvider = locationProvider;
        if (locationProvider == null) {

            // The report is no longer active just by pulling the plug on the provider
            reportActive = false;
        }
    }

    /**
     * This and the following public operations pass straight to the current state, so the result
     * depends on it; for example, updatePresence returns false outside IDLE.
     */
    public boolean start() {
        return currentState.start();
    }

    public void stop() {
        currentState.stop();
    }

    public boolean updatePresence() {
        return currentState.updatePresence();
    }

    public boolean cancelPresence() {
        return currentState.cancelPresence();
    }

    public boolean getGroupPresence(int mainGroup, int subGroup) {
        return currentState.getGroupPresence(mainGroup, subGroup);
    }

    public boolean cancelGroupPresence() {
        return currentState.cancelGroupPresence();
    }

    public void requestUpdate() {
        currentState.requestUpdate();
    }

    /*
     * Send the DND states in order, stopping at the first failure
     */
    public boolean updateDnd(DndState[] states) {
        // A null array returns false, and an empty array returns true. With three entries where
        // the second fails, the third is never sent and the result is false.
        int index = 0;
        if (states == null) {
            return false;
        }
        boolean result = true;
        while (index < states.length && result) {
            result &= currentState.updateDnd(states[index]);
            index++;
        }
        return result;
    }

    /*
     * Go online in the idle proc
     */
    public void goOnline() {
        // Entering IDLE can immediately send a deferred update or queued reports.
        if (getState() == ProcState.OFFLINE) {

            // Move to the idle state
            changeState(ProcState.IDLE);
        }
    }

    /*
     * Put the idle proc into the offline state
     */
    public void goOffline() {
        // Unlike stop, this does not run reset, so tracked transactions and the location report
        // stay as they are.
        if (getState() != ProcState.STOPPED) {
            changeState(ProcState.OFFLINE);
        }
    }

    /*
     * Return state information for debug
     */
    public String[][] getDebugInfo() {
        // Builds a two-row name/value table: an identification row with no value, then the current
        // state name.
        String[][] debugInfo = new String[2][2];

        // Add the identification for the processor
        debugInfo[0][0] = "IdleProc";
        debugInfo[0][1] = null;

        // Add the Processor State
        debugInfo[1][0] = "State";
        debugInfo[1][1] = getState().toString();

        return (debugInfo);
    }

    public ProcState getState() {
        return currentState.getState();
    }

    public boolean isReportActive() {
        return reportActive;
    }

    /**
     * Runs only with a provider and in IDLE, PRESENCE, GROUP_PRESENCE or UPDATE. It marks the
     * location invalid, switches the report on, and restarts the timer. Cancelling first means a
     * repeated call pushes the 20 s deadline back instead of stacking timers.
     */
    public void sendInitialLocation() {
        final var state = getState();

        // Is there a provider?
        if (locationProvider != null) {

            // Are we in a state that allows an initial location?
            if ((state.ordinal() > ProcState.STOPPED.ordinal())
                            && (state.ordinal() < ProcState.OFFLINE.ordinal())) {
                DebugLog.debug0(8, "IP: do initial location report");

                // Clear location valid flag
                locationValid = false;

                // Turn on the location report
                if (!reportActive) {
                    reportActive = true;
                    listener.onLocationReport(true);
                }

                // Start the initial location timer
                timerService.cancelTimer(initialLocTimer);
                timerService.scheduleTimer(initialLocTimer, 20000L);
            }
        }
    }

    /**
     * Switches the report on without starting the timer. A later valid fix, reset, or removal of
     * the provider turns it off.
     */
    public void startLocationReport() {
        // Is there a provider?
        if (locationProvider != null) {

            // If it is not active, turn on the location report
            if (!reportActive) {
                reportActive = true;
                listener.onLocationReport(true);
            }
        }
    }

    public void addCallDropReport(int dropReason) {
        // The cap counts both queues: for example, 7 pending plus 3 sent gives 10, and the new
        // report is dropped. Reports are only queued here; they go out on the next IDLE entry,
        // completeUpdate, or base ack reply.
        if ((pendingReports.size() + sentReports.size()) < 10) {
            DebugLog.debug0(8, "IP: addCallDropReport");

            // Fill in the callinfo
            final var info = new CounterBase();
            // Stores whole seconds: 1234567 ms becomes 1234.
            info.timestamp   = (int)(timerService.currentTimeMillis() / 1000L);
            info.networkType = packetAllocator.getNetworkType();
            info.signalStrength = packetAllocator.getSignalStrength();
            info.value       = dropReason;
            if (locationProvider != null) {
                info.locationInfo = locationProvider.getCurrentLocation(false);
            }

            // Queue up the call drop report
            pendingReports.add(info);
        } else {
            DebugLog.debug0(2, "IP: drop call drop report");
        }
    }

    /**
     * The caller's object itself is queued, and its locationInfo is overwritten when a provider is
     * set.
     */
    public void addNetworkFailureReport(RetryPolicy upReport) {
        if ((pendingReports.size() + sentReports.size()) < 10) {
            DebugLog.debug0(8, "IP: addNetworkFailureReport");
            if (locationProvider != null) {
                upReport.locationInfo = locationProvider.getCurrentLocation(false);
            }

            // Queue up the network failure report
            pendingReports.add(upReport);
        } else {
            DebugLog.debug0(2, "IP: drop network failure report");
        }
    }

    /**
     * Cancels every tracked transaction and clears the update request and the location report. The
     * report queues and sequence counters are kept.
     */
    private void reset() {
        DebugLog.debug0(8, "IP: reset");
        synchronized(transactions) {
            for (Transaction t: transactions) {
                transactionManager.cancelTransaction(t.tid);
            }
            transactions.clear();
        }
        
        // Clear initiated update state
        updatePending = false;

        // Clear location report
        if (reportActive) {
            reportActive = false;
            listener.onLocationReport(false);
        }
    }

    /**
     * Any change out of STOPPED, including STOPPED to STOPPED, resets locSeq before the swap. The
     * listener hears the new state before the IDLE follow-up runs, so it may see IDLE and then
     * UPDATE in a single call.
     */
    private void changeState(ProcState state) {
        DebugLog.debug3(4, "IP: StateChange: ", getState(), "->", state);

        // Initialize location sequence number on start
        if (currentState.getState() == ProcState.STOPPED) {
            locSeq = 0;
        }

        // Update state to new state
        if (state == ProcState.STOPPED) {
            currentState = stoppedState;
        } else if (state == ProcState.IDLE) {
            currentState = idleState;
        } else if (state == ProcState.PRESENCE) {
            currentState = presenceState;
        } else if (state == ProcState.GROUP_PRESENCE) {
            currentState = groupPresenceState;
        } else if (state == ProcState.UPDATE) {
            currentState = updateState;
        } else if (state == ProcState.OFFLINE) {
            currentState = offlineState;
        }

        // Send procstate change notify to client
        listener.onStateChange(state);

        // When we move to the idle state
        if (state == ProcState.IDLE) {
            // A deferred update takes precedence over queued reports. The call goes to the public
            // requestUpdate, which reaches IdleState and sends immediately on protocol versions
            // above 10.
            if (updatePending) {

                // Use ideal case to start request
                requestUpdate();
            } else if (sentReports.size() == 0 && pendingReports.size() > 0) {

                // Send pending SQMs
                sendPendingReports();
            }
        }
    }

    /**
     * Reads the location with the same validity rules as the base ack reply, then builds a full
     * update carrying the listener's flag arrays. It does not pack queued reports.
     */
    private void sendUpdatePacket() {
        LocationInfo   location;

        // Get report info
        if (locationProvider != null) {
            location = locationProvider.getCurrentLocation(false);
            if (((location.valid & LocationInfo.IS_VALID_LATITUDE) == LocationInfo.IS_VALID_LATITUDE) &&
                 ((location.valid & LocationInfo.IS_VALID_LONGITUDE) == LocationInfo.IS_VALID_LONGITUDE)) {

                // Clear initial location valid timer (if running)
                timerService.cancelTimer(initialLocTimer);
                locationValid = true;
            }

            // Clear the location report active indication
            if (locationValid && reportActive) {
                reportActive = false;
                listener.onLocationReport(false);
            }
        } else {
            location = null;
        }

        final var pending = listener.getPendingFlags();
        final var pendingCount = listener.getCount();
        final var flags = listener.getFlags();
        final var flagCount = listener.getNext();

        // seqNumber and locSeq are both consumed before the null check, so a failed build still
        // advances them.
        final int seq = seqNumber;
        seqNumber = (seqNumber + 1) % 256;
        final int index = locSeq++;
        final var packet = packetBuilder.buildLocationUpdate(seq, index, location, pending, pendingCount,
                                                             flags, flagCount);
        if (packet == null) {
            changeState(ProcState.STOPPED);
            listener.onError(Listener.ErrorType.FATAL, "null packet");
            return;
        }

        // The deferred request is cleared only after a packet exists; a null packet leaves STOPPED
        // to clear it through reset.
        updatePending = false;
        synchronized(transactions) {
            final var tid = transactionManager.enqueueTransaction(packet);
            transactions.add(new Transaction(49, seq, tid));
        }
        packetAllocator.freePacket(packet);
        changeState(ProcState.UPDATE);
    }

    /**
     * Moves reports from the front of pendingReports into the packet in order, stopping at the
     * first append that returns false. Each packed report moves to sentReports. Only reports that
     * carry a location consume a locSeq value; the others pass 0.
     */
    private void packReports(Packet packet) {
        int packed = 0;
        boolean full = false;
        while (pendingReports.size() > 0 && full == false) {
            final var upReport = pendingReports.firstElement();
            if (upReport instanceof CounterBase) {
                final var info = (CounterBase)upReport;
                DebugLog.debug0(8, "IP: pack call drop report");
                boolean code = packetBuilder.appendCallInfo(packet, info,
                        info.locationInfo != null ? locSeq++ : 0);
                full = !code;
                if (full == false) {
                    packed++;
                    pendingReports.remove(upReport);
                    sentReports.add(upReport);
                }

            } else if (upReport instanceof RetryPolicy) {
                final var info = (RetryPolicy)upReport;
                DebugLog.debug0(8, "IP: pack network failure report");
                boolean code = packetBuilder.appendCallInfoEx(packet, info,
                        (info.locationInfo != null) ? locSeq++ : 0);
                full = !code;
                if (full == false) {
                    packed++;
                    pendingReports.remove(upReport);
                    sentReports.add(upReport);
                }

            } else {
                DebugLog.debug1(2, "IP: bad IE type in packSqmIes: ", upReport.getClass());
            }
        }

        if (packed > 0) {
            DebugLog.debug2(8, "IP: packed ", packed, " sqms into packet");
        }
    }

    /**
     * Builds an update with index 0 and no location or flags, packs as many queued reports as fit,
     * and enqueues it under msgId 49. Only IDLE moves to UPDATE; from any other state the state is
     * unchanged.
     */
    private void sendPendingReports() {
        if (sentReports.size() == 0 && pendingReports.size() > 0) {
            final int seq = seqNumber;
            seqNumber = (seqNumber + 1) % 256;
            final var packet = packetBuilder.buildLocationUpdate(seq, 0, null, null, 0, null, 0);
            if (packet == null) {
                changeState(ProcState.STOPPED);
                listener.onError(Listener.ErrorType.FATAL, "null packet");
                return;
            }
            packReports(packet);

            synchronized(transactions) {
                final var tid = transactionManager.enqueueTransaction(packet);
                transactions.add(new Transaction(49, seq, tid));

            }
            // Move to update state to handle transaction processing
            if (currentState.getState() == ProcState.IDLE) {
                changeState(ProcState.UPDATE);
            }
            packetAllocator.freePacket(packet);
        }
    }

    /**
     * A record must match both msgId and seq. Each match is completed with the processor and
     * removed; if none match, nothing happens.
     */
    private void completeTransactions(int msgId, int seq) {
        DebugLog.debug3(8, "IP: completeTransactions for msgid=", msgId, ", seq=", seq);
        synchronized(transactions) {
            Iterator<Transaction> i = transactions.iterator();
            while (i.hasNext()) {
                Transaction t = i.next();
                if (t != null && t.msgId == msgId && t.seq == seq) {
                    DebugLog.debug1(8, "IP: completeTransaction for tid=", t.tid);
                    transactionManager.transactionComplete(t.tid);
                    i.remove();
                }
            }
        }
    }

    /**
     * Cancels every record of this kind, whatever its seq, both with the processor and in the
     * list.
     */
    private void cancelTransactions(int msgId) {
        DebugLog.debug1(8, "IP: cancelTransactions for msgid=", msgId);
        synchronized(transactions) {
            Iterator<Transaction> i = transactions.iterator();
            while (i.hasNext()) {
                Transaction t = i.next();
                if (t != null && t.msgId == msgId) {
                    DebugLog.debug1(8, "IP: cancelTransaction for tid=", t.tid);
                    transactionManager.cancelTransaction(t.tid);
                    i.remove();
                }
            }
        }
    }
}
