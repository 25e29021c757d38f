package com.milalia.eptt.standin.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.milalia.eptt.vplib.JniVoicePrivacy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Test helper: the device side of the wire, as the client engine speaks it (provisioning form,
 * RegisterV12 with key agreement, encrypted webservice, media packets), with the voice-privacy
 * stand-in for its crypto.
 */
final class Device {
    /**
     * Per-instance crypto state; the constructor gives it a fresh signing key pair before any
     * other call.
     */
    final String username;
    final JniVoicePrivacy vp = new JniVoicePrivacy();
    /**
     * Filled by the reader thread and drained by next. Each Buf's len excludes any verified
     * trailer.
     */
    final BlockingQueue<Buf> signals = new LinkedBlockingQueue<>();
    JsonObject config;
    String deviceToken;
    private Socket socket;
    private OutputStream out;
    /**
     * Set partway through register. From then on, send appends trailers and read requires them.
     */
    private boolean keyed;
    /**
     * Counter written into each signed signalling packet and incremented per packet. sodTx does
     * the same for signed media packets.
     */
    private int sigTx;
    private int sodTx;
    private int webSeq;
    private DatagramSocket udp;

    Device(String username) {
        this.username = username;
        vp.init();
        byte[] pair = vp.generateEcDsaKey();
        // The generated buffer is split into its first 48 bytes and the 97 bytes from offset 48,
        // and the two parts are passed to setEcDsaKey as its two arguments.
        vp.setEcDsaKey(Arrays.copyOf(pair, 48), Arrays.copyOfRange(pair, 48, 145));
    }

