/*
 * STAND-IN for the native voice-privacy library (libjnivp), which cannot be had. It offers the
 * members jcommon.RealVoicePrivacy calls and does their work in plain Java with the platform's
 * own crypto: EC P-384 ECDSA (SHA-384) and ECDH, SHA-384, HmacSHA384 and AES on 16-byte blocks.
 * Its key formats and derivations are its own; the stand-in server in stubs/ uses the same class,
 * so both ends of the wire agree. Not the real library's algorithms.
 *
 * Keys: an ECDSA key pair of its own (48-byte private scalar, 97-byte uncompressed public point),
 * the peer's ECDSA public key from a certificate ("CN=<name>;KEY=<hex public key>", optionally
 * ";SIG=<hex r||s>" by the intermediate certificate's key), an ephemeral ECDH key pair, the idle
 * session keys that keyAgreement derives (they protect idle messages, webservice transactions and
 * the signaling and SOD HMACs), and per-call keys from setKey.
 */
package com.milalia.eptt.vplib;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.ECFieldFp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class JniVoicePrivacy {
    private static final int SCALAR = 48;
    private static final int POINT = 97;

    private final SecureRandom random = new SecureRandom();
    private ECParameterSpec curve;

    private PrivateKey ownPrivate;
    private byte[] ownPublic;
    private PublicKey peerKey;
    private String peerName;
    private PublicKey intermediateKey;
    private KeyPair ecdh;
    private byte[] challenge;

    private byte[] idleEncKey;
    private byte[] idleMacKey;
    private byte[] idleNonce = new byte[0];
    private int version = 2;

    private final Map<Integer, byte[][]> callKeys = new HashMap<>();
    private final Map<Integer, Integer> globalStart = new HashMap<>();
    private byte[] recordedKey;
    private int recordedStart;

    public void init() {
        try {
            AlgorithmParameters p = AlgorithmParameters.getInstance("EC");
            p.init(new ECGenParameterSpec("secp384r1"));
            curve = p.getParameterSpec(ECParameterSpec.class);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("P-384 not available", e);
        }
    }

    // ---- ECDSA keys and signatures -------------------------------------------------------------

    /** A new key pair: 48-byte private scalar followed by the 97-byte public point. */
    public byte[] generateEcDsaKey() {
        KeyPair kp = newKeyPair();
        if (kp == null) {
            return null;
        }
        byte[] out = new byte[SCALAR + POINT];
        byte[] s = fixed(((java.security.interfaces.ECPrivateKey) kp.getPrivate()).getS(), SCALAR);
        System.arraycopy(s, 0, out, 0, SCALAR);
        System.arraycopy(encodePoint(kp.getPublic()), 0, out, SCALAR, POINT);
        return out;
    }

    /** Takes the pair only when the private scalar signs what the public point verifies. */
    public boolean setEcDsaKey(byte[] priv, byte[] pub) {
        try {
            PrivateKey key = KeyFactory.getInstance("EC").generatePrivate(
                    new ECPrivateKeySpec(new BigInteger(1, priv), curve()));
            PublicKey pk = decodePoint(pub);
            byte[] probe = new byte[16];
            random.nextBytes(probe);
            if (pk == null || !verify(pk, probe, sign(key, probe))) {
                return false;
            }
            ownPrivate = key;
            ownPublic = pub.clone();
            return true;
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    public byte[] getEcDsaPublicKey() {
        return ownPublic == null ? null : ownPublic.clone();
    }

    /** r (48 bytes) followed by s (48 bytes), over SHA-384 of the first len bytes of data. */
    public byte[] ecdsaSignData(byte[] data, int len) {
        if (ownPrivate == null) {
            return null;
        }
        try {
            return sign(ownPrivate, Arrays.copyOf(data, len));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** Checks r and s over the first len bytes of data against the peer's certificate key. */
    public boolean verifyDsaSignatureInternal(byte[] data, int len, byte[] r, byte[] s) {
        if (peerKey == null || r == null || s == null || r.length < SCALAR || s.length < SCALAR) {
            return false;
        }
        byte[] rs = new byte[2 * SCALAR];
        System.arraycopy(r, 0, rs, 0, SCALAR);
        System.arraycopy(s, 0, rs, SCALAR, SCALAR);
        return verify(peerKey, Arrays.copyOf(data, len), rs);
    }

    // ---- certificates --------------------------------------------------------------------------

    /** 0 when taken, 1 when it cannot be read. */
    public int setIntermediatePublicKeyCertificate(String certificate) {
        Object[] c = parseCertificate(certificate);
        if (c == null) {
            return 1;
        }
        intermediateKey = (PublicKey) c[1];
        return 0;
    }

    /**
     * 0 when taken, 1 when it cannot be read, 2 when an intermediate certificate is set and does
     * not sign it.
     */
    public int setServerPublicKeyCertificate(String certificate) {
        Object[] c = parseCertificate(certificate);
        if (c == null) {
            return 1;
        }
        if (intermediateKey != null) {
            byte[] sig = (byte[]) c[3];
            if (sig == null || sig.length != 2 * SCALAR
                    || !verify(intermediateKey, ((String) c[2]).getBytes(), sig)) {
                return 2;
            }
        }
        peerName = (String) c[0];
        peerKey = (PublicKey) c[1];
        return 0;
    }

    /** 0 when a server certificate is set and names this server, 1 without one, 3 on a mismatch. */
    public int isServerPublicKeyValid(String serverName) {
        if (peerKey == null) {
            return 1;
        }
        return peerName.equalsIgnoreCase(serverName) ? 0 : 3;
    }

    // ---- key agreement -------------------------------------------------------------------------

    public byte[] generateChallenge() {
        challenge = new byte[SCALAR];
        random.nextBytes(challenge);
        return challenge.clone();
    }

    /** The ephemeral ECDH public point (97 bytes); keyAgreement uses its private half. */
    public byte[] getEcDhPublicKey() {
        if (ecdh == null) {
            ecdh = newKeyPair();
        }
        return ecdh == null ? null : encodePoint(ecdh.getPublic());
    }

    /**
     * Derives the idle session keys from ECDH of the ephemeral key with the peer's point, salted
     * with the nonce. A non-null signature must be HmacSHA384 keyed with this side's last
     * challenge over peer point and nonce: the peer binds its point to the challenge it answered.
     * On any failure the old keys stay.
     */
    public boolean keyAgreement(byte[] peerPublicKey, byte[] nonce, byte[] signature, int keyVersion,
                                int unused, boolean initial) {
        PublicKey peer = decodePoint(peerPublicKey);
        if (peer == null || nonce == null || getEcDhPublicKey() == null) {
            return false;
        }
        if (signature != null) {
            if (challenge == null
                    || !MessageDigest.isEqual(Arrays.copyOf(signature, SCALAR),
                    hmac(challenge, peerPublicKey, nonce))) {
                return false;
            }
        }
        try {
            KeyAgreement ka = KeyAgreement.getInstance("ECDH");
            ka.init(ecdh.getPrivate());
            ka.doPhase(peer, true);
            byte[] master = hmac(nonce, ka.generateSecret());
            idleEncKey = Arrays.copyOf(hmac(master, "enc".getBytes()), 32);
            idleMacKey = hmac(master, "mac".getBytes());
            idleNonce = new byte[0];
            ecdh = null;
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public void setIdleNonce(byte[] nonce) {
        idleNonce = nonce == null ? new byte[0] : nonce.clone();
    }

    public void setVoicePrivacyVersion(int v) {
        version = v;
    }

    // ---- idle messages and webservice transactions ---------------------------------------------

    /** AES-CBC over data[offset..offset+len), len a multiple of 16, the IV from the sequence. */
    public byte[] encryptIdleMessage(byte[] data, int offset, int len, int sequence) {
        return cbc(Cipher.ENCRYPT_MODE, idleEncKey, iv("idle", sequence, 0), data, offset, len);
    }

    public byte[] decryptIdleMessage(byte[] data, int offset, int len, int sequence) {
        return cbc(Cipher.DECRYPT_MODE, idleEncKey, iv("idle", sequence, 0), data, offset, len);
    }

    /** HmacSHA384 of the transaction text with the idle MAC key, into sig (48 bytes). */
    public boolean signTransaction(byte[] json, int len, byte[] sig) {
        if (idleMacKey == null || sig == null || sig.length < SCALAR) {
            return false;
        }
        System.arraycopy(hmac(idleMacKey, Arrays.copyOf(json, len)), 0, sig, 0, SCALAR);
        return true;
    }

    public boolean verifyTransaction(byte[] json, int len, byte[] sig) {
        return idleMacKey != null && sig != null && sig.length >= SCALAR
                && MessageDigest.isEqual(Arrays.copyOf(sig, SCALAR), hmac(idleMacKey, Arrays.copyOf(json, len)));
    }

    /**
     * HmacSHA384 over nonce and text. An all-zero nonce is first filled with random bytes, so a
     * verifier passes the received nonce in and compares the signature.
     */
    public boolean signListManagementTransaction(byte[] text, int len, byte[] nonce, int nonceLen,
                                                 byte[] signature, int sigLen) {
        if (idleMacKey == null || sigLen < SCALAR) {
            return false;
        }
        byte[] n = Arrays.copyOf(nonce, nonceLen);
        if (Arrays.equals(n, new byte[nonceLen])) {
            random.nextBytes(n);
            System.arraycopy(n, 0, nonce, 0, nonceLen);
        }
        System.arraycopy(hmac(idleMacKey, n, Arrays.copyOf(text, len)), 0, signature, 0, SCALAR);
        return true;
    }

    public byte[] getTransactionNonce() {
        byte[] n = new byte[16];
        random.nextBytes(n);
        return n;
    }

    // ---- signaling and SOD HMACs ---------------------------------------------------------------

    /** HmacSHA384 over sequence number and the first len bytes; callers keep the first 24 bytes. */
    public byte[] signSignalingPacketHmac(int socketId, byte[] data, int len, int sequence) {
        return idleMacKey == null ? null : packetMac(idleMacKey, 'S', data, len, sequence);
    }

    public boolean verifySignalingHmacSignature(int socketId, byte[] data, int len, int sequence, byte[] digest) {
        byte[] md = signSignalingPacketHmac(socketId, data, len, sequence);
        return md != null && digest != null && MessageDigest.isEqual(Arrays.copyOf(md, digest.length), digest);
    }

    /** Below version 3 the idle MAC key; from version 3 the call's own key where one is set. */
    public byte[] signSodPacketHmac(int callId, byte[] data, int len, int sequence) {
        byte[] key = idleMacKey;
        if (version >= 3 && callKeys.containsKey(callId)) {
            key = callKeys.get(callId)[1];
        }
        return key == null ? null : packetMac(key, 'D', data, len, sequence);
    }

    public boolean verifySodHmacSignature(int callId, byte[] data, int len, int sequence, byte[] digest) {
        byte[] md = signSodPacketHmac(callId, data, len, sequence);
        return md != null && digest != null && MessageDigest.isEqual(Arrays.copyOf(md, digest.length), digest);
    }

    // ---- calls ---------------------------------------------------------------------------------

    /** Call slot k: the 32 session bytes are the AES key, the MAC key is HmacSHA384(session, extra). */
    public boolean setKey(int k, byte[] session, byte[] extra) {
        if (session == null || session.length < 32) {
            return false;
        }
        callKeys.put(k, new byte[][] {Arrays.copyOf(session, 32),
                hmac(session, extra == null ? new byte[0] : extra)});
        return true;
    }

    public void setGlobalSequenceStart(int channel, int sequence) {
        globalStart.put(channel, sequence);
    }

    /** AES-CTR, length kept; the call's key where set, else the idle key. */
    public byte[] encryptVoiceBlob(int channel, int sequence, byte[] data, int len) {
        return ctr(callEncKey(channel), iv("voice", start(channel), sequence), data, len);
    }

    public byte[] decryptVoiceBlob(int channel, int sequence, byte[] data, int len) {
        return encryptVoiceBlob(channel, sequence, data, len);
    }

    /** AES-CBC over 32-byte call data blocks (location), the IV from the two MAC inputs. */
    public byte[] encryptCallData(int channel, byte[] data, int offset, int len, int mac0, int mac1) {
        return cbc(Cipher.ENCRYPT_MODE, callEncKey(channel), iv("call", mac0, mac1), data, offset, len);
    }

    public byte[] decryptCallData(int channel, byte[] data, int offset, int len, int mac0, int mac1) {
        return cbc(Cipher.DECRYPT_MODE, callEncKey(channel), iv("call", mac0, mac1), data, offset, len);
    }

    // ---- recorded calls ------------------------------------------------------------------------

    /** Wraps a call's session key (AESWrap) under a key derived from the own ECDSA key. */
    public byte[] reWrapRecordedCallKey(byte[] session) {
        byte[] store = storageKey();
        if (session == null || store == null || session.length < 32) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AESWrap");
            c.init(Cipher.WRAP_MODE, new SecretKeySpec(store, "AES"));
            return c.wrap(new SecretKeySpec(Arrays.copyOf(session, 32), "AES"));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    public boolean setRecordedCallKey(byte[] wrapped, byte[] iv, int keyCtr) {
        byte[] store = storageKey();
        if (wrapped == null || store == null) {
            return false;
        }
        try {
            Cipher c = Cipher.getInstance("AESWrap");
            c.init(Cipher.UNWRAP_MODE, new SecretKeySpec(store, "AES"));
            recordedKey = c.unwrap(wrapped, "AES", Cipher.SECRET_KEY).getEncoded();
            recordedStart = keyCtr;
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    public byte[] decryptRecordedVoiceBlob(int sequence, byte[] data, int len) {
        return ctr(recordedKey, iv("voice", recordedStart, sequence), data, len);
    }

    // ---- helpers -------------------------------------------------------------------------------

    private ECParameterSpec curve() {
        if (curve == null) {
            init();
        }
        return curve;
    }

    private KeyPair newKeyPair() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("EC");
            g.initialize(new ECGenParameterSpec("secp384r1"), random);
            return g.generateKeyPair();
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] sign(PrivateKey key, byte[] data) throws GeneralSecurityException {
        Signature s = Signature.getInstance("SHA384withECDSAinP1363Format");
        s.initSign(key);
        s.update(data);
        return s.sign();
    }

    private static boolean verify(PublicKey key, byte[] data, byte[] rs) {
        try {
            Signature s = Signature.getInstance("SHA384withECDSAinP1363Format");
            s.initVerify(key);
            s.update(data);
            return s.verify(rs);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private static byte[] encodePoint(PublicKey key) {
        ECPoint w = ((ECPublicKey) key).getW();
        byte[] out = new byte[POINT];
        out[0] = 4;
        System.arraycopy(fixed(w.getAffineX(), SCALAR), 0, out, 1, SCALAR);
        System.arraycopy(fixed(w.getAffineY(), SCALAR), 0, out, 1 + SCALAR, SCALAR);
        return out;
    }

    /** An uncompressed P-384 point, checked to lie on the curve; null otherwise. */
    private PublicKey decodePoint(byte[] p) {
        if (p == null || p.length != POINT || p[0] != 4) {
            return null;
        }
        BigInteger x = new BigInteger(1, Arrays.copyOfRange(p, 1, 1 + SCALAR));
        BigInteger y = new BigInteger(1, Arrays.copyOfRange(p, 1 + SCALAR, POINT));
        ECParameterSpec c = curve();
        BigInteger q = ((ECFieldFp) c.getCurve().getField()).getP();
        BigInteger rhs = x.pow(3).add(c.getCurve().getA().multiply(x)).add(c.getCurve().getB()).mod(q);
        if (x.compareTo(q) >= 0 || y.compareTo(q) >= 0 || !y.multiply(y).mod(q).equals(rhs)) {
            return null;
        }
        try {
            return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(new ECPoint(x, y), c));
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    /** {name, key, signed text, signature or null} of "CN=..;KEY=..[;SIG=..]", or null. */
    private Object[] parseCertificate(String certificate) {
        if (certificate == null) {
            return null;
        }
        String name = null, key = null, sig = null;
        for (String part : certificate.trim().split(";")) {
            int eq = part.indexOf('=');
            if (eq < 0) {
                return null;
            }
            String k = part.substring(0, eq).trim(), v = part.substring(eq + 1).trim();
            if (k.equals("CN")) {
                name = v;
            } else if (k.equals("KEY")) {
                key = v;
            } else if (k.equals("SIG")) {
                sig = v;
            }
        }
        if (name == null || key == null) {
            return null;
        }
        PublicKey pk = decodePoint(unhex(key));
        if (pk == null) {
            return null;
        }
        return new Object[] {name, pk, "CN=" + name + ";KEY=" + key, sig == null ? null : unhex(sig)};
    }

    private static byte[] unhex(String s) {
        if (s.length() % 2 != 0) {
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

    private static byte[] fixed(BigInteger v, int len) {
        byte[] b = v.toByteArray();
        byte[] out = new byte[len];
        int n = Math.min(b.length, len);
        System.arraycopy(b, b.length - n, out, len - n, n);
        return out;
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA384");
            mac.init(new SecretKeySpec(key.length == 0 ? new byte[1] : key, "HmacSHA384"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] packetMac(byte[] key, char kind, byte[] data, int len, int sequence) {
        byte[] head = {(byte) kind, (byte) (sequence >>> 24), (byte) (sequence >>> 16),
                (byte) (sequence >>> 8), (byte) sequence};
        return hmac(key, head, Arrays.copyOf(data, len));
    }

    private byte[] iv(String label, int a, int b) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-384");
            md.update(label.getBytes());
            md.update(new byte[] {(byte) (a >>> 24), (byte) (a >>> 16), (byte) (a >>> 8), (byte) a,
                    (byte) (b >>> 24), (byte) (b >>> 16), (byte) (b >>> 8), (byte) b});
            md.update(idleNonce);
            return Arrays.copyOf(md.digest(), 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private int start(int channel) {
        Integer s = globalStart.get(channel);
        return s == null ? 0 : s;
    }

    private byte[] callEncKey(int channel) {
        byte[][] k = callKeys.get(channel);
        return k != null ? k[0] : idleEncKey;
    }

    private byte[] storageKey() {
        return ownPrivate == null ? null : Arrays.copyOf(hmac(
                fixed(((java.security.interfaces.ECPrivateKey) ownPrivate).getS(), SCALAR), "record".getBytes()), 32);
    }

    private static byte[] cbc(int mode, byte[] key, byte[] iv, byte[] data, int offset, int len) {
        if (key == null || data == null || len <= 0 || len % 16 != 0 || offset + len > data.length) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data, offset, len);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static byte[] ctr(byte[] key, byte[] iv, byte[] data, int len) {
        if (key == null || data == null || len < 0 || len > data.length) {
            return null;
        }
        try {
            Cipher c = Cipher.getInstance("AES/CTR/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
            return c.doFinal(data, 0, len);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
