/*
 * Maps Zebra side-button broadcasts to push-to-talk presses. The filter lists L2 and R2 actions
 * under two action prefixes. onReceive re-checks the action case-insensitively, then takes the
 * KeyEvent from the standard key-event extra and calls buttonPress on key down and buttonRelease
 * on key up. The capability overrides declare a PTT button only, with no emergency button or
 * action, no other events and no debouncing. The receiver applies only when DeviceChecks reports a
 * Zebra device.
 */
package com.milalia.eptt.android.zebra;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import com.milalia.eptt.android.common.AbstractPttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.jcommon.Debugger;

public class ZebraButtonReceiver extends AbstractPttButtonReceiver { 
	private static final String TAG = "ZBR";
	
	private IntentFilter intentFilter;

	public ZebraButtonReceiver() {
		intentFilter = new IntentFilter();
		
		intentFilter.addAction("com.symbol.button.L2"); 
		intentFilter.addAction("com.symbol.button.R2"); 
		intentFilter.addAction("com.motorolasolutions.button.L2"); 
		intentFilter.addAction("com.motorolasolutions.button.R2"); 
	}
	
    @Override
	public IntentFilter getIntentFilter() {
    	return intentFilter;
    }

	@Override
	public void onReceive(Context context, Intent intent) {
		Debugger.i(TAG, "Broadcast recieved: " + intent.getAction());
		
		// Without a PTT listener the broadcast is only logged and then dropped.
		if ((pttListener != null)) {
			String action = intent.getAction();
			if (action.equalsIgnoreCase("com.symbol.button.L2") || action.equalsIgnoreCase("com.symbol.button.R2")  ||  
					action.equalsIgnoreCase("com.motorolasolutions.button.L2") || action.equalsIgnoreCase("com.motorolasolutions.button.R2")) {
				Bundle extras = intent.getExtras();
				if (extras != null) {
					// L2 and R2 drive the same PTT. Key actions other than down and up fall
					// through with no callback and no log.
					Object o = extras.get("android.intent.extra.KEY_EVENT");
					if ((o != null) && (o instanceof KeyEvent)) {
						KeyEvent ke = (KeyEvent) o;
						int eventAction = ke.getAction();
						if (eventAction == KeyEvent.ACTION_DOWN) {
							pttListener.buttonPress();
						} else if (eventAction == KeyEvent.ACTION_UP) {
							pttListener.buttonRelease();
						}
					} else {
						Debugger.e(TAG, "no key event or wrong type");
					}
				} else {
					Debugger.e(TAG, "No extras");
				}
			}
		}
	}

	@Override
	public boolean hasEmergencyAction() { 
		return false;
	}

	@Override 
	public boolean hasEmergencyButton() {
		return false;
	}

	@Override
	public boolean hasPttButton() {
		return true;
	}

	@Override
	public boolean debounceEvents() {
		return false;
	}

	@Override
	public boolean hasOtherEvents() {
		return false;
	}

	@Override
	public boolean isManufacturerMatch() {
		return DeviceChecks.isZebra();
	}
}
