/*
 * Maps one manufacturer's PTT press and release broadcasts to buttonPress and buttonRelease on
 * pttListener. It also reports fixed capabilities: a debounced PTT button and nothing else.
 * DeviceChecks decides whether this receiver applies to the device.
 */
package com.milalia.eptt.android.common.bluebird;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.AbstractPttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Handle Bluebird PTT button press and release broadcasts.
 */
public class BluebirdButtonReceiver extends AbstractPttButtonReceiver {

    private static final String TAG = "BBR";

    private static final String INTENT_ACTION_PTT_PRESS =
           "com.bluebird.android.barcodeservice.KEY_PTT_PRESS";
    private static final String INTENT_ACTION_PTT_RELEASE =
           "com.bluebird.android.barcodeservice.KEY_PTT_RELEASE";

    /**
     * Built once per instance in an initializer, so every getIntentFilter call returns the same
     * filter with both actions.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    {
        intentFilter.addAction(INTENT_ACTION_PTT_PRESS);
        intentFilter.addAction(INTENT_ACTION_PTT_RELEASE);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceChecks.isBluebird();
    }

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

    @Override
    public void onReceive(Context  context, Intent intent) {
        Debugger.i(TAG, "Broadcast received: " + intent.getAction());
        String action =  intent.getAction();
        if (action != null) {
            // The switch matches actions exactly and case-sensitively, and any other action falls
            // through without effect.
            switch (action) {

                case INTENT_ACTION_PTT_PRESS:
                    // A null listener drops the event; the broadcast is still logged first.
                    if (pttListener != null) {
                        pttListener.buttonPress();
                    }
                    break;

                case INTENT_ACTION_PTT_RELEASE:
                    if (pttListener != null) {
                        pttListener.buttonRelease();
                    }
                    break;
            }
        }
    }

}
