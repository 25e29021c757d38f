/*
 * An AudioSettings subclass that keeps the base defaults except priorityLevel, and exposes a
 * static product identifier string for this device.
 */
package com.milalia.eptt.android.common.audio.tunables;

import com.milalia.eptt.android.common.AudioSettings;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Tunables for Inrico T320
 */
public class InricoT320Tunables extends AudioSettings {

    private static final String TAG = "PT";

    public static String getProductId() {
        return "v.photo.t320";
    }

    public InricoT320Tunables() {
        super();
        Debugger.e(TAG, "Inrico T320 Tunables");
        // Assigned after super() returns, so it replaces the base value.
        priorityLevel = 3;
    }


}
