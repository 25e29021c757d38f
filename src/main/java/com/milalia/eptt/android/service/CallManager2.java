/*
 * Tracks the calls reported by the core call module, keeps one current call that the PTT state
 * machine follows, and runs the emergency flows, including a record-then-send (AMR) burst.
 * Outgoing requests go straight to the core call manager. Core events come back through the
 * registered CallManagerObserver into onCallStart, onCallStateChange, onCallEnded and the onFloor
 * methods, which update activeCalls, currentCall, emergencyCall and the audio role. The role in
 * audioMode is pushed to the RealVoice notifier when it changes, and it decides which emergency
 * path runs. setFloorControl must run before call or floor events arrive, because most of them use
 * floorControl without a null check, and most emergency entry points do nothing until start() has
 * run.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.client.CallManager;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.EmergencyVoice;

import java.util.ArrayList;

/**
 * Provides the interface for other components to start and end calls, control the floor and
 * handle emergency calls. Interacts with the core call module through the call listener and with
 * the floor control and audio components of the platform.
 */
public class CallManager2 {

    /**
     * Holds calls that have started and not yet ended, in start order. Its own monitor guards
     * adds, removes and iteration, and getActiveCalls hands out this same list.
     */
    private final ArrayList<SortableEntry> activeCalls = new ArrayList<>(8);

    /**
     * Owning service. It supplies the core session, configuration, list store, notifications and
     * duty mode.
     */
    private CoreService service;
    /**
     * The core call module.
     */
    private final CallManager coreCallManager;

    /**
     * Current call
     */
    private SortableEntry currentCall = null;
    /**
     * PTT state machine, set through setFloorControl. setCurrentCall gives it the current call's
     * id whenever the current call changes.
     */
    private PttStateMachine floorControl;

    /**
     * The call listener registered with the core call module
     */
    private CallManagerObserver callListener;

    /**
     * False until start(). While it is false, the emergency entry points report call message 49 or
     * return early.
     */
    private boolean started = false;

    /**
     * AudioMode notifier.
     */
    private RealVoice audioModeNotifier;
    /**
     * Timer source for both the emergency button hold timer and the recording timeout.
     */
    private AlarmTimers emergencyHandler;

    /**
     * Emergency audio role. It is NONE with no emergency, INITIATOR or RECEIVER around a live
     * emergency call, AMR while a burst is recorded and waiting to be sent, and AMR_DELIVERED
     * after the burst went out. isEmergencyCallActive treats every value except NONE as active.
     */
    private RealVoice.CallRole audioMode = RealVoice.CallRole.NONE;

    /**
     * Emergency call tracking
     */
    private SortableEntry emergencyCall = null;
    /**
     * Recorder for the AMR burst. It is non-null only from startRecordingEmergencyVoice until
     * delivery completes or cleanup runs, and while it exists no second recording starts.
     */
    private EmergencyVoice emergencyVoice = null;
    /**
     * Created once and reused for every emergency.
     */
    private EmergencyVoiceListener voiceListener = new EmergencyVoiceListener();
    private EmergencyRecordTimer recordTimer = new EmergencyRecordTimer();

    /**
     * call stats
     */
    private int moCallCount = 0;
    private int mtCallCount = 0;
    /**
     * One counter for each end reason 0 to 17. The 18 slots match the loop in getCallStats.
     */
    private int[] callEndCounts = new int[18];

    /**
     * The observer is registered with the core here, so core events can arrive before
     * setFloorControl or start have run. The audio controller and scheduler are read once from the
     * service, so they have to be assigned on the service first.
     */
    CallManager2(CoreService service) {
        this.service = service;
        coreCallManager = service.getCoreInterface().getCallManager();
        callListener = new CallManagerObserver(this.service, this);
        coreCallManager.addCallListener(callListener);

        audioModeNotifier = service.audioController;
        emergencyHandler = service.scheduler;
    }

    void setFloorControl(PttStateMachine control) {
        floorControl = control;
    }

    /**
     * Nothing in this class sets started back to false.
     */
    void start() {
        started = true;
    }

    /**
     * Listeners are held by the observer registered with the core, not by this class.
     */
    public void addCallListener(CallEventListener l) {
        callListener.addListener(l);
    }

    public void removeCallListener(CallEventListener l) {
        callListener.removeListener(l);
    }

    public boolean hasCallListener(CallEventListener l) {
        return callListener.hasListener(l);
    }

