/*
 * Builds audio settings for one device: after the base constructor runs, the constructor replaces
 * inherited fields with the same values KenwoodXp5sTunables uses; only the product identifier and
 * log text differ.
 */
package com.milalia.eptt.android.common.audio.tunables;

import com.milalia.eptt.android.common.AudioSettings;
import com.milalia.eptt.jcommon.Debugger;

/*
 * Kenwood XP8 PTT
 */
public class KenwoodXp8Tunables extends AudioSettings {

    private static final String TAG = "PT";

    public static String getProductId() {
        return "sonimtech.kwsa80k";
    }

    public KenwoodXp8Tunables() {
        super();
        Debugger.e(TAG, "KenwoodXP8 Tunables");
        // Placed after super(), so these are the values the object keeps.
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
