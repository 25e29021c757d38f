/*
 * Exposes group-name length, byte and display limits by delegating each getter to Helpers, plus a
 * fixed byte limit for text messages.
 */
package com.milalia.eptt.jcommon.language;

import com.milalia.eptt.core.common.Helpers;

public class LanguageHelper {
    public static final int TEXT_MESSAGE_LEN_MAX = 16384;

    public static final int getGroupNameGraphemeMaxLimit() {
        int max = Helpers.getGroupNameLenMax();
        return max;
    }

    public static final int getGroupNameByteMaxLimit() {
        int max = Helpers.getGroupNameBytesMax();
        return max;
    }

    public static final int getGroupDisplayMaxLimit() {
        return Helpers.getGroupNameDisplayLenMax();
    }

    public static final int getGroupDisplayByteMaxLimit() {
        return Helpers.getGroupNameByteDisplayLenMax();
    }

    /**
     * Returns the same value as getGroupNameGraphemeMaxLimit, since both read
     * Helpers.getGroupNameLenMax.
     */
    public static final int getGroupLenMax() {
        return Helpers.getGroupNameLenMax();
    }

    public static final int getMessageTextByteMaxLimit(String text) {
        return TEXT_MESSAGE_LEN_MAX;
    }
}
