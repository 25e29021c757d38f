/*
 * Part of the STAND-IN push-to-talk server (see StandInServer): TCP signaling. Frames are
 * 0xFE 0xFE, a 16-bit length, then the packet: message id, sequence, fields, then information
 * elements [length][type][body]. Registration authenticates the device (AuthRequest 0x35 with a
 * nonce, the device's ECDSA answer and challenge, the server's answer and ECDH key in 0x36, the
 * device's ECDH key back), agrees the session key and then acknowledges (RegisterAck 0x02); from
 * then on both sides sign every packet with an HMAC trailer [29][12][sequence][24 bytes]. The
 * acknowledgement says software invalid (status 4) when the device's software version is below the
 * data file's minimum, and busy (2) when the data file's device limit is reached; signed like the
 * rest, as the device trusts no unsigned acknowledgement once it holds the server certificate.
 * A successful acknowledgement grants the data file's lifetime (minutes) and offers its pending
 * software version (IE 2). Where the data file names server B, a second listener on that address
 * and the same port serves as B, and each acknowledgement tells the device whether its server is
 * the active one (IE 0x37, type 0): A while its signaling runs, else B; the active server's session
 * is the one that gets the user's pushes, and the other server takes the key it agreed.
 */
package com.milalia.eptt.standin.server;

import com.milalia.eptt.vplib.JniVoicePrivacy;

