/*
 * Runs the per-call signalling state machine for a push-to-talk call party. Inbound protocol
 * messages reach InboundMessageHandler, which the constructor registers on the DataPlane, and
 * public API calls (start, endCall, requestFloor and so on) go to currentState. Each State
 * subclass overrides only the events it accepts, and the base State logs and ignores the rest.
 * Call state (STOPPED, OFFLINE, IDLE, TRYING, RINGING, CONNECTED, BYE, CANCEL) and a separate
 * integer floorState are both held in this object. Resend, supervision, ping and ringing timers
 * run on the shared TimerScheduler, and changeState cancels them as the call leaves the states
 * that own them.
 */
package com.milalia.eptt.core.call;

import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.dataplane.DataPlane;
import com.milalia.eptt.core.dataplane.FloorStats;
import com.milalia.eptt.core.dataplane.QosStats;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.LocationProvider;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.core.protocol.SessionKey;
import com.milalia.eptt.core.protocol.TimerConfig;

public final class CallStateMachine {
    /**
     * The machine begins in STOPPED. start() moves it to OFFLINE, and online() moves it to IDLE;
     * only IDLE accepts a new invite or Trying.
     */
    public enum StateType {
        STOPPED,
        IDLE,
        TRYING,
        RINGING,
        CONNECTED,
        BYE,            // Bye sent, waiting for ByeAck
        CANCEL,         // Cancel sent, waiting for CancelAck
        OFFLINE
    }

    /**
     * Every callback is invoked synchronously from inside the state machine, often right after
     * changeState, so getState() already reports the new state while the listener runs.
     */
    public interface CallListener {
        enum Failure {
            FATAL,
            TRANSACTION_FAILURE,
            DATA_SOCKET_FAILURE,
            PACKET_TIMEOUT,
            SUPERVISION_FAILURE
        };

        void onStateChanged(StateType state);
        void onAdhocInvite(boolean reInvite, int callType, int chatGrpId, String chatGrpName, int floorDuration,
                int[] participants);
        void onGroupInvite(boolean reinvite, boolean override, int priority, String name, int order);
        void onFailure(Failure reason, String description);
        void onReleased(int reason);
        void onFloorTaken(int id, boolean override, int priority);
        void onFloorTakenName(int id, int priority, String name, boolean override, int nameType);
        void onFloorRevoked();
        void onFloorGranted(int seqNum);
        void onFloorDenied();
        void onConnected();
        void onEmergencyState(EmergencyState state, int dropReason, int[] participants);
        void onNotify(int version, int[] participants);
        /**
         * A false return aborts the invite or Trying handling in IdleState and reports
         * DATA_SOCKET_FAILURE.
         */
        boolean startDataProtocol(SessionKey key);
        void onCallActive(boolean callActive);         // local callActive state
        void onLocation(int id, LocationInfo info);
    };

    /**
     * The only event STOPPED accepts is start(); every other event falls through to the logging
     * defaults in State.
     */
    private final class StoppedState extends State {
        public StateType stateType() { return StateType.STOPPED; }
        @Override
        public boolean start() {
            DebugLog.debug2(8, "CP[", cpId, "]: start");
            changeState(StateType.OFFLINE);
            return true;
        }
    };


    /**
     * Creates a call: it records callId, adopts any supplied TimerConfig and starts the data
     * protocol before it answers anything. If startDataProtocol fails, the handler returns early,
     * but callId and timerConfig have already been overwritten.
     */
    private final class IdleState extends State {
        public StateType stateType() { return StateType.IDLE; }

        /**
         * When callType is 1, a Ringing goes out and the call waits in RINGING for answer(). Any
         * other callType is answered at once with an OK and the call moves to CONNECTED. The OK
         * packet is kept for resending until ConnectedState.handleAck cancels the resend timer.
         */
        @Override
        public void handleAdhocInvite(
                int msgId, int callID,
                boolean reInvite,
                int callType,
                SessionKey sk,
                TimerConfig tc,
                int chatGrpID,
                String chatGrpName,
                int floorDuration,
                int floorIdleDuration,
                int[] partList
        ) {
            callId = callID;
            if (tc != null) {
                timerConfig = tc;
                tc.logTimers();
            }
            if (!callListener.startDataProtocol(sk)) {
                callListener.onFailure(CallListener.Failure.DATA_SOCKET_FAILURE, "Could not start data protocol");
                return;
            }
            // Kept so that RingingState.answer() can send the OK for this invite later.
            inviteMsgId = msgId;
            floorState = -1;
            if (callType == 1) {
                ringingCount = 0;
                // The count is post-incremented, so the first Ringing carries 0 and each later
                // resend or re-invite reply carries the next value.
                dataProtocol.sendRinging(ringingCount++);
                ringingResendTimer.startTimer();
                changeState(StateType.RINGING);
            } else {
                connectedState.packet = dataProtocol.sendOk(msgId);
                if (connectedState.packet == null) {
                    callListener.onFailure(CallListener.Failure.FATAL, "null packet");
                    return;
                }
                connectedState.retryCount = 0;
                // The first resend fires after resendTimer, and ConnectedState.onTimeout doubles
                // the delay on each retry after that.
                timers.scheduleTimer(connectedState.stateTimer, timerConfig.resendTimer);
                changeState(StateType.CONNECTED);
            }
            // The listener is told about the invite only after the state change, so it sees
            // RINGING or CONNECTED.
            callListener.onAdhocInvite(reInvite, callType, chatGrpID, chatGrpName, floorDuration, partList);
        }

        /**
         * A group invite is always answered at once with an OK, whatever its flags. If the
         * emergency flag is set, it is reported after the group-invite callback.
         */
        @Override
        public void handleGroupInvite(int msgId, int callID, boolean reInvite, boolean override, boolean emergency, SessionKey sk, TimerConfig tc, int chatGrpID, String chatGrpName, int priority) {
            callId = callID;
            if (tc != null) {
                timerConfig = tc;
                tc.logTimers();
            }
            if (!callListener.startDataProtocol(sk)) {
                callListener.onFailure(CallListener.Failure.DATA_SOCKET_FAILURE, "Could not start data protocol");
                return;
            }
            inviteMsgId = msgId;
            floorState = -1;
            connectedState.packet = dataProtocol.sendOk(msgId);
            if (connectedState.packet == null) {
                callListener.onFailure(CallListener.Failure.FATAL, "null packet");
                return;
            }
            connectedState.retryCount = 0;
            timers.scheduleTimer(connectedState.stateTimer, timerConfig.resendTimer);
            changeState(StateType.CONNECTED);
            callListener.onGroupInvite(reInvite, override, chatGrpID, chatGrpName, priority);
            if (emergency) {
                callListener.onEmergencyState(EmergencyState.EMERGENCY, 0, null);
            }
        }

        /**
         * An inbound Trying starts an outgoing call that waits in TRYING. The TryingAck is sent
         * even for a duplicate msgId, so a retransmitting peer still gets an ack when its earlier
         * one was lost.
         */
        @Override
        public void handleTrying(int msgId, int callID, SessionKey sk, TimerConfig tc, boolean isEmergency) {
            callId = callID;
            if (tc != null) {
                timerConfig = tc;
                tc.logTimers();
            }
            if (!callListener.startDataProtocol(sk)) {
                // Changing IDLE to IDLE is not a no-op: changeState still runs its idle cleanup,
                // including dataProtocol.stop() and a reset of callId.
                changeState(StateType.IDLE);
                callListener.onFailure(CallListener.Failure.DATA_SOCKET_FAILURE, "could not start data protocol");
                return;
            }
            dataProtocol.sendTryingAck(msgId);
            if (msgId == tryingMsgId) {
                DebugLog.debug3(8, "CP[", cpId, "]: tryingMsgInd dup: ", Integer.toString(msgId));
                return;
            }
            tryingMsgId = msgId;
            changeState(StateType.TRYING);
            if (isEmergency) {
                callListener.onEmergencyState(EmergencyState.EMERGENCY, 0, null);
            }
        }
    };


    /**
     * Outgoing call awaiting the peer's answer. A Ringing moves it to RINGING and an OK moves it
     * to CONNECTED, and floor signalling is already handled here so that a request can be made
     * before the call connects.
     */
    private final class TryingState extends State {
        public StateType stateType() { return StateType.TRYING; }

        /**
         * Before the call connects, ending it sends Cancel rather than Bye. CancelState resends
         * the stored packet until a CancelAck arrives; if no packet could be built, the call drops
         * straight to IDLE.
         */
        @Override
        public void endCall(int reason) {
            cancelState.packet = dataProtocol.sendCancel(cancelSeq, reason);
            if (cancelState.packet == null) {
                changeState(StateType.IDLE, reason);
                callListener.onFailure(CallListener.Failure.FATAL, "null packet");
                return;
            }
            changeState(StateType.CANCEL, reason);
        }

        /**
         * A floor request is accepted only from floor state 0. floorGrantSeq is sent unchanged and
         * advances only when a grant answers the request.
         */
        @Override
        public boolean requestFloor() {
            if (floorState != 0) {
                DebugLog.debug3(8, "CP[", cpId, "]: Floor not IDLE in trying.floorRequest: ",
                        Integer.toString(floorState));
                return false;
            }
            DebugLog.debug2(8, "CP[", cpId, "]: FloorRequest in Trying state");
            floorRequestTime = timers.currentTimeMillis();
            floorStats = new FloorStats();
            dataProtocol.sendFloorRequest(floorGrantSeq);
            setFloorState(1, overrideReason);
            floorMsgTimer.startTimer(floorState);
            return true;
        }

