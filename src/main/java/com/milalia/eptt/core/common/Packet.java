/*
 * Holds a byte buffer that is written and read as big-endian binary fields. The pack methods
 * append at len and grow it, checking against the array capacity. The unpack methods read from the
 * cursor loc and advance it, checking against len, so a packet is filled first and then read from
 * the start. use and unUse keep a synchronized reference count that cannot fall below zero.
 */
package com.milalia.eptt.core.common;

import java.util.Arrays;

public class Packet {

    /**
     * Backing array; its length is the capacity, while len marks how much of it is filled.
     */
    public byte[] data;
    /**
     * Number of bytes written so far; the next pack writes at this index, and reads stop here.
     */
    public int len;
    public int pktNum;
    public boolean signed;
    /**
     * Read cursor: the index of the next byte an unpack method returns.
     */
    public int loc;
    private int useCount;

    public Packet() {
        len = 0;
        pktNum = 0;
        signed = false;
        data = new byte[1500];
        loc = 0;
        useCount = 0;
    }

    public Packet(int length) {
        len = 0;
        pktNum = 0;
        signed = false;
        data = new byte[length];
        loc = 0;
        useCount = 0;
    }

    /**
     * Rewinds only the read cursor, so the written content can be read again; len and data are
     * kept. Always returns true.
     */
    public boolean reset() {
        loc = 0;
        return true;
    }

    public synchronized void use() {
        useCount++;
    }

    /**
     * Decrements the reference count; a call when the count is already zero throws a
     * RuntimeException naming pktNum instead of letting it go negative.
     */
    public synchronized void unUse() throws RuntimeException  {
        if (useCount > 0) {
            useCount--;
        }
        else {
            throw new RuntimeException("Double Free Packet: " + pktNum);
        }
    }

    public int getUseCount() {
        return useCount;
    }

    /**
     * True while at least one written byte remains unread.
     */
    public boolean room() {
        return loc < len;
    }

    public void pack8(final int n) throws IndexOutOfBoundsException {
        if (len + 1 > data.length) throw new IndexOutOfBoundsException();
        data[len++] = (byte)(n & 0xFF);
    }

    /**
     * Writes the high byte first: 0x1234 becomes 0x12 then 0x34. Bits above the low 16 of n are
     * dropped.
     */
    public void pack16(final int n) throws IndexOutOfBoundsException {
        if (len + 2 > data.length) throw new IndexOutOfBoundsException();
        data[len++] = (byte)(n >> 8 & 0xFF);
        data[len++] = (byte)(n & 0xFF);
    }

    public void pack32(final int n) throws IndexOutOfBoundsException {
        if (len + 4 > data.length) throw new IndexOutOfBoundsException();
        data[len++] = (byte)(n >> 24 & 0xFF);
        data[len++] = (byte)(n >> 16 & 0xFF);
        data[len++] = (byte)(n >>  8 & 0xFF);
        data[len++] = (byte)(n & 0xFF);
    }

    /**
     * Appends the encoded bytes only, with no terminating zero; unpackString stops at a zero byte,
     * so a reader using it needs the writer to add one, for example with pack8(0).
     */
    public void packString(final String str) throws IndexOutOfBoundsException {
        final byte[] bStr = Helpers.stringToByteArray(str);
        final int strLen = bStr.length;
        if (len + strLen > data.length) throw new IndexOutOfBoundsException();
        for (int i = 0; i < strLen; ++i) {
            data[len++] = bStr[i];
        }
    }

    public void packString(final String str, final String charSetName) throws IndexOutOfBoundsException {
        final byte[] bStr = Helpers.stringToByteArray(str, charSetName);
        final int strLen = bStr.length;
        if (len + strLen > data.length) throw new IndexOutOfBoundsException();
        for (int i = 0; i < strLen; ++i) {
            data[len++] = bStr[i];
        }
    }

    /**
     * Writes exactly fixedSize bytes: leading bytes of the encoded string, as many as str.length()
     * capped at fixedSize, then zeros; "ab" with fixedSize 4 yields 'a','b',0,0. The capacity
     * check comes before any write, so that overflow leaves len unchanged.
     */
    public void packFixedString(final String str, final int fixedSize) throws IndexOutOfBoundsException {
        final byte[] bStr = Helpers.stringToByteArray(str);
        int strLen = str.length();
        if (len + fixedSize > data.length) throw new IndexOutOfBoundsException();
        if (strLen > fixedSize) {
            strLen = fixedSize;
        }
        int i = 0;
        for (; i < strLen; ++i) {
            data[len++] = bStr[i];
        }
        for (; i < fixedSize; ++i) {
            data[len++] = 0;
        }
    }

