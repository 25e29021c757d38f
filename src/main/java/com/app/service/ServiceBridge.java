/*
 * Keeps the service interface and context given at construction, with no other state or behaviour.
 */
package com.app.service;

import android.content.Context;

import com.app.aidl.ServiceInterface;

public class ServiceBridge {

    Context context;
    ServiceInterface service = null;

    public ServiceBridge(ServiceInterface iface, Context ctx) {
        service = iface;
        context = ctx;
    }
}
