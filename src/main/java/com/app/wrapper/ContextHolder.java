package com.app.wrapper;

import android.content.Context;

import com.app.aidl.ServiceInterface2;

/**
 * Keeps both arguments as given; neither is checked, so either may be null.
 */
public class ContextHolder {
    Context context;
    ServiceInterface2 service = null;

    public ContextHolder(ServiceInterface2 iface, Context ctx) {
        service = iface;
        context = ctx;
    }
}
