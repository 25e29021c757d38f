/*
 * Receives media-button broadcasts and passes each key event to one static HeadsetButtonHandler
 * shared by every instance of this receiver.
 */
package com.milalia.eptt.android.common.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.milalia.eptt.jcommon.Debugger;

public class RemoteControlReceiver extends BroadcastReceiver {

    private static HeadsetButtonHandler handler = null;

    public static void setHandler(HeadsetButtonHandler listener) {
        handler = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Debugger.i("RCR", "onRecieve remote control stuff: " + intent.getAction());

        // Until setHandler is called, broadcasts are only logged and then dropped. The true or
        // false result of handleKeyEvent is not used.
        if (handler == null) {
            return;
        }

        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
            final KeyEvent keyEvent = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            handler.handleKeyEvent(keyEvent);
        }
    }
}