    /**
     * Clear all active calls.
     */
    void clearActiveCalls() {
        // Drops only the local entries. The core calls are not ended, and floorControl keeps the
        // previous call id.
        synchronized (activeCalls) {
            activeCalls.clear();
        }
        currentCall = null;
    }

    Configuration getConfiguration() {
        return service.getConfiguration2();
    }

    /**
     * Each start method only hands the request to the core call manager, and none of them touches
     * activeCalls.
     */
    public void startContactCall(ContactList.Entry[] contactEntries) {
        coreCallManager.setContacts(contactEntries);
    }

    public void startListCall(int index, List.Entry entry) {
        coreCallManager.addListEntry(index, entry);
    }

    public void startCallTo(int type, int index, String number) {
        coreCallManager.notifyCall(type, index, number);
    }

    public void startGroupCall(GroupList.Entry gEntry, boolean overrideAmr) {
        coreCallManager.setGroupSelected(gEntry, overrideAmr);
    }

    /**
     * Returns the live list itself, which changes as calls start and end under the list's own
     * monitor.
     */
    public java.util.List<SortableEntry> getActiveCalls() {
        return activeCalls;
    }

    /**
     * Keeps floorControl's call id in step with currentCall. The call passed in must be non-null.
     */
    private void setCurrentCall(SortableEntry call) {
        currentCall = call;
        floorControl.setCallId(call.getId());
    }

    public boolean hasActiveCalls() {
        return !activeCalls.isEmpty();
    }

    /**
     * Returns the duration of the core call at this index, or 0 when the core has no such call. A
     * result of 0 therefore cannot tell a missing call from a zero duration.
     */
    public int getCallState(int index) {
        final Call call = coreCallManager.getCall(index);
        if (call == null) {
            return 0;
        } else {
            return call.getDuration();
        }
    }

    /**
     * Request the floor.
     */
    public void requestFloor() {
        // Goes through the PTT state machine rather than asking the current call for the floor
        // directly.
        floorControl.onPttPressed();
    }

    /**
     * Release the floor.
     */
    public void releaseFloor() {
        floorControl.onPttReleased();
    }

    /*
     * Emergency call support.
     */
    public boolean startEmergencyCall() {
        if (!started) {
            // report that calls cannot be made yet
            callListener.onCallMessage(-1, 49, "External PTT");
            return false;
        }

        // The config check needs a group id of 0 or more that the service reports as an existing
        // group.
        if (!hasEmergencyCallConfig()) {
            Debugger.w("CCM", "Invalid emergency call config");
            return false;
        }

        final Configuration.EmergencyCall emercallconfig = service.getConfiguration2().emergencyCall;

        Debugger.w("CCM", "startEmergencyCall to: " + emercallconfig.groupId.use + ":" + emercallconfig.groupName.use);

        // Searches list type 1 for the emergency group. startDefaultCall casts this same list to
        // GroupList.
        final List list = service.listStore.getList(1);
        if (list != null) {
            // A positive id is looked up by id, and an id of 0 falls back to the configured name.
            // For example, groupId 0 with a name set leads to getEntry(name).
            List.Entry lEntry = emercallconfig.groupId.use > 0
                    ? list.getEntryById(emercallconfig.groupId.use)
                    : list.getEntry(emercallconfig.groupName.use);

            if (lEntry != null && lEntry instanceof GroupList.Entry) {
                // look for an active group call to the emergency group and escalate it
                SortableEntry cCall = null;
                // The list is copied to an array under its lock, and the first group call whose
                // group id matches is chosen. With two matching calls, only the one started
                // earlier is escalated.
                synchronized (activeCalls) {
                    if (!activeCalls.isEmpty()) {
                        SortableEntry[] calls = activeCalls.toArray(new SortableEntry[activeCalls.size()]);
                        for (int i = 0; i < calls.length && cCall == null; i++) {
                            if (calls[i].isGroupCall()
                                    && calls[i].getGroupEntry() != null
                                    && calls[i].getGroupEntry().id == lEntry.id) {
                                cCall = calls[i];
                            }
                        }
                    }
                }

                // Escalates the existing call: it becomes the emergency call, the role turns
                // INITIATOR, the call comes off hold, and only then is the new role pushed to the
                // audio notifier.
                if (cCall != null) {
                    Debugger.w("CCM", "escalate current call to emergency");
                    emergencyCall = cCall;
                    emergencyCall.escalateToEmergency();
                    audioMode = RealVoice.CallRole.INITIATOR;

                    Call callControl = emergencyCall.getCallControl();
                    if (callControl != null) {
                        callControl.unhold();
                    }
                    audioModeNotifier.setCallRole(audioMode);
                } else {
                    // With no matching call, a new group call is requested with overrideAmr true.
                    // emergencyCall is not set here.
                    startGroupCall((GroupList.Entry) lEntry, true);
                }
                // True means the call was escalated or a request was handed to the core, not that
                // a call is up.
                return true;
            }
        }

        Debugger.w("CCM", "could not find emergency group: " + emercallconfig.groupId.use + ":" + emercallconfig.groupName.use);
        return false;
    }

