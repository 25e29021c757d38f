/*
 * A Button whose background drawable and label are picked from a set of call-state flags and two
 * settings read from an optional adapter. Each setter stores its flag, sets needsRedraw under the
 * object's lock and calls invalidate. The next onDraw, if the flag is set, clears it, chooses the
 * drawable and text once, and then lets Button draw. needsRedraw is shared between the setters and
 * onDraw through synchronized(this), while the other flags are written outside the lock. Settings
 * are read on every draw but only take effect when a redraw has been requested.
 */
package com.milalia.eptt.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.milalia.eptt.android.map.AppResources.DrawableRes;
import com.milalia.eptt.android.map.AppResources.ResourceStrings;
import com.milalia.eptt.jcommon.Debugger;

public class PTTButton extends android.widget.Button {

    /**
     * Queried at the start of every onDraw, so a change in these settings shows only after a
     * setter or updateText has flagged a redraw.
     */
    public static interface SettingsAdapter {
        boolean getLockPttButton();
        boolean getAlertPttButton();
    }

    public PTTButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PTTButton(Context context) {
        super(context);
    }

    /**
     * The adapter may stay null. onDraw then treats both the lock and the alert options as false.
     */
    public void setSettingsAdapter(SettingsAdapter adapter) {
        settingsAdapter = adapter;
    }

    /** The emergency flash colours the button. */
    public void setColor(int color) {
        setBackgroundColor(color);
    }

    /**
     * This flag selects the "local" branch of onDraw. Within that branch, floorState and pressable
     * choose among three drawables.
     */
    public void setLocalPressed(boolean isPressed) {
        this.localPressed = isPressed;
        synchronized(this) {
            needsRedraw = true;
        }
        // needsRedraw is set before invalidate, so the draw pass that invalidate schedules
        // rebuilds the text and background.
        invalidate();
    }

    public void setPressable(boolean pressable) {
        Debugger.i(TAG, "setPressable: " + pressable);
        this.pressable = pressable;
        synchronized(this) {
            needsRedraw = true;
        }
        invalidate();
    }

    public void setListenOnly(boolean listenOnly) {
        Debugger.i(TAG, "setListenOnly: " + listenOnly);
        this.listenOnly = listenOnly;
        synchronized(this) {
            needsRedraw = true;
        }
        invalidate();
    }

    public boolean getPressable() {
        return pressable;
    }

    public void setFloorState(int floorState) {
        Debugger.i(TAG, "setFloorState: " + floorState);
        this.floorState = floorState;
        synchronized(this) {
            needsRedraw = true;
        }
        invalidate();
    }

    public void setInCall(boolean inCall) {
        Debugger.i(TAG, "setInCall: " + inCall);

        this.inCall = inCall;
        synchronized(this) {
            needsRedraw = true;
        }
        invalidate();
    }

    /**
     * Forces the label and drawable to be recomputed without changing any state, for example after
     * the adapter's settings have changed.
     */
    public void updateText() {
        Debugger.i(TAG, "updateText");
        synchronized(this) {
            needsRedraw = true;
        }
        invalidate();
    }

