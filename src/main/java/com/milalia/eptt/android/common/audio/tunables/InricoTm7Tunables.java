/*
 * An AudioSettings subclass that keeps the base defaults except priorityLevel, and exposes two
 * static product identifier strings for this device.
 */
package com.milalia.eptt.android.common.audio.tunables;

import com.milalia.eptt.android.common.AudioSettings;
import com.milalia.eptt.jcommon.Debugger;

/*
 * Tunables for Inrico TM-7
 */
public class InricoTm7Tunables extends AudioSettings {

    private static final String TAG = "PT";

    public static String getProductId() {
        return "tm-7.tm-7";
    }

    /*
     * Alternative product name of the same device.
     */
    public static String getAltProductId() {
        return "inrico.inricotm-7";
    }

    public InricoTm7Tunables() {
        super();
        Debugger.e(TAG, "Inrico TM7 Tunables");
        // Runs after super(), so this value replaces the inherited default.
        priorityLevel = 3;
    }


}