    public void cancelEmergencyCall() {

        if (!started) {
            // report that calls cannot be made yet
            callListener.onCallMessage(-1, 49, "External PTT");
            return;
        }

        if (emergencyCall == null) {
            Debugger.w("CCM", "null emergencyCall. assume we are canceling one we are trying to set up");
            coreCallManager.isBusy();
        } else if (emergencyCall.isEmergencyInitiator()) {
            Debugger.w("CCM", "cancel emergency");
            Call callControl = emergencyCall.getCallControl();
            callControl.unmute();
            emergencyCall = null;
            resetEmergencyMode();
        } else {
            Debugger.w("CCM", "not initiated emergency call");
        }

        if (DeviceChecks.isAlpsN50OrN58A()) {
            // the call won't be completing so move any pending calls to a ready state
            notifyActiveCalls();
        }
    }

    public void acknowledgeEmergency() {
        if (!started) {
            // report that calls cannot be made yet
            callListener.onCallMessage(-1, 49, "External PTT");
            return;
        }

        // only an emergency that we did not initiate can be acknowledged
        if (emergencyCall == null || emergencyCall.isEmergencyInitiator()) {
            Debugger.w("CCM", "null emergencyCall or initiated emergency call");
        } else {
            Debugger.w("CCM", "acknowledgeEmergency: " + audioMode);
            // Acknowledging only clears the audio role and forgets the emergency. The call itself
            // keeps running.
            audioMode = RealVoice.CallRole.NONE;
            audioModeNotifier.setCallRole(audioMode);
            emergencyCall = null;
        }

        if (DeviceChecks.isAlpsN50OrN58A()) {
            // the call won't be completing so move any pending calls to a ready state
            notifyActiveCalls();
        }
    }

    /**
     * Starts the record-then-send emergency. disableDnd(true) is called, the role becomes AMR, and
     * recording starts before listeners are told. When recording completes, EmergencyVoiceListener
     * calls startEmergencyCall.
     */
    void startAmrEmergencyCall() {
        Debugger.w("CCM", "startAmrEmergencyCall");
        service.disableDnd(true);
        audioMode = RealVoice.CallRole.AMR;
        audioModeNotifier.setCallRole(audioMode);

        startRecordingEmergencyVoice();
        callListener.notifyRecordStart();
    }

    public void cancelAmrEmergencyCall() {
        // cleanupEmergencyVoice runs while emergencyCall is still set, so it can release that
        // call's floor and pass the call to notifyBurstComplete. Clearing emergencyCall first
        // would pass null instead.
        Debugger.i("CCM", "cancelAmrEmergencyCall: " + emergencyCall);
        cleanupEmergencyVoice();
        emergencyCall = null;
    }

    /**
     * Sends the burst only when the role is still AMR, an emergency call with call control exists,
     * and the recorder reports undelivered audio. It then takes the call off hold and tells
     * listeners that delivery started. Because it runs on every floor idle, each idle gives the
     * burst another chance.
     */
    private void sendAmrEmergencyCallAudio() {
        Debugger.i("CCM", "sendAmrEmergencyCallAudio: mode=" + audioMode + ", needsDelivery=" + (emergencyVoice != null && emergencyVoice.needsDelivery()));
        if (audioMode == RealVoice.CallRole.AMR) {
            if (emergencyCall != null && emergencyCall.getCallControl() != null) {
                if (emergencyVoice != null && emergencyVoice.needsDelivery()) {
                    emergencyCall.getCallControl().unhold();

                    callListener.notifyDeliveryStart(emergencyCall);
                }
            }
        }
    }

