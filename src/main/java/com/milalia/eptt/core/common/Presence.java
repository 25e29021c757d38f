package com.milalia.eptt.core.common;

/**
 * Names a presence number for logs and diagnostics. The numbers come from the
 * server and the engine; no names for them are given, so each is named by its number.
 */
public final class Presence {
    public static final String getName(int presence) {
        return "PRESENCE_" + presence;
    }
}
