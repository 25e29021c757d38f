/*
 * Receives Sonim PTT and SOS key broadcasts and turns them into press and release calls on the
 * inherited PTT and emergency listeners. The receiver supplies its own IntentFilter for the four
 * key actions, and reports Sonim hardware through DeviceChecks.
 */
package com.milalia.eptt.android.common.sonim;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.AbstractPttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.jcommon.Debugger;

public class SonimButtonReceiver extends AbstractPttButtonReceiver {
    private static final String TAG = "SBR";

    private final IntentFilter intentFilter;

    // PTT and SOS key actions
    private static final String INTENT_ACTION_PTT_KEY_DOWN = "com.sonim.intent.action.PTT_KEY_DOWN";
    private static final String INTENT_ACTION_PTT_KEY_UP = "com.sonim.intent.action.PTT_KEY_UP";
    private static final String INTENT_ACTION_SOS_KEY_DOWN = "com.sonim.intent.action.SOS_KEY_DOWN";
    private static final String INTENT_ACTION_SOS_KEY_UP = "com.sonim.intent.action.SOS_KEY_UP";

    /**
     * The filter is built once and the same instance is returned by every getIntentFilter() call.
     */
    public SonimButtonReceiver() {
        intentFilter = new IntentFilter();
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_UP);
        intentFilter.addAction(INTENT_ACTION_SOS_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_SOS_KEY_UP);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    /**
     * A broadcast with no action is dropped. Only PTT_KEY_UP is compared case-insensitively; the
     * other three need an exact match. An event whose listener is unset is ignored rather than
     * queued.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.i(TAG, "Broadcast recieved: " + intent.getAction());
        final String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals(INTENT_ACTION_PTT_KEY_DOWN) && pttListener != null) {
            pttListener.buttonPress();
        } else if (action.equalsIgnoreCase(INTENT_ACTION_PTT_KEY_UP) && pttListener != null) {
            pttListener.buttonRelease();
        } else if (action.equals(INTENT_ACTION_SOS_KEY_DOWN) && emergencyListener != null) {
            emergencyListener.emergencyButtonPress();
        } else if (action.equals(INTENT_ACTION_SOS_KEY_UP) && emergencyListener != null) {
            emergencyListener.emergencyButtonRelease();
        }
    }

    /**
     * Matching depends only on DeviceChecks.isSonim(), not on the filter or any received
     * broadcast.
     */
    @Override
    public boolean isManufacturerMatch() {
        return DeviceChecks.isSonim();
    }

    @Override
    public boolean hasEmergencyButton() {
        return true;
    }

    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasEmergencyAction() {
        return false;
    }

    @Override
    public boolean hasOtherEvents() {
        return false;
    }

    @Override
    public boolean debounceEvents() {
        // Unlike SavoxPTT, which tracks pressed state itself and returns false, this receiver
        // forwards every broadcast as-is and returns true.
        return true;
    }
}
