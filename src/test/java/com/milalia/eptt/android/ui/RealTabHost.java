package com.milalia.eptt.android.ui;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * The host's own TabHost: Robolectric's stand-in keeps the tabs in a list and shows no tab views,
 * which the main screen reads (icons, titles, focus); this shadow lets the framework class run.
 */
@Implements(TabHost.class)
public class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {

    /** Its tab specs are the framework's too. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }
}