import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class Signaling implements Closeable {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final StandInServer server;
    private final Directory dir;
    private final ServerSocket listener;
    private final boolean serverB;
    private final List<Session> sessions = new java.util.concurrent.CopyOnWriteArrayList<>();

    Signaling(StandInServer server, InetAddress host, int port, boolean serverB) throws IOException {
        this.server = server;
        this.dir = server.directory;
        this.serverB = serverB;
        listener = new ServerSocket(port, 50, host);
        Thread t = new Thread(this::accept, "standin-signaling");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return listener.getLocalPort();
    }

    /** Server A is active while its signaling runs, server B while A's does not. */
    boolean active() {
        return serverB == server.signaling.listener.isClosed();
    }

    /** Stops listening and drops the devices' connections, as a server that goes down. */
    @Override
    public void close() throws IOException {
        listener.close();
        for (Session s : sessions) {
            s.close();
        }
    }

    private void accept() {
        while (!listener.isClosed()) {
            try {
                Socket s = listener.accept();
                s.setTcpNoDelay(true);
                Session session = new Session(s);
                sessions.add(session);
                Thread t = new Thread(session, "standin-signaling-" + s.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                if (!listener.isClosed()) {
                    server.log("signaling accept: " + e);
                }
            }
        }
    }

    /** One device's TCP connection and its registration. */
    final class Session implements Runnable {
        private final Socket socket;
        private final OutputStream out;
        Directory.User user;
        int uid = 0xFFFF;
        JniVoicePrivacy vp;            // keyed session crypto, null until the key agreement
        private JniVoicePrivacy pending; // crypto of a key agreement under way
        private int registerSeq;
        private int softwareVersion;   // from the device info in the register message
        private byte[] authNonce;
        private byte[] agreementNonce;
        private int sigTx;
        private int sigRx = -1;
        int sodTx;
        int sodRx = -1;
        private int pushSeq;

        Session(Socket socket) throws IOException {
            this.socket = socket;
            this.out = socket.getOutputStream();
        }

        @Override
        public void run() {
            try (InputStream in = socket.getInputStream()) {
                while (true) {
                    byte[] packet = readFrame(in);
                    synchronized (dir) {
                        try {
                            handle(new Buf(packet, packet.length));
                        } catch (IndexOutOfBoundsException e) {
                            server.log("signaling: short packet " + Buf.hex(packet));
                        }
                    }
                }
            } catch (IOException e) {
                // connection closed
            } finally {
                synchronized (dir) {
                    drop();
                }
            }
        }

        private byte[] readFrame(InputStream in) throws IOException {
            int b;
            do {
                while ((b = in.read()) != 0xFE) {
                    if (b < 0) {
                        throw new EOFException();
                    }
                }
                b = in.read();
            } while (b != 0xFE && b >= 0);
            int hi = in.read(), lo = in.read();
            if (b < 0 || hi < 0 || lo < 0) {
                throw new EOFException();
            }
            byte[] packet = in.readNBytes(hi * 256 + lo);
            if (packet.length != hi * 256 + lo) {
                throw new EOFException();
            }
            return packet;
        }

        /** Sends a packet, signed once the session is keyed. */
        void send(Buf b) {
            if (vp != null) {
                byte[] md = vp.signSignalingPacketHmac(0, b.data, b.len, sigTx);
                b.u8(29).u8(12).u32(sigTx++).bytes(Arrays.copyOf(md, 24));
            }
            byte[] frame = new byte[b.len + 4];
            frame[0] = (byte) 0xFE;
            frame[1] = (byte) 0xFE;
            frame[2] = (byte) (b.len >> 8);
            frame[3] = (byte) b.len;
            System.arraycopy(b.data, 0, frame, 4, b.len);
            try {
                synchronized (out) {
                    out.write(frame);
                    out.flush();
                }
            } catch (IOException e) {
                server.log("signaling send to " + (user == null ? "?" : user.username) + ": " + e);
            }
        }

        int nextSeq() {
            pushSeq = (pushSeq + 1) % 256;
            return pushSeq;
        }

        /** Drops an HMAC trailer that verifies; false when a keyed session gets an unsigned or forged packet. */
        private boolean checkTrailer(Buf p, JniVoicePrivacy crypto) {
            boolean has = p.len >= 32 && p.data[p.len - 30] == 29 && p.data[p.len - 29] == 12;
            if (crypto == null) {
                if (has) {
                    p.len -= 30;
                }
                return true;
            }
            if (!has) {
                return false;
            }
            Buf t = new Buf(p.data, p.len);
            t.pos = p.len - 28;
            int seq = t.r32();
            if (seq <= sigRx || !crypto.verifySignalingHmacSignature(0, p.data, p.len - 30, seq, t.take(24))) {
                return false;
            }
            sigRx = seq;
            p.len -= 30;
            return true;
        }

        private void handle(Buf p) {
            int msg = p.r8();
            if (msg == 0x36 && pending != null) {
                onKeyAgreement(p);
                return;
            }
            if (!checkTrailer(p, vp)) {
                server.log("signaling: dropped unsigned or forged message " + msg);
                return;
            }
            int seq = p.r8();
            switch (msg) {
                case 0x3A:
                    onRegister(seq, p);
                    break;
                case 0x35:
                    onAuthenticate(seq, p);
                    break;
                case 0x10:
                    onPresenceQuery(seq);
                    break;
                case 0x31:
                    onIdleUpdate(seq, p);
                    break;
                case 0x32:
                    p.r16();
                    readLocation(p);
                    break;
                case 0x38:
                    onGroupStateOrCancel(seq, p);
                    break;
                case 0x0A:
                    onGroupCall(seq, p);
                    break;
                case 0x33:
                    onInvite(seq, p);
                    break;
                default:
                    break;  // acks (0x0B, 0x2B, 0x2D) need no answer
            }
        }

        // ---- registration ----------------------------------------------------------------------

        private void onRegister(int seq, Buf p) {
            p.r8();                      // client protocol version
            boolean present = p.r8() == 1;
            Directory.User u = dir.user(p.r32());
            p.r16();                     // uid the client holds
            p.r16();                     // global token
            int userToken = p.r16();
            if (u == null || u.userToken == 0 || (u.userToken & 0xFFFF) != userToken
                    || (user != null && user != u)) {
                sendRegisterAck(seq, 1, 0);
                return;
            }
            user = u;
            uid = u.id & 0xFFFF;
            if (!present) {
                sendRegisterAck(seq, 0, 0);
                drop();
                return;
            }
            while (p.more()) {
                int len = p.r8(), type = p.r8();
                if (type == 8) {     // big IE: 16-bit length, then its own type and body
                    int big = p.r16(), start = p.pos;
                    if (big >= 3 && p.r8() == 60) {     // device info: the software version first
                        softwareVersion = p.r16();
                    }
                    p.pos = start + big;
                    continue;
                }
                if (type == 41 && len == 3) {
                    int kind = p.r8(), value = p.r8();
                    if (kind < u.serviceStates.length) {
                        u.serviceStates[kind] = value;
                    }
                    if (kind == 2) {
                        u.dnd = value;
                    } else if (kind == 3) {
                        u.silent = value;
                    }
                } else {
                    p.pos += len - 1;
                }
            }
            registerSeq = seq;
            if (vp == null && user.session != null && user.session != this && !sessions.contains(user.session)) {
                vp = user.session.vp;   // the other server's session: A and B share the device's session key
            }
            if (vp == null) {
                authNonce = new byte[48];
                RANDOM.nextBytes(authNonce);
                Buf b = new Buf().u8(0x35).u8(seq).u16(uid).ie(14, authNonce);
                send(b);
            } else {
                registered();
            }
        }

        private void onAuthenticate(int seq, Buf p) {
            p.r16();
            byte[] challenge = null, r = null, s = null;
            while (p.more()) {
                int len = p.r8(), type = p.r8();
                if (type == 8) {     // big IE: 16-bit length, then its own type and body
                    int big = p.r16();
                    p.pos += big;
                    continue;
                }
                if (type == 14 && len == 49) {
                    challenge = p.take(48);
                } else if (type == 15 && len == 97) {
                    r = p.take(48);
                    s = p.take(48);
                } else {
                    p.pos += len - 1;
                }
            }
            JniVoicePrivacy crypto = server.newCrypto();
            if (user == null || authNonce == null || challenge == null || r == null || user.publicKey == null
                    || crypto.setServerPublicKeyCertificate("CN=" + user.username + ";KEY=" + user.publicKey) != 0
                    || !crypto.verifyDsaSignatureInternal(authNonce, authNonce.length, r, s)) {
                server.log("signaling: device authentication failed for " + (user == null ? "?" : user.username));
                sendRegisterAck(registerSeq, 1, 0);
                return;
            }
            authNonce = null;
            byte[] answer = crypto.ecdsaSignData(challenge, challenge.length);
            byte[] point = crypto.getEcDhPublicKey();
            agreementNonce = new byte[48];
            RANDOM.nextBytes(agreementNonce);
            byte[] binding = hmac(challenge, point, agreementNonce);
            pending = crypto;
            Buf b = new Buf().u8(0x36).u8(seq).u16(uid)
                    .u8(97).u8(15).bytes(Arrays.copyOf(answer, 48)).bytes(Arrays.copyOfRange(answer, 48, 96))
                    .u8(194).u8(17).bytes(point).bytes(agreementNonce).bytes(binding);
            send(b);
        }

        private void onKeyAgreement(Buf p) {
            JniVoicePrivacy crypto = pending;
            pending = null;
            boolean signed = p.len >= 32 && p.data[p.len - 30] == 29 && p.data[p.len - 29] == 12;
            int end = signed ? p.len - 30 : p.len;
            Buf body = new Buf(p.data, end);
            body.pos = 1;
            int seq = body.r8();
            int keyVersion = body.r16();
            byte[] point = null, r = null, s = null;
            while (body.more()) {
                int len = body.r8(), type = body.r8();
                if (type == 8) {     // big IE: 16-bit length, then its own type and body
                    int big = body.r16();
                    body.pos += big;
                    continue;
                }
                if (type == 17 && len == 194) {
                    point = body.take(97);
                    r = body.take(48);
                    s = body.take(48);
                } else {
                    body.pos += len - 1;
                }
            }
            if (point == null || !crypto.verifyDsaSignatureInternal(point, point.length, r, s)
                    || !crypto.keyAgreement(point, agreementNonce, null, keyVersion, 0, true)) {
                server.log("signaling: key agreement failed for " + (user == null ? "?" : user.username));
                sendRegisterAck(seq, 6, 0);
                return;
            }
            sigTx = 0;
            sigRx = -1;
            sodTx = 0;
            sodRx = -1;
            if (signed && !checkTrailer(p, crypto)) {
                server.log("signaling: key agreement HMAC failed");
                sendRegisterAck(seq, 6, 0);
                return;
            }
            vp = crypto;
            registered();
        }

        /** Registers the user, unless its software is older than the minimum or the device limit is reached. */
        private void registered() {
            int others = 0;
            for (Directory.User u : dir.users) {
                others += u.session != null && u != user ? 1 : 0;
            }
            if (softwareVersion < dir.minimumSoftwareVersion || others >= dir.maxRegisteredDevices) {
                sendRegisterAck(registerSeq, softwareVersion < dir.minimumSoftwareVersion ? 4 : 2, 0);
                return;
            }
            if (user.session != null && user.session != this && sessions.contains(user.session)) {
                Session old = user.session;
                old.user = null;
                old.close();
            }
            if (active()) {
                user.session = this;
            }
            user.registeredAt = System.currentTimeMillis();
            sendRegisterAck(registerSeq, 0, dir.registrationLifetime);
            server.presenceChanged(user);
        }

        private void sendRegisterAck(int seq, int status, int lifetime) {
            Buf b = new Buf().u8(0x02).u8(seq).u8(0).u16(status == 0 ? uid : 0xFFFF).u8(status << 1).u16(lifetime);
            if (status == 0 && lifetime > 0) {
                b.ie(51, new byte[] {12, 2, 2, 1, 1, 1, 1});
                for (int feature = 0; feature < 3; feature++) {     // messaging, location, list management
                    b.ie(0x15, new byte[] {(byte) feature});
                }
                b.bytes(listVersion(0, 0, user.contactsVersion));
                b.bytes(listVersion(1, 0, dir.groupsVersion));
                if (dir.pendingSoftwareVersion > 0) {
                    b.ie(2, Buf.be16(dir.pendingSoftwareVersion));
                }
                if (dir.serverB != null) {
                    b.ie(0x37, new byte[] {0, (byte) (active() ? 1 : 0)});
                }
            }
            send(b);
        }

        // ---- idle traffic ----------------------------------------------------------------------

        private void onPresenceQuery(int seq) {
            if (user != null) {
                Buf b = new Buf().u8(0x31).u8(seq);
                b.bytes(contactStates(user)).bytes(groupStates(user));
                send(b);
            }
        }

        private void onIdleUpdate(int seq, Buf p) {
            while (p.more()) {
                int len = p.r8(), type = p.r8(), start = p.pos;
                if (type == 8) {     // big IE: 16-bit length, then its own type and body
                    int big = p.r16();
                    p.pos += big;
                    continue;
                }
                if ((type == 72 || type == 73) && len == 6) {
                    p.r8();     // blocked or not: kept by the client, which refuses such calls itself
                    p.r32();
                } else if (type == 50) {
                    p.pos -= 2;
                    readLocation(p);
                }
                p.pos = start + len - 1;
            }
            send(new Buf().u8(0x32).u8(seq));
        }

        /** A location IE (type 50), plain or encrypted with the idle key, stored for the user. */
        private void readLocation(Buf p) {
            if (!p.more() || user == null) {
                return;
            }
            int len = p.r8(), type = p.r8(), start = p.pos;
            if (type == 50 && (len == 26 || (len == 37 && vp != null))) {
                int cid = p.r32();
                Buf loc = p;
                if (len == 37) {
                    byte[] clear = vp.decryptIdleMessage(p.data, p.pos, 32, cid);
                    if (clear == null) {
                        return;
                    }
                    loc = new Buf(clear, clear.length);
                }
                int valid = loc.r8();
                int lat = loc.r32(), lon = loc.r32(), alt = loc.r16(), head = loc.r16(), speed = loc.r16(),
                        acc = loc.r16(), time = loc.r32();
                if ((valid & 3) == 3) {
                    user.location = new int[] {lat, lon, alt, head, speed, acc, time};
                }
            }
            p.pos = start + len - 1;
        }

        private void onGroupStateOrCancel(int seq, Buf p) {
            p.r16();
            int reason = p.r16();
            int id = -1;
            while (p.more()) {
                int len = p.r8(), type = p.r8();
                if (type == 8) {     // big IE: 16-bit length, then its own type and body
                    int big = p.r16();
                    p.pos += big;
                    continue;
                }
                if (type == 0x34 && len == 8) {
                    p.r8();
                    p.r32();
                    id = p.r16();
                } else {
                    p.pos += len - 1;
                }
            }
            if (user == null) {
                return;
            }
            if (server.media.refuse(id, user, reason)) {
                return;     // a refused invite: no answer expected
            }
            Directory.Group g = dir.group(id);
            if (g == null) {
                return;
            }
            List<Directory.User> members = dir.membersOf(g);
            Buf b = new Buf().u8(0x39).u8(seq).u16(g.id).u8(members.size());
            int[] states = new int[members.size()];
            for (int i = 0; i < states.length; i++) {
                states[i] = dir.presence(members.get(i), server.media);
            }
            b.bytes(nibbles(states));
            b.bytes(new byte[flagBytes(states.length)]);
            b.bytes(listVersion(3, g.id, g.version));
            send(b);
        }

        // ---- calls -----------------------------------------------------------------------------

        private void onGroupCall(int seq, Buf p) {
            int gid = p.r16();
            boolean emergency = p.r8() != 0;
            Directory.Group g = dir.group(gid);
            if (user == null || g == null || !Directory.isMember(g, user.id)) {
                send(new Buf().u8(0x0A).u8(seq).u16(gid).u8(1));
                return;
            }
            Media.Call call = server.media.groupCall(g, user, emergency);
            call.originatorSeq = seq;
            Buf b = new Buf().u8(0x04).u8(seq).u16(call.id);
            b.bytes(server.media.dataDescriptor(call)).bytes(Media.TIMERS);
            b.ie(0x4A, Buf.be32(call.originator.id));
            if (emergency) {
                b.u8(1).u8(61);
            }
            send(b);
            for (Directory.User m : dir.membersOf(g)) {
                if (m != user && m.session != null && m.dnd == 0 && !call.members.get(m.id).joined) {
                    m.session.invite(call);
                }
            }
        }

        /** Invites this device into a call (InviteEx 0x33); its answer comes over UDP. */
        void invite(Media.Call call) {
            int seq = nextSeq();
            call.invited.put(seq, user.id);
            Buf b = new Buf().u8(0x33).u8(seq).u16(call.id);
            if (call.group != null) {
                b.u8(7).u8(0x36).u32(call.group.id).u8(1).u8(0);
            } else {
                b.bytes(adhocMembers(server.media.adhocIndexes(call, user)));
                b.bytes(listVersion(0, 0, user.contactsVersion));
                b.u8(2).u8(38).u8(call.callType);
            }
            b.bytes(server.media.dataDescriptor(call)).bytes(Media.TIMERS);
            b.ie(0x4A, Buf.be32(call.originator.id));
            byte[] name = call.originator.username.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            b.ie(0x42, Arrays.copyOf(name, Math.min(16, name.length)));
            if (call.emergency) {
                b.u8(1).u8(61);
            }
            send(b);
        }

        /**
         * InviteEx from a device: an ad hoc call to the contacts named by list index (IE 6), or
         * to one user by id (IE 71) or by name (IE 42).
         */
        private void onInvite(int seq, Buf p) {
            p.r16();
            java.util.List<Directory.User> targets = new java.util.ArrayList<>();
            int callType = 0;
            List<Directory.User> contacts = user == null ? List.of() : dir.contactsOf(user);
            while (p.more()) {
                int len = p.r8(), type = p.r8(), start = p.pos;
                if (type == 8) {     // big IE: 16-bit length, then its own type and body
                    int big = p.r16();
                    p.pos += big;
                    continue;
                }
                if (type == 6) {
                    for (int i : unpack10(p, p.r8())) {
                        if (i < contacts.size()) {
                            targets.add(contacts.get(i));
                        }
                    }
                } else if (type == 71 && len == 5) {
                    Directory.User u = dir.user(p.r32());
                    if (u != null) {
                        targets.add(u);
                    }
                } else if (type == 38 && len == 2) {
                    callType = p.r8();
                } else if (type == 42) {
                    Directory.User u = dir.user(new String(p.take(len - 1), java.nio.charset.StandardCharsets.UTF_8));
                    if (u != null) {
                        targets.add(u);
                    }
                }
                p.pos = start + len - 1;
            }
            targets.remove(user);
            if (user == null || targets.isEmpty()) {
                send(new Buf().u8(0x0A).u8(seq).u16(0).u8(1));
                return;
            }
            Media.Call call = server.media.adhocCall(user, targets);
            call.originatorSeq = seq;
            call.callType = callType;
            Buf b = new Buf().u8(0x04).u8(seq).u16(call.id);
            b.bytes(server.media.dataDescriptor(call)).bytes(Media.TIMERS);
            b.ie(0x4A, Buf.be32(user.id));
            send(b);
            for (Directory.User t : targets) {
                if (t.session != null && t.dnd == 0) {
                    t.session.invite(call);
                }
            }
        }

        // ---- pushes ----------------------------------------------------------------------------

        /** An idle update (0x31) carrying the given IEs; the device answers with 0x32. */
        void push(byte[] ies) {
            send(new Buf().u8(0x31).u8(nextSeq()).bytes(ies));
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
                // closing anyway
            }
        }

        private void drop() {
            if (user != null && user.session == this) {
                Directory.User u = user;
                u.session = null;
                server.media.leaveAll(u);
                server.presenceChanged(u);
            }
            user = null;
            sessions.remove(this);
            close();
        }
    }

    // ---- encoders ------------------------------------------------------------------------------

    static byte[] listVersion(int type, int id, int version) {
        return new Buf().u8(8).u8(0x34).u8(type).u32(id).u16(version).toArray();
    }

    /** IE 0x1B: the presence of the user's contacts, in contact list order. */
    byte[] contactStates(Directory.User u) {
        List<Directory.User> contacts = dir.contactsOf(u);
        int[] states = new int[contacts.size()];
        for (int i = 0; i < states.length; i++) {
            states[i] = dir.presence(contacts.get(i), server.media);
        }
        byte[] packed = nibbles(states);
        return new Buf().u8(3 + packed.length).u8(0x1B).u16(states.length).bytes(packed).toArray();
    }

    /** IE 35: the user's groups in group list order, one bit each (low bit first), set while another member is registered. */
    byte[] groupStates(Directory.User u) {
        List<Directory.Group> groups = dir.groupsOf(u);
        byte[] bits = new byte[(groups.size() + 7) / 8];
        for (int i = 0; i < groups.size(); i++) {
            for (Directory.User m : dir.membersOf(groups.get(i))) {
                bits[i / 8] |= (byte) (m != u && m.session != null ? 1 << (i % 8) : 0);
            }
        }
        return new Buf().u8(3 + bits.length).u8(35).u16(groups.size()).bytes(bits).toArray();
    }

    /** 4-bit values, two to a byte, low nibble first. */
    static byte[] nibbles(int[] values) {
        byte[] out = new byte[(values.length + 1) / 2];
        for (int i = 0; i < values.length; i++) {
            out[i / 2] |= (byte) ((values[i] & 15) << (i % 2 == 0 ? 0 : 4));
        }
        return out;
    }

    /** How many flag bytes the device reads after count 4-bit states in a group state answer. */
    static int flagBytes(int count) {
        int shift = 4;
        for (int i = 0; i < count; i++) {
            shift = shift == 0 ? 4 : shift - 4;
        }
        int n = 0, bit = 3;
        if (shift == 4) {
            n++;
            bit = 7;
        }
        for (int i = 0; i < count; i++) {
            if (bit == 0) {
                if (i + 1 < count) {
                    n++;
                }
                bit = 7;
            } else {
                bit--;
            }
        }
        return n;
    }

    /** IE 6: a count, then 10-bit values packed most significant bit first. */
    static byte[] adhocMembers(int[] values) {
        byte[] packed = new byte[(values.length * 10 + 7) / 8];
        int bit = 0;
        for (int v : values) {
            for (int k = 9; k >= 0; k--, bit++) {
                if (((v >> k) & 1) != 0) {
                    packed[bit / 8] |= (byte) (0x80 >> (bit % 8));
                }
            }
        }
        return new Buf().u8(2 + packed.length).u8(6).u8(values.length).bytes(packed).toArray();
    }

    static int[] unpack10(Buf p, int count) {
        int[] out = new int[count];
        byte[] packed = p.take((count * 10 + 7) / 8);
        for (int i = 0, bit = 0; i < count; i++) {
            for (int k = 0; k < 10; k++, bit++) {
                out[i] = (out[i] << 1) | ((packed[bit / 8] >> (7 - bit % 8)) & 1);
            }
        }
        return out;
    }

    static byte[] hmac(byte[] key, byte[]... parts) {
        try {
            Mac mac = Mac.getInstance("HmacSHA384");
            mac.init(new SecretKeySpec(key, "HmacSHA384"));
            for (byte[] part : parts) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