        /**
         * No Floor_Release is sent here. The flag is acted on later, either by handleFloorGrant,
         * which releases right after the grant, or by onPacketStopped once sending ends.
         */
        @Override
        public boolean releaseFloor() {
            DebugLog.debug3(2, "CP[", cpId, "]: floorRelease: ", floorState);
            if (floorState != 1 && floorState != 5 && floorState != 2) {
                return false;
            }
            DebugLog.debug2(8, "CP[", cpId, "]: floor release pending");
            floorReleasePending = true;
            return true;
        }

        /**
         * The message carries the emergencyState field, which CallStateMachine.setEmergencyState
         * has just set to eState. Resetting retryCount and scheduling 500 has the same effect as
         * emergencyResendTimer.startTimer().
         */
        @Override
        public boolean setEmergencyState(EmergencyState eState) {
            dataProtocol.sendEmergencyState(emergencyStateSeq++, emergencyState);
            emergencyResendTimer.retryCount = 0;
            timers.scheduleTimer(emergencyResendTimer, 500L);
            return true;
        }

        @Override
        public void handleTrying(int msgId, int callID, SessionKey sk, TimerConfig tc, boolean isEmergency) {
            // Trying messages for another call are ignored without sending an ack.
            if (callID != callId) {
                DebugLog.debug5(8, "CP[", cpId, "]: CallId mismatch in tryingMsgInd: ",
                        Integer.toString(callID), " != ", Integer.toString(callId));
                return;
            }
            supervisionTimer.kick();
            dataProtocol.sendTryingAck(msgId);
            if (msgId == tryingMsgId) {
                DebugLog.debug3(8, "CP[", cpId, "]: tryingMsgInd dup: ", Integer.toString(msgId));
                return;
            }
            tryingMsgId = msgId;
        }

        /**
         * Every Ringing is acked, but only a new msgId changes the state, so a retransmitted
         * Ringing cannot run changeState twice.
         */
        @Override
        public void handleRinging(int msgId) {
            dataProtocol.sendRingingAck(msgId);
            if (msgId == ringingMsgId) {
                DebugLog.debug3(8, "CP[", cpId, "]: ringingMsgInd dup: ", Integer.toString(msgId));
                return;
            }
            ringingMsgId = msgId;
            changeState(StateType.RINGING);
        }

        /**
         * The same pattern applies to OK: every OK is acked, and only the first OK with a given
         * msgId moves the call to CONNECTED. okMsgId is reset whenever the machine leaves IDLE.
         */
        @Override
        public void handleOk(int msgId) {
            dataProtocol.sendAck(msgId);
            if (msgId == okMsgId) {
                DebugLog.debug3(8, "CP[", cpId, "]: okMsgInd dup: ", Integer.toString(msgId));
                return;
            }
            okMsgId = msgId;
            changeState(StateType.CONNECTED);
        }

        @Override
        public void handleCancel(int msgId, int reason) {
            dataProtocol.sendCancelAck(msgId);
            changeState(StateType.IDLE, reason);
        }

        @Override
        public void handleNotify(int msgId, int version, int[] participants) {
            CallStateMachine.this.handleNotify(msgId, version, participants);
        }

        /**
         * While a release is in progress (4), a grant is dropped without an ack. In state 2 the
         * grant is acked again, but the delay is not recomputed and sending is not restarted.
         */
        @Override
        public void handleFloorGrant(int msgId, int seq) {
            if (floorState == 4) {
                DebugLog.debug2(2, "CP[", cpId, "]: Unwanted FloorGrant in State/FloorState: Trying/Release");
                return;
            }
            DebugLog.debug3(8, "CP[", cpId, "]: FloorGrant in State/FloorState: Trying/",
                    Integer.toString(floorState));
            LocationInfo locationInfo = null;
            supervisionTimer.kick();
            floorMsgTimer.stopTimer();
            if (locationSource != null) {
                locationInfo = locationSource.getCurrentLocation(false);
            }

            if (floorState != 2) {
                floorStats.delay = (int) (timers.currentTimeMillis() - floorRequestTime);
            }
            floorStats.networkType = packetPool.getNetworkType();
            floorStats.signalStrength = packetPool.getSignalStrength();

            dataProtocol.sendFloorGrantAck(msgId, locationInfo, floorStats);

            if (floorState != 2) {
                if (floorState == 1) {
                    // The counter wraps within one byte, for example 254 becomes 255 and then 0.
                    // It advances only when this grant answers a request of ours (state 1).
                    floorGrantSeq = (floorGrantSeq + 1) % 256;  // [0, 255]
                }

                // If a release was requested before the grant came back, or the grant arrived with
                // no request outstanding (state 0), the floor is handed straight back.
                // Floor_Release is sent and the release resend timer starts.
                if (floorReleasePending || floorState == 0) {
                    DebugLog.debug2(8, "CP[", cpId, "]: Process pending floor release");
                    floorReleasePending = false;
                    dataProtocol.sendFloorRelease(floorReleaseSeq, floorStats);
                    setFloorState(4, overrideReason);
                    floorMsgTimer.startTimer(4);
                    // Sending is started with the granted sequence and then stopped at once, so
                    // the data plane passes through the granted session before the floor is given
                    // back.
                    dataProtocol.startSending(seq);
                    dataProtocol.stopSending();
                    dataProtocol.stopRecording();
                } else {
                    setFloorState(2, -1);
                    callListener.onFloorGranted(seq);
                    dataProtocol.startSending(seq);
                }
            }
        }

        /**
         * A remote talker holds the floor. Every indication is acked, and only the first one moves
         * to state 3 and starts the periodic Floor Taken ping. setFloorState keeps originId as the
         * holder in overrideReason.
         */
        @Override
        public void handleFloorTaken(int msgId, int originId, int priority, boolean floorIndicator) {
            floorMsgTimer.stopTimer();
            supervisionTimer.kick();
            dataProtocol.sendFloorTakenAck(msgId);
            if (floorState != 3) {
                setFloorState(3, originId);
                floorTakenPingTimer.startTimer();
                callListener.onFloorTaken(originId, floorIndicator, priority);
            }
        }

        /**
         * Follows handleFloorTaken, except that priority is the value passed to setFloorState and
         * the listener also receives the talker name and name type.
         */
        @Override
        public void handleFloorTakenName(int msgId, int originId, int priority, String name, int nameType, boolean floorIndicator) {
            floorMsgTimer.stopTimer();
            supervisionTimer.kick();
            dataProtocol.sendFloorTakenAck(msgId);
            if (floorState != 3) {
                setFloorState(3, priority);
                floorTakenPingTimer.startTimer();
                callListener.onFloorTakenName(originId, priority, name, floorIndicator, nameType);
            }
        }

        @Override
        public void handleEmergencyState(int msgId, EmergencyState eState, int dropReason, int[] dropParticipantList) {
            dataProtocol.sendEmergencyStateAck(msgId);
            callListener.onEmergencyState(eState, dropReason, dropParticipantList);
        }

        /**
         * Runs only through the TRYING state resend timer, which drops the call to IDLE and
         * reports SUPERVISION_FAILURE.
         */
        @Override
        public void onTimeout() {
            DebugLog.debug2(2, "CP[", cpId, "]: Timeout waiting for OK");
            changeState(StateType.IDLE);
            callListener.onFailure(CallListener.Failure.SUPERVISION_FAILURE, null);
        }
    };


    /**
     * Incoming call presented locally, waiting for answer() or endCall(). A Ringing is repeated
     * every 1000 by ringingResendTimer until the call leaves this state.
     */
    private final class RingingState extends State {
        public StateType stateType() { return StateType.RINGING; }

        /**
         * The OK answers the original invite through inviteMsgId. The packet is kept in
         * connectedState so that ConnectedState.onTimeout can resend it until an Ack arrives.
         */
        @Override
        public boolean answer() {
            connectedState.packet = dataProtocol.sendOk(inviteMsgId);
            if (connectedState.packet == null) {
                changeState(StateType.IDLE);
                callListener.onFailure(CallListener.Failure.FATAL, "null packet");
                return false;
            }
            connectedState.retryCount = 0;
            timers.scheduleTimer(connectedState.stateTimer, timerConfig.resendTimer);
            changeState(StateType.CONNECTED);
            return true;
        }

        @Override
        public void endCall(int reason) {
            cancelState.packet = dataProtocol.sendCancel(cancelSeq, reason);
            if (cancelState.packet == null) {
                changeState(StateType.IDLE, reason);
                callListener.onFailure(CallListener.Failure.FATAL, "null packet");
                return;
            }
            changeState(StateType.CANCEL, reason);
        }

        /**
         * Unlike TryingState, this path goes through startTimer, which also resets retryCount to 0
         * and schedules a resend after 500.
         */
        @Override
        public boolean setEmergencyState(EmergencyState eState) {
            dataProtocol.sendEmergencyState(emergencyStateSeq++, emergencyState);
            emergencyResendTimer.startTimer();
            return true;
        }

