package com.a.b.b;

import android.content.Context;
import android.telecom.TelecomManager;

/**
 * Stand-in for the rugged-phone SDK's call service (see README): a() ends the phone call through
 * the host's TelecomManager.
 */
public class c {
    private final Context context;

    public c(Context context) {
        this.context = context;
    }

    @SuppressWarnings("deprecation")
    public boolean a() {
        TelecomManager telecom = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        return telecom != null && telecom.endCall();
    }
}
