/*
 * Keeps the service interface and context passed to its constructor; no other state.
 */
package com.app.helper;

import android.content.Context;

import com.app.aidl.ServiceInterface;

public class DeviceHelper {

    Context context;
    ServiceInterface service = null;

    public DeviceHelper(ServiceInterface iface, Context ctx) {
        service = iface;
        context = ctx;
    }
}
