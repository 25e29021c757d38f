/*
 * Tracks wired-headset plug state from headset-plug broadcasts and passes each change, together
 * with its microphone flag, to an optional listener.
 */
package com.milalia.eptt.android.common.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.jcommon.Debugger;

public class HeadsetReceiver extends BroadcastReceiver {

    private int state;
    private int microphone;
    private HeadsetListener listener;

    public interface HeadsetListener {
        void onHeadsetChanged(int state, int microphone);
    }

    public HeadsetReceiver(final Context context){
        // Registering a null receiver only returns the current sticky headset-plug intent. It is
        // applied at once, so getState is valid before any broadcast arrives. With no sticky
        // intent the call gives null and state stays 0, and no listener is set yet.
        Intent stateObj = context.registerReceiver(null, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
        onReceive(context, stateObj);
    }

    @Override public void onReceive(final Context context, final Intent intent) {

        Debugger.i("HR", "onReceive");

        String action = null;
        if (intent != null)
            action = intent.getAction();

        if (action == null || !action.equals(Intent.ACTION_HEADSET_PLUG))
            return;

        // A missing extra reads as 0.
        state = intent.getIntExtra("state", 0);
        microphone = intent.getIntExtra("microphone", 0);
        Debugger.i("HR", "onReceive: state:" + state + ", mic: " + microphone);
        if (listener != null)
            listener.onHeadsetChanged(state, microphone);
    }

    public int getState() {
        return state;
    }

    public void setListener(HeadsetListener listener) {
        this.listener = listener;
    }
}