        /**
         * A repeated invite for the same call is answered with another Ringing and the count is
         * advanced. An invite carrying a different callID is logged and dropped.
         */
        @Override
        public void handleAdhocInvite(
                int msgId, int callID,
                boolean reInvite,
                int callType,
                SessionKey sk,
                TimerConfig tc,
                int chatGrpID,
                String chatGrpName,
                int floorDuration,
                int floorIdleDuration,
                int[] partList
        ) {
            if (callID != callId) {
                DebugLog.debug5(2, "CP[", cpId, "]: CallId mismatch in inviteMsgInd: ",
                        Integer.toString(callID), " != ", Integer.toString(callId));
                return;
            }
            dataProtocol.sendRinging(ringingCount++);
        }

        @Override
        public void handleGroupInvite(int msgId, int callID, boolean reInvite, boolean override, boolean emergency, SessionKey sk, TimerConfig tc, int chatGrpID, String chatGrpName, int priority) {
            if (callID != callId) {
                DebugLog.debug5(2, "CP[", cpId, "]: CallId mismatch in inviteMsgInd: ",
                        Integer.toString(callID), " != ", Integer.toString(callId));
                return;
            }
            dataProtocol.sendRinging(ringingCount++);
        }

        /**
         * Ringing and RingingAck only keep supervision alive here, and neither changes state.
         */
        @Override
        public void handleRinging(int msgId) {
            supervisionTimer.kick();
            dataProtocol.sendRingingAck(msgId);
        }

        @Override
        public void handleRingingAck(int msgId) {
            supervisionTimer.kick();
        }

        /**
         * An OK in RINGING moves the call to CONNECTED, with the same msgId de-duplication as in
         * TryingState.
         */
        @Override
        public void handleOk(int msgId) {
            dataProtocol.sendAck(msgId);
            if (msgId == okMsgId) {
                DebugLog.debug3(8, "CP[", cpId, "]: okMsgInd dup: ", Integer.toString(msgId));
                return;
            }
            okMsgId = msgId;
            changeState(StateType.CONNECTED);
        }

        @Override
        public void handleCancel(int msgId, int reason) {
            dataProtocol.sendCancelAck(msgId);
            changeState(StateType.IDLE, reason);
        }

        @Override
        public void handleNotify(int msgId, int version, int[] participants) {
            CallStateMachine.this.handleNotify(msgId, version, participants);
        }

        @Override
        public void handleEmergencyState(int msgId, EmergencyState eState, int dropReason, int[] dropParticipantList) {
            dataProtocol.sendEmergencyStateAck(msgId);
            callListener.onEmergencyState(eState, dropReason, dropParticipantList);
        }
    };


    /**
     * Established call. It handles floor control, re-invites, Bye or Cancel from the peer, and
     * resending of the OK it sent until that OK is acked.
     */
    private final class ConnectedState extends State {
        public StateType stateType() { return StateType.CONNECTED; }

        /**
         * Time of the last supervision kick caused by voice traffic, used to throttle kicks in
         * onVoiceActivity.
         */
        private long lastActivityTime = 0;

        /**
         * The state changes to BYE before the Bye is built, so the BYE resend timer is already
         * scheduled and byeState.packet is assigned right after. A null packet then sends BYE on
         * to IDLE, which cancels that timer.
         */
        @Override
        public void endCall(int reason) {
            changeState(StateType.BYE, reason);
            byeState.packet = dataProtocol.sendBye(byeSeq, reason);
            if (byeState.packet == null) {
                changeState(StateType.IDLE);
                callListener.onFailure(CallListener.Failure.FATAL, "null packet");
            }
        }

        /**
         * Only state 4 gets an immediate deny, and it still returns true. Requests made while a
         * request is pending or the floor is held (1, 5, 2) are ignored and return true. From 0
         * the request moves to 1, and from 3 it moves to 5 only if the last Floor Taken carried
         * the override indicator.
         */
        @Override
        public boolean requestFloor() {
            if (floorState == 4) {
                DebugLog.debug2(2, "CP[", cpId, "]: Floor is being released. Deny this one");
                callListener.onFloorDenied();
                return true;
            }
            if (floorState != 1 && floorState != 5 && floorState != 2) {
                // With floorState known to be outside 1, 2, 4 and 5, this test reduces to
                // floorState == 3 && !overrideRequested. Every other remaining value goes on to
                // send the request.
                if (floorState != 0 && floorState == 3 && !overrideRequested) {
                    // Not in state to request the floor.
                    DebugLog.debug2(8, "CP[", cpId, "]: Floor not IDLE or overridable in FloorRequest");
                    return false;
                }
                floorRequestTime = timers.currentTimeMillis();
                floorStats = new FloorStats();

                // send Floor_Request to remote CpProtocol
                dataProtocol.sendFloorRequest(floorGrantSeq);
                if (floorState == 0) {
                    setFloorState(1, overrideReason);
                } else {
                    setFloorState(5, overrideReason);
                }
                // The message type is 1 or 5, so FloorMsgResendTimer resends a Floor_Request and
                // not a Floor_Release.
                floorMsgTimer.startTimer(floorState);   // start resend timer
                return true;
            }
            DebugLog.debug4(8, "CP[", cpId, "]: FloorState is ", Integer.toString(floorState),
                    " in FloorRequest. Ignoring.");
            return true;
        }

        @Override
        public boolean releaseFloor() {
            if (floorState != 1 && floorState != 5 && floorState != 2) {
                return false;
            }
            DebugLog.debug2(8, "CP[", cpId, "]: floor release pending");
            floorReleasePending = true;
            return true;
        }

        @Override
        public boolean setEmergencyState(EmergencyState eState) {
            // send Status_Request to remote CpProtocol
            dataProtocol.sendEmergencyState(emergencyStateSeq++, emergencyState);
            emergencyResendTimer.startTimer();
            return true;
        }

        /**
         * A re-invite for the active call refreshes the session descriptor with the new key and
         * replies with OK. No Ack is awaited here, so the OK packet goes back to the pool at once.
         */
        @Override
        public void handleAdhocInvite(
                int msgId, int callID,
                boolean reInvite,
                int callType,
                SessionKey sk,
                TimerConfig tc,
                int chatGrpID,
                String chatGrpName,
                int floorDuration,
                int floorIdleDuration,
                int[] partList
        ) {
            if (callID != callId) {
                DebugLog.debug5(2, "CP[", cpId, "]: CallId mismatch in inviteMsgInd: ",
                        Integer.toString(callID), " != ", Integer.toString(callId));
                return;
            }

            dataProtocol.updateDescriptor(sk);
            Packet packet = dataProtocol.sendOk(msgId);
            if (packet == null) {
                changeState(StateType.IDLE);
                callListener.onFailure(CallListener.Failure.FATAL, "null packet");
                return;
            }
            packetPool.freePacket(packet);
        }

        @Override
        public void handleGroupInvite(int msgId, int callID, boolean reInvite, boolean override, boolean emergency, SessionKey sk, TimerConfig tc, int chatGrpID, String chatGrpName, int priority) {
            if (callID != callId) {
                DebugLog.debug5(2, "CP[", cpId, "]: CallId mismatch in inviteMsgInd: ",
                        Integer.toString(callID), " != ", Integer.toString(callId));
                return;
            }

            dataProtocol.updateDescriptor(sk);
            Packet packet = dataProtocol.sendOk(msgId);
            if (packet == null) {
                changeState(StateType.IDLE);
                callListener.onFailure(CallListener.Failure.FATAL, "null packet");
                return;
            }
            packetPool.freePacket(packet);
        }

        /**
         * The peer repeats its OK when our Ack is lost, so each repeat gets a fresh Ack and the
         * state stays the same.
         */
        @Override
        public void handleOk(int msgId) {
            dataProtocol.sendAck(msgId);
        }

        /**
         * The inherited stateTimer is connectedState's, which is the timer that resends our OK.
         * Cancelling it ends those resends.
         */
        @Override
        public void handleAck(int msgID) {
            DebugLog.debug2(8, "CP[", cpId, "]: ackMsgInd in connected state");
            timers.cancelTimer(stateTimer);
        }

        /**
         * A Bye from the peer is acked and the call goes straight to IDLE, and the peer's reason
         * is passed on to onReleased.
         */
        @Override
        public void handleBye(int msgId, boolean onBehalf, int reason) {
            DebugLog.debug3(8, "CP[", cpId, "]: byeMsgInd: reason=", Integer.toString(reason));
            supervisionTimer.kick();
            dataProtocol.sendByeAck(msgId);  // send Bye_Ack back to remote CpProtocol
            changeState(StateType.IDLE, reason);
        }

        @Override
        public void handleCancel(int msgId, int reason) {
            supervisionTimer.kick();
            dataProtocol.sendCancelAck(msgId);
            changeState(StateType.IDLE, reason);
        }

        /**
         * While a request of ours is outstanding (1 or 5), its resend timer is left running. Any
         * other floor state stops the floor message timer.
         */
        @Override
        public void handleFloorIdle(int msgId) {
            if (floorState != 1 && floorState != 5) {
                floorMsgTimer.stopTimer();
            }

            supervisionTimer.kick();
            LocationInfo locationInfo = null;
            if (locationSource != null) {
                locationInfo = locationSource.getCurrentLocation(false);
            }
            // QoS figures are filled in only when a remote talker held the floor, which is the
            // only case in which voice was being received.
            if (floorState == 3) {
                updateFloorStats();
            }
            dataProtocol.sendFloorIdleAckRecord(msgId, locationInfo, qosStats);

            // A pending release is cleared by forcing state 2, so the branch below returns the
            // floor to 0 and calls onConnected.
            if (floorReleasePending) {
                floorMsgTimer.stopTimer();
                floorReleasePending = false;
                floorState = 2;
            }

            // States 0, 1 and 5 are left as they are. From 4 the Floor Idle completes our release,
            // so floorReleaseSeq advances, for example from 255 to 0.
            if (floorState != 0 && floorState != 1 && floorState != 5) {
                if (floorState == 4) {
                    floorReleaseSeq = (floorReleaseSeq + 1) % 256;  // [0, 255]
                }
                floorTakenPingTimer.stopTimer();
                setFloorState(0, -1);
                callListener.onConnected();
            }
        }

