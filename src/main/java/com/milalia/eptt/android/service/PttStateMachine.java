/*
 * Turns PTT key presses and releases into floor requests and releases on the selected call, using
 * a Handler so that a quick release-then-press or press-then-release cancels out. Message 1 runs
 * requestFloor and message 2 runs releaseFloor; a forced press waits 50 ms and a forced release
 * 500 ms. When configuration.pttToggle is on, one release only locks the button and the next
 * release unlocks it, and floor revoke or idle events advance the same lock. The onFloor methods
 * keep hasFloor and floorRequested current, and FloorCallback hears when the button state resets.
 */
package com.milalia.eptt.android.service;

import android.Manifest;
import android.os.Handler;
import android.os.Message;

import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.client.CallManager;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.jcommon.Debugger;

class PttStateMachine {
    public enum PttState {PRESSED, RELEASED}

    private PttState state = PttState.RELEASED;

    private CoreService coreService = null;
    private CallManager callManager;
    private RealVoice audio;
    private boolean toggleLocked = false;
    private FloorCallback callback = null;
    private long lastPressTime;
    /**
     * The Handler's no-argument constructor binds it to the Looper of the thread that creates this
     * machine, so that thread needs a Looper and all floor work runs on it.
     */
    private final PttHandler handler = new PttHandler(this);
    /**
     * Set by the latest pressPttDebounced call; requestFloor consults callback.canRequestFloor
     * only when it is true.
     */
    private boolean debounced = true;

    private boolean hasFloor = false;
    private boolean floorRequested = false;
    /**
     * -1 means no call is selected; the audio calls in the onFloor methods are skipped for it.
     */
    private int callId = -1;

    public PttStateMachine(CoreService coreService, CallManager callManager, RealVoice audio) {
        this.coreService = coreService;
        this.callManager = callManager;
        this.audio = audio;
    }

    public void setCallback(FloorCallback callback) {
        this.callback = callback;
    }

    public PttState getState() {
        return state;
    }

    boolean isToggleLocked() {
        return toggleLocked;
    }

    /**
     * Acts only when the ended call is the same object that callManager returns for callId.
     * Pending press and release messages are dropped so neither fires for a finished call; in
     * toggle mode a held button is forced back to RELEASED and the callback, which must have been
     * set, is notified.
     */
    public void onCallEnded(Call call) {
        // keep track of call ends so toggle cleanups can happen
        Call selectedCall = callManager.getCall(callId);
        if (call != null && call == selectedCall) {
            Debugger.i("PTTBSM", "selected call ended");

            Configuration configuration = coreService.getConfiguration2();
            boolean pttToggle = (configuration != null) ? configuration.pttToggle.use : false;

            // remove any pending press and release messages
            handler.removeMessages(1);
            handler.removeMessages(2);

            // handle button state
            if (pttToggle && state == PttState.PRESSED) {
                hasFloor = false;
                floorRequested = false;
                toggleLocked = false;
                state = PttState.RELEASED;
                callback.onFloorStateChanged();
            }
        }
    }

    public void setCallId(int cId) {
        this.callId = cId;
    }

    public void markFloorRequested() {
        floorRequested = true;
    }

    public void onFloorGranted() {
        hasFloor = true;
        floorRequested = false;
    }

    public void onFloorLost() {
        hasFloor = false;
    }

    public void onFloorDenied() {
        hasFloor = false;
        if (callId >= 0) {
            audio.setChannel(callId);
        }
    }

    /**
     * In toggle mode with the button held, an unlocked button becomes locked and a locked one is
     * unlocked, released and reported. For example, a press followed by two revokes returns the
     * state to RELEASED.
     */
    public void onFloorRevoked() {
        hasFloor = false;
        floorRequested = false;
        if (callId >= 0) {
            audio.setAudioMode(callId);
        }

        // handle button state
        Configuration configuration = coreService.getConfiguration2();
        boolean pttToggle = (configuration != null) ? configuration.pttToggle.use : false;
        if (pttToggle && state == PttState.PRESSED) {
            if (toggleLocked) {
                toggleLocked = false;
                state = PttState.RELEASED;
                Debugger.i("PTTBSM", "unlock change detected");
                callback.onFloorStateChanged();
            }
            else {
                toggleLocked = true;
            }
        }
    }

    /**
     * Same toggle handling as onFloorRevoked; only the audio call differs.
     */
    public void onFloorIdle() {
        hasFloor = false;
        floorRequested = false;
        if (callId >= 0) {
            audio.setTone(callId);
        }

        // handle button state
        Configuration configuration = coreService.getConfiguration2();
        boolean pttToggle = (configuration != null) ? configuration.pttToggle.use : false;
        if (pttToggle && state == PttState.PRESSED) {
            if (toggleLocked) {
                toggleLocked = false;
                state = PttState.RELEASED;
                Debugger.i("PTTBSM", "unlock change detected");
                callback.onFloorStateChanged();
            }
            else {
                toggleLocked = true;
            }
        }
    }

    public void onPttPressed() {
        pressPtt(true);
    }

    public void pressPtt(boolean force) {
       pressPttDebounced(force, true);
    }

