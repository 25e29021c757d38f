package com.milalia.eptt.android.common.audio.playback;

import com.google.gson.Gson;

public class ScoConfig {
    // Field name is the JSON key read by Gson
    public int a = 0;

    /**
     * Keys absent from the JSON leave a at 0.
     */
    public static ScoConfig parse(String json) {
        return new Gson().fromJson(json, ScoConfig.class);
    }
}