        /**
         * A new talker revokes our grant (2) or replaces the current one (3). The new talker's
         * floorIndicator is remembered so that a later requestFloor may override.
         */
        @Override
        public void handleFloorTaken(int msgId, int originId, int priority, boolean floorIndicator) {
            floorMsgTimer.stopTimer();
            supervisionTimer.kick();
            dataProtocol.sendFloorTakenAck(msgId);

            // a repeated indication from the current holder is ignored
            if (floorState != 3 && floorState != 5 || originId != overrideReason) {
                overrideRequested = floorIndicator;
                if (floorState == 2) {
                    callListener.onFloorRevoked();
                } else if (floorState == 3) {
                    callListener.onConnected();
                }

                // set reason to store who took the floor
                if (floorState == 1 && floorIndicator) {
                    DebugLog.debug2(8, "CP[", originId, "]: setting request override from floor taken");
                    setFloorState(3, originId);
                    setFloorState(5, originId);
                } else if (floorState != 5) {
                    setFloorState(3, originId);
                }
                floorTakenPingTimer.startTimer();
                callListener.onFloorTaken(originId, floorIndicator, priority);
            }
        }

        @Override
        public void handleFloorTakenName(int msgId, int originId, int priority, String name, int nameType, boolean floorIndicator) {
            floorMsgTimer.stopTimer();
            supervisionTimer.kick();
            dataProtocol.sendFloorTakenAck(msgId);

            // a repeated indication from the current holder is ignored
            if (floorState != 3 && floorState != 5 || priority != overrideReason) {
                overrideRequested = floorIndicator;
                if (floorState == 2) {
                    callListener.onFloorRevoked();
                } else if (floorState == 3) {
                    callListener.onConnected();
                }

                // set reason to store who took the floor
                if (floorState == 1 && floorIndicator) {
                    DebugLog.debug2(8, "CP[", priority, "]: setting request override from floor taken");
                    setFloorState(3, priority);
                    setFloorState(5, priority);
                } else if (floorState != 5) {
                    setFloorState(3, priority);
                }
                floorTakenPingTimer.startTimer();
                callListener.onFloorTakenName(originId, priority, name, floorIndicator, nameType);
            }
        }

        /**
         * Handling matches TryingState, except that a pending override request (5) also advances
         * floorGrantSeq and is treated as a granted request.
         */
        @Override
        public void handleFloorGrant(int msgId, int seq) {
            if (floorState == 4) {
                DebugLog.debug2(2, "CP[", cpId, "]: Unwanted FloorGrant in State/FloorState: Connected/Release");
                return;
            }
            DebugLog.debug3(8, "CP[", cpId, "]: FloorGrant in State/FloorState: Connected/",
                    Integer.toString(floorState));

            floorMsgTimer.stopTimer();
            supervisionTimer.kick();

            LocationInfo locationInfo = null;
            if (locationSource != null) {
                locationInfo = locationSource.getCurrentLocation(false);
            }

            if (floorState != 2) {
                // Grant latency is measured from the request, for example a request at 10000 and a
                // grant at 10250 give a delay of 250. In state 2 this is a repeated grant, so the
                // first figure is kept.
                floorStats.delay = (int) (timers.currentTimeMillis() - floorRequestTime);
            }
            floorStats.networkType = packetPool.getNetworkType();
            floorStats.signalStrength = packetPool.getSignalStrength();

            dataProtocol.sendFloorGrantAck(msgId, locationInfo, floorStats);

            if (floorState != 2) {
                if (floorState == 1 || floorState == 5) {
                    floorGrantSeq = (floorGrantSeq + 1) % 256;  // [0, 255]
                }

                if (floorReleasePending || floorState == 0) {
                    // send Floor_Release to remote CpProtocol
                    DebugLog.debug2(8, "CP[", cpId, "]: Process pending floor release");
                    floorReleasePending = false;

                    dataProtocol.sendFloorRelease(floorReleaseSeq, floorStats);
                    setFloorState(4, overrideReason);
                    floorMsgTimer.startTimer(floorState);  // start resend timer
                    dataProtocol.startSending(seq);
                    dataProtocol.stopSending();
                    dataProtocol.stopRecording();
                } else {
                    // From 5 the call passes through 0 first, which stops the taken ping and fires
                    // onConnected, and then goes to 2 and fires onFloorGranted.
                    if (floorState == 5) {
                        floorTakenPingTimer.stopTimer();
                        setFloorState(0, -1);
                        callListener.onConnected();
                    }
                    setFloorState(2, -1);
                    callListener.onFloorGranted(seq);
                    dataProtocol.startSending(seq);
                }
            }
        }

        @Override
        public void handleFloorDeny(int msgId) {
            floorMsgTimer.stopTimer();
            supervisionTimer.kick();

            dataProtocol.sendFloorDenyAck(msgId);  // send Floor_Deny_Ack back to remote CpProtocol

            // A deny matters only while a request is pending, and the deny is acked in every floor
            // state.
            if (floorState == 1 || floorState == 5) {
                // data protocol state 5: audio is playing
                if (dataProtocol.getState() == 5) {
                    DebugLog.debug2(8, "CP[", cpId, "]: Got floor deny while playing. Re-enter taken state");
                    setFloorState(3, -1);
                } else {
                    setFloorState(0, -1);
                }
                callListener.onFloorDenied();
            }
        }

        @Override
        public void handleFloorRevoke(int msgId) {
            floorMsgTimer.stopTimer();

            supervisionTimer.kick();
            dataProtocol.sendFloorRevokeAck(msgId);  // send Floor_Revoke_Ack back to remote CpProtocol

            // A revoke is acked even when no floor is held, and the listener hears about it only
            // when the floor state actually changes.
            if (floorState != 0) {
                setFloorState(0, -1);
                callListener.onFloorRevoked();
            }
        }

        @Override
        public void handleNotify(int msgId, int version, int[] participants) {
            CallStateMachine.this.handleNotify(msgId, version, participants);
        }

        /**
         * Voice packets keep supervision alive, at most one kick per 2000. With kicks at 0,
         * packets at 1500 and 2100 kick nothing, while a packet at 2001 or later kicks and becomes
         * the new reference.
         */
        @Override
        public void onVoiceActivity() {
            long cur = timers.currentTimeMillis();
            if ((cur - lastActivityTime) > 2000) {  // kick supervision at most every 2 seconds
                lastActivityTime = cur;
                supervisionTimer.kick();
            }
        }

        @Override
        public void handleLocation(int msgId, LocationInfo location) {
            callListener.onLocation(msgId, location);
        }


        @Override
        public void handleEmergencyState(int msgId, EmergencyState eState, int dropReason, int[] dropParticipantList) {
            dataProtocol.sendEmergencyStateAck(msgId);
            callListener.onEmergencyState(eState, dropReason, dropParticipantList);
        }

        /**
         * This resends the stored OK with a doubling delay. With resendTimer 500 and maxResends 2,
         * the resends go out after 500 and 1000 more, and the failure comes 2000 after that, when
         * retryCount reaches 3.
         */
        @Override
        public void onTimeout() {
            DebugLog.debug2(2, "CP[", cpId, "]: Timeout waiting for Ack");
            retryCount++;
            if (retryCount <= timerConfig.maxResends) {
                dataProtocol.resendPacket(packet);
                timers.scheduleTimer(stateTimer, timerConfig.resendTimer * (1 << retryCount));
            } else {
                changeState(StateType.IDLE);
                callListener.onFailure(CallListener.Failure.PACKET_TIMEOUT, null);
            }
        }

    };

    /**
     * Base for all call states. Each event method here logs and ignores the event, or returns
     * false, so a subclass overrides only what it accepts. Every instance owns one resend timer, a
     * retry count and an outgoing packet.
     */
    private abstract class State {

        /**
         * Resend timer tagged with the state that scheduled it. An expiry is passed to onTimeout
         * only while the machine is still in that state.
         */
        private final class StateResendTimer extends TimerScheduler.TimerCallback {
            private StateType state;

            StateResendTimer(StateType s) {
                state = s;
                name = "CP[" + cpId + "]: " + stateType() + ": ResendTimer";
            }

            @Override
            public void expired() {
                DebugLog.debug4(8, "CP[", cpId, "]: ", currentState.stateType(), ": ResendTimer expired");
                // A cancelled expiry can still be delivered after the state has changed; this
                // check drops such expiries so they cannot act on a later state.
                if (currentState.stateType() != state) {
                    // catch for expirations that have already been processed by the handler
                    DebugLog.debug7(2, "CP[", cpId, "]: State changed before timer processed: ",
                            currentState.stateType(), " != ", state, ", ", stateType());
                    return;
                }
                onTimeout();
            }
        }
        /**
         * stateType() is called while State itself is being constructed. This works because every
         * subclass returns a constant and reads no fields.
         */
        StateResendTimer stateTimer = new StateResendTimer(stateType());


