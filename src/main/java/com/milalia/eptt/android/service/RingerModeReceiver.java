/*
 * Keeps at most one listener, which can be replaced at any time; each broadcast reads the ringer
 * mode from the intent and hands it to whichever listener is set at that moment.
 */
package com.milalia.eptt.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

/**
 * Passes ringer mode changes (AudioManager.RINGER_MODE_CHANGED_ACTION) to its listener.
 */
public class RingerModeReceiver extends BroadcastReceiver {

    public interface Listener {
        void onRingerModeChanged(int ringerMode);
    }

    private Listener listener;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (listener != null) {
            // An intent without the extra reports RINGER_MODE_NORMAL, and with no listener set the
            // broadcast is dropped.
            listener.onRingerModeChanged(intent.getIntExtra(AudioManager.EXTRA_RINGER_MODE, AudioManager.RINGER_MODE_NORMAL));
        }
    }
}
