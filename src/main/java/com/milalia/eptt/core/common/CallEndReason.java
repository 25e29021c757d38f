package com.milalia.eptt.core.common;

/**
 * Names a call end reason number for logs and diagnostics. The numbers come from the
 * server and the engine; no names for them are given, so each is named by its number.
 */
public final class CallEndReason {
    public static final String getName(int callEndReason) {
        return "CALL_END_REASON_" + callEndReason;
    }
}
