/*
 * Translates the device's PTT and two side button broadcasts into calls on the listeners inherited
 * from AbstractPttButtonReceiver. Each intent passes three independent checks, one per listener,
 * and only the check whose action matches acts, picking the callback from the keycode extra (1
 * press, 2 hold, 3 release). The capability methods tell the base class that this device has PTT,
 * emergency and other-event buttons, no separate emergency action and no debouncing. The receiver
 * applies only when DeviceChecks.isAlpsN50OrN58A holds.
 */
package com.milalia.eptt.android.common.talkpod;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.milalia.eptt.android.common.AbstractPttButtonReceiver;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Detects Talkpod PTT button clicks.
 */
public class TalkpodButtonReceiver extends AbstractPttButtonReceiver {
	private static final int PRESS   = 1;
	private static final int HOLD    = 2;
	private static final int RELEASE = 3;

	private static final String TAG = "TBR";

	private static final String KEYCODE      = "keycode";
	private static final String ACTION_PTT   = "android.intent.action.PTT";
	private static final String ACTION_BUTTON1 = "android.intent.action.button1Key";
	private static final String ACTION_BUTTON2 = "android.intent.action.button2Key";

	private final IntentFilter intentFilter = new IntentFilter();

	public TalkpodButtonReceiver() {
		super();
		intentFilter.addAction(ACTION_PTT);
		intentFilter.addAction(ACTION_BUTTON1);
		intentFilter.addAction(ACTION_BUTTON2);
		intentFilter.setPriority(1000);
	}

	@Override
	public IntentFilter getIntentFilter() {
		return intentFilter;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Debugger.i(TAG, "Broadcast received: " + action);
		
		if (pttListener != null) {
			if (action != null) {
				if (action.equals(ACTION_PTT)) {
					// A PTT intent with no keycode counts as a press, so a bare broadcast starts
					// transmission; hold is ignored.
					int keyAction = intent.getIntExtra(KEYCODE, PRESS);
					
					switch(keyAction) {
						case PRESS:
							pttListener.buttonPress();
							break;
						case RELEASE:
							pttListener.buttonRelease();
							break;
						case HOLD:
							// Do nothing
							break;
					}
				}
			}
		}
		
		if (otherEventListener != null) {
			if (action != null) {
				if (action.equals(ACTION_BUTTON1)) {
					// Button 1 reports press, release and hold as other events 1, 2 and 3; a
					// missing keycode (-1) matches no case.
					switch(intent.getIntExtra(KEYCODE, -1)) {
					case PRESS:
						otherEventListener.otherEventFired(1);
						break;
					case HOLD:
						otherEventListener.otherEventFired(3);
						break;
					case RELEASE:
						otherEventListener.otherEventFired(2);
						break;
					}
				}
			}
		}
		
		if (emergencyListener != null) {
			if (action != null) {
				if (action.equals(ACTION_BUTTON2)) {
					switch(intent.getIntExtra(KEYCODE, -1)) {
						// A short press on button 2 is reported as other event 4, but only when an
						// emergency listener is also set, since this block sits inside that check.
						case PRESS:
							if (otherEventListener != null) {
								otherEventListener.otherEventFired(4);
							}
							break;
						case HOLD:
							emergencyListener.emergencyButtonPress();
							break;
						case RELEASE:
							emergencyListener.emergencyButtonRelease();
							break;
					}
				}
			}
		}
	}
	
	@Override
	public boolean hasPttButton() {
		return true;
	}
	
	@Override
	public boolean hasEmergencyButton() {
		return true;
	}
	
	@Override
	public boolean hasEmergencyAction() {
		return false;
	}
	
	@Override
	public boolean hasOtherEvents() {
		return true;
	}
	
	@Override
	public boolean debounceEvents() {
		return false;
	}
	
	@Override
	public boolean isManufacturerMatch() {
		return DeviceChecks.isAlpsN50OrN58A();
	}
}