    /**
     * Registers a newly started call and updates the audio, floor and notification state.
     * 
     * @param call
     */
    SortableEntry onCallStart(Call call) {
        // A new wrapper is built on every start. If an equal entry is already listed, the new
        // wrapper is still given an observer and returned, while the list keeps the earlier
        // object.
        SortableEntry cCall = new SortableEntry(call);

        synchronized (activeCalls) {
            if (!activeCalls.contains(cCall)) {
                activeCalls.add(cCall);
            } else {
                Debugger.w("CCM", "already had call index=" + cCall.getId() + " in activeCalls");
            }
        }

        cCall.setObserver(new CallObserver(cCall, this));

        Debugger.w("CCM", "callStart: emerMode=" + audioMode + ", isEmer=" + call.isConnected() + ", isMO=" + cCall.isMobileOriginated() + ", ec=" + emergencyCall
                + ", cc=" + cCall);

        // the call becomes the emergency call if it is an emergency or we are in AMR mode
        if (call.isConnected() || audioMode == RealVoice.CallRole.AMR) {
            emergencyCall = cCall;

            // In AMR mode the role stays AMR so the burst path continues. Otherwise a conference
            // call makes this side INITIATOR and any other call makes it RECEIVER.
            if (audioMode != RealVoice.CallRole.AMR) {
                if (call.isConference()) {
                    audioMode = RealVoice.CallRole.INITIATOR;
                } else {
                    audioMode = RealVoice.CallRole.RECEIVER;
                }
            }
        }

        // The role and the per-call volume are pushed on every call start, even when the role did
        // not change.
        audioModeNotifier.setCallRole(audioMode);
        audioModeNotifier.setVolume(cCall.getId());

        // An incoming call is counted and becomes current only when it is the sole active call, so
        // a second incoming call does not replace the current one.
        if (!cCall.isMobileOriginated()) {
            mtCallCount++;
            if (activeCalls.size() == 1) {
                setCurrentCall(cCall);
            }
            // For an incoming call that is not yet active, call type 1 mutes audio. Otherwise, in
            // AMR or AMR_DELIVERED the recorder is attached to this call id, and in any other role
            // setVolumeIndex is applied for the call id.
            if (!cCall.isActive()) {
                if (cCall.getCallType() == 1) {
                    audioModeNotifier.setMuted(true);
                } else {// check to see if we are an initiator of an emergency AMR capture
                    if (audioMode == RealVoice.CallRole.AMR || audioMode == RealVoice.CallRole.AMR_DELIVERED) {
                        Debugger.i("CCM", "callStart: AMR emergency: " + emergencyCall + ", " + audioMode + ", " + cCall.getId());
                        audioModeNotifier.startEmergency(cCall.getId(), emergencyVoice);
                    } else {
                        audioModeNotifier.setVolumeIndex(cCall.getId());
                    }
                }
            } else {
                Debugger.i("CCM", "This is a re-invite call. Don't ring");
            }
        } else { /* MO Call */
            // An outgoing call always becomes current. If PTT is already held, the floor is
            // requested at once, so a press made before the call came up still asks for the floor.
            moCallCount++;
            setCurrentCall(cCall);
            /* If pressed, then just ask for floor */
            if (floorControl.getState() == PttStateMachine.PttState.PRESSED) {
                Debugger.i("CCM", "callStart MO floorRequest");
                floorControl.markFloorRequested();
                cCall.requestFloor();
            }
        }

        // Call Notification
        Participant vcard = call.getParticipant();
        // The notification shows the participant's name when the core supplies a participant, and
        // null otherwise.
        service.getServiceNotification().startPttCall(call.getNumber(), call.getCallId(),
                (vcard != null) ? vcard.name : null);

        return cCall;
    }

    void onCallStateChange(SortableEntry cCall, int state) {
        Debugger.i("CCM", "stateChange: " + audioMode + ", " + emergencyCall + ", " + emergencyVoice + ", " + state);
        // Only acts in AMR mode for the emergency call while a recorder exists. Every other state
        // change is ignored here.
        if (audioMode == RealVoice.CallRole.AMR) {
            // deliver the recorded emergency audio once the call reaches state 3
            if (emergencyCall == cCall && emergencyVoice != null && state == 3) {
                Debugger.i("CCM", "Request floor to deliver emergency burst");
                cCall.requestFloor();
            }
        }
    }

    void onCallUpdate(SortableEntry cCall) {
        Participant vcard = cCall.getParticipant();
        service.getServiceNotification().updatePttCall(cCall.getSubtype(), (vcard != null) ? vcard.name : null);
    }

