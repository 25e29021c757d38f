package com.milalia.eptt.core.common;

/**
 * Names a session state number for logs and diagnostics. The numbers come from the
 * server and the engine; no names for them are given, so each is named by its number.
 */
public final class SessionState {
    public static final String getName(int sessionState) {
        return "SESSION_STATE_" + sessionState;
    }
}
