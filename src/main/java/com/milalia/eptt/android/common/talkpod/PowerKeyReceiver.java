/*
 * Forwards the device's power key on and off broadcasts to a PowerKeyListener. The constructor
 * fills the filter with both actions, a caller registers the receiver with getIntentFilter and
 * sets the listener, and onReceive maps each action to onPowerOn or onPowerOff.
 */
package com.milalia.eptt.android.common.talkpod;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/** Listens for Talkpod power intents. */ 
public class PowerKeyReceiver extends BroadcastReceiver implements PowerKeySource {

	private final IntentFilter intentFilter = new IntentFilter();

	private PowerKeyListener listener = null;
	
	public PowerKeyReceiver() {
		intentFilter.addAction("com.xwh.action.POWERKEY_OFF");
		intentFilter.addAction("com.xwh.action.POWERKEY_ON");
		intentFilter.setPriority(1000);
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action != null) {
			// Actions other than the two registered ones fall through the switch without a call.
			switch(action) {
				case "com.xwh.action.POWERKEY_ON":
					listener.onPowerOn();
					break;
				case "com.xwh.action.POWERKEY_OFF":
					listener.onPowerOff();
					break;
			}
		}
	}
	
	public IntentFilter getIntentFilter() {
		return intentFilter;
	}

	@Override
	public void setListener(PowerKeyListener listener) {
		this.listener = listener;
	}
}
