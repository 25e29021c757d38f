/*
 * Turns media-button key events from headsets into push-to-talk press and release callbacks.
 * handleKeyEvent filters events by listener and headset type, sends hook and play/pause/play/stop
 * codes to processButtonEvent, and handles media-next itself for type 1. Type 1 opens a 550 ms
 * window, timed through the shared TimerScheduler and the single MeasureTimerTask, in which a
 * second key-up ends the press. Type 2 maps play to press and stop to release, and every other
 * type toggles on each key-up. buttonDown records that onPress has been sent without a matching
 * onRelease.
 */
package com.milalia.eptt.android.common.audio;

import android.view.KeyEvent;

import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

public class HeadsetButtonHandler {

    /**
     * While this is null, handleKeyEvent returns false for every event.
     */
    private ButtonListener listener = null;
    // Key events are ignored for headset types 3, 4 and 5
    private int headsetType = 5;
    private boolean buttonDown = false;
    /**
     * Only type 1 uses the scheduler, and it is dereferenced there without a null check, so
     * setScheduler must be called before type 1 events arrive.
     */
    private TimerScheduler scheduler = null;
    private final MeasureTimerTask measureTask = new MeasureTimerTask();

    // Incoming event timing measurements
    private long pressTime = 0;
    /**
     * Set to 1 while a type 1 window is open after a key-up and to 0 otherwise. pressTime holds
     * the time that window opened.
     */
    private int pressState = 0;

    public interface ButtonListener {
        void onPress();

        void onRelease();
    }

    /**
     * Handle remote control events
     * @param keyEvent
     * @return true if event handled, false if not
     */
    public boolean handleKeyEvent(KeyEvent keyEvent) {

        if (listener == null)
            return false;

        if (headsetType == 5 || headsetType == 3 || headsetType == 4)
            return false;

        int code = keyEvent.getKeyCode();
        int action = keyEvent.getAction();
        long timeStamp = keyEvent.getEventTime();
        long downTime = keyEvent.getDownTime();

        Debugger.i("WHP", headsetType + " key event code=" + code + ", action=" + action + ", ts=" + timeStamp + ", dt=" + downTime);

        switch (code) {

            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_STOP:
                return processButtonEvent(code, action, timeStamp, downTime);

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                // For type 1, media-next closes any open window and releases at once. It acts on
                // both the down and the up action, and the second call finds buttonDown false, so
                // it only resets state. Other types return false.
                if (headsetType == 1) {

                    pressState = 0;
                    scheduler.cancelTimer(measureTask);

                    if (buttonDown) {
                        buttonDown = false;
                        listener.onRelease();
                    }

                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * The new type takes effect on the next event. pressState and buttonDown are kept, so a press
     * held while the type changes stays down.
     */
    public void setHeadsetType(int headsetType) {
        this.headsetType = headsetType;
        Debugger.i("WHP", "setHeadsetType=" + headsetType);
    }

    public void setListener(ButtonListener listener) {
        this.listener = listener;
    }

    public void setScheduler(TimerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    private boolean processButtonEvent(int code, int action, long timeStamp, long downTime) {

        // Only key-up events are processed
        if (action != KeyEvent.ACTION_UP)
            return false;

        Debugger.i("WHP",headsetType + " processHeadsetButtonEvent: ts=" + timeStamp + ", ms=" + pressState + ", bs=" + buttonDown);

        // Special handler for multi-press sequences
        if (headsetType == 1) {

            // Force release the sequence if the time between presses has expired
            if (pressState == 1 && (scheduler.currentTimeMillis() - pressTime) > 550L) {
                // This backs up the timer: if the clock shows the window has passed but the task
                // has not fired yet, the sequence is treated as idle, so this key-up starts a new
                // one.
                Debugger.w("WHP","Forcing idle state because timer did not expire fast enough");
                pressState = 0;
                scheduler.cancelTimer(measureTask);
            }

            // Process the button press
            if (pressState == 0) {
                // A key-up with no open window opens one, and onPress is sent only if the button
                // is not already down. If the window closes with the button still down, the next
                // key-up does not release it, so a release needs two key-ups within 550 ms.
                // Example: an up at 0 presses, an up at 800 opens a new window, and an up at 1000
                // releases.
                pressState = 1;
                pressTime = scheduler.currentTimeMillis();
                scheduler.scheduleTimer(measureTask, 550L);
                if (!buttonDown) {
                    buttonDown = true;
                    listener.onPress();
                }
            } else {
                // A second key-up inside the window closes it and releases the button.
                pressState = 0;
                scheduler.cancelTimer(measureTask);
                if (buttonDown) {
                    buttonDown = false;
                    listener.onRelease();
                }
            }

            return true;
        }

        // Dell handset
        else if (headsetType == 2) {
            // Codes other than play and stop, and repeats of the current state, are consumed with
            // no callback.
            if (code == KeyEvent.KEYCODE_MEDIA_PLAY && !buttonDown) {
                Debugger.i("WHP", "DellKing button press");
                buttonDown = true;
                listener.onPress();
            } else if (code == KeyEvent.KEYCODE_MEDIA_STOP && buttonDown) {
                Debugger.i("WHP", "DellKing button release");
                buttonDown = false;
                listener.onRelease();
            }
            return true;
        }
        // Normal single press headset
        else {
            // Each key-up flips the state, so if one event is lost, press and release stay swapped
            // from then on.
            if (buttonDown) {
                Debugger.i("WHP", "Default button release");
                listener.onRelease();
            } else {
                Debugger.i("WHP", "Default button press");
                listener.onPress();
            }

            buttonDown = !buttonDown;

            return true;
        }
    }

    /**
     * A single instance is reused, so scheduleTimer and cancelTimer always refer to the same timer.
     */
    private final class MeasureTimerTask extends TimerScheduler.TimerCallback {
        @Override
        public void expired() {
            onMeasureTimerExpired();
        }
    }

    private void onMeasureTimerExpired() {
        Debugger.i("WHP",headsetType + " processMeasureTimerExpired: ms=" + pressState + ", bs=" + buttonDown);
        if (headsetType == 1 && pressState == 1) {
            // The timer can fire before 550 ms have passed by scheduler.currentTimeMillis(). It
            // is re-armed in 100 ms steps until the window has really passed. Example: it fires at
            // 520 ms, rechecks at 620 ms, then clears the sequence.
            if ((scheduler.currentTimeMillis() - pressTime) < 550L) {
                Debugger.w("WHP",headsetType + " measure timer expired too early. wait");
                scheduler.scheduleTimer(measureTask, 100L);
            } else {
                pressState = 0;
                scheduler.cancelTimer(measureTask);
            }
        }
    }
}
