/*
 * Sets audio settings for one device by calling the base constructor and then assigning fixed
 * values to fourteen inherited fields; getProductId returns the identifier string for this class.
 */
package com.milalia.eptt.android.common.audio.tunables;

import com.milalia.eptt.android.common.AudioSettings;
import com.milalia.eptt.jcommon.Debugger;

/*
 * TELO_TE580 PTT
 */
public class Telo580Tunables extends AudioSettings {

    private static final String TAG = "PT";

    public static String getProductId() {
        return "alps.telo_te580";
    }

    public Telo580Tunables() {
        super();
        Debugger.e(TAG, "Telo580 Tunables");
        // Assigned after super(), so the base constructor cannot overwrite these values.
        quietMode = 0;
        audioStreamType = 0;
        txPriority = 2;
        priorityLevel = 3;
        speakerphoneOn = false;
        pttDropTimeMs = 0;
        bluetoothScoOn = false;
        requestAudioFocus = true;
        muteOtherStreams = false;
        playRxTones = false;
        exclusiveAudioFocus = false;
        prstSystemLoad = 2;
        playNewStreamThresholdMs = 6;
        prstLockoutThresholdMs = 7;
    }


}
