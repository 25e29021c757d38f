/*
 * Part of the STAND-IN push-to-talk server (see StandInServer): a byte buffer for its signaling
 * and media packets, big-endian like the client's wire format.
 */
package com.milalia.eptt.standin.server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

final class Buf {
    byte[] data;
    int len;
    int pos;

    Buf() {
        data = new byte[1500];
    }

    Buf(byte[] bytes, int length) {
        data = bytes;
        len = length;
    }

    Buf u8(int v) {
        data[len++] = (byte) v;
        return this;
    }

    Buf u16(int v) {
        return u8(v >> 8).u8(v);
    }

    Buf u32(int v) {
        return u16(v >> 16).u16(v);
    }

    Buf bytes(byte[] b) {
        System.arraycopy(b, 0, data, len, b.length);
        len += b.length;
        return this;
    }

    /** An information element: length (type byte included), type, body. */
    Buf ie(int type, byte[] body) {
        return u8(body.length + 1).u8(type).bytes(body);
    }

    boolean more() {
        return pos < len;
    }

    int r8() {
        if (pos >= len) {
            throw new IndexOutOfBoundsException();
        }
        return data[pos++] & 0xFF;
    }

    int r16() {
        return (r8() << 8) | r8();
    }

    int r32() {
        return (r16() << 16) | r16();
    }

    byte[] take(int n) {
        if (pos + n > len) {
            throw new IndexOutOfBoundsException();
        }
        byte[] b = Arrays.copyOfRange(data, pos, pos + n);
        pos += n;
        return b;
    }

    String text(int n) {
        byte[] b = take(n);
        int end = 0;
        while (end < b.length && b[end] != 0) {
            end++;
        }
        return new String(b, 0, end, StandardCharsets.ISO_8859_1);
    }

    byte[] toArray() {
        return Arrays.copyOf(data, len);
    }

    static byte[] be16(int v) {
        return new byte[] {(byte) (v >> 8), (byte) v};
    }

    static byte[] be32(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    static String hex(byte[] b) {
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(Character.toUpperCase(Character.forDigit((x >> 4) & 15, 16)))
                    .append(Character.toUpperCase(Character.forDigit(x & 15, 16)));
        }
        return sb.toString();
    }

    static byte[] unhex(String s) {
        if (s == null || s.length() % 2 != 0) {
            return null;
        }
        byte[] out = new byte[s.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(s.charAt(2 * i), 16), lo = Character.digit(s.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) {
                return null;
            }
            out[i] = (byte) (hi * 16 + lo);
        }
        return out;
    }
}
