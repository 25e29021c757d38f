/*
 * Turns channel key broadcasts into connection events: once registered with the filter from
 * getIntentFilter, each matching intent's keycode extra is read and passed to the listener set
 * through setListener as a connect or disconnect call. The listener can be swapped or cleared at
 * any time, and broadcasts that arrive while it is null are dropped.
 */
package com.milalia.eptt.android.common.talkpod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.ConnectionMonitor;
import com.milalia.eptt.jcommon.Debugger;

/** Listens for Talkpod channel key intents. */ 
public class ChannelKeyReceiver extends BroadcastReceiver implements ConnectionMonitor {
	private static final String TAG = "TCS";
	private static final int CONNECTED      = 1;
	private static final int DISCONNECTED   = 2;
	private static final String ACTION_KEY  = "android.intent.action.channelKey";
	private static final String KEYCODE = "keycode";

	private ConnectionListener listener = null;

	private final IntentFilter intentFilter = new IntentFilter();

	public ChannelKeyReceiver() {
		intentFilter.addAction(ACTION_KEY);
		intentFilter.setPriority(1000);
	}

	public IntentFilter getIntentFilter() {
		return intentFilter;
	}

	@Override
	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		Debugger.i(TAG, "Broadcast received: " + intent.getAction());

		String action = intent.getAction();
		if (action != null) {
			if (action.equals(ACTION_KEY)) {
				if (listener != null) {
					// A missing extra reads as -1, which, like any code other than 1 or 2, falls
					// to the default branch and is ignored.
					int keyAction = intent.getIntExtra(KEYCODE, -1);
					switch(keyAction) {
						case (CONNECTED):
							listener.onConnected();
							break;
						case (DISCONNECTED):
							listener.onDisconnected();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	@Override
	public boolean isConnected() {
		return true;
	}
}
