/*
 * Turns phone call-state changes into calls on the listener inherited from
 * AbstractListenerReceiver: off-hook passes the number to onFailure, ringing passes it to
 * onMessage, and idle calls onReady.
 */
package com.milalia.eptt.android.service;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.milalia.eptt.android.common.AbstractListenerReceiver;
import com.milalia.eptt.jcommon.Debugger;

/**
 * The first phone-state broadcast registers a single PhoneStateListener for call state; later
 * broadcasts reuse it. A state the listener has reported is not reported again.
 */
class PhoneStateReceiver extends AbstractListenerReceiver {
    // -1 so that the first reported state is always handled
    private int lastCallState = -1;
    private PhoneStateListener phoneStateListener;

    @Override
    public IntentFilter getIntentFilter() {
        return new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = (intent != null) ? intent.getAction() : null;
        // Registration happens only while no listener exists and only for the phone-state action,
        // so repeated broadcasts never stack listeners.
        if (phoneStateListener == null && action != null && action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
            telephony.listen(phoneStateListener = new PhoneStateListener() {
                @Override
                public void onCallStateChanged(int state, String incomingNumber) {
                    super.onCallStateChanged(state, incomingNumber);
                    // Repeated reports of the same state are skipped; for example, two RINGING
                    // reports in a row produce one onMessage.
                    if (state != lastCallState) {
                        Debugger.i("PSR", "CallStateChange: " + state);

                        if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                            Debugger.s("PSR", "incomingNumber : " + incomingNumber);
                            listener.onFailure(incomingNumber);
                        }
                        else if (state == TelephonyManager.CALL_STATE_RINGING) {
                            Debugger.s("PSR", "incomingNumber : " + incomingNumber);
                            listener.onMessage(incomingNumber);
                        }
                        else if (state == TelephonyManager.CALL_STATE_IDLE) {
                            listener.onReady();
                        }

                        // Recorded for every state, including any outside the three handled above.
                        lastCallState = state;
                    }
                }
            }, PhoneStateListener.LISTEN_CALL_STATE);
        }
    }
}
