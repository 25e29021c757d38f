/*
 * Relays a voice client's string phone states to the listener: IDLE calls onReady, CALLING or
 * RINGING calls onMessage with the number, and ACTIVE calls onFailure with it.
 */
package com.milalia.eptt.android.zebra;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.milalia.eptt.android.common.AbstractListenerReceiver;
import com.milalia.eptt.jcommon.Debugger;

public class ZebraPhoneStateReceiver extends AbstractListenerReceiver {
	private static final String TAG = "ZPSR";

	/**
	 * The start value "none" lets the first non-null state always pass the change check.
	 */
	private String lastState = "none";

	@Override
	public IntentFilter getIntentFilter() {
		return new IntentFilter("wfc.voice.PHONE_STATE");
		//has extra string values of state and number
	}
	@Override
	public void onReceive(Context context, Intent intent) {
		Debugger.i(TAG, "Broadcast recieved: " + intent.getAction());

		if (listener != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				String state = extras.getString("state");
				String number = extras.getString("number");
				// A null state is skipped and leaves lastState unchanged. An unrecognised string
				// fires nothing but is still stored, so a repeat of it is also dropped.
				if (state != null && !lastState.equals(state)) {
					Debugger.i(TAG, "state=" + state);
					Debugger.i(TAG, "number=" + number);
					//TODO what other states are there?
					if (state.equals("IDLE")) {
						listener.onReady();
					} else if (state.equals("CALLING") || state.equals("RINGING")) {
						listener.onMessage(number);
					} else if (state.equals("ACTIVE")) {
						listener.onFailure(number);
					}
					lastState = state;
				}
			}
		}
	}
}
