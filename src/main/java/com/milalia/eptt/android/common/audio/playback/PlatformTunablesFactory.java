/*
 * Picks the audio tunables class that matches the running device and returns a new instance of it
 * as AudioSettings. A lazily created singleton holds a map from product keys, each supplied by a
 * tunables class, to that class, and one class is registered under two keys. forCurrentDevice
 * builds keys from the lowercased manufacturer and model and the SDK level, and tries them from
 * most to least specific.
 */
package com.milalia.eptt.android.common.audio.playback;

import android.os.Build;

import com.milalia.eptt.android.common.AudioSettings;
import com.milalia.eptt.android.common.audio.tunables.InricoT320Tunables;
import com.milalia.eptt.android.common.audio.tunables.InricoTm7Tunables;
import com.milalia.eptt.android.common.audio.tunables.KenwoodXp5sTunables;
import com.milalia.eptt.android.common.audio.tunables.KenwoodXp8Tunables;
import com.milalia.eptt.android.common.audio.tunables.SonimXp5sTunables;
import com.milalia.eptt.android.common.audio.tunables.SonimXp8Tunables;
import com.milalia.eptt.android.common.audio.tunables.Telo580Tunables;
import com.milalia.eptt.jcommon.Debugger;

import java.util.HashMap;

public class PlatformTunablesFactory {

    private static PlatformTunablesFactory instance;

    private HashMap<String, Class> platformClassByKey = new HashMap<String, Class>();

    private PlatformTunablesFactory() {
        platformClassByKey.put(SonimXp8Tunables.getProductId(), SonimXp8Tunables.class);
        platformClassByKey.put(SonimXp5sTunables.getProductId(), SonimXp5sTunables.class);
        platformClassByKey.put(KenwoodXp8Tunables.getProductId(), KenwoodXp8Tunables.class);
        platformClassByKey.put(KenwoodXp5sTunables.getProductId(), KenwoodXp5sTunables.class);
        platformClassByKey.put(Telo580Tunables.getProductId(), Telo580Tunables.class);
        platformClassByKey.put(InricoT320Tunables.getProductId(), InricoT320Tunables.class);
        platformClassByKey.put(InricoTm7Tunables.getProductId(), InricoTm7Tunables.class);
        platformClassByKey.put(InricoTm7Tunables.getAltProductId(), InricoTm7Tunables.class);
    }

    /**
     * Lookup order for manufacturer "Foo" and model "Bar1" on SDK 28: "foo.bar1.28", "foo.bar1",
     * "foo.28", "foo", then "28". Returns null when no key matches or when the class cannot be
     * instantiated, which needs an accessible no-argument constructor.
     */
    public static AudioSettings forCurrentDevice() {
        if (instance == null) {
            instance = new PlatformTunablesFactory();
        }

        String mf = Build.MANUFACTURER.toLowerCase();
        String md = Build.MODEL.toLowerCase();
        String os = Integer.toString(Build.VERSION.SDK_INT);
        String productKey = mf + "." + md;
        String key = mf + "." + md + "." + os;

        Class tunableClass = instance.platformClassByKey.get(key);

        if (tunableClass == null) {
            tunableClass = instance.platformClassByKey.get(productKey);
        }

        if (tunableClass == null) {
            key = mf + "." + os;
            tunableClass = instance.platformClassByKey.get(key);
        }

        if (tunableClass == null) {
            tunableClass = instance.platformClassByKey.get(mf);
        }

        if (tunableClass == null) {
            key = os;
            tunableClass = instance.platformClassByKey.get(key);
        }

        if (tunableClass != null) {
            try {
                Debugger.e("PTF", "Try to create PlatformTunables for " + tunableClass);
                return (AudioSettings) tunableClass.newInstance();
            } catch (InstantiationException | IllegalAccessException e) {
                e.printStackTrace();
            }
        }

        return null;
    }
}
