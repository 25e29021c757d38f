/*
 * Pairs a service interface and context with three int levels.
 */
package com.app.settings;

import android.content.Context;

import com.app.aidl.ServiceInterface;

public class ThresholdConfig {
    Context context;
    ServiceInterface service = null;

    /**
     * Defaults set before the constructor body runs: 10, 14, 20, in rising order.
     */
    int levelLow = 10;
    int levelMid = 14;
    int levelHigh = 20;

    public ThresholdConfig(ServiceInterface iface, Context ctx) {
        service = iface;
        context = ctx;
    }
}