    /** page=configUpdate as ConfigUpdater posts it; the parsed JSON reply. */
    static JsonObject post(String url, String... fields) throws IOException {
        StringBuilder form = new StringBuilder();
        // Fields come in name/value pairs. A trailing odd name is ignored, because i + 1 must stay
        // in range.
        for (int i = 0; i + 1 < fields.length; i += 2) {
            form.append(form.length() > 0 ? "&" : "").append(fields[i]).append('=')
                    .append(URLEncoder.encode(fields[i + 1], StandardCharsets.UTF_8));
        }
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        c.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getInputStream()) {
            return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** Provision info, then the configuration with the device token. */
    void provision(String url, String password) throws IOException {
        // The same hex public key goes with both posts.
        String key = Buf.hex(vp.getEcDsaPublicKey());
        JsonObject info = post(url + "?page=configUpdate", "PublicKey", key, "PROTOCOL_VERSION", "12",
                "AUTH", "NOVP", "UserLogin", username, "UserPwd", password).getAsJsonObject("provisionInfo");
        deviceToken = info.get("deviceToken").getAsString();
        // The second post sends the device token to the configUrl from the first reply, and its
        // whole reply becomes config.
        config = post(info.get("configUrl").getAsString() + "?page=configUpdate", "PublicKey", key,
                "UserLogin", username, "DeviceToken", deviceToken);
    }

    /** Connects and registers; returns the RegisterAck status, 0 when registered. */
    int register(int userToken) throws Exception {
        socket = new Socket(config.get("serverName").getAsString(), config.get("serverPort").getAsInt());
        out = socket.getOutputStream();
        // The reader starts before the first send, so no reply can arrive before it is queued.
        Thread reader = new Thread(this::read);
        reader.setDaemon(true);
        reader.start();
        send(new Buf().u8(0x3A).u8(7).u8(12).u8(1).u32(config.get("userId").getAsInt()).u16(0xFFFF).u16(1)
                .u16(userToken).u8(1).u8(8).u16(3).u8(60).u16(1).u8(3).u8(41).u8(2).u8(0));
        // The first reply is either the challenge (0x35) or the final ack (0x02) when registration
        // ends early, so its status is returned.
        Buf p = next(0x35, 0x02);
        if (p.data[0] == 0x02) {
            return status(p);
        }
        // next leaves pos at 2; this skips to 4 and then past two more single bytes to reach the
        // 48-byte nonce.
        p.pos = 4;
        p.r8();
        p.r8();
        byte[] nonce = p.take(48);
        byte[] rs = vp.ecdsaSignData(nonce, 48);
        // Own challenge, which the server must sign in its next answer.
        byte[] challenge = vp.generateChallenge();
        send(new Buf().u8(0x35).u8(7).u16(0).ie(14, challenge).u8(97).u8(15).bytes(rs));
        p = next(0x36, 0x02);
        if (p.data[0] == 0x02) {
            return status(p);
        }
        // The server certificate must be set before the server's signature on the challenge is
        // checked.
        vp.setServerPublicKeyCertificate(config.get("certificate").getAsString());
        p.pos = 4;
        p.pos += 2;
        // The answer holds a 48-byte r and s, then a 97-byte point and two 48-byte values, with 2
        // bytes skipped before each group.
        byte[] r = p.take(48), s = p.take(48);
        p.pos += 2;
        byte[] point = p.take(97), agreementNonce = p.take(48), binding = p.take(48);
        if (!vp.verifyDsaSignatureInternal(challenge, 48, r, s)) {
            throw new IllegalStateException("server answer does not verify");
        }
        // The device's own key is read before keyAgreement and is later sent with its signature
        // over its 97 bytes.
        byte[] own = vp.getEcDhPublicKey();
        if (!vp.keyAgreement(point, agreementNonce, binding, 0, 0, true)) {
            throw new IllegalStateException("key agreement refused");
        }
        // Set before the last send, so that packet already carries a trailer and the final ack is
        // verified by the reader.
        keyed = true;
        send(new Buf().u8(0x36).u8(7).u16(0).u8(194).u8(17).bytes(own).bytes(vp.ecdsaSignData(own, 97)));
        return status(next(0x02));
    }

    private static int status(Buf ack) {
        // The status sits in the upper seven bits of byte 5; a byte of 0x06, for example, gives
        // status 3.
        return (ack.data[5] & 0xFF) >> 1;
    }

    void send(Buf b) throws IOException {
        if (keyed) {
            byte[] md = vp.signSignalingPacketHmac(0, b.data, b.len, sigTx);
            // Trailer of 30 bytes: 29, 12, the 4-byte counter and the first 24 bytes of the HMAC
            // taken over the packet before it.
            b.u8(29).u8(12).u32(sigTx++).bytes(Arrays.copyOf(md, 24));
        }
        // Frame: two 0xFE bytes, a big-endian 16-bit length, then the payload. A 300-byte packet,
        // for example, gets length bytes 0x01 0x2C.
        byte[] frame = new byte[b.len + 4];
        frame[0] = (byte) 0xFE;
        frame[1] = (byte) 0xFE;
        frame[2] = (byte) (b.len >> 8);
        frame[3] = (byte) b.len;
        System.arraycopy(b.data, 0, frame, 4, b.len);
        out.write(frame);
    }

    private void read() {
        try (InputStream in = socket.getInputStream()) {
            while (true) {
                int b = in.read();
                if (b < 0) {
                    return;
                } else if (b != 0xFE || in.read() != 0xFE) {
                    continue;
                }
                int len = in.read() * 256 + in.read();
                byte[] packet = in.readNBytes(len);
                if (keyed) {
                    Buf t = new Buf(packet, len);
                    // The counter starts 28 bytes before the end and is followed by the 24-byte
                    // MAC. The type byte 29 sits at len - 30.
                    t.pos = len - 28;
                    // Fewer than 32 bytes cannot hold a trailer plus a packet id, so such a packet
                    // is refused.
                    if (len < 32 || packet[len - 30] != 29
                            || !vp.verifySignalingHmacSignature(0, packet, len - 30, t.r32(), t.take(24))) {
                        throw new IllegalStateException("unsigned packet from server");
                    }
                    // Only the unsigned part is queued; the trailer stays in the array but beyond
                    // len.
                    len -= 30;
                }
                signals.add(new Buf(packet, len));
            }
        } catch (IOException e) {
            // closed
        }
    }

    /** The next signaling packet with one of the ids (others are skipped). */
    Buf next(int... ids) throws InterruptedException {
        // Waits up to 5 seconds in total, polling in 100 ms steps, and a timeout fails the test.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            Buf p = signals.poll(100, TimeUnit.MILLISECONDS);
            for (int id : ids) {
                // Packets with any other id are consumed and lost, not put back on the queue.
                if (p != null && (p.data[0] & 0xFF) == id) {
                    // pos is set to 2, past the first two bytes, so callers start reading after
                    // them.
                    p.pos = 2;
                    return p;
                }
            }
        }
        throw new AssertionError(username + ": no signaling message " + Arrays.toString(ids));
    }

