/*
 * Maps the three message status numbers to the STATUS strings sent in status requests.
 */
package com.milalia.eptt.core.common;

/**
 * Message statuses and their STATUS strings in status requests.
 */
public final class MessageStatus {
    public static final int UNOPENED = 0;
    public static final int OPENED = 1;
    public static final int DELETED = 2;

    public static final String toString(int status) {
        switch (status) {
            case UNOPENED: return "UNOPENED";
            case OPENED: return "OPENED";
            case DELETED: return "DELETED";
            // Any other number falls back to its decimal text; for example, 7 gives "7", so an
            // unknown status still yields a string.
            default: return Integer.toString(status);
        }
    }
}