        /**
         * Used only by the states that resend: CONNECTED for OK, BYE and CANCEL. changeState or
         * IdleState resets retryCount to 0 before the first timer is scheduled.
         */
        int retryCount = 0;
        Packet packet = null;


        public abstract StateType stateType();


        /**
         * Releases every packet held by any state before entering STOPPED, and does nothing if the
         * machine is already stopped. changeState to STOPPED then stops all timers and the data
         * protocol.
         */
        public void stop() {
            if (stateType() != StateType.STOPPED) {
                DebugLog.debug2(8, "CP[", cpId, "]: stop");
                if (callActive) {
                    callActive = false;
                    callListener.onCallActive(callActive);
                }

                resetTimers();

                if (ringingState.packet != null) {
                    packetPool.freePacket(ringingState.packet); ringingState.packet = null;
                }
                if (connectedState.packet != null) {
                    packetPool.freePacket(connectedState.packet); connectedState.packet = null;
                }
                if (byeState.packet != null) {
                    packetPool.freePacket(byeState.packet); byeState.packet = null;
                }
                if (cancelState.packet != null) {
                    packetPool.freePacket(cancelState.packet); cancelState.packet = null;
                }
                changeState(StateType.STOPPED);
            }
        }


        // Return true if the request was accepted.
        public boolean start() { return false; }


        public void endCall(int r) {}


        public boolean requestFloor() {
            DebugLog.debug3(8, "CP[", cpId, "]: floorRequest in state ", stateType()); return false;
        }


        /**
         * Send Floor_Release to remote
         * @return true if floor release successful
         */
        public boolean releaseFloor() {
            DebugLog.debug3(8, "CP[", cpId, "]: BaseState: floorRelease in state: ", stateType()); return false;
        }


        /**
         * Send Status_Request to remote CpProtocol
         * @param eState
         * @return
         */
        public boolean setEmergencyState(EmergencyState eState) {
            DebugLog.debug3(8, "CP[", cpId, "]: BaseState: setEmergencyState in state: ", stateType());
            return false;
        }

        // Group Call
        public void handleAdhocInvite(
                int msgId, int callID,
                boolean reInvite,
                int callType,
                SessionKey sk,
                TimerConfig tc,
                int chatGrpID,
                String chatGrpName,
                int floorDuration,
                int floorIdleDuration,
                int[] partList
        ) {
            DebugLog.debug3(8, "CP[", cpId, "]: adhocInviteMsgInd in state ", stateType());
        }

        public void handleGroupInvite(int msgId, int callID, boolean reInvite, boolean override, boolean emergency, SessionKey sk, TimerConfig tc, int chatGrpID, String chatGrpName, int priority) {
            DebugLog.debug3(8, "CP[", cpId, "]: groupInviteMsgInd in state ", stateType());
        }

        public void handleTrying(int msgId, int callID, SessionKey sk, TimerConfig tc, boolean isEmergency) {
            DebugLog.debug3(8, "CP[", cpId, "]: tryingMsgInd in state ", stateType());
        }

        public void handleRinging(int msgId) {
            DebugLog.debug3(8, "CP[", cpId, "]: ringingMsgInd in state ", stateType());
        }

        public void handleRingingAck(int msgId) {
            DebugLog.debug3(8, "CP[", cpId, "]: ringingAckMsgInd in state ", stateType());
        }

        public void handleOk(int msgId) {
            DebugLog.debug3(8, "CP[", cpId, "]: okMsgInd in state ", stateType());
        }

        public void handleAck(int msgId) {
            DebugLog.debug3(8, "CP[", cpId, "]: ackMsgInd in state ", stateType());
        }

        public void handleNotify(int msgId, int version, int[] participantList) {
            DebugLog.debug3(8, "CP[", cpId, "]: notifyMsgInd in state ", stateType());
        }

        public void handleBye(int msgId, boolean onBehalf, int reason) {
            DebugLog.debug3(8, "CP[", cpId, "]: byeMsgInd in state ", stateType());
        }

        public void handleByeAck(int msgId) {
            DebugLog.debug3(8, "CP[", cpId, "]: byeAckMsgInd in state ", stateType());
        }

        public void handleCancel(int msgId, int reason) {
            DebugLog.debug3(8, "CP[", cpId, "]: cancelMsgInd in state ", stateType());
        }

        public void handleCancelAck(int msgId) {
            DebugLog.debug3(8, "CP[", cpId, "]: cancelAckMsgInd in state ", stateType());
        }

        public void handleFloorIdle(int msgId) {
            DebugLog.debug3(8, "CP[", cpId, "]: floorIdleMsgInd in state ", stateType());
        }

        public void handleFloorTaken(int msgId, int originatorId, int priority, boolean override) {
            DebugLog.debug3(8, "CP[", originatorId, "]: floorTakenMsgInd in state ", stateType());
        }

        public void handleFloorTakenName(
                int msgId,
                int originUdpId,
                int priority,
                String userName,
                int nameType,
                boolean floorIndicator
        ) {
            DebugLog.debug3(8, "CP[", priority, "]: floorTakenNameMsgInd in state ", stateType());
        }

        public void handleFloorGrant(int msgId, int seqNumber) {
            DebugLog.debug3(8, "CP[", cpId, "]: floorGrantMsgInd in state ", stateType());
        }

        public void handleFloorDeny(int msgId) {
            DebugLog.debug3(8, "CP[", cpId, "]: floorDenyMsgInd in state ", stateType());
        }

        public void handleFloorRevoke(int msgId) {
            DebugLog.debug3(8, "CP[", cpId, "]: floorRevokeMsgInd in state ", stateType());
        }

        public void handleLocation(int msgId, LocationInfo locationInfo) {
            DebugLog.debug3(8, "CP[", msgId, "]: locationMsgInd in state ", stateType());
        }

        public void handleEmergencyState(int msgId, EmergencyState eState, int dropReason, final int[] dropParticipantList) {
            DebugLog.debug3(8, "CP[", cpId, "]: emergencyStateMsgInd in state ", stateType());
        }

        /**
         * Handled the same way in every state: any emergency ack ends the emergency resend cycle.
         */
        void handleEmergencyStateAck(final int msgId) {
            DebugLog.debug3(8, "CP[", cpId, "]: emergencyStateAckMsgInd in state ", stateType());
            emergencyResendTimer.stopTimer();
        }

        public void onVoiceActivity() {
            DebugLog.debug3(8, "CP[", cpId, "]: voiceActivityInd in state ", stateType());
        }

        public void onTimeout() {
            DebugLog.debug3(8, "CP[", cpId, "]: timeout in state ", stateType());
        }

        public boolean answer() { return false; }
    }


    /**
     * Waits for the peer's ByeAck, resending the Bye packet on timeout.
     */
    private final class ByeState extends State {
        public StateType stateType() { return StateType.BYE; }

        /**
         * If the peer also sent Bye, the call ends on that message, and byeSeq does not advance.
         */
        @Override
        public void handleBye(int msgId, boolean onBehalf, int reason) {
            DebugLog.debug3(8, "CP[", cpId, "]: byeMsgInd: reason=", Integer.toString(reason));
            dataProtocol.sendByeAck(msgId);  // send Bye_Ack back to remote CpProtocol
            changeState(StateType.IDLE, reason);
        }

        @Override
        public void handleByeAck(int msgId) {
            // The outgoing Bye sequence advances only on an ack, for example from 255 to 0, so
            // resends of one Bye share a sequence.
            byeSeq = (byeSeq + 1) % 256;   // [0, 255]
            changeState(StateType.IDLE);
        }

        /**
         * The backoff is the same as ConnectedState.onTimeout: resendTimer × 2^retryCount, until
         * retryCount passes maxResends.
         */
        @Override
        public void onTimeout() {
            DebugLog.debug2(2, "CP[", cpId, "]: Timeout waiting for ByeAck");
            retryCount++;
            if (retryCount <= timerConfig.maxResends) {
                dataProtocol.resendPacket(packet);
                timers.scheduleTimer(stateTimer, timerConfig.resendTimer * (1 << retryCount));
            } else {
                changeState(StateType.IDLE);
                callListener.onFailure(CallListener.Failure.PACKET_TIMEOUT, null);
            }
        }
    }


    /**
     * Waits for CancelAck, resending the Cancel packet on timeout. cancelSeq advances only when
     * the ack arrives.
     */
    private final class CancelState extends State {
        public StateType stateType() { return StateType.CANCEL; }

        @Override
        public void handleCancelAck(int msgId) {
            cancelSeq = (cancelSeq + 1) % 256;   // [0, 255]
            changeState(StateType.IDLE);
        }

        @Override
        public void onTimeout() {
            DebugLog.debug2(2, "CP[", cpId, "]: Timeout waiting for CancelAck");
            retryCount++;
            // Retries stop early once the data protocol is no longer running. The failure is then
            // reported as DATA_SOCKET_FAILURE instead of PACKET_TIMEOUT.
            if (retryCount <= timerConfig.maxResends && dataProtocol.isRunning()) {
                dataProtocol.resendPacket(packet);
                timers.scheduleTimer(stateTimer, timerConfig.resendTimer * (1 << retryCount));
            } else {
                changeState(StateType.IDLE);
                if (dataProtocol.isRunning()) {
                    callListener.onFailure(CallListener.Failure.PACKET_TIMEOUT, null);
                } else {
                    callListener.onFailure(CallListener.Failure.DATA_SOCKET_FAILURE, null);
                }
            }
        }
    }


