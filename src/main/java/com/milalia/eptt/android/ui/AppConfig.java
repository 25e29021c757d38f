package com.milalia.eptt.android.ui;

/**
 * Build-wide look of the lists: the compact layout is off unless a build turns it on.
 */
public class AppConfig {
    public static boolean compactUi = false;
}
