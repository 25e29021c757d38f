/*
 * Translates PTT down and up broadcasts into buttonPress and buttonRelease on pttListener. It also
 * answers fixed capability queries: a debounced PTT button only. The manufacturer match comes from
 * DeviceChecks.
 */
package com.milalia.eptt.android.common.bullit;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.AbstractPttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Handle Bullitt PTT button presses with PTT detection.
 */
public class BullitButtonReceiver extends AbstractPttButtonReceiver {

    private static final String TAG = "BBR";

    private static final String INTENT_ACTION_PTT_KEY_DOWN = "com.zello.ptt.down";
    private static final String INTENT_ACTION_PTT_KEY_UP = "com.zello.ptt.up";

    /**
     * Built once per instance and handed out by getIntentFilter for registration.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    {
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_DOWN);
        intentFilter.addAction(INTENT_ACTION_PTT_KEY_UP);
    }

    @Override
    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Debugger.i(TAG, "Broadcast recieved: " + intent.getAction());
        // Returns before looking at the action, so nothing happens until a listener is set.
        if (pttListener == null) {
            return;
        }
        String action = intent.getAction();
        if (action != null) {
            // Down is matched case-sensitively but up case-insensitively; any other action does
            // nothing.
            if (action.equals(INTENT_ACTION_PTT_KEY_DOWN)) {
                pttListener.buttonPress();
            } else if (action.equalsIgnoreCase(INTENT_ACTION_PTT_KEY_UP)) {
                pttListener.buttonRelease();
            }
        }
    }

    @Override
    public boolean isManufacturerMatch() {
        return DeviceChecks.isBullitt();
    }

    /**
     * Fixed answers: a debounced PTT button, and no emergency button, emergency action or other
     * events.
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