    /**
     * Accepts a null call. In that case only the counter, unmute and audio reset or finish run,
     * and no end notification is posted.
     */
    void onCallEnded(SortableEntry cCall, int reason) {
        Debugger.i("CCM", "callEnded: " + audioMode);

        // Only reasons 0 to 17 are counted. Any other value, including 22 and 23, leaves the
        // counters unchanged.
        if (reason >= 0 && reason <= 17) {
            callEndCounts[reason]++;
        }

        if (cCall != null) {
            synchronized (activeCalls) {
                if (activeCalls.contains(cCall)) {
                    activeCalls.remove(cCall);
                } else {
                    Debugger.w("CCM", "Did not have call index=" + cCall.getId() + " in active calls");
                }
            }

            // Clearing currentCall stops later floor events for this call from reaching
            // floorControl.
            if (currentCall == cCall) {
                currentCall = null;
            }

            if (emergencyCall == cCall) {
                emergencyCall = null;
            }

            // The INITIATOR, RECEIVER and AMR_DELIVERED roles end with the call. AMR is left in
            // place so the recording path stays alive past this call's end.
            if (audioMode != RealVoice.CallRole.NONE && audioMode != RealVoice.CallRole.AMR) {
                this.audioModeNotifier.setCallRole(RealVoice.CallRole.NONE);
                audioMode = RealVoice.CallRole.NONE;
            }
            floorControl.onCallEnded(cCall.getCallControl());
        }
        // Unmutes on every end, undoing the mute set for incoming calls of type 1.
        audioModeNotifier.setMuted(false);

        // Reasons 0, 12, 13 and 17 reset the audio controller. Reasons 1, 3 to 11, 14, 22 and 23
        // finish it. Any other reason, such as 2, 15 or 16, does neither. For example, reason 22
        // is not counted above but still finishes audio.
        switch (reason) {
        case 0:
        case 12:
        case 13:
        case 17:
            audioModeNotifier.reset();
            break;

        case 1:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
        case 8:
        case 9:
        case 10:
        case 11:
        case 14:
        case 22:
        case 23:
            audioModeNotifier.finish();
            break;
        }

        if (cCall != null) {
            service.getServiceNotification().endPttCall();
        }
    }

    /**
     * Gives each entry the reason as its state and drops it, looping over a copy so removal does
     * not disturb the loop. Unlike onCallEnded, it leaves emergencyCall, audioMode, floorControl
     * and the notifications as they are.
     */
    void endAllCalls(int reason) {
        /*
         * Set the state for all the calls locally and remove them from the active calls
         */
        synchronized (activeCalls) {
            if (!activeCalls.isEmpty()) {
                for (SortableEntry call : new ArrayList<>(activeCalls)) {
                    call.setState(reason);
                    activeCalls.remove(call);
                }
            }
        }

        currentCall = null;
    }

    void releaseCurrentFloor() {
        if (currentCall != null) {
            currentCall.releaseFloor();
        }
    }

    void onFloorDeny(SortableEntry cCall) {
        Debugger.i("CCM", "floorDeny call=" + cCall.getId());

        // A deny for a call other than the current one is only logged.
        if (cCall == currentCall) {
            floorControl.onFloorDenied();
        }
    }

    void onFloorGrant(SortableEntry cCall) {
        Debugger.i("CCM", "floorGrant call=" + cCall.getId());

        // Only a grant on the current call advances the state machine and moves duty mode from 0
        // to 1. The notification shows subtype 2 for a grant on any call.
        if (cCall == currentCall) {
            floorControl.onFloorGranted();
            if (service.getDutyMode() == 0) {
                service.setDutyMode(1);
            }
        }
        service.getServiceNotification().updatePttCall(2, null);
    }

    void onFloorIdle(SortableEntry cCall) {
        Debugger.w("CCM", "FloorIdle");

        // Idle on any call still updates the notification and tries the burst, even when that call
        // is not current.
        if (cCall == currentCall) {
            floorControl.onFloorIdle();
        }
        service.getServiceNotification().updatePttCall(0, null);
        // send queued mic audio if emergency.
        sendAmrEmergencyCallAudio();
    }

    void onFloorRevoke(SortableEntry cCall) {
        Debugger.i("CCM", "floorRevoke");
        if (cCall == currentCall) {
            floorControl.onFloorRevoked();
        }
        service.getServiceNotification().updatePttCall(0, null);
        // A floor revoke cancels the AMR emergency, whichever call it came from, but leaves a
        // normal emergency call in place.
        if (audioMode != RealVoice.CallRole.INITIATOR && audioMode != RealVoice.CallRole.RECEIVER) {
            cancelAmrEmergencyCall();
        }
    }

