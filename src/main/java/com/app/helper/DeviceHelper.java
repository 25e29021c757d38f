package com.app.helper;

import android.content.Context;

import com.app.aidl.ServiceInterface2;

/**
 * Keeps both arguments as given; neither is checked, so either may be null.
 */
public class DeviceHelper {

    Context context;
    ServiceInterface2 service = null;

    public DeviceHelper(ServiceInterface2 iface, Context ctx) {
        service = iface;
        context = ctx;
    }
}
