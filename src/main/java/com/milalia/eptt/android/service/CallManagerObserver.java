/*
 * Bridges core call-manager events to CoreService, to CallManager2 and to the registered
 * CallEventListener objects. Each callback first updates service state, such as the server-error
 * flag, audio, ringtone, recording and call state, then fans out to listeners through a snapshot
 * of the list taken under its lock. With no listener registered, a new call may instead launch the
 * activity class named by the uiCallClass meta-data, and emergency recording events are kept as
 * pending flags that the next addListener replays. countCalls decides whether an incoming PTT call
 * may proceed from DND settings, the phone's call state and the configured call priority.
 */
package com.milalia.eptt.android.service;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;

import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

import java.util.ArrayList;

class CallManagerObserver implements com.milalia.eptt.core.client.CallManager.Listener {
    /**
     * Every add and remove holds this list's monitor, and the pending flags are set and replayed
     * under the same lock, so an event raised while no listener exists is flagged rather than
     * lost.
     */
    private final ArrayList<CallEventListener> listeners = new ArrayList<>(1);
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CoreService coreService;
    private CallManager2 callStateHelper;

    /**
     * Each flag is set by the matching notify method when no listener is registered, and cleared
     * when addListener replays it; each later notify stage also clears the previous stage's flag.
     */
    private boolean amrRecordStartPending = false;
    private boolean amrRecordCompletePending = false;
    private boolean amrDeliveryStartPending = false;
    private boolean amrBurstCompletePending = false;
    /**
     * Stays null when the meta-data is absent or names a class that cannot be loaded; then
     * onCallCreated never launches an activity.
     */
    private Class<?> uiCallClass = null;

//Constructor
////////////////////////////////////////////////////////////////////////////////////////////////////

    CallManagerObserver(CoreService coreService, CallManager2 callStateHelper) {
        this.coreService = coreService;
        this.callStateHelper = callStateHelper;

        // uiCallClass
        String uiCallClassName = coreService.getMetaDataString("uiCallClass");
        if (uiCallClassName != null) {
            try {
                // A ClassNotFoundException is swallowed so construction still succeeds; the null
                // check below logs the outcome.
                uiCallClass = Class.forName(uiCallClassName);
            } catch (ClassNotFoundException e) {
            }
        }

        if (uiCallClass == null) {
            Debugger.e("CMO", "uiCallClass not specified or class not found");
        }
    }

//Modifiers
////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean addListener(CallEventListener listener) {
        synchronized (listeners) {
            // Registering the same listener twice is an error rather than a no-op, so callers
            // unsure of the state should check hasListener first.
            if (listeners.contains(listener)) {
                throw new IllegalArgumentException("duplicate listener");
            }

            try {
                listeners.add(listener);
            }
            catch (Exception e) {
            }

            // Process any pending emergency events
            if (amrRecordStartPending) {
                // The replay reaches only the listener being added, in stage order: start,
                // complete, delivery, burst. Each flag is cleared before its callback, so a second
                // listener added later gets no replay.
                Debugger.i("CMO", "process amrEmergencyRecordStartPending");
                amrRecordStartPending = false;
                listener.onAmrRecordStart();
            }

            if (amrRecordCompletePending) {
                Debugger.i("CMO", "process amrEmergencyRecordCompletePending");
                amrRecordCompletePending = false;
                listener.onRecordComplete(callStateHelper.getEmergencyCall());
            }

            if (amrDeliveryStartPending) {
                Debugger.i("CMO", "process amrEmergencyDeliveryStartPending");
                amrDeliveryStartPending = false;
                // The replay passes the emergency call currently held by callStateHelper, not the
                // SortableEntry that notifyDeliveryStart or notifyBurstComplete received.
                listener.onDeliveryStart(callStateHelper.getEmergencyCall());
            }

            if (amrBurstCompletePending) {
                Debugger.i("CMO", "process amrEmergencyBurstCompletePending");
                amrBurstCompletePending = false;
                listener.onBurstComplete(callStateHelper.getEmergencyCall());
            }

            // True only for the first listener: adding into an empty list gives size 1 and true,
            // while adding a second gives false.
            return listeners.size() == 1;
        }
    }

    /**
     * Throws for a listener that was never added; returns true once the last listener is gone,
     * e.g. removing the only listener returns true.
     */
    public boolean removeListener(CallEventListener listener) {
        synchronized (listeners) {
            if (!listeners.contains(listener)) {
                throw new IllegalArgumentException("no such listener: " + listener);
            }

            try {
                listeners.remove(listener);
            }
            catch (Exception e) {
            }
        }

        return listeners.isEmpty();
    }

