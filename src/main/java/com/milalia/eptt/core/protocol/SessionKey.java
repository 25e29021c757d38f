/*
 * Key record with version, kind, index and byte arrays; matches compares version, index and a
 * leading prefix of keyBytes only.
 */
package com.milalia.eptt.core.protocol;

public class SessionKey {

    public int version;
    public int kind;
    public int index;
    public byte[] keyBytes;
    public byte[] extraKeyBytes;
    public byte[] sessionBytes;

    public boolean matches(SessionKey skey) {
        int len;

        if (skey == null) return false;
        if (this.version != skey.version) return false;
        if (this.index != skey.index) return false;

        // Version 0 keys compare 4 bytes, later versions 16
        len = (version == 0) ? 4 : 16;
        // A key shorter than the prefix never matches, even an identical one: two equal 10-byte
        // version 1 keys return false.
        if (this.keyBytes.length < len) return false;
        if (skey.keyBytes.length < len) return false;
        for (int i = 0; i < len; ++i) {
            if (this.keyBytes[i] != skey.keyBytes[i]) return false;
        }
        return true;
    }

}
