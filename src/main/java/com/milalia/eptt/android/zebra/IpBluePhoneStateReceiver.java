/*
 * Turns IP phone-state broadcasts into listener callbacks. The constructor builds a filter for two
 * phone-state actions. onReceive reduces each broadcast to one of three common states: 0 for idle,
 * 1 for ringing or 2 for in call. When the busy-flag extra is present it decides the state alone;
 * otherwise an integer "state" extra is mapped by ipbToCommonState. Only a change against
 * lastState can fire a callback: idle goes to onReady and in call goes to onFailure(null).
 */
package com.milalia.eptt.android.zebra;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.milalia.eptt.android.common.AbstractListenerReceiver;
import com.milalia.eptt.jcommon.Debugger;

public class IpBluePhoneStateReceiver extends AbstractListenerReceiver {
	private static final String TAG = "IPBPSR";
	
	private static final String INTENT_PHONE_STATE_208 = "ipb.softphone.PHONE_STATE";

	private final String INTENT_PHONE_STATE_171 = "com.ipblue.PHONE_STATE"; 
	private final String IPB_PHONE_BUSY_EXTRA = "com.ipblue.PHONE_BUSY";

	private static final int STATE_IDLE = 0;
	/**
	 * STATE_REGISTERED and STATE_RINGING share the value 1, and STATE_IN_CALL and
	 * STATE_CALL_ALERTING share 2, so switch cases and results must be read by value, not by name.
	 */
	private static final int STATE_REGISTERED = 1;
	private static final int STATE_RINGING = 1;
	
	private static final int STATE_IN_CALL = 2;
	private static final int STATE_CALL_ALERTING = 2;
	private static final int STATE_CALL_RINGING = 3;
	private static final int STATE_CALL_ESTABLISHED_INCOMING = 4;
	private static final int STATE_CALL_ESTABLISHED_OUTGOING = 5;
	private static final int STATE_CALL_HELD = 6;
	private static final int STATE_CALL_INVALID_NUMBER = 7;
	private static final int STATE_CALL_BUSY = 8;
	private static final int STATE_CALL_ERROR = 9;
	private static final int STATE_CALL_NOANSWER = 10;
	private static final int STATE_CALL_DESTINATIONTIMEOUT = 11;
	private static final int STATE_CALL_REJECT = 12;
	private static final int STATE_CALL_DISCONNECTED = 13;
	private static final int STATE_UNREGISTERED = STATE_IDLE;


	private IntentFilter intentFilter;
	
	/**
	 * Because this starts idle, a first broadcast that maps to idle fires nothing, while a first
	 * busy or in-call one fires onFailure at once.
	 */
	private int lastState = STATE_IDLE;
	
	public IpBluePhoneStateReceiver() {
		intentFilter = new IntentFilter();
		intentFilter.addAction(INTENT_PHONE_STATE_171);
		intentFilter.addAction(INTENT_PHONE_STATE_208);
	}
	
    @Override
	public IntentFilter getIntentFilter() {
    	return intentFilter;
    }
    
	@Override
	public void onReceive(Context context, Intent intent) {
		Debugger.i(TAG, "Broadcast recieved: " + intent.getAction());
		
		if (listener != null) {
			Bundle extras = intent.getExtras();
			if (extras != null) {
				int state = lastState;
				
				// The busy extra takes precedence, mapping true to 2 and false to 0. For example,
				// busy=true after idle gives 2 and one onFailure(null), and a second busy=true is
				// dropped.
				if (intent.hasExtra(IPB_PHONE_BUSY_EXTRA)) {
					boolean isIPBBusy = intent.getBooleanExtra(IPB_PHONE_BUSY_EXTRA, false);
					state = isIPBBusy ? STATE_IN_CALL : STATE_IDLE;
					Debugger.i(TAG, "isIPBBusy=" + isIPBBusy + ", state=" + state + ", lastState=" + lastState);
				} else {
					// A missing state extra reads as 0 and so maps to idle.
					int ipbState = extras.getInt("state", STATE_IDLE);
					state = ipbToCommonState(ipbState);
					Debugger.i(TAG, "ipbState=" + ipbState + ", state=" + state + ", lastState=" + lastState);
				}
				
				// Repeated states are dropped. A ringing result (1) updates lastState with no
				// callback, so a later in-call still fires onFailure (active).
				if (state != lastState) {
					if (state == STATE_IDLE) {
						listener.onReady();
					} else if (state == STATE_IN_CALL) {
						listener.onFailure(null);
					}
					lastState = state;
				}
			}
		}
	}
	
	/**
	 * Collapses the incoming codes: 0, 1 and 6 give idle (0), and 3 gives ringing (1). All of 2,
	 * 4, 5, 7 to 13 and any other value give in call (2).
	 */
	private int ipbToCommonState(int ipbState) {
		int callState = 0;
		switch(ipbState) {
			case STATE_IDLE:
			case STATE_REGISTERED:
			case STATE_CALL_HELD:
				callState = STATE_IDLE;
				break;
			case STATE_CALL_RINGING:
				callState = STATE_RINGING;
				break;
			case STATE_CALL_ALERTING:
			case STATE_CALL_ESTABLISHED_INCOMING:
			case STATE_CALL_ESTABLISHED_OUTGOING:
			case STATE_CALL_INVALID_NUMBER:
			case STATE_CALL_BUSY:
			case STATE_CALL_ERROR:
			case STATE_CALL_NOANSWER:
			case STATE_CALL_DESTINATIONTIMEOUT:
			case STATE_CALL_REJECT:
			case STATE_CALL_DISCONNECTED:
			default:
				callState = STATE_IN_CALL;
		}
		
		return callState;
	}
}
