package com.milalia.eptt.android.common.ui.led;

import android.app.Notification;
import android.app.NotificationManager;

import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ServiceNotification;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This is used to set LED color and blink pattern using Notification.
 */
public class NotificationLed {
    /**
     * Both calls in flash() use this one fixed id, so every pattern acts on the same single
     * notification and a new pattern replaces the previous one.
     */
    final int notificationId = 19790529;
    final int colorRed = 0xffff0000;
    final int colorGreen = 0xff00ff00;

    /**
     * Starts at -1, which matches no case in onSessionState(), so a restore before any session
     * state falls to the default green 250/10000 pattern.
     */
    int lastState = -1;

    CoreService coreService;
    NotificationManager notificationManager;
    Timer flashTimer;

    public NotificationLed(CoreService coreService) {
        this.coreService = coreService;
        notificationManager = coreService.getSystemService(NotificationManager.class);
    }

    /**
     * This methods provides the blinking functionality
     * @param color - Builds a RGB value
     * @param onMs - Number of milliseconds to turn on light
     * @param offMs - Number of milliseconds to turn off light
     * @param reason - This is for debugging
     */
    private void flash(int color, int onMs, int offMs, String reason) {
        // Called with color 0 and zero timings to turn the light off; that case is logged as
        // "rgb=0".
        String colorName;
        if (color == colorGreen) {
            colorName = "green ";
        }
        else if (color == colorRed) {
            colorName = "red ";
        }
        else {
            colorName = "rgb=" + color;
        }
        Debugger.i("tled", "flashing " + colorName + "on: " + onMs + " off: " + offMs + " reason: " + reason);
        // The same id is passed first alone and then with the built notification, so a new pattern
        // never sits beside an older one.
        notificationManager.cancel(notificationId);
        Notification.Builder builder = new Notification.Builder(coreService)
                .setLights(color, onMs, offMs);
        notificationManager.notify(notificationId, builder.build());
    }

    /**
     * This emits an LED based on network connection status for offline core.
     * @see ServiceNotification.Status
     */
    public void onServiceStatus(ServiceNotification.Status status) {

        if (status == ServiceNotification.Status.ERROR) {
            if (coreService.isCoreRunning()) {
                // Same red 1000/3000 pattern as the network offline session states, so both causes
                // look alike.
                flash(colorRed, 1000, 3000, "offline");
            }
            else {
                flash(0, 0, 0, "core is not running"); // turn off light
            }
        }
    }

    /**
     * This emits an LED based on call status.
     */
    public void onCallState(int state) {
        // Only states 0, 2 and 3 change the light; any other call state leaves the current pattern
        // in place.
        switch (state) {
            case 0:
                if (!coreService.getCallManager().isEmergencyCallActive()) {
                    flash(colorGreen, 250, 250, "call idle");
                }
                else {
                    flash(colorRed, 500, 500, "call idle in emergency");
                }
                break;

            case 2:
                // call granted
                flash(colorRed, 1, 0, "call granted"); // red
                break;

            case 3:
                flash(colorGreen,1, 0, "call taken"); // green
                break;
        }
    }

    /**
     * This emits the LED pattern of an idle session.
     */
    public void onSessionIdle() {
        flash(colorGreen, 250, 10000, "session state idle");
    }

    /**
     * This emits an LED based on session state.
     */
    public void onSessionState(int state) {

        // Stops any repeating provision failure flash before a new state is shown. A cancelled
        // Timer can be cancelled again without harm, so the non-null field may be reused.
        cancelTimer();

        switch (state) {
            case 7:
            case 8:
            case 9:
                flash(colorGreen, 750, 250, "session state config or list update");
                break;

            case 1:
            case 11:
            case 13:
                flash(colorRed, 1000, 3000, "session state network offline");
                break;

            case 0:
                // repeats a short red flash every 3 seconds
                if (lastState == 10) {
                    flashTimer = new Timer();
                    flashTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            flash(colorRed, 250, 250, "session state provision failure");
                            final Timer offTimer = new Timer();
                            offTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    flash(0, 0, 0, "session state provision failure");
                                    offTimer.cancel();
                                }
                            }, 1000);
                        }
                    }, 0, 3000);
                }
                break;

            case 2:
                flash(colorGreen, 250, 250, "session state registering");
                break;

            case 10:
                // Shown only on a change from state 0 to state 10; a repeated 10 leaves the light
                // as it was.
                if (lastState == 0) {
                    flash(colorGreen, 250, 250, "session state provisioning");
                }
                break;

            case 4:
                flash(colorGreen, 250, 10000, "session state idle");
                break;

            case 14:
                flash(colorRed, 1, 0, "session state deregistering");
                // Shows red, then turns the light off after 1000 ms on a separate Timer that
                // cancelTimer() does not stop.
                final Timer offTimer = new Timer();
                offTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        flash(0, 0, 0, "session state deregistering");
                        offTimer.cancel();
                    }
                }, 1000);
                break;

            default:
                flash(colorGreen, 250, 10000, "session state default");
                break;
        }
        // Recorded after the switch so the 0 and 10 cases above still see the previous state.
        lastState = state;
    }

    private void cancelTimer() {
        if (flashTimer != null) {
            flashTimer.cancel();
        }
    }

    /**
     * This emits an LED when PTT Key gets pressed
     */
    public void onPttKeyPressed() {

        // The restore runs 6000 ms after the press on its own Timer thread, and is skipped while a
        // call is active. Restoring state 0 cancels the repeating flash and does not restart it,
        // because lastState is then 0, not 10.
        final Timer restoreTimer = new Timer();
        restoreTimer.schedule(new TimerTask() {
            @Override
            public void run() {

                // restore the LED pattern of the last session state
                if (coreService != null && !coreService.getCallManager().hasActiveCalls()) {
                    onSessionState(lastState);
                }
                restoreTimer.cancel();
            }
        }, 6000);

        flash(colorRed, 250, 250, "ptt key pressed");
    }
}
