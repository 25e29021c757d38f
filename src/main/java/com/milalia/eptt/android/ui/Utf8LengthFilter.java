package com.milalia.eptt.android.ui;

import android.text.InputFilter;
import android.text.Spanned;

import java.nio.charset.StandardCharsets;

/**
 * Keeps a text field within a number of bytes in UTF-8: input that would pass the limit is cut
 * back to the whole characters that fit.
 */
public class Utf8LengthFilter implements InputFilter {
    private final int maxBytes;

    public Utf8LengthFilter(int maxBytes) {
        this.maxBytes = maxBytes;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        int room = maxBytes - utf8Length(dest.subSequence(0, dstart)) - utf8Length(dest.subSequence(dend, dest.length()));
        int keep = start;
        while (keep < end) {
            int next = keep + Character.charCount(Character.codePointAt(source, keep));
            int size = utf8Length(source.subSequence(keep, next));
            if (size > room) {
                break;
            }
            room -= size;
            keep = next;
        }
        return keep == end ? null : source.subSequence(start, keep);
    }

    private static int utf8Length(CharSequence text) {
        return text.toString().getBytes(StandardCharsets.UTF_8).length;
    }
}
