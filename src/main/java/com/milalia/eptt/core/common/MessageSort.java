package com.milalia.eptt.core.common;

/**
 * Sort orders of the message list and their SORTORDER strings in message list requests.
 */
public final class MessageSort {
    public static final int OLDEST_FIRST = 0;
    public static final int NEWEST_FIRST = 1;

    public static final String toString(int sortOrder) {
        return sortOrder == OLDEST_FIRST ? "ASCENDING" : "DESCENDING";
    }
}
