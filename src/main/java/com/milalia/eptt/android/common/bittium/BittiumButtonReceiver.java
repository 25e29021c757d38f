/*
 * Turns one manufacturer's PTT button broadcasts into press and release calls on pttListener, and
 * reports a fixed set of capabilities. Broadcasts are ignored while no listener is set.
 */
package com.milalia.eptt.android.common.bittium;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.AbstractPttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Handle Bittium PTT button presses.
 */
public class BittiumButtonReceiver extends AbstractPttButtonReceiver {

    private static final String TAG = "BBR";

    private static final String DOWN = "com.elektrobit.pttbutton.PTTBUTTON_DOWN";
    private static final String LONG_PRESS = "com.elektrobit.pttbutton.PTTBUTTON_LONG_PRESS";
    private static final String UP = "com.elektrobit.pttbutton.PTTBUTTON_UP";

    /**
     * Built once per instance and returned by getIntentFilter for registering the receiver.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    {
        intentFilter.addAction(DOWN);
        // Long press is registered but matches neither branch, so it produces no call.
        intentFilter.addAction(LONG_PRESS);
        intentFilter.addAction(UP);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Debugger.i(TAG, "onReceive: " + context + ", " + intent);
        if (pttListener != null && action != null) {
            // Actions are compared case-insensitively.
            if (action.equalsIgnoreCase(DOWN)) {
                pttListener.buttonPress();
            } else if (action.equalsIgnoreCase(UP)) {
                pttListener.buttonRelease();
            }
        }
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceChecks.isBittium();
    }

    /**
     * Fixed answers: a PTT button with debouncing, and no emergency button, emergency action or
     * other events.
     */
    @Override
    public boolean hasPttButton() {
        return true;
    }

    @Override
    public boolean hasEmergencyButton() {
        return false;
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
        return true;
    }

}
