package com.milalia.eptt.android.common;

import android.app.Activity;

/**
 * Hands the screen over to another app from the app switch tab. An implementation is named in
 * the manifest meta-data "genericAppSwitcher" (public no-argument constructor), or is the app
 * that the configuration names.
 */
public interface GenericAppSwitcher {
    boolean switchApp(Activity activity);
}
