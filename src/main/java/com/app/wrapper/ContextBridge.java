/*
 * Keeps the service interface and context supplied at construction and does nothing else with
 * them.
 */
package com.app.wrapper;

import android.content.Context;

import com.app.aidl.ServiceInterface;

public class ContextBridge {
    Context context;
    ServiceInterface service = null;

    public ContextBridge(ServiceInterface iface, Context ctx) {
        service = iface;
        context = ctx;
    }
}
