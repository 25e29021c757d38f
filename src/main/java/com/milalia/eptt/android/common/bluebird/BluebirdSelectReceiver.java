/*
 * Forwards two select-button broadcasts to an ActionListener: the right button calls onAccepted
 * and the left calls onRejected. The listener is set through setCallback.
 */
package com.milalia.eptt.android.common.bluebird;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.ActionSource;

/**
 * Receives Bluebird left and right select button broadcasts and forwards them as
 * reject and accept actions.
 */
public class BluebirdSelectReceiver extends BroadcastReceiver implements ActionSource {

    private static final String INTENT_ACTION_PTT_SELECT_RIGHT =
            "com.bluebird.android.barcodeservice.KEY_PTT_SELECT_RIGHT";
    private static final String INTENT_ACTION_PTT_SELECT_LEFT =
            "com.bluebird.android.barcodeservice.KEY_PTT_SELECT_LEFT";
    /**
     * Built once per instance; the caller registers the receiver with this filter.
     */
    private final IntentFilter intentFilter = new IntentFilter();
    {
        intentFilter.addAction(INTENT_ACTION_PTT_SELECT_RIGHT);
        intentFilter.addAction(INTENT_ACTION_PTT_SELECT_LEFT);
    }
    private ActionListener listener;

    public IntentFilter getIntentFilter() {
        return intentFilter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action =  intent.getAction();
        if (action != null) {
            // Exact, case-sensitive match; other actions are ignored.
            switch (action) {
                case INTENT_ACTION_PTT_SELECT_RIGHT:
                    listener.onAccepted();
                    break;

                case INTENT_ACTION_PTT_SELECT_LEFT:
                    listener.onRejected();
                    break;
            }
        }
    }

    @Override
    public void setCallback(ActionListener obj) {
        listener = obj;
    }

}