    /**
     * Someone else has permission to talk.
     * 
     * @param cCall
     * @param vcard
     * @param fromEmergency
     */
    void onFloorTaken(SortableEntry cCall, Participant vcard, boolean fromEmergency) {
        Debugger.i("CCM", "floorTaken");

        // The notification with subtype 3 carries the talker's name when the participant is known.
        if (cCall == currentCall) {
            floorControl.onFloorLost();
        }
        service.getServiceNotification().updatePttCall(3, (vcard != null) ? vcard.name : null);
    }

    /**
     * Clears only the role. emergencyCall and any recorder are left for the caller to handle.
     */
    void resetEmergencyMode() {
        audioMode = RealVoice.CallRole.NONE;
        audioModeNotifier.setCallRole(audioMode);
    }

    /**
     * @return an array of statistics for logging
     */
    public String[][] getCallStats() {
        // Builds 22 rows: a title, the MO and MT counts, a heading, then reasons 0 to 17 in rows 4
        // to 21. The title and heading rows have a null value.
        final String[][] results = new String[22][2];

        results[0][0] = "Call Stats";
        results[0][1] = null;

        results[1][0] = "MO Calls";
        results[1][1] = Integer.toString(moCallCount);

        results[2][0] = "MT Calls";
        results[2][1] = Integer.toString(mtCallCount);

        results[3][0] = "Call End Reasons";
        results[3][1] = null;

        for (int i = 0; i <= 17; i++) {
            results[4 + i][0] = CallEndReason.getName(i);
            results[4 + i][1] = Integer.toString(callEndCounts[i]);
        }

        return results;
    }

    /**
     * Releases the floor of the current call when the Bluetooth device disconnects while PTT is
     * pressed.
     */
    void onBluetoothDisconnected() {
        if (currentCall != null) {
            // Acts only when the current call is in state 3 and PTT is held. The state machine
            // then sees a release, the call releases its floor, and setTone is applied for the
            // call id.
            if (currentCall.getState() == 3) {
                if (floorControl != null && floorControl.getState() == PttStateMachine.PttState.PRESSED) {
                    Debugger.i("CCM", "bluetoothDeviceDisconnected: releaseFloor");
                    floorControl.onPttReleased();
                    currentCall.releaseFloor();
                    audioModeNotifier.setTone(currentCall.getId());
                }
            }
        }
    }

    /**
     * Starts the configured default call.
     */
    public void startDefaultCall() {
        // A configured default callee is used if it still exists as a group or as a contact.
        List.Entry mEntry = service.getDefaultCallee();
        Debugger.s("CCM", "startDefaultCall: " + ((mEntry == null) ? "null" : mEntry.getFullyQualifiedName()));
        boolean resetAudioMedia = false;
        if (mEntry != null) {
            if (mEntry instanceof GroupList.Entry && service.groupExists(mEntry.id, mEntry.getFullyQualifiedName())) {
                startGroupCall((GroupList.Entry) mEntry, false);
            } else if (mEntry instanceof ContactList.Entry && service.contactExists(mEntry.id, mEntry.getFullyQualifiedName())) {
                startListCall(0, mEntry);
            }
            // resetAudioMedia turns true for any non-null callee, even one that no longer exists,
            // and that skips the selector fallback below.
            resetAudioMedia = true;
        }

        // With no default callee and the emergency device active, the group at the selector index
        // minus one is started. For example, selector index 1 maps to list entry 0.
        if (!resetAudioMedia && service.isEmergencyDeviceActive()) {
            GroupList lList = (GroupList) service.listStore.getList(1);
            GroupList.Entry gEntry = null;

            if (lList != null) {
                // retrieve the last group selected from the radio selector
                gEntry = lList.getEntry(service.getGroupIndex() - 1);
            }
            Debugger.s("CCM", "startDefaultCall CS: " + ((gEntry == null) ? "null" : gEntry.getFullyQualifiedName()));
            // start the group call.
            if (gEntry != null) {
                service.getCallManager().startGroupCall(gEntry, false);
            }
        }
    }

    void onFlipClosed() {
        // Refreshes the notification of every active call when the flip closes.
        if (activeCalls.size() > 0) {
            Debugger.i("CCM", "flip closed. send notification to active calls");
            notifyActiveCalls();
        }
    }