    /**
     * Accepts no call events. online() moves it to IDLE, and offline() re-enters it from any state
     * other than an active call or STOPPED.
     */
    private final class OfflineState extends State {
        public StateType stateType() { return StateType.OFFLINE; }
    }


    /**
     * While a remote talker holds the floor, this timer sends a Floor Taken ping with current QoS
     * stats every floorTakenPingTimer. In any other floor state it logs and does not reschedule,
     * so the cycle stops by itself.
     */
    private final class FloorTakenPingTimer extends TimerScheduler.TimerCallback {
        FloorTakenPingTimer() {
            name = "CP[" + cpId + "]: FloorTakenPingTimer";
        }

        public void startTimer() {
            timers.scheduleTimer(this, timerConfig.floorTakenPingTimer);
        }

        public void stopTimer() {
            timers.cancelTimer(this);
        }

        @Override
        public void expired() {
            if (floorState == 3) {
                updateFloorStats();
                dataProtocol.sendFloorTakenPing(floorPingSeq, qosStats);
                // The ping sequence wraps within one byte, from 255 to 0.
                floorPingSeq = (floorPingSeq + 1) % 256;
                timers.scheduleTimer(this, timerConfig.floorTakenPingTimer);
            } else {
                DebugLog.debug3(2, "CP[", cpId, "]: FloorTakenPing expired in floor state ",
                        Integer.toString(floorState));
            }
        }
    }


    /**
     * Resends the last floor message with a doubling delay, using the floor state captured in
     * msgType when the timer was started.
     */
    private final class FloorMsgResendTimer extends TimerScheduler.TimerCallback {
        private int retryCount = 0;
        private int msgType = 0;  // floor state the message was sent in: 1 or 5 FloorRequest, 4 FloorRelease

        FloorMsgResendTimer() {
            name = "CP[" + cpId + "]: FloorMsgResendTimer";
        }

        /**
         * Restarting clears retryCount, so each new floor message gets the full number of resends.
         */
        public void startTimer(int msgType) {
            retryCount = 0;
            this.msgType = msgType;
            timers.scheduleTimer(this, timerConfig.floorResendTimer);
        }

        public void stopTimer() {
            timers.cancelTimer(this);
        }

        @Override
        public void expired() {
            DebugLog.debug1(2, "CP: FloorMsgResendTimer expired in CpState ", currentState.stateType());
            ++retryCount;
            // With floorResendTimer 300 and maxFloorResends 2, resends go out at 300 and 900, and
            // at 2100 retryCount is 3 and the whole call is dropped to IDLE.
            if (retryCount <= timerConfig.maxFloorResends) {
                if (msgType == 1 || msgType == 5) {  // FloorRequest
                    // send Floor_Request to remote CpProtocol
                    dataProtocol.sendFloorRequest(floorGrantSeq);
                    ++floorStats.resendCount;

                    timers.scheduleTimer(this, timerConfig.floorResendTimer * (1 << retryCount));
                } else if (msgType == 4) { // FloorRelease
                    dataProtocol.sendFloorRelease(floorReleaseSeq, floorStats);
                    timers.scheduleTimer(this, timerConfig.floorResendTimer * (1 << retryCount));
                }
            } else {
                changeState(StateType.IDLE);
                callListener.onFailure(CallListener.Failure.PACKET_TIMEOUT, null);
            }
        }
    }


    /**
     * Drops the call if no sign of life arrives within supervisionTimer. Inbound messages and
     * voice activity call kick() to push the deadline back.
     */
    private final class SupervisionTimer extends TimerScheduler.TimerCallback {

        SupervisionTimer() {
            name = "CP[" + cpId + "]: SupervisionTimer";
        }

        public void startTimer() {
            timers.scheduleTimer(this, timerConfig.supervisionTimer);
        }

        void kick() {
            // Rescheduling the same callback moves its deadline back. Outside TRYING, RINGING and
            // CONNECTED, kicks are only logged, so they cannot revive the timer after the call has
            // ended.
            if (getState() == StateType.CONNECTED || getState() == StateType.TRYING || getState() == StateType.RINGING) {
                timers.scheduleTimer(this, timerConfig.supervisionTimer);
            } else {
                DebugLog.debug3(8, "CP[", cpId, "]: kick supervision timer in state ", getState());
            }
        }

        public void stopTimer() {
            timers.cancelTimer(this);
        }

        @Override
        public void expired() {
            StateType state = currentState.stateType();
            DebugLog.debug3(2, "CP[", cpId, "]: Supervision timer expired in state ", state);
            // The release reason passed to onReleased is 5 before connection and 12 once
            // connected. Any other state ends with reason 0.
            if (state == StateType.TRYING || state == StateType.RINGING) {
                changeState(StateType.IDLE, 5);
            } else if (state == StateType.CONNECTED) {
                changeState(StateType.IDLE, 12);
            } else {
                changeState(StateType.IDLE);
            }
            callListener.onFailure(CallListener.Failure.SUPERVISION_FAILURE, null);
        }
    }


    /**
     * Resends the emergency state every 500 until any EmergencyStateAck stops it. Each resend uses
     * a new emergencyStateSeq, and running out of retries ends the call.
     */
    private final class EmergencyResendTimer extends TimerScheduler.TimerCallback {

        private int retryCount = 0;

        EmergencyResendTimer() {
            name = "CP[" + cpId + "]: EmergencyStateResendTimer";
        }

        public void startTimer() {
            retryCount = 0;
            timers.scheduleTimer(this, 500L);
        }

        public void stopTimer() {
            timers.cancelTimer(this);
        }

        @Override
        public void expired() {
            DebugLog.debug1(2, "CP: EmergencyStateResendTimer expired in CpState ", currentState.stateType());
            ++retryCount;
            if (retryCount <= timerConfig.maxResends) {
                dataProtocol.sendEmergencyState(emergencyStateSeq++, emergencyState);
                timers.scheduleTimer(this, 500L);
            } else {
                changeState(StateType.IDLE);
                callListener.onFailure(CallListener.Failure.PACKET_TIMEOUT, null);
            }
        }
    }


    /**
     * Repeats Ringing every 1000 only while in RINGING. changeState also stops it on leaving
     * RINGING.
     */
    private final class RingingResendTimer extends TimerScheduler.TimerCallback {
        RingingResendTimer() {
            name = "CP: RingingResendTimer";
        }

        public void startTimer() {
            timers.scheduleTimer(this, 1000L);
        }

        public void stopTimer() {
            timers.cancelTimer(this);
        }

        @Override
        public void expired() {
            if (getState() == StateType.RINGING) {
                dataProtocol.sendRinging(ringingCount++);
                startTimer();
            } else {
                DebugLog.debug3(2, "CP[", cpId, "]: RingingResendTimer expired in state ", getState());
            }
        }
    }


    // Call parameters
    private int cpId;
    private TimerScheduler timers;
    /**
     * Used here for returning packets to the pool and for reading network type and signal strength
     * into the floor and QoS stats.
     */
    private ConnectionManager packetPool;
    private DataPlane dataProtocol;
    private TimerConfig timerConfig;

    // Call state
    private EmergencyState emergencyState;
    private LocationProvider locationSource = null;
    private CallListener callListener = null;
    /**
     * One instance of each state is reused for every call. Per-call data lives in the outer
     * fields, which changeState and resetTimers clear between calls.
     */
    private StoppedState stoppedState = new StoppedState();
    private IdleState idleState = new IdleState();
    private TryingState tryingState = new TryingState();
    private RingingState ringingState = new RingingState();
    private ConnectedState connectedState = new ConnectedState();
    private ByeState byeState = new ByeState();
    private CancelState cancelState = new CancelState();

    private OfflineState offlineState = new OfflineState();
    private State currentState = stoppedState;

    // 0 idle, 1 requested, 2 granted, 3 taken, 4 releasing, 5 requested while taken
    private int floorState = 0;

    private FloorMsgResendTimer floorMsgTimer = new FloorMsgResendTimer();
    /**
     * 0xFFFF is the value for no call, restored on every transition to IDLE, OFFLINE or STOPPED.
     */
    private int callId = 0xFFFF;
    private SupervisionTimer supervisionTimer = new SupervisionTimer();
    private FloorTakenPingTimer floorTakenPingTimer = new FloorTakenPingTimer();
    private EmergencyResendTimer emergencyResendTimer = new EmergencyResendTimer();
    /**
     * Copied from the floorIndicator of the last Floor Taken. It decides whether requestFloor may
     * move from taken (3) to an override request (5).
     */
    private boolean overrideRequested = false;
    /**
     * Set on every setFloorState call. In states 3 and 5 it holds the value the handlers compare
     * against to ignore repeated Floor Taken messages, and elsewhere it is usually -1.
     */
    private int overrideReason = -1;

    /**
     * Set by releaseFloor while a request is pending or the floor is granted. It is consumed by
     * the next grant, by onPacketStopped or by a Floor Idle, and cleared on every return to idle.
     */
    private boolean floorReleasePending = false;
    private RingingResendTimer ringingResendTimer = new RingingResendTimer();
    /**
     * Set on entering CONNECTED and cleared on entering IDLE, OFFLINE or STOPPED. onCallActive
     * fires only when the value actually flips.
     */
    private boolean callActive = false;