    @Override
    protected void onDraw (Canvas canvas) {
        // Without an adapter, both options stay false, so labels fall through to the listen-only
        // or push-to-talk choices.
        boolean lock = false;
        boolean useLetters = false;
        if (settingsAdapter != null) {
            lock = settingsAdapter.getLockPttButton();
            useLetters = settingsAdapter.getAlertPttButton();
        }
        synchronized(this) {
            Debugger.i(TAG, "onDraw: isPressed()=" + isPressed() + ", needsRedraw=" + needsRedraw);
            // The flag is cleared before setText and setBackgroundDrawable run. Those calls
            // request another draw themselves, so the following onDraw skips straight to
            // super.onDraw instead of recomputing.
            if (needsRedraw) {
                needsRedraw = false;
                if (localPressed) {
                    // "Local" button activity
                    // floor state 2: this client holds the floor
                    if(floorState == 2) {
                        // For example, localPressed true, floorState 2 and lock true give the
                        // in-call pressed drawable and the tapToStop label.
                        PTTButton.this.setBackgroundDrawable(inCallPressedDrawable);
                        if (lock) {
                            PTTButton.this.setText(ResourceStrings.tapToStop);
                        } else {
                            PTTButton.this.setText(ResourceStrings.releaseToStop);
                        }
                    } else if (!pressable) {
                        // Pressed but not pressable: the label is releasePtt unless listen-only is
                        // set, in which case inCall picks between listenOnly and pushToListen.
                        PTTButton.this.setBackgroundDrawable(inCallRxPressedDrawable);
                        int label = ResourceStrings.releasePtt;
                        if (listenOnly) {
                            label = inCall? ResourceStrings.listenOnly : ResourceStrings.pushToListen;
                        }
                        PTTButton.this.setText(label);
                    } else {
                        // Pressed and pressable but without floor state 2, so the button shows
                        // that the floor is still being waited for.
                        PTTButton.this.setBackgroundDrawable(waitingForFloorDrawable);
                        PTTButton.this.setText(ResourceStrings.waitForFloor);
                    }
                } else {
                    // "Idle" or "Remote RX" states
                    if (pressable) {
                        PTTButton.this.setBackgroundDrawable(idleDrawable);
                        // The checks are ordered: alert (only outside a call), then lock, then
                        // listen-only, then plain push-to-talk.
                        if (!inCall && useLetters) {
                            PTTButton.this.setText(ResourceStrings.sendPttAlert);
                        } else if (lock) {
                            PTTButton.this.setText(ResourceStrings.tapToTalk);
                        } else if (listenOnly){
                            PTTButton.this.setText(inCall? ResourceStrings.listenOnly : ResourceStrings.pushToListen);
                        } else {
                            PTTButton.this.setText(ResourceStrings.pushToTalk);
                        }
                    } else {
                        // Unlike the idle branch, the alert label here wins even during a call,
                        // unless the floor is taken. For example, inCall true, floorState 3 and
                        // lock true give floorTaken.
                        PTTButton.this.setBackgroundDrawable(inCallRxDrawable);
                        // RX states; floor state 3: the floor is taken
                        if (inCall && floorState == 3) {
                            PTTButton.this.setText(ResourceStrings.floorTaken);
                        } else if (useLetters) {
                            PTTButton.this.setText(ResourceStrings.sendPttAlert);
                        } else if (lock) {
                            PTTButton.this.setText(ResourceStrings.tapToTalk);
                        } else if (listenOnly){
                            PTTButton.this.setText(inCall? ResourceStrings.listenOnly : ResourceStrings.pushToListen);
                        } else {
                            PTTButton.this.setText(ResourceStrings.pushToTalk);
                        }
                    }
                }
            }
            // Drawing happens while the lock is held, so a setter on another thread waits for the
            // draw to finish before it flags the next one.
            super.onDraw(canvas);
        }
    }

    /**
     * These initializers run after the superclass constructor has returned, so getResources() is
     * already usable.
     */
    private final Drawable idleDrawable = getResources().
            getDrawable(DrawableRes.ptt_button_idle);
    private final Drawable inCallPressedDrawable = getResources().
            getDrawable(DrawableRes.ptt_button_in_call_pressed);
    private final Drawable inCallRxDrawable = getResources().
            getDrawable(DrawableRes.ptt_button_in_call_rx);
    private final Drawable inCallRxPressedDrawable = getResources().
            getDrawable(DrawableRes.ptt_button_in_call_rx_pressed);
    private final Drawable waitingForFloorDrawable = getResources().
            getDrawable(DrawableRes.ptt_button_waiting_for_floor);

    private SettingsAdapter settingsAdapter = null;
    private boolean pressable = true;
    private boolean localPressed = false;
    /**
     * Only the values 2 and 3 are tested in onDraw. Any other value counts as "floor not held and
     * not taken".
     */
    private int floorState = 0;
    private boolean inCall = false;
    private boolean listenOnly = false;
    /**
     * Starts false, so nothing is applied to the button until a setter or updateText has been
     * called once.
     */
    private boolean needsRedraw = false;

    private final static String TAG = "PTTB";
}