    /**
     * Updates all the active calls residing in the service notification bar.
     */
    private void notifyActiveCalls() {
        // Each call's notification is updated while the list lock is held, so calls cannot be
        // added or removed in the middle of the loop.
        synchronized (activeCalls) {
            for (int i = 0; i < activeCalls.size(); i++) {
                SortableEntry cCall = activeCalls.get(i);
                Participant vcard = cCall.getParticipant();
                service.getServiceNotification().updatePttCall(cCall.getSubtype(), (vcard != null) ? vcard.name : null);
            }
        }
    }

    /**
     * Does nothing if a recorder already exists. Otherwise it resets the PTT press time, creates
     * the recorder, routes its events to voiceListener, and attaches it under id 0 because no call
     * exists yet. It then calls getCodec(0) and arms the recording timeout.
     */
    private void startRecordingEmergencyVoice() {
        Debugger.i("CCM", "startRecordingEmergencyVoiceBurst: " + emergencyVoice);
        if (emergencyVoice == null) {
            voiceListener.releaseFloorAfterVoice();

            emergencyVoice = new EmergencyVoice(audioModeNotifier, emergencyHandler);
            emergencyVoice.registerListener(voiceListener);

            audioModeNotifier.startEmergency(0, emergencyVoice);
            audioModeNotifier.getCodec(0);

            recordTimer.scheduleRecordTimeout();
        }
    }

    /**
     * Undoes recording in this order: press time reset, getBitrate(0), floor release on the
     * emergency call, recorder detached from id 0, recorder quit, and role reset to NONE. With no
     * recorder present, it only resets state.
     */
    private void cleanupEmergencyVoice() {
        Debugger.i("CCM", "cleanupEmergencyVoiceBurst");
        voiceListener.releaseFloorAfterVoice();

        audioModeNotifier.getBitrate(0);

        if (emergencyCall != null) {
            emergencyCall.releaseFloor();
        }

        audioModeNotifier.startEmergency(0, (EmergencyVoice) null);

        if (emergencyVoice != null) {
            emergencyVoice.quit();
            emergencyVoice = null;
        }
        audioMode = RealVoice.CallRole.NONE;
        audioModeNotifier.setCallRole(RealVoice.CallRole.NONE);

        if (callListener != null) {
            callListener.notifyBurstComplete(emergencyCall);
        }
    }

    public boolean isEmergencyCallActive() {
        Debugger.i("CCM", "isEmergencyCallActive: " + audioMode);
        // True in every role except NONE, including AMR and AMR_DELIVERED.
        return audioMode != RealVoice.CallRole.NONE;
    }

    public RealVoice.CallRole getAudioMode() {
        return audioMode;
    }

    private boolean hasEmergencyCallConfig() {
        final Configuration config = service.getConfiguration2();
        // The name lookup is not consulted here, because null is passed as the group name.
        return config != null
                && config.emergencyCall != null
                && config.emergencyCall.groupId != null
                && config.emergencyCall.groupId.use >= 0
                && service.groupExists(config.emergencyCall.groupId.use, null);
    }

    /**
     * A press arms a hold timer instead of acting at once: holdTimeCancel while an emergency is
     * active, holdTimeStart otherwise. holdTimeStart applies when a valid config exists, or when
     * the first active call is a group call and an emergency config is present. If the timer
     * expires before cancelEmergencyTimer runs, onEmergencyActionFired takes over.
     */
    void onEmergencyButtonPress() {
        Debugger.i("CCM", "Emergency button press");
        if (!started) {
            return;
        }

        boolean haveCall;
        boolean emergencyAvailable;
        synchronized (activeCalls) {
            haveCall = activeCalls != null && activeCalls.size() > 0 && activeCalls.get(0) != null;
            emergencyAvailable = haveCall
                    && activeCalls.get(0).isGroupCall();
        }
        if (isEmergencyCallActive()) {
            int time = service.getConfiguration2().emergencyCall.holdTimeCancel.use;
            emergencyHandler.scheduleTimer(emergencyTimeoutListener, time);
        } else if (hasEmergencyCallConfig() || (emergencyAvailable && getConfiguration() != null
                && getConfiguration().emergencyCall != null)) {
            int time = service.getConfiguration2().emergencyCall.holdTimeStart.use;
            emergencyHandler.scheduleTimer(emergencyTimeoutListener, time);
        } else {
            Debugger.i("CCM", "Skip emergencyButtonPress: " + haveCall + ", " + emergencyAvailable);
        }
    }