    // message sequence in
    private int inviteMsgId = -1;
    private int tryingMsgId = -1;
    /**
     * Count carried in each outgoing Ringing; IdleState resets it to 0 for each ringing call.
     */
    private int ringingCount  = 0;
    private int ringingMsgId = -1;
    private int okMsgId = -1;

    // message sequence out
    private int cancelSeq = 0;
    private int byeSeq = 0;

    // notification de-duplication
    private int notifyMsgId = -1;

    /**
     * Both floor sequences are one byte wide: the grant sequence advances when a grant answers our
     * request, and the release sequence advances when Floor Idle confirms our release.
     */
    private int floorGrantSeq = 0;      // triggered by Floor_Grant
    private int floorReleaseSeq = 0;    // triggered by Floor_Release

    private int floorPingSeq = 0;

    /**
     * Incremented for every Emergency State sent, including resends, and never wrapped.
     */
    private int emergencyStateSeq = 0;
    /**
     * Replaced on each floor request, then filled with grant delay, resend count, sent packet
     * count and radio info before being sent with the grant ack or the release.
     */
    private FloorStats floorStats = new FloorStats();
    private long floorRequestTime = 0;

    private QosStats qosStats = new QosStats();
    /**
     * Inter-arrival statistics for received voice, built up by onVoiceReceived and turned into
     * averages by updateFloorStats. Every floor state change except one out of state 3 clears
     * them.
     */
    private long receivedLastTime = 0;
    private int receivedCount = 0;
    private int receivedSum = 0;
    private int receivedMax = 0;

    /**
     * The constructor installs its own InboundMessageHandler on the data plane, so no other
     * listener is expected there. It also sets default timer values, which are used until an
     * invite or Trying supplies a TimerConfig.
     */
    CallStateMachine(
            int callPartId,
            TimerScheduler scheduler,
            ConnectionManager pool,
            DataPlane dataProtocol
    ) {
        cpId = callPartId;
        timers = scheduler;
        packetPool = pool;
        this.dataProtocol = dataProtocol;
        this.dataProtocol.setListener(new InboundMessageHandler());

        timerConfig = new TimerConfig();
        timerConfig.resendTimer = 500;
        timerConfig.floorResendTimer = 300;
        timerConfig.supervisionTimer = 10000;
        timerConfig.floorTakenPingTimer = 1000;
        timerConfig.helloResendTimer = 500;
        timerConfig.maxResends = 2;
        timerConfig.maxHelloResends = 4;
        timerConfig.maxFloorResends = 2;
    }

    /**
     * This must be called before start(): every changeState ends by calling
     * callListener.onStateChanged, which would throw NullPointerException if no listener were set.
     */
    public void setCallListener(CallListener callListener) { this.callListener = callListener; }
    public void setLocationSource(LocationProvider location) { this.locationSource = location; }


    public boolean start() {
        return currentState.start();
    }


    public void stop() {
        currentState.stop();
    }


    /**
     * Only the inbound message ids used for de-duplication are cleared; no timer is touched.
     */
    private void resetTimers() {
        // reset all inbound message ids used for de-duplication
        inviteMsgId = -1;
        tryingMsgId = -1;
        ringingMsgId = -1;
        okMsgId = -1;
        notifyMsgId = -1;
    }

    /**
     * A network return lets OFFLINE accept calls again (IDLE). During an active call only the data
     * protocol is informed and the call state is kept.
     */
    public void online() {
        DebugLog.debug2(8, "CP[", cpId, "]: online");
        StateType current = currentState.stateType();
        if (current == StateType.OFFLINE) { changeState(StateType.IDLE); }
        else if (current == StateType.TRYING || current == StateType.RINGING || current == StateType.CONNECTED) {
            dataProtocol.onOnline();  // notify comm layer back online
        }
    }


    /**
     * An active call survives loss of connectivity here, and only the data protocol is told. Any
     * other state except STOPPED goes to OFFLINE with reason 12.
     */
    public void offline() {
        DebugLog.debug2(8, "CP[", cpId, "]: offline");
        StateType current = currentState.stateType();
        if (current == StateType.TRYING || current == StateType.RINGING || current == StateType.CONNECTED) {
            dataProtocol.onOffline();  // notify comm layer offline
        } else if (current != StateType.STOPPED) {
            changeState(StateType.OFFLINE, 12);
        }
    }


    public void onFloorRequestSent() {
        dataProtocol.onLowerLayerUp();
    }


    void onFloorReleaseSent() {
        dataProtocol.onLowerLayerDown();
    }


    // Call Setup
    boolean answer() { return currentState.answer(); }

    /**
     * Ending a call means Cancel before connection, Bye once connected, and nothing at all in
     * other states.
     */
    public void endCall(int reason) {
        DebugLog.debug5(8, "CP[", cpId, "]: endCall in state: ", getState(), ", reason: ", Integer.toString(reason));
        currentState.endCall(reason);
    }


    boolean requestFloor() { return currentState.requestFloor(); }


    /**
     * Send Floor_Release to remote CpProtocol
     * @return true if floor release successful
     */
    boolean releaseFloor() {
        DebugLog.debug3(2, "CP[", cpId, "]: floorRelease in state: ", getState());
        return currentState.releaseFloor();
    }


    /**
     * Send Status_Request to remote CpProtocol
     * @param eState
     * @return
     */
    boolean setEmergencyState(EmergencyState eState) {
        // The value is stored before delegation because the state handlers and the emergency
        // resend timer send the field and not the argument. It is kept even when the current state
        // refuses the request.
        emergencyState = eState;
        return currentState.setEmergencyState(eState);
    }


    // Group Call
    void handleAdhocInvite(
            int msgId, int callID,
            boolean reInvite,
            int callType,
            SessionKey sk,
            TimerConfig tc,
            int chatGrpID,
            String chatGrpName,
            int floorDuration,
            int floorIdleDuration,
            int[] partList
    ) {
        currentState.handleAdhocInvite(
                msgId, callID, reInvite, callType, sk, tc, chatGrpID,
                chatGrpName, floorDuration, floorIdleDuration, partList);
    }

    void handleGroupInvite(int msgId, int callID, boolean reInvite, boolean override, boolean emergency, SessionKey sk, TimerConfig tc, int chatGrpID, String chatGrpName, int priority) {
        currentState.handleGroupInvite(msgId, callID, reInvite, override, emergency, sk, tc, chatGrpID, chatGrpName, priority);
    }


    void handleTrying(int msgId, int callID, SessionKey sk, TimerConfig tc, boolean inviteEmergencyState) {
        currentState.handleTrying(msgId, callID, sk, tc, inviteEmergencyState);
    }

    int getFloorState() { return floorState; }


    public StateType getState() { return currentState.stateType(); }


    int getCallId() { return callId; }

    boolean isActive() { return callActive; }


    private void changeState(StateType newState) { changeState(newState, 0); }


    /**
     * Cleanup runs in two passes, first for the state being left and then for the state being
     * entered, and onStateChanged comes last. Timers and packets owned by the old state are
     * released before the new state's timers are started.
     */
    private void changeState(StateType newState, int reason) {
        final StateType oldState = currentState.stateType();
        DebugLog.debug7(4, "CP[", cpId, "]: State Change: ", oldState, "->", newState, ", Reason=",
                Integer.toString(reason));

        // Clearing these when a call starts from IDLE stops the new call's first OK or Notify from
        // being taken for a duplicate of the previous call's.
        if (oldState == StateType.IDLE) {
            okMsgId = -1;
            notifyMsgId = -1;
        } else if (oldState == StateType.TRYING) {
            timers.cancelTimer(tryingState.stateTimer);

            // Leaving TRYING or RINGING reports a release only when the call is abandoned, not
            // when it moves on to RINGING or CONNECTED.
            if (newState == StateType.IDLE || newState == StateType.CANCEL
                    || newState == StateType.OFFLINE || newState == StateType.STOPPED) {
                callListener.onReleased(reason);
            }
        } else if (oldState == StateType.RINGING) {
            ringingResendTimer.stopTimer();
            timers.cancelTimer(ringingState.stateTimer);
            if (newState == StateType.IDLE || newState == StateType.CANCEL
                    || newState == StateType.OFFLINE || newState == StateType.STOPPED) {
                callListener.onReleased(reason);
            }
        } else if (oldState == StateType.CONNECTED) {
            timers.cancelTimer(connectedState.stateTimer);
            if (connectedState.packet != null) {
                packetPool.freePacket(connectedState.packet); connectedState.packet = null;
            }
            floorTakenPingTimer.stopTimer();
            supervisionTimer.stopTimer();
            floorMsgTimer.stopTimer();
            // Every exit from CONNECTED reports onReleased, including the move to BYE. The BYE and
            // CANCEL exits that follow report nothing, so one call produces one release report.
            callListener.onReleased(reason);
        } else if (oldState == StateType.BYE) {
            timers.cancelTimer(byeState.stateTimer);
            if (byeState.packet != null) {
                packetPool.freePacket(byeState.packet);
                byeState.packet = null;
            }
        } else if (oldState == StateType.CANCEL) {
            timers.cancelTimer(cancelState.stateTimer);
            if (cancelState.packet != null) {
                packetPool.freePacket(cancelState.packet); cancelState.packet = null;
            }
        }


        // Every way back to an idle-like state stops the remaining timers, stops the data protocol
        // and resets callId, the floor state, the emergency state and the pending release.
        if (newState == StateType.IDLE || newState == StateType.OFFLINE
                || newState == StateType.STOPPED) {
            if (callActive) {
                callActive = false;
                callListener.onCallActive(callActive);
            }

            emergencyResendTimer.stopTimer();
            floorTakenPingTimer.stopTimer();
            supervisionTimer.stopTimer();
            floorMsgTimer.stopTimer();
            dataProtocol.stop();
            callId = 0xFFFF;
            setFloorState(0, -1);
            emergencyState = EmergencyState.NO_EMERGENCY;
            floorReleasePending = false;

            if (newState == StateType.STOPPED) {
                currentState = stoppedState;
            } else if (newState == StateType.OFFLINE) {
                currentState = offlineState;
            } else {
                currentState = idleState;
            }
        } else {
            if (newState == StateType.TRYING) {
                supervisionTimer.startTimer();
                currentState = tryingState;
            } else if (newState == StateType.RINGING) {
                supervisionTimer.startTimer();
                currentState = ringingState;
            } else if (newState == StateType.CONNECTED) {
                // Supervision is restarted on each entry to TRYING, RINGING and CONNECTED, which
                // gives a full supervisionTimer period in the new state.
                if (!callActive) {
                    callActive = true;
                    callListener.onCallActive(callActive);
                }
                supervisionTimer.startTimer();
                currentState = connectedState;
            } else if (newState == StateType.BYE) {
                // BYE and CANCEL start their own resend timer at resendTimer with retryCount 0,
                // and the matching endCall stores the packet to resend.
                byeState.retryCount = 0;
                timers.scheduleTimer(byeState.stateTimer, timerConfig.resendTimer);
                currentState = byeState;
            } else if (newState == StateType.CANCEL) {
                cancelState.retryCount = 0;
                timers.scheduleTimer(cancelState.stateTimer, timerConfig.resendTimer);
                currentState = cancelState;
            }
        }

        callListener.onStateChanged(newState);
    }