    /**
     * The force flag picks the delay, though the log labels it debounce. lastPressTime keeps the
     * first press time until a release or resetPressTime sets it back to 0. Only a change to
     * PRESSED acts: a pending release is cancelled so the floor is kept; otherwise a request is
     * queued, 50 ms later when forced, and RECORD_AUDIO is requested.
     */
    public void pressPttDebounced(boolean force, boolean debounced) {
        boolean change = state != PttState.PRESSED;
        if (lastPressTime <= 0) {
            lastPressTime = System.currentTimeMillis();
        }
        Debugger.i("PTTBSM", "PTT key pressed"
                + " debounce=" + force
                + ", change=" + change
                + ", " + lastPressTime
        );

        if (change) {
            Debugger.i("PTTBSM", "change detected");
            state = PttState.PRESSED;
            this.debounced = debounced;
            if (handler.hasMessages(2)) {
                Debugger.i("PTTBSM", "A PTT key release was pending. Remove it and do nothing");
                handler.removeMessages(2);
            }
            else if (force) {
                handler.sendEmptyMessageDelayed(1, 50);
                coreService.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            }
            else {
                handler.sendEmptyMessage(1);
                coreService.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 0);
            }
        }
    }

    public void onPttReleased() {
        releasePtt(true);
    }

    /**
     * Toggle trace: a press sets PRESSED and queues a request. The first release only sets
     * toggleLocked. A second press changes nothing because the state is already PRESSED. The
     * second release clears the lock, sets RELEASED and queues the floor release.
     */
    public void releasePtt(boolean force) {
        boolean change = state != PttState.RELEASED;
        Debugger.i("PTTBSM", "PTT key released"
                + ", debounce=" + force
                + ", change=" + change
        );

        lastPressTime = 0;

        if (change) {
            Configuration configuration = coreService.getConfiguration2();
            boolean pttToggle = (configuration != null) ? configuration.pttToggle.use : false;

            if (pttToggle) {
                if (toggleLocked == false) {
                    toggleLocked = true;
                    change = false;
                }
                else {
                    Debugger.i("PTTBSM", "unlock change detected");
                    toggleLocked = false;
                    state = PttState.RELEASED;
                }
            }
            else {
                Debugger.i("PTTBSM", "change detected");
                state = PttState.RELEASED;
            }

            if (change) {
                // A release within 50 ms of a forced press cancels the queued request, so neither
                // the request nor a release runs; a forced release waits 500 ms so that a quick
                // re-press can cancel it.
                if (handler.hasMessages(1)) {
                    Debugger.i("PTTBSM", "A PTT key press was pending. Remove it and do nothing");
                    handler.removeMessages(1);
                }
                else if (force) {
                    // ensure we do a one-way gate
                    handler.sendEmptyMessageDelayed(2, 500);
                }
                else {
                    handler.sendEmptyMessage(2);
                }
            }
        }
    }

    public void resetPressTime() {
        lastPressTime = 0;
    }

    /**
     * Requests the floor only when it is not held and callManager still has the call, setting
     * floorRequested before unhold is called. The request does not depend on what canRequestFloor
     * returns.
     */
    private void requestFloor() {
        if (debounced) {
            callback.canRequestFloor();
        }

        Call call = callManager.getCall(callId);
        if (hasFloor == false && call != null) {
            Debugger.i("PTTBSM", "Requesting Floor for call=" + callId);
            floorRequested = true;
            // an incoming alert call in state 2 is answered first
            if (!call.isEmergency() && call.getCallType() == 1
                    && call.getDuration() == 2) {
                Debugger.i("PTTBSM", "Answer alert call");
                call.hold();
            }
            call.unhold();
        } else {
            Debugger.i("PTTBSM", "FloorRequester already in desired state"
                            + " or no call, hasFloor=" + hasFloor
                            + ", requestingFloor=" + floorRequested
            );
        }
    }

    /**
     * The callback is notified even when nothing is released. hasFloor is left unchanged here;
     * only the onFloor methods clear it.
     */
    private void releaseFloor() {
        callback.onFloorStateChanged();
        if (!hasFloor && !floorRequested) {
            Debugger.i("PTTBSM", "FloorReleaser already in desired state " + hasFloor + "/" + floorRequested);
            return;
        }

        Debugger.i("PTTBSM", "Releasing Floor for call=" + callId);
        floorRequested = false;
        Call call = callManager.getCall(callId);
        if (call != null) {
            call.mute();
        }
    }

    /**
     * Runs the delayed floor request (1) and floor release (2) operations.
     */
    private static final class PttHandler extends Handler {
        private PttStateMachine owner;

        public PttHandler(PttStateMachine owner) {
            this.owner = owner;
        }

        @Override
        public void handleMessage(Message msg) {
            // Message codes other than 1 and 2 are ignored.
            switch (msg.what) {
                case 1:
                    owner.requestFloor();
                    break;
                case 2:
                    owner.releaseFloor();
                    break;
            }
        }
    }

    /**
     * canRequestFloor is called before a floor request from a debounced press; onFloorStateChanged
     * is called when the button state is reset or a floor release is processed.
     */
    public interface FloorCallback {
        boolean canRequestFloor();
        void onFloorStateChanged();
    }
}