    void cancelEmergencyTimer() {
        Debugger.i("CCM", "cancel emergency timer");
        if (!started) {
            return;
        }

        emergencyHandler.cancelTimer(emergencyTimeoutListener);
    }

    /**
     * Acts according to the role. RECEIVER escalates the existing emergency call to INITIATOR and
     * takes it off hold. An initiator cancels. Any other active role acknowledges. With no active
     * emergency, a new emergency call is started.
     */
    void onEmergencyActionFired() {
        Debugger.i("CCM", "Emergency action fired");
        if (!started) {
            return;
        }

        if (isEmergencyCallActive()) {
            if (emergencyCall != null) {
                if (getAudioMode() == RealVoice.CallRole.RECEIVER) {
                    Debugger.w("CCM", "Escalate me into existing emergency");
                    emergencyCall.escalateToEmergency();
                    audioMode = RealVoice.CallRole.INITIATOR;

                    Call callControl = emergencyCall.getCallControl();
                    if (callControl != null) {
                        callControl.unhold();
                    }
                    audioModeNotifier.setCallRole(audioMode);
                } else if (emergencyCall.isEmergencyInitiator()) {
                    Debugger.w("CCM", "Cancel emergency");
                    cancelEmergencyCall();
                } else {
                    // acknowledge the call by pressing emergency
                    Debugger.w("CCM", "Acknowledge emergency");
                    acknowledgeEmergency();
                }

            } else {
                Debugger.e("CCM", "Emergency call active but no emergency call");
            }
        } else {
            startEmergencyCall();
        }
    }

    Class<?> getCurrentCallClass() {
        return (callListener != null) ? callListener.getUiCallClass() : null;
    }

    SortableEntry getEmergencyCall() {
        return emergencyCall;
    }

    /**
     * Fires once after the delay of 30000 given to scheduleTimer. On expiry it calls
     * getBitrate(0), the same call cleanupEmergencyVoice makes when it stops recording.
     */
    private final class EmergencyRecordTimer extends TimerScheduler.TimerCallback {

        public void scheduleRecordTimeout() {
            emergencyHandler.scheduleTimer(this, 30000L);
        }

        @Override
        public void expired() {
            Debugger.i("CCM", "emergency record timer expired");
            audioModeNotifier.getBitrate(0);
        }
    }
    
    /**
     * One hold timer serves both press cases. On expiry, onEmergencyActionFired checks started and
     * the role as they stand at that moment.
     */
    private final TimerScheduler.TimerCallback emergencyTimeoutListener = new TimerScheduler.TimerCallback() {

        @Override
        public void expired() {
            Debugger.i("CCM", "emergencyCallPressTimeout: active=" + isEmergencyCallActive());
            onEmergencyActionFired();
        }
    };

    /**
     * Receives recorder events. A record error is only logged, so the AMR role stays after an
     * error.
     */
    private final class EmergencyVoiceListener implements EmergencyVoice.Listener {

        @Override
        public void voiceRecordError(int errorCode) {
            Debugger.w("CCM", "voiceRecordError: " + errorCode);
        }

        @Override
        public void voiceRecordComplete() {
            Debugger.i("CCM", "voiceRecordComplete");
            callListener.notifyRecordComplete();
            // the recording goes to the emergency group: onCallStart adopts the call in the AMR role
            startEmergencyCall();
        }

        @Override
        public void voiceDeliveryComplete() {

            Debugger.i("CCM", "Emergency voice delivery complete. Release floor");
            // free the floor
            if (emergencyCall != null) {
                emergencyCall.releaseFloor();
                if (emergencyVoice != null) {
                    emergencyVoice.quit();
                    audioModeNotifier.startEmergency(emergencyCall.getId(), (EmergencyVoice) null);
                    emergencyVoice = null;
                }
            }

            audioMode = RealVoice.CallRole.AMR_DELIVERED;
            audioModeNotifier.setCallRole(audioMode);
            callListener.notifyBurstComplete(emergencyCall);
        }

        /**
         * Only resets the PTT press time on floorControl.
         */
        public void releaseFloorAfterVoice() {
            floorControl.resetPressTime();
        }
    }

    void onReset() {
    }
    
    public void resumeService() {
        // Only asks the service to check recording storage.
        service.checkRecordingStorage();
    }
}
