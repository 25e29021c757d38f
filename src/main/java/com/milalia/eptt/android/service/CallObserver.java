/*
 * Relays the core callbacks of one call to CallManager2 and then to an optional CallStateListener,
 * logging each one. The callback names differ from what they forward: onCallError ends the call,
 * onCallEnded reports a floor grant, onHoldChanged a floor deny, onMuteChanged floor idle,
 * onAnswered a floor revoke, onReconnecting an emergency call and onDisconnected an emergency
 * cancel. The call entry is fixed at construction, while the listener can be replaced at any time.
 */
package com.milalia.eptt.android.service;

import android.os.Handler;
import android.os.Looper;

import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;
import com.milalia.eptt.jcommon.Debugger;

class CallObserver implements Call.CallListener {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    private SortableEntry call;
    private CallManager2 serviceHelper;
    /**
     * May stay null; every callback checks it before use.
     */
    private CallStateListener listener = null;

    public CallObserver(SortableEntry call, CallManager2 serviceHelper) {
        this.call = call;
        this.serviceHelper = serviceHelper;
    }

//Modifiers
////////////////////////////////////////////////////////////////////////////////////////////////////

    public void setListener(CallStateListener listener) {
        this.listener = listener;
    }

//Accessors
////////////////////////////////////////////////////////////////////////////////////////////////////

    CallStateListener getListener() {
        return listener;
    }

//Callbacks
////////////////////////////////////////////////////////////////////////////////////////////////////

    @Override
    public void onCallState(int state) {
        Debugger.i("CallO", "callStateChange: " + state);

        // CallManager2 is updated before the listener is told, the order that most callbacks here
        // follow.
        serviceHelper.onCallStateChange(call, state);

        if (listener != null) {
            listener.onCallStateChange(state);
        }
    }

    @Override
    public void onRinging() {
        Debugger.i("CallO", "callUpdate");

        // Unlike the other callbacks, this one informs the listener before CallManager2.
        if (listener != null) {
            listener.onCallUpdate();
        }

        serviceHelper.onCallUpdate(call);
    }

    @Override
    public void onCallError(int reason) {
        Debugger.i("CallO", "callEnded, reason=" + reason);

        serviceHelper.onCallEnded(call, reason);

        if (listener != null) {
            listener.onCallEnded(reason);
        }

        // The service resumes only after both CallManager2 and the listener have handled the end.
        serviceHelper.resumeService();
    }

    @Override
    public void onHoldChanged() {
        Debugger.i("CallO", "floorDeny");

        serviceHelper.onFloorDeny(call);

        if (listener != null) {
            listener.onFloorDeny();
        }
    }

    @Override
    public void onCallEnded(int reason) {
        Debugger.i("CallO", "floorGrant");

        serviceHelper.onFloorGrant(call);

        if (listener != null) {
            listener.onFloorGrant(reason);
        }
    }

    @Override
    public void onMuteChanged() {
        Debugger.i("CallO", "floorIdle");

        serviceHelper.onFloorIdle(call);

        if (listener != null) {
            listener.onFloorIdle();
        }
    }

    @Override
    public void onAnswered() {
        Debugger.i("CallO", "floorRevoke");

        serviceHelper.onFloorRevoke(call);

        if (listener != null) {
            listener.onFloorRevoke();
        }
    }

    @Override
    public void onParticipantChanged(Participant participant, boolean taken) {
        Debugger.i("CallO", "floorTaken");

        // Floor-taken events about the local user are dropped. A positive userId is matched
        // against configuration.userId, and a userId of 0 or less falls back to comparing the
        // participant name with configuration.username; e.g. userId 7 with configured userId 7 is
        // ignored.
        Configuration configuration = serviceHelper.getConfiguration();

        // Ignore if this is for me
        if (configuration != null && participant != null
                && ((participant.userId > 0 && participant.userId == configuration.userId)
                ||
                (participant.userId <= 0 && configuration.username != null && participant.name.equals(configuration.username)))
                ) {
            Debugger.i("CallO", "floorTaken for myself");
        }
        else {
            serviceHelper.onFloorTaken(call, participant, taken);

            if (listener != null) {
                listener.onFloorTaken(participant, taken);
            }
        }
    }

    @Override
    public void onLocationUpdate(int status, LocationInfo info) {
        // Location updates bypass CallManager2 and reach only the listener.
        if (listener != null) {
            listener.onFloorRequestLocation(status, info);
        }
    }

    @Override
    public void onReconnecting() {
        serviceHelper.onReset();

        if (listener != null) {
            listener.onEmergencyCall();
        }
    }

    @Override
    public void onDisconnected() {
        Debugger.i("CallO", "emergencyCancel");

        serviceHelper.resetEmergencyMode();

        if (listener != null) {
            listener.onEmergencyCancel();
        }
    }
}