    /** An encrypted webservice request (v2 header); the reply's JSON. */
    JsonObject webservice(String data) throws IOException {
        // The request wraps data with a fixed auth nonce and is signed whole before encryption.
        String json = "{\"auth\":{\"nonce\":\"00\"},\"data\":" + data + "}";
        byte[] sig = new byte[48];
        vp.signTransaction(json.getBytes(StandardCharsets.UTF_8), json.length(), sig);
        byte[] body = ("HMAC=" + Buf.hex(sig) + "\r\n" + json).getBytes(StandardCharsets.UTF_8);
        // Zero bytes pad the body up to a multiple of 16; 100 bytes, for example, become 112.
        body = Arrays.copyOf(body, (body.length + 15) / 16 * 16);
        // Each request uses a new sequence number, and the same number is sent in the header and
        // used for decryption.
        int seq = ++webSeq;
        byte[] enc = vp.encryptIdleMessage(body, 0, body.length, seq);
        byte[] head = ("USERNAME=" + username + "\r\nTID=1\r\nSEQUENCE=0x" + String.format("%08x", seq) + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1);
        HttpURLConnection c = (HttpURLConnection) new URL(config.get("serverUrl").getAsString()).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/eschat-client-webservice-v2");
        c.getOutputStream().write(head);
        c.getOutputStream().write(enc);
        byte[] reply;
        try (InputStream in = c.getInputStream()) {
            reply = in.readAllBytes();
        }
        String text = new String(vp.decryptIdleMessage(reply, 0, reply.length, seq), StandardCharsets.UTF_8);
        // The reply reads "HMAC=0x", 96 hex digits (48 bytes), two more characters, then the JSON.
        // Cutting at the last brace drops the padding after it.
        String answer = text.substring(105, text.lastIndexOf('}') + 1);
        byte[] mac = Buf.unhex(text.substring(7, 103));
        if (!text.startsWith("HMAC=0x") || !vp.verifyTransaction(answer.getBytes(StandardCharsets.UTF_8),
                answer.length(), mac)) {
            throw new IllegalStateException("reply HMAC");
        }
        return JsonParser.parseString(answer).getAsJsonObject();
    }

    // ---- media ---------------------------------------------------------------------------------

    /** A media packet [call id 8][seq][voice length][voice][signal], signed when it has a signal. */
    void media(int port, int callId, int seq, byte[] voice, int... signal) throws IOException {
        // The UDP socket is opened on the first send and connected to that call's port. Later
        // calls reuse it, so their port argument is not used.
        if (udp == null) {
            udp = new DatagramSocket();
            udp.connect(new InetSocketAddress(config.get("serverName").getAsString(), port));
            udp.setSoTimeout(5000);
        }
        // Call id, sequence and voice length each take one byte, followed by the voice bytes.
        Buf b = new Buf().u8(callId).u8(seq).u8(voice.length).bytes(voice);
        if (signal.length > 0) {
            b.u8(signal.length);
            for (int x : signal) {
                b.u8(x);
            }
            byte[] md = vp.signSodPacketHmac(0, b.data, b.len, sodTx);
            // Same layout as the signalling trailer but type 11 and the media counter.
            b.u8(29).u8(11).u32(sodTx++).bytes(Arrays.copyOf(md, 24));
        }
        udp.send(new DatagramPacket(b.data, b.len));
    }

    /** The next media packet from the server (call id 16 bits first), its HMAC checked. */
    Buf media() throws IOException {
        // Reads on the socket opened by the sending method, so at least one packet must be sent
        // first. The 5-second timeout set there applies here too.
        DatagramPacket d = new DatagramPacket(new byte[1500], 1500);
        udp.receive(d);
        Buf p = new Buf(Arrays.copyOf(d.getData(), d.getLength()), d.getLength());
        // Only packets ending in a 29, 11 trailer are verified and trimmed. Others are returned
        // whole.
        if (p.len > 30 && p.data[p.len - 30] == 29 && p.data[p.len - 29] == 11) {
            Buf t = new Buf(p.data, p.len);
            t.pos = p.len - 28;
            if (!vp.verifySodHmacSignature(0, p.data, p.len - 30, t.r32(), t.take(24))) {
                throw new IllegalStateException("media HMAC");
            }
            p.len -= 30;
        }
        return p;
    }

    void close() throws IOException {
        // Either socket may not exist yet, depending on which steps ran.
        if (socket != null) {
            socket.close();
        }
        if (udp != null) {
            udp.close();
        }
    }
}