//Accessors
////////////////////////////////////////////////////////////////////////////////////////////////////

    public boolean hasListener(CallEventListener listener) {
        return listeners.contains(listener);
    }

//Callbacks
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onStatus(int status) {}

    @Override
    public void onCallMessage(int callId, int error, String errorStr) {
        // Error 36 on a call whose CallManager2 state is 0 is dropped before the server-error flag
        // or any listener is touched, but only for the FloorRequest and FloorRelease messages.
        if (error == 36 && callStateHelper.getCallState(callId) == 0 && errorStr != null) {
            if (errorStr.equals("FloorRequest") || errorStr.equals("FloorRelease")) {
                Debugger.i("CMO", "Ignore " + errorStr + " error");
                return;
            }
        }

        // Codes 33, 35, 15, 16 and 49 clear the server-error flag and any other code sets it. For
        // example, error 36 with an errorStr other than the two floor messages marks a server
        // error.
        if (error == 33 || error == 35
                || error == 15 || error == 16
                || error == 49) {
            coreService.setServerError(false);
        }
        else {
            coreService.setServerError(true);
        }

        // Codes 35, 15 and 16 are in both lists, so they clear the error flag and also finish the
        // audio; 19 finishes the audio but sets the error flag.
        if (error == 19 || error == 35
                || error == 15 || error == 16) {
            RealVoice audio = coreService.getAudioManager();
            if (audio != null) {
                audio.finish();
            }
        }

        synchronized (listeners) {
            // Listeners are called on a snapshot array. A listener that adds or removes listeners
            // from inside its callback, which the reentrant lock allows on this thread, therefore
            // cannot break the iteration.
            CallEventListener[] copy = listeners.toArray(new CallEventListener[listeners.size()]);
            for (CallEventListener listener : copy) {
                listener.onError(callId, error, errorStr);
            }

            return;
        }
    }

    /**
     * Returns 0 to accept the incoming call, -10 when client-side DND rejects it and -11 when a
     * phone call or a nonzero service status takes priority. Trace: override false, no emergency,
     * feature key 18 on, ringer silent and activateDndInSilentMode set gives -10 before telephony
     * is consulted.
     */
    @Override
    public int countCalls(boolean override) {
        // Accept or reject incoming call
        boolean activateDnd = false;

        Configuration configuration = coreService.getConfiguration2();
        // As in onCallMessage, getAudioManager() may be null; then the ringer mode counts as
        // normal. Its state is compared with AudioManager ringer modes.
        RealVoice audioManager = coreService.getAudioManager();
        int audioState = audioManager != null ? audioManager.getState() : AudioManager.RINGER_MODE_NORMAL;
        boolean emergencyCallActive = callStateHelper.isEmergencyCallActive();

        Debugger.i("CMO", "acceptIncomingCall: override=" + override + ", emergencyCallActive=" + emergencyCallActive);

        // feature key 18: do not disturb
        if (coreService != null && coreService.getConfiguration2() != null &&
                coreService.getConfiguration2().featureKeys[18]
                ) {

            if (audioState == AudioManager.RINGER_MODE_VIBRATE) {
                if (configuration != null && configuration.activateDndInVibrateMode.use) {
                    activateDnd = true;
                    Debugger.i("CMO", "Ringer mode is vibrate and DndOnVibrate is enabled");
                }
            } else if (audioState == AudioManager.RINGER_MODE_SILENT) {
                if (configuration != null && configuration.activateDndInSilentMode.use) {
                    activateDnd = true;
                    Debugger.i("CMO", "Ringer mode is silent and DndOnSilent is enabled");
                }
            }
        }

        // DND can reject only when override is false.
        if (!override) {
            if (emergencyCallActive) {
                // An active emergency call ignores dnd mode
            } else if (activateDnd) {
                Debugger.i("CMO", "Client Side DnD is on");
                return -10;
            }
        }

        // Only check phone priority if none of these returned
        int callPriority = 3;
        // Without a configuration the priority stays 3, which rejects PTT while a phone call is
        // active.
        if (configuration != null) {
            callPriority = configuration.callPriority.use;
        }

        try {
            TelephonyManager telMgr = (TelephonyManager) coreService.getSystemService(Context.TELEPHONY_SERVICE);
            int remoteState = telMgr.getCallState();

            Debugger.i("CMO", "CallPriority = " + callPriority + ", " + remoteState);

            // If call active
            if (remoteState != TelephonyManager.CALL_STATE_IDLE) {
                // Recording is switched on before the priority decision and stays on for every
                // return from this branch, including the two that accept with 0.
                if (coreService.audioController != null) {
                    coreService.audioController.setRecording(true);
                }

                // Priority 1, override or an active emergency call ends the voice call through
                // TelecomManager.endCall. Any exception falls to the catch and then to the generic
                // status check below.
                if (override || emergencyCallActive
                        || callPriority == 1) {
                    Debugger.i("CMO", "We has priority. Ending voice call");

                    // endCall
                    ((TelecomManager) coreService.getSystemService(Context.TELECOM_SERVICE)).endCall();
                    return 0;
                } else {
                    // The user wants to keep a voice call instead of PTT

                    if (callPriority == 2 ||
                            callPriority == 3) {
                        Debugger.i("CMO", "Voice has priority. Rejecting PTT call");
                        return -11;
                    } else {
                        // Any priority value other than 1, 2 or 3, such as 0 or 4, accepts the PTT
                        // call and leaves the phone call running.
                        Debugger.i("CMO", "No preference. Accept PTT call. Leave voice call alone");
                        return 0;
                    }
                }
            }
        } catch (Exception e) {
            Debugger.e("CMO", "ERROR: could not connect to telephony subsystem");
            Debugger.e("CMO", "Exception object: " + e);
        }

        // Reached when the phone is idle or the telephony path threw. A nonzero CoreService status
        // then rejects with -11 and leaves recording on; an exception here is ignored and falls
        // through to acceptance.
        try {
            int remoteState = coreService.getStatus();

            Debugger.i("CMO", "Generic: CallPriority = " + callPriority + ", " + remoteState);

            if (remoteState != 0) {
                Debugger.i("CMO", "Generic: Voice has priority. Rejecting PTT call: " + remoteState);

                if (coreService.audioController != null) {
                    coreService.audioController.setRecording(true);
                }

                // Reject the PTT call
                return -11;
            }
        } catch (Exception e) {
        }

        // Only this final acceptance path switches recording off.
        if (coreService.audioController != null) {
            coreService.audioController.setRecording(false);
        }
        return 0;
    }

    /**
     * Registers the call with callStateHelper to get its entry. If listeners exist, each one
     * receives that entry and no activity is launched; otherwise the configuration decides whether
     * the call activity is brought up.
     */
    @Override
    public void onCallCreated(Call call) {
        Debugger.i("CMO", "callStart");

        // Always kill the ringtone even though may not have started it
        coreService.stopRingtonePlayer();

        SortableEntry onStartInfo = callStateHelper.onCallStart(call);

        boolean callUi;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                // Deliver the new call to all listeners
                Debugger.i("CMO", "Deliver call to " + listeners.size() + " listeners");
                CallEventListener[] copy = listeners.toArray(new CallEventListener[listeners.size()]);
                for (CallEventListener listener : copy) {
                    listener.onCallStart(onStartInfo);
                }
                callUi = false;
            } else {
                final Configuration configuration = coreService.getConfiguration2();

                // With no listeners, call type 1 always sets callUi; other call types depend on
                // the configuration and never launch the activity when it is null.
                if (call.getCallType() == 1) {
                    // Alerts need launches
                    callUi = true;
                } else {
                    // Launch an Activity to handle this call
                    if (configuration != null) {
                        if (call.isConnected()) {
                            // For a connected call, the wake-lock setting of the initiator profile
                            // applies when isEmergency() is true and that of the receiver profile
                            // otherwise; a call that is not connected uses
                            // foregroundAppOnIncomingCall.
                            callUi = call.isEmergency()? configuration.emergencyInitiatorSoundProfile.wakeLock.use: configuration.emergencyReceiverSoundProfile.wakeLock.use;
                        } else {
                            callUi = configuration.foregroundAppOnIncomingCall.use;
                        }
                    } else {
                        callUi = false;
                    }
                }

                Debugger.i("CMO", "call: " + uiCallClass + ", " + callUi);

                if (uiCallClass != null && callUi) {
                    Intent intent = new Intent(coreService, uiCallClass);
                    // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from a
                    // service context, not from an activity.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_FROM_BACKGROUND);
                    intent.setAction("com.milalia.eptt.android.PTT_CALL");
                    // The IS_EMERGENCY_CALL extra follows call.isConnected(), the same test that
                    // chose the emergency sound profiles above.
                    if (call.isConnected()) {
                        intent.putExtra("com.milalia.eptt.android.IS_EMERGENCY_CALL", true);
                    }
                    coreService.startActivity(intent);
                }
            }
        }

        // a call that starts in state 3 reports that state right away
        if (call.getDuration() == 3) {
            callStateHelper.onCallStateChange(onStartInfo, 3);
        }
    }

    /**
     * The first argument goes to callStateHelper.onCallEnded as its second argument, with no call
     * entry, and to each listener as the cancel reason; the second argument is passed through as
     * the ear flag.
     */
    @Override
    public void onMuteUpdate(int callId, boolean onFloor) {
        Debugger.i("CMO", "callCanceled, reason=" + callId + ", ear=" + onFloor);

        callStateHelper.onCallEnded(null, callId);

        synchronized (listeners) {

            CallEventListener[] clistener = listeners.toArray(new CallEventListener[listeners.size()]);
            for (CallEventListener listener : clistener) {
                listener.onCallCanceled(callId, onFloor);
            }
        }
    }

    /*
     * Notifies the listeners that the emergency recording started, or marks
     * it pending when there are no listeners.
     */
    public void notifyRecordStart() {
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                CallEventListener[] clistener = listeners.toArray(new CallEventListener[listeners.size()]);
                for (CallEventListener listener : clistener) {
                    listener.onAmrRecordStart();
                }
            } else {
                Debugger.i("CMO", "amrEmergencyRecordStart pending");
                amrRecordStartPending = true;
            }
        }
    }

    /*
     * Notifies the listeners that the emergency recording completed, or marks
     * it pending when there are no listeners.
     */
    void notifyRecordComplete() {
        // Clears the pending start first. For example, if start and complete both arrive with no
        // listener, only the complete flag remains and addListener replays onRecordComplete alone.
        amrRecordStartPending = false;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                CallEventListener[] clistener = listeners.toArray(new CallEventListener[listeners.size()]);
                for (CallEventListener listener : clistener) {
                    listener.onRecordComplete(callStateHelper.getEmergencyCall());
                }
            } else {
                Debugger.i("CMO", "amrEmergencyRecordCompletePending pending");
                amrRecordCompletePending = true;
            }
        }
    }

    /*
     * Notifies the listeners that delivery started, or marks it pending when
     * there are no listeners.
     */
    void notifyDeliveryStart(SortableEntry info) {
        // Same pattern one stage on: a pending completion is dropped once delivery starts.
        amrRecordCompletePending = false;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                CallEventListener[] clistener = listeners.toArray(new CallEventListener[listeners.size()]);
                for (CallEventListener listener : clistener) {
                    listener.onDeliveryStart(info);
                }
            } else {
                amrDeliveryStartPending = true;
            }
        }
    }

    /*
     * Notifies the listeners that the burst completed, or marks it pending
     * when there are no listeners.
     */
    void notifyBurstComplete(SortableEntry info) {
        // When start, complete, delivery and burst all arrive with no listener, this chain leaves
        // only the burst flag set for replay.
        amrDeliveryStartPending = false;
        synchronized (listeners) {
            if (!listeners.isEmpty()) {
                CallEventListener[] clistener = listeners.toArray(new CallEventListener[listeners.size()]);
                for (CallEventListener listener : clistener) {
                    listener.onBurstComplete(info);
                }
            } else {
                amrBurstCompletePending = true;
            }
        }
    }

//Utilities
////////////////////////////////////////////////////////////////////////////////////////////////////

    Class<?> getUiCallClass() {
        // Null when the meta-data class could not be loaded.
        return uiCallClass;
    }
}
