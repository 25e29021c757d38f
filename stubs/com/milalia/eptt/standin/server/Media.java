/*
 * Part of the STAND-IN push-to-talk server (see StandInServer): the UDP media relay. A device
 * sends [call id 8][seq][voice length][voice][signals]...; the server sends
 * [call id 16][seq][voice length][voice][signals]. Voice is encrypted end to end with the call's key
 * (data descriptor kind 2) and passed on as it is. Signals are [length][type][body]: Notify 1,
 * FloorDeny 2, Hello 3, FloorTaken 4, TryingAck 6, Ack 7, FloorRequest 13, FloorGrant 14,
 * FloorRelease 16, FloorIdle 17, Cancel 22, Bye 24, Ok 26 and their acks. Signal packets carry the
 * SOD HMAC [29][11][sequence][24 bytes] under each device's session key. The relay arbitrates the
 * floor (one talker per call) and forwards the talker's voice to the other joined members.
 */
package com.milalia.eptt.standin.server;

import java.io.Closeable;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Media implements Closeable {
    /** Call timers IE (0x21): resend, floor resend, supervision (ms), floor-taken ping, hello resend, resend counts. */
    static final byte[] TIMERS = new Buf().u8(16).u8(0x21).u16(1000).u16(1000).u32(180000).u16(5000).u16(2000)
            .u8(5).u8(5).u8(5).toArray();

    static final class Member {
        final Directory.User user;
        final List<Integer> order;  // participant user ids as this member's device lists them
        SocketAddress address;
        boolean joined;
        boolean left;
        int msgId;

        Member(Directory.User user, List<Integer> order) {
            this.user = user;
            this.order = order;
        }
    }

    static final class Call {
        final int id;
        final Directory.Group group;          // null for an ad hoc call
        final Directory.User originator;
        final boolean emergency;
        final byte[] key = new byte[41];      // 9 extra key bytes, then 32 session bytes
        int callType;                         // 0 private, 1 alert (ad hoc calls)
        final Map<Integer, Member> members = new LinkedHashMap<>();
        final Map<Integer, Integer> invited = new LinkedHashMap<>(); // invite sequence -> user id
        int originatorSeq = -1;
        int endCause = -1;                    // ended: kept until the members yet to bind hear it
        int talker = -1;
        int burst;

        Call(int id, Directory.Group group, Directory.User originator, boolean emergency) {
            this.id = id;
            this.group = group;
            this.originator = originator;
            this.emergency = emergency;
            RANDOM.nextBytes(key);
        }
    }

    private static final java.security.SecureRandom RANDOM = new java.security.SecureRandom();

    private final StandInServer server;
    private final Directory dir;
    private final DatagramSocket socket;
    private final InetAddress host;
    private final Map<Integer, Call> calls = new LinkedHashMap<>();
    private final java.util.Timer hangTimer = new java.util.Timer("standin-hang", true);

    Media(StandInServer server, InetAddress host, int port) throws IOException {
        this.server = server;
        this.dir = server.directory;
        this.host = host;
        socket = new DatagramSocket(port, host);
        Thread t = new Thread(this::receive, "standin-media");
        t.setDaemon(true);
        t.start();
    }

    int port() {
        return socket.getLocalPort();
    }

    @Override
    public void close() {
        hangTimer.cancel();
        socket.close();
    }

    /** Data descriptor IE (0x22): IPv4 address, port, kind 2 (encrypted voice) and the call's key. */
    byte[] dataDescriptor(Call c) {
        byte[] addr = Arrays.copyOf(host.getAddress(), 16);
        return new Buf().u8(62).u8(0x22).u8(0).bytes(addr).u16(port()).u8(2).bytes(c.key).toArray();
    }

    boolean inCall(int uid) {
        for (Call c : calls.values()) {
            Member m = c.members.get(uid);
            if (m != null && m.joined) {
                return true;
            }
        }
        return false;
    }

    boolean inCall(int gid, int userId) {
        return calls.values().stream().anyMatch(c -> c.group != null && c.group.id == gid
                && c.members.containsKey(userId) && c.members.get(userId).joined);
    }

    /** Who holds the floor in the group's call, -1 for nobody. */
    int talker(int gid) {
        return calls.values().stream().filter(c -> c.group != null && c.group.id == gid).mapToInt(c -> c.talker).findFirst().orElse(-1);
    }

    /** A group call, or the group's call already running; every member lists the group's members. */
    Call groupCall(Directory.Group g, Directory.User originator, boolean emergency) {
        for (Call c : calls.values()) {
            if (c.group == g && c.endCause < 0) {
                c.members.computeIfAbsent(originator.id, k -> new Member(originator, groupOrder(g)));
                return c;
            }
        }
        Call c = new Call(newId(), g, originator, emergency);
        for (Directory.User m : dir.membersOf(g)) {
            c.members.put(m.id, new Member(m, groupOrder(g)));
        }
        calls.put(c.id, c);
        return c;
    }

    private List<Integer> groupOrder(Directory.Group g) {
        List<Integer> order = new ArrayList<>();
        for (Directory.User m : dir.membersOf(g)) {
            order.add(m.id);
        }
        return order;
    }

    /** An ad hoc call: the originator lists itself then the callees in the order it named them. */
    Call adhocCall(Directory.User originator, List<Directory.User> targets) {
        Call c = new Call(newId(), null, originator, false);
        List<Integer> order = new ArrayList<>();
        order.add(originator.id);
        for (Directory.User t : targets) {
            order.add(t.id);
        }
        c.members.put(originator.id, new Member(originator, order));
        for (Directory.User t : targets) {
            c.members.put(t.id, new Member(t, adhocOrder(order, t)));
        }
        calls.put(c.id, c);
        return c;
    }

    /** A callee lists the participants it has as contacts, and itself. */
    private List<Integer> adhocOrder(List<Integer> all, Directory.User callee) {
        List<Integer> order = new ArrayList<>();
        for (int uid : all) {
            if (uid == callee.id || indexOf(callee.contacts, uid) >= 0) {
                order.add(uid);
            }
        }
        return order;
    }

    /** The ad hoc invite's participant list: contact indexes, 1023 for the callee itself. */
    int[] adhocIndexes(Call c, Directory.User callee) {
        List<Integer> order = c.members.get(callee.id).order;
        int[] out = new int[order.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = order.get(i) == callee.id ? 1023 : indexOf(callee.contacts, order.get(i));
        }
        return out;
    }

    private static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++) {
            if (a[i] == v) {
                return i;
            }
        }
        return -1;
    }

    private int newId() {
        for (int id = 1; id < 256; id++) {
            if (!calls.containsKey(id)) {
                return id;
            }
        }
        throw new IllegalStateException("no free call id");
    }

    /** A device refused an invite to call id (signaling cancel); true when it was such an invite. */
    boolean refuse(int callId, Directory.User u, int reason) {
        Call c = calls.get(callId);
        if (c == null || !c.invited.containsValue(u.id)) {
            return false;
        }
        c.invited.values().removeIf(id -> id == u.id);
        Member m = c.members.get(u.id);
        if (m != null && !m.joined) {
            if (c.group == null) {
                c.members.remove(u.id);
            }
            endIfAlone(c, reason);
        }
        return true;
    }

    /** The user's device went away: it leaves every call. */
    void leaveAll(Directory.User u) {
        for (Call c : new ArrayList<>(calls.values())) {
            Member m = c.members.get(u.id);
            if (m != null && m.joined) {
                leave(c, m, 0);
            }
        }
        calls.values().removeIf(c -> c.endCause >= 0 && c.members.values().stream().noneMatch(o -> toBind(c, o)));
    }

    // ---- packets -------------------------------------------------------------------------------

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket d = new DatagramPacket(buffer, buffer.length);
            try {
                socket.receive(d);
            } catch (IOException e) {
                continue;
            }
            byte[] data = Arrays.copyOf(d.getData(), d.getLength());
            synchronized (dir) {
                try {
                    handle(new Buf(data, data.length), d.getSocketAddress());
                } catch (IndexOutOfBoundsException e) {
                    server.log("media: short packet " + Buf.hex(data));
                }
            }
        }
    }

    private void handle(Buf p, SocketAddress from) {
        Call c = calls.get(p.r8());
        if (c == null || p.len < 3) {
            return;
        }
        Member m = null;
        for (Member x : c.members.values()) {
            if (from.equals(x.address)) {
                m = x;
            }
        }
        int seq = p.r8();
        int voiceLength = p.r8();
        byte[] voice = p.take(voiceLength);
        int sigStart = p.pos;
        if (m == null) {
            m = bind(c, p, from);
        }
        for (Member x : c.members.values()) {
            if (m == null && signedBy(x, p)) {
                m = x;      // a callee's Ringing, or a device whose socket changed: its HMAC names it
                m.address = from;
            }
        }
        if (m == null) {
            return;
        }
        if (!verified(m, p)) {
            server.log("media: signature failed from " + m.user.username);
            return;
        }
        if (c.endCause >= 0) {      // ended before this member bound: it hears the Cancel now
            endIfAlone(c, c.endCause);
            return;
        }
        p.pos = sigStart;
        while (p.more()) {
            int len = p.r8(), type = p.r8(), start = p.pos;
            if (type == 11) {
                break;
            }
            signal(c, m, type, len - 1, p);
            if (!calls.containsKey(c.id)) {
                return;
            }
            p.pos = start + len - 1;
        }
        if (voiceLength > 0 && c.talker == m.user.id) {
            for (Member o : c.members.values()) {
                if (o != m && o.joined && o.address != null) {
                    Buf b = new Buf().u16(c.id).u8(seq).u8(voiceLength).bytes(voice);
                    sendRaw(b, o);
                }
            }
        }
    }

    /** An unknown address: the originator's TryingAck or an invitee's Ok names who it is. */
    private Member bind(Call c, Buf p, SocketAddress from) {
        int save = p.pos;
        Member found = null;
        while (p.more() && found == null) {
            int len = p.r8(), type = p.r8(), start = p.pos;
            if (type == 6 && len == 2 && p.r8() == c.originatorSeq) {
                found = c.members.get(c.originator.id);
            } else if (type == 26 && len == 2) {
                Integer uid = c.invited.get(p.r8());
                found = uid == null ? null : c.members.get(uid);
            }
            p.pos = start + len - 1;
        }
        p.pos = save;
        if (found != null) {
            found.address = from;
        }
        return found;
    }

    /** Checks the SOD HMAC trailer with the member's signaling session key; unsigned voice passes. */
    private boolean verified(Member m, Buf p) {
        Signaling.Session s = m.user.session;
        if (s == null || s.vp == null) {
            return false;
        } else if (!hasTrailer(p)) {
            return p.pos == p.len;
        } else if (!signedBy(m, p)) {
            return false;
        }
        s.sodRx = sodSequence(p);
        return true;
    }

    private static boolean hasTrailer(Buf p) {
        return p.len - p.pos >= 30 && p.data[p.len - 30] == 29 && p.data[p.len - 29] == 11;
    }

    private static int sodSequence(Buf p) {
        Buf t = new Buf(p.data, p.len);
        t.pos = p.len - 28;
        return t.r32();
    }

    /** True when the packet's SOD HMAC verifies, with a fresh sequence, under the member's key. */
    private static boolean signedBy(Member m, Buf p) {
        Signaling.Session s = m.user.session;
        if (s == null || s.vp == null || !hasTrailer(p) || sodSequence(p) <= s.sodRx) {
            return false;
        }
        byte[] digest = Arrays.copyOfRange(p.data, p.len - 24, p.len);
        return s.vp.verifySodHmacSignature(0, p.data, p.len - 30, sodSequence(p), digest);
    }

    private void signal(Call c, Member m, int type, int len, Buf p) {
        int session = len > 0 ? p.r8() : 0;
        switch (type) {
            case 6:     // TryingAck from the originator: it is connected
            case 26:    // Ok from an invitee
                boolean fresh = !m.joined;
                m.joined = true;
                c.invited.values().removeIf(id -> id == m.user.id);
                send(c, m, type == 6 ? 26 : 7, session);
                if (fresh) {
                    notifyAll(c);
                    server.presenceChanged(m.user);
                }
                if (fresh && c.talker != -1 && c.talker != m.user.id) {
                    floorTaken(c, m);       // joined while another talks
                }
                break;
            case 13:
                floorRequest(c, m, session);
                break;
            case 16:
                if (c.talker == m.user.id) {
                    c.talker = -1;
                    for (Member o : c.members.values()) {
                        if (o.joined && o != m) {
                            send(c, o, 17, ++o.msgId);
                        }
                    }
                }
                send(c, m, 17, session);
                hangTime(c);
                break;
            case 24:
                send(c, m, 25, session);
                leave(c, m, len > 1 ? p.r8() : 0);
                break;
            case 22:
                send(c, m, 23, session);
                leave(c, m, len > 1 ? p.r8() : 0);
                break;
            case 28:
                send(c, m, 29, session);
                break;
            case 37:    // emergency state: acknowledged and passed to the other members
                send(c, m, 38, session);
                int state = len > 1 ? p.r8() : 0;
                for (Member o : c.members.values()) {
                    if (o.joined && o != m) {
                        sendSignal(c, o, new Buf().u8(3).u8(37).u8(++o.msgId).u8(state));
                    }
                }
                break;
            default:
                break;  // acks and pings, locations and QoS reports need no answer
        }
    }

    private void floorRequest(Call c, Member m, int session) {
        if (c.talker != -1 && c.talker != m.user.id) {
            send(c, m, 2, session);
            return;
        }
        c.talker = m.user.id;
        c.burst = (c.burst + 1) & 0xFFFF;
        sendSignal(c, m, new Buf().u8(4).u8(14).u8(session).u16(c.burst));
        for (Member o : c.members.values()) {
            if (o.joined && o != m) {
                floorTaken(c, o);
            }
        }
    }

    /** FloorTaken: the talker's index in the member's list, and the burst. */
    private void floorTaken(Call c, Member o) {
        int index = Math.max(0, o.order.indexOf(c.talker));
        sendSignal(c, o, new Buf().u8(5).u8(4).u8(++o.msgId).u8(index).u16(c.burst));
    }

    private void leave(Call c, Member m, int cause) {
        m.joined = false;
        m.left = true;
        c.invited.values().removeIf(id -> id == m.user.id);
        m.address = null;
        if (c.talker == m.user.id) {
            c.talker = -1;
            for (Member o : c.members.values()) {
                if (o.joined) {
                    send(c, o, 17, ++o.msgId);
                }
            }
            hangTime(c);
        }
        server.presenceChanged(m.user);
        if (!endIfAlone(c, cause)) {
            notifyAll(c);
        }
    }

    /**
     * A group call whose floor is free ends after the data file's callHangTime (ms) if nobody has
     * taken the floor since: Bye to its members with cause 2 (ended, as when the others have left).
     * The device's call state machine has only a supervision timer for a lost server, no hang timer.
     */
    private void hangTime(Call c) {
        int burst = c.burst;
        if (c.group != null && c.talker == -1 && dir.callHangTime > 0) {
            hangTimer.schedule(new java.util.TimerTask() {
                @Override
                public void run() {
                    synchronized (dir) {
                        if (calls.get(c.id) == c && c.endCause < 0 && c.talker == -1 && c.burst == burst) {
                            end(c, 2);
                        }
                    }
                }
            }, dir.callHangTime);
        }
    }

    /** A member whose device has not bound yet but will: the originator, or a callee still invited. */
    private static boolean toBind(Call c, Member o) {
        return o.address == null && !o.left && o.user.session != null
                && (o.user == c.originator || c.invited.containsValue(o.user.id));
    }

    /**
     * Ends the call when at most one member is in it (the originator counts until it has bound or
     * left) and nobody else is still invited: Bye to the members in it, Cancel to callees ringing.
     * Members yet to bind hear the Cancel when they do; the call is kept until then.
     */
    private boolean endIfAlone(Call c, int cause) {
        int in = 0;
        boolean pending = false;
        for (Member o : c.members.values()) {
            if (o.joined || (o.user == c.originator && toBind(c, o))) {
                in++;
            } else if (c.invited.containsValue(o.user.id) && o.user.session != null) {
                pending = true;
            }
        }
        if (c.endCause < 0 && (in > 1 || (pending && in > 0))) {
            return false;
        }
        end(c, cause);
        return true;
    }

    /** Bye to the members in the call, Cancel to callees ringing; kept until those yet to bind hear it. */
    private void end(Call c, int cause) {
        for (Member o : c.members.values()) {
            if (o.joined) {
                sendSignal(c, o, new Buf().u8(3).u8(24).u8(++o.msgId).u8(cause << 1));
                o.joined = false;
                o.left = true;
                server.presenceChanged(o.user);
            } else if (o.address != null && !o.left) {     // TRYING and RINGING take the Cancel
                sendSignal(c, o, new Buf().u8(3).u8(22).u8(++o.msgId).u8(cause));
                o.left = true;
            }
        }
        c.endCause = cause;
        c.talker = -1;
        if (c.members.values().stream().noneMatch(o -> toBind(c, o))) {
            calls.remove(c.id);
        }
    }

    /** Notify: each listed participant's state, 2 joined, 1 not (yet). */
    private void notifyAll(Call c) {
        for (Member o : c.members.values()) {
            if (o.joined) {
                int[] states = new int[o.order.size()];
                for (int i = 0; i < states.length; i++) {
                    Member x = c.members.get(o.order.get(i));
                    states[i] = x != null && x.joined ? 2 : 1;
                }
                byte[] packed = Signaling.nibbles(states);
                sendSignal(c, o, new Buf().u8(3 + packed.length).u8(1).u8(++o.msgId).u8(0).bytes(packed));
            }
        }
    }

    private void send(Call c, Member m, int type, int session) {
        sendSignal(c, m, new Buf().u8(2).u8(type).u8(session));
    }

    /** A signal packet for one member, signed with its session's SOD key. */
    private void sendSignal(Call c, Member m, Buf signal) {
        Signaling.Session s = m.user.session;
        if (m.address == null || s == null || s.vp == null) {
            return;
        }
        Buf b = new Buf().u16(c.id).u8(0).u8(0).bytes(signal.toArray());
        byte[] md = s.vp.signSodPacketHmac(0, b.data, b.len, s.sodTx);
        b.u8(29).u8(11).u32(s.sodTx++).bytes(Arrays.copyOf(md, 24));
        sendRaw(b, m);
    }

    private void sendRaw(Buf b, Member m) {
        try {
            socket.send(new DatagramPacket(b.data, b.len, m.address));
        } catch (IOException e) {
            server.log("media send: " + e);
        }
    }
}
