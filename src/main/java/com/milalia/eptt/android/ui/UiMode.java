package com.milalia.eptt.android.ui;

/**
 * Build-wide style of the recordings and recents rows: off unless a build turns it on.
 */
public class UiMode {
    public static boolean msStyle = false;
}