    public void packFixedString(final String str, final int fixedSize, final String charSetName) throws IndexOutOfBoundsException {
        final byte[] bStr = Helpers.stringToByteArray(str, charSetName);
        int strLen = str.length();
        if (len + fixedSize > data.length) throw new IndexOutOfBoundsException();
        if (strLen > fixedSize) {
            strLen = fixedSize;
        }
        int i = 0;
        for (; i < strLen; ++i) {
            data[len++] = bStr[i];
        }
        for (; i < fixedSize; ++i) {
            data[len++] = 0;
        }
    }

    /**
     * The parameter shadows the field, hence this.data for the buffer; bytes data[dataOffset]
     * through data[dataOffset + dataLen - 1] are appended.
     */
    public void packData(final byte[] data, final int dataOffset, final int dataLen) throws IndexOutOfBoundsException {
        if (len + dataLen > this.data.length) throw new IndexOutOfBoundsException();
        for (int i = 0; i < dataLen; ++i) {
            this.data[len++] = data[dataOffset + i];
        }
    }

    public int unpack8() throws IndexOutOfBoundsException {
        if (loc + 1 > len) throw new IndexOutOfBoundsException();
        return (int)(data[loc++] & 0xFF);
    }

    public int unpack16() throws IndexOutOfBoundsException {
        if (loc + 2 > len) throw new IndexOutOfBoundsException();
        return (int)((data[loc++] & 0xFF) << 8) + (int)(data[loc++] & 0xFF);
    }

    /**
     * Assembles four bytes from high to low into a signed int, so bytes FF FF FF FF give -1.
     */
    public int unpack32() throws IndexOutOfBoundsException {
        if (loc + 4 > len) throw new IndexOutOfBoundsException();
        int i = (int)(data[loc++] & 0xFF);
        i = (i << 8) + (int)(data[loc++] & 0xFF);
        i = (i << 8) + (int)(data[loc++] & 0xFF);
        i = (i << 8) + (int)(data[loc++] & 0xFF);
        return i;
    }

    /**
     * Reads a zero-terminated string starting at loc. The returned text excludes the terminator
     * and loc moves past it, so bytes 'h','i',0 at loc 0 give "hi" and leave loc at 3. Finding no
     * zero before len throws IndexOutOfBoundsException.
     */
    public String unpackString() throws IndexOutOfBoundsException {
        int strLen = loc;
        while (data[strLen] != 0 && strLen < len) ++strLen;
        if (strLen >= len) throw new IndexOutOfBoundsException();
        final String str = Helpers.byteArrayToString(data, loc, strLen - loc);
        loc = strLen + 1;
        return str;
    }

    public String unpackString(final String charSetName) throws IndexOutOfBoundsException {
        int strLen = loc;
        while (data[strLen] != 0 && strLen < len) ++strLen;
        if (strLen >= len) throw new IndexOutOfBoundsException();
        final String str = Helpers.byteArrayToString(data, loc, strLen - loc, charSetName);
        loc = strLen + 1;
        return str;
    }

    /**
     * Always consumes fixedLen bytes, but the text stops at the first zero inside that field;
     * 'a','b',0,0 with fixedLen 4 gives "ab" and advances loc by 4.
     */
    public String unpackFixedString(final int fixedLen) throws IndexOutOfBoundsException {
        if (loc + fixedLen > len) throw new IndexOutOfBoundsException();
        int strLen = loc;
        while (data[strLen] != 0 && strLen < (loc + fixedLen)) ++strLen;
        final String str = Helpers.byteArrayToString(data, loc, strLen - loc);
        loc += fixedLen;
        return str;
    }

    public String unpackFixedString(final int fixedLen, final String charSetName) throws IndexOutOfBoundsException {
        if (loc + fixedLen > len) throw new IndexOutOfBoundsException();
        int strLen = loc;
        while (data[strLen] != 0 && strLen < (loc + fixedLen)) ++strLen;
        final String str = Helpers.byteArrayToString(data, loc, strLen - loc, charSetName);
        loc += fixedLen;
        return str;
    }

    /**
     * Returns a new array holding the next dataLen bytes and advances loc past them.
     */
    public byte[] unpackData(final int dataLen) throws IndexOutOfBoundsException {
        if (loc + dataLen > len) throw new IndexOutOfBoundsException();
        final byte[] data = new byte[dataLen];
        for (int i = 0; i < dataLen; ++i) {
            data[i] = this.data[loc++];
        }
        return data;
    }

    /**
     * Compares len, signed and the whole backing arrays, including their lengths and any bytes
     * past len; pktNum, loc and useCount are ignored.
     */
    public boolean equals(final Object ob) {
        if (ob instanceof Packet) {
            final Packet p = (Packet)ob;
            if (len != p.len) return false;
            if (signed != p.signed) return false;
            return Arrays.equals(data, p.data);
        }
        return false;
    }
}
