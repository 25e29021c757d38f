package com.milalia.eptt.android.common.audio.playback;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

public class ScoConfig {
    // The JSON key read by Gson is "a"
    @SerializedName("a")
    public int value = 0;

    /**
     * Keys absent from the JSON leave value at 0.
     */
    public static ScoConfig parse(String json) {
        return new Gson().fromJson(json, ScoConfig.class);
    }
}
