/*
 * STAND-IN for the push-to-talk server the client talks to, which cannot be had. A small program
 * of its own, written from what the client code sends and reads; it shares no engine classes with
 * the client, only the voice-privacy stand-in (vplib.JniVoicePrivacy) for its crypto:
 * - HTTP (Web, Services): provisioning with user name and password or activation code, the
 *   configuration JSON, and the encrypted webservice for lists, list management, search,
 *   messaging and locations; debug log upload.
 * - TCP signaling (Signaling): registration with device authentication and key agreement,
 *   presence, group and ad hoc call setup and invites, pushes (presence, list versions, message
 *   notify).
 * - UDP media (Media): relays voice between the members of a call and arbitrates the floor.
 * Users, passwords, groups and members come from directory.json beside this file, with the minimum
 * software version and the device limit that registration enforces, the registration lifetime, a
 * pending software version, server B's address (a second signaling listener), and the users who
 * sign in through OAuth (Web).
 *
 * Start (from the project folder):
 *   mvn -q compile exec:java -Dexec.mainClass=com.milalia.eptt.standin.server.StandInServer \
 *       -Dexec.args="--http 8080 --signaling 8081 --media 8082"
 * Options: --host ADDRESS (127.0.0.1), --http PORT, --signaling PORT, --media PORT (0 picks a free
 * port), --data FILE (stubs/com/milalia/eptt/standin/server/directory.json).
 * The device's provisioning URL is then http://127.0.0.1:8080/provision/handset.php
 */
package com.milalia.eptt.standin.server;

import com.milalia.eptt.vplib.JniVoicePrivacy;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class StandInServer implements Closeable {
    final InetAddress host;
    final Directory directory;
    final Services services;
    final Media media;
    volatile Signaling signaling;
    final Signaling signalingB;         // server B where the data file names it, else null
    final Web web;
    final List<byte[]> debugUploads = new CopyOnWriteArrayList<>();
    private final byte[] privateKey;
    private final byte[] publicKey;

    public StandInServer(String host, int httpPort, int signalingPort, int mediaPort, Path data) throws IOException {
        this.host = InetAddress.getByName(host);
        directory = Directory.load(data);
        JniVoicePrivacy keys = new JniVoicePrivacy();
        keys.init();
        byte[] pair = keys.generateEcDsaKey();
        privateKey = Arrays.copyOf(pair, 48);
        publicKey = Arrays.copyOfRange(pair, 48, pair.length);
        services = new Services(this);
        media = new Media(this, this.host, mediaPort);
        signaling = new Signaling(this, this.host, signalingPort, false);
        signalingB = directory.serverB == null ? null
                : new Signaling(this, InetAddress.getByName(directory.serverB), signaling.port(), true);
        web = new Web(this, this.host, httpPort);
    }

    public static void main(String[] args) throws IOException {
        String host = "127.0.0.1";
        int http = 8080, sig = 8081, media = 8082;
        Path data = Path.of("stubs/com/milalia/eptt/standin/server/directory.json");
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--host":
                    host = args[i + 1];
                    break;
                case "--http":
                    http = Integer.parseInt(args[i + 1]);
                    break;
                case "--signaling":
                    sig = Integer.parseInt(args[i + 1]);
                    break;
                case "--media":
                    media = Integer.parseInt(args[i + 1]);
                    break;
                case "--data":
                    data = Path.of(args[i + 1]);
                    break;
                default:
                    throw new IllegalArgumentException("unknown option " + args[i]);
            }
        }
        StandInServer server = new StandInServer(host, http, sig, media, data);
        System.out.println("stand-in server: provisioning URL " + server.provisioningUrl()
                + ", signaling " + server.signaling.port() + ", media " + server.media.port());
        synchronized (server) {
            try {
                server.wait();
            } catch (InterruptedException e) {
                server.close();
            }
        }
    }

    public String provisioningUrl() {
        return baseUrl() + "/provision/handset.php";
    }

    public int signalingPort() {
        return signaling.port();
    }

    public int mediaPort() {
        return media.port();
    }

    /** Whether the user has joined the group's call on the relay: voice relayed before that does not reach it. */
    public boolean inCall(int gid, int userId) {
        synchronized (directory) {
            return media.inCall(gid, userId);
        }
    }

    /** The user's last registered service state of the kind (IE 41: 0 location mode, 1 duty mode, 2 DnD, 3 silent), or -1 when never sent. */
    public int serviceState(int userId, int kind) {
        synchronized (directory) {
            return directory.user(userId).serviceStates[kind];
        }
    }

    /** When the user's device last registered (ms), 0 never. */
    public long registeredAt(int userId) {
        synchronized (directory) {
            return directory.user(userId).registeredAt;
        }
    }

    /** Stops server A's signaling: its devices' connections drop and it takes none. */
    public void stopSignaling() throws IOException {
        signaling.close();
    }

    /** Starts server A's signaling again on its address and port. */
    public void startSignaling() throws IOException {
        signaling = new Signaling(this, host, signaling.port(), false);
    }

    /** The debug logs devices uploaded, oldest first. */
    public List<byte[]> debugUploads() {
        return debugUploads;
    }

    String baseUrl() {
        return "http://" + host.getHostAddress() + ":" + web.port();
    }

    /** The server's certificate as the device's voice-privacy layer reads it. */
    String certificate() {
        return "CN=" + host.getHostAddress() + ";KEY=" + Buf.hex(publicKey);
    }

    /** A voice-privacy instance holding the server's signing key. */
    JniVoicePrivacy newCrypto() {
        JniVoicePrivacy vp = new JniVoicePrivacy();
        vp.init();
        vp.setEcDsaKey(privateKey, publicKey);
        return vp;
    }

    /** Sends the new presence states to the devices that list this user as a contact, and the groups' to those that share a group with it. */
    void presenceChanged(Directory.User changed) {
        for (Directory.User u : directory.users) {
            if (u.session != null && u != changed) {
                for (int c : u.contacts) {
                    if (c == changed.id) {
                        u.session.push(signaling.contactStates(u));
                    }
                }
                if (directory.groupsOf(u).stream().anyMatch(g -> Directory.isMember(g, changed.id))) {
                    u.session.push(signaling.groupStates(u));
                }
            }
        }
    }

    void log(String text) {
        System.err.println("stand-in server: " + text);
    }

    @Override
    public void close() throws IOException {
        web.close();
        signaling.close();
        if (signalingB != null) {
            signalingB.close();
        }
        media.close();
    }
}