    /**
     * Adapter from data-plane events to the current state. Most events are logged and dispatched
     * unchanged, while voice, packet and playback events update statistics here.
     */
    private final class InboundMessageHandler implements DataPlane.DataPlaneListener {
        @Override
        public void onStatus(int status) {
            // Status 2 ends the call from whatever state it is in, with reason 13. Status 3 is
            // reported as FATAL but does not change state.
            if (status == 2) {
                currentState.endCall(13);
            } else if (status == 3) {
                callListener.onFailure(CallListener.Failure.FATAL, "data protocol error");
            }
        }

        @Override
        public void onPacketStopped() {
            // Handles a release requested while we were talking: once sending has stopped,
            // Floor_Release goes out and the floor enters state 4 with release resends armed.
            if (floorReleasePending) {
                DebugLog.debug2(8, "CP[", cpId, "]: Process pending floor release");
                floorReleasePending = false;

                floorStats.networkType = packetPool.getNetworkType();
                floorStats.signalStrength = packetPool.getSignalStrength();
                dataProtocol.sendFloorRelease(floorReleaseSeq, floorStats);
                setFloorState(4, overrideReason);
                floorMsgTimer.startTimer(floorState);  // start resend timer
            }
        }

        @Override
        public void onPacketReceived() {
            currentState.onVoiceActivity();
        }

        @Override
        public void onNotify(int msgId, int version, int[] participants) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD presenceMsgInd");
            currentState.handleNotify(msgId, version, participants);
        }

        @Override
        public void onRinging(int msgId) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD ringingMsgInd");
            currentState.handleRinging(msgId);
        }

        @Override
        public void onRingingAck(int msgId) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD ringingAckMsgInd");
            currentState.handleRingingAck(msgId);
        }

        @Override
        public void onOk(int remoteSeqNum) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD okMsgInd");
            currentState.handleOk(remoteSeqNum);
        }

        @Override
        public void onAck(int msgId) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD ackMsgInd");
            currentState.handleAck(msgId);
        }

        @Override
        public void onCancel(int msgId, int reason) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD cancelMsgInd");
            currentState.handleCancel(msgId, reason);
        }

        @Override
        public void onCancelAck(int msgId) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD cancelAckMsgInd");
            currentState.handleCancelAck(msgId);
        }

        @Override
        public void onBye(int msgId, boolean onBehalf, int reason) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD byeMsgInd");
            currentState.handleBye(msgId, onBehalf, reason);
        }

        @Override
        public void onByeAck(int msgId) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD byeAckMsgInd");
            currentState.handleByeAck(msgId);
        }

        @Override
        public void onFloorTaken(int msgId, int originId, int priority, boolean floorIndicator) {
            DebugLog.debug3(8, "CP[", cpId, "]: SoD floorTakenMsgInd: ", Integer.toString(cpId));
            currentState.handleFloorTaken(msgId, originId, priority, floorIndicator);
        }

        @Override
        public void onFloorTakenName(int msgId, int originId, int priority, String name, int nameType, boolean floorIndicator) {
            DebugLog.debug7(32, "CP[", cpId, "]: SoD floorTakenNameMsgInd: ", name, ", floorState=",
                    floorState, ", op=", floorIndicator);
            currentState.handleFloorTakenName(msgId, originId, priority, name, nameType, floorIndicator);
        }

        @Override
        public void onFloorDeny(int msgId) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD floorDenyMsgInd");
            currentState.handleFloorDeny(msgId);
        }

        @Override
        public void onFloorGrant(int msgId, int seq) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD floorGrantMsgInd");
            currentState.handleFloorGrant(msgId, seq);
        }

        @Override
        public void onFloorIdle(int msgId) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD floorIdleMsgInd");
            currentState.handleFloorIdle(msgId);
        }

        @Override
        public void onFloorRevoke(int msgId) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD floorRevokeMsgInd");
            currentState.handleFloorRevoke(msgId);
        }

        @Override
        public void onLocation(int msgId, LocationInfo info) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD locationMsgInd");
            currentState.handleLocation(msgId, info);
        }

        @Override
        public void onEmergencyState(int msgId, EmergencyState state, int dropReason, int[] participants) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD emergencyStateMsgInd");
            currentState.handleEmergencyState(msgId, state, dropReason, participants);
        }

        @Override
        public void onEmergencyStateAck(int msgId) {
            DebugLog.debug2(8, "CP[", cpId, "]: SoD emergencyStateAckMsgInd");
            currentState.handleEmergencyStateAck(msgId);
        }

        /**
         * Records the gap between voice packets. For packets at 1000, 1020 and 1060, the count
         * becomes 2, the sum 60 and the max 40, which updateFloorStats turns into an average of
         * 30.
         */
        @Override
        public void onVoiceReceived() {
            ++qosStats.voicePackets;
            final long time = timers.currentTimeMillis();

            // A receivedLastTime of 0 marks the first packet since the stats were reset, so that
            // packet only sets the reference time.
            if (receivedLastTime > 0) {
                long delay = time - receivedLastTime;
                ++receivedCount;
                receivedSum += delay;
                if (delay > receivedMax) {
                    receivedMax = (int) delay;
                }
            }
            receivedLastTime = time;
        }

        @Override
        public void onPacketSent() {
            ++floorStats.packetCount;
        }

        @Override
        public void onPlaybackDropped(int packetCount) {
            // Adds up playback drops reported by the data plane, which go out with the next Floor
            // Taken ping or Floor Idle ack.
            qosStats.droppedBlobs += packetCount;
        }
    }

    /**
     * Shared by TRYING, RINGING and CONNECTED. The ack is sent every time, and only the last msgId
     * is remembered, so only back-to-back repeats are dropped. participants.length is read for
     * logging, so the array must not be null.
     */
    private void handleNotify(int msgId, int version, int[] participants) {
        DebugLog.debug5(8, "CP[", cpId, "]: notify version=", version, ", count=",
                Integer.toString(participants.length));
        supervisionTimer.kick();
        dataProtocol.sendNotifyAck(msgId);

        if (notifyMsgId == msgId) {
            DebugLog.debug3(8, "CP[", cpId, "]: notifyMsgInd dup: ", Integer.toString(msgId));
            return;  // notify de-dup
        }
        notifyMsgId = msgId;

        callListener.onNotify(version, participants);
    }


    /**
     * Stats are reset on every floor change except one out of state 3. The voice statistics
     * gathered while another party talked therefore stay available until the change after that.
     */
    private void setFloorState(int f, int reason) {
        overrideReason = reason;
        if (floorState != 3) {
            resetFloorStats();
        }
        floorState = f;
    }


    private void resetFloorStats() {
        qosStats = new QosStats();
        receivedLastTime = 0;
        receivedCount = 0;
        receivedSum = 0;
        receivedMax = 0;
    }


    /**
     * Only network info is refreshed when no gaps were recorded. Otherwise the average is
     * sum/count with integer division, for example 61/2 gives 30.
     */
    private void updateFloorStats() {
        qosStats.networkType = packetPool.getNetworkType();
        qosStats.signalStrength = packetPool.getSignalStrength();
        if (receivedCount > 0) {
            qosStats.delayReported = 1;
            qosStats.avgVoiceDelay = receivedSum / receivedCount;  // in msec
            qosStats.maxVoiceDelay = receivedMax;
        }
    }
}
