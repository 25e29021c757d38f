/*
 * Part of the STAND-IN push-to-talk server (see StandInServer): users, passwords, groups and
 * members, the minimum software version, the device limit, the registration lifetime, the pending
 * software version and server B's address read from its data file (directory.json), plus what the
 * server learns while it runs (device keys and tokens, registrations, presence, locations, messages,
 * list versions). The
 * Directory object is also the server's one lock: every handler works on it inside
 * synchronized (directory).
 */
package com.milalia.eptt.standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Directory {
    static final class User {
        int id;
        String username;
        String password;
        String firstName;
        String lastName;
        String activationCode;
        int[] contacts = new int[0];
        boolean oauth;                      // signs in at the OAuth page, not with the login form
        int[] featureKeys = new int[0];     // feature keys turned on besides the defaults
        int defaultCallee;                  // the group or contact id the configuration names as default callee, or 0
        String customTileUrl;               // the WMS server the configuration names for the map's tiles, or null

        transient String publicKey;         // hex ECDSA public key sent at provisioning
        transient String deviceToken;       // issued with the provision info
        transient int userToken;            // issued with the configuration, checked at register
        transient String authCode;          // issued by the OAuth sign-in page, activates once like an activation code
        transient boolean signedIn;         // signed in at the OAuth page since the device token was issued
        transient int contactsVersion = 1;
        transient Signaling.Session session; // the registered signaling session (on the active server), or null
        transient long registeredAt;        // when the device last registered, in ms
        transient int dnd;
        transient int silent;
        transient final int[] serviceStates = {-1, -1, -1, -1}; // last IE 41 value of each kind (0 location mode, 1 duty mode, 2 DnD, 3 silent), -1 until sent
        transient int[] location;           // latitude, longitude, altitude, heading, speed, accuracy, time
        transient final List<Message> inbox = new ArrayList<>();

        String displayName() {
            return (firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName);
        }
    }

    static final class Group {
        int id;
        String name;
        int[] members = new int[0];
        int type = 2;                       // as the client's groupType: 0 personal, 1 member group, 2 enterprise
        String owner;                       // the user who created it, or null
        JsonArray messageTemplates;         // the group's message templates (id, name, template), or null

        transient int version = 1;
    }

    static final class Message {
        int mid;
        long timestamp;
        int fromUid;
        String from;
        int toGid;
        String toGroup;
        int[] toContacts;
        String summary;
        JsonArray content;
        final Map<Integer, long[]> receipts = new LinkedHashMap<>(); // uid -> {received, opened} times
    }

    List<User> users = new ArrayList<>();
    List<Group> groups = new ArrayList<>();
    int minimumSoftwareVersion;         // a device registering with an older software version: invalid
    int maxRegisteredDevices = Integer.MAX_VALUE; // beyond this many registered devices: busy
    int callHangTime;                   // ms a group call's floor stays free before the call ends, 0 never
    int registrationLifetime = 5;       // minutes a registration lasts (the device renews it 2 minutes and 5 s before; 3 at least)
    int pendingSoftwareVersion;         // a newer software version the registration offers the device, 0 for none
    String serverB;                     // address of server B, a second signaling listener on the same port, or null

    transient int groupsVersion = 1;
    transient int nextMessageId = 1;
    transient int nextGroupId = 1000;

    static Directory load(Path file) throws IOException {
        Directory d = new Gson().fromJson(Files.readString(file, StandardCharsets.UTF_8), Directory.class);
        if (d == null || d.users == null || d.groups == null) {
            throw new IOException("no users or groups in " + file);
        }
        for (Group g : d.groups) {
            d.nextGroupId = Math.max(d.nextGroupId, g.id + 1);
        }
        return d;
    }

    User user(int id) {
        for (User u : users) {
            if (u.id == id) {
                return u;
            }
        }
        return null;
    }

    User user(String name) {
        for (User u : users) {
            if (u.username.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    User userByDeviceToken(String token) {
        for (User u : users) {
            if (token != null && token.equals(u.deviceToken)) {
                return u;
            }
        }
        return null;
    }

    User userByActivationCode(String code) {
        for (User u : users) {
            if (code != null && (code.equals(u.activationCode) || code.equals(u.authCode))) {
                return u;
            }
        }
        return null;
    }

    Group group(int id) {
        for (Group g : groups) {
            if (g.id == id) {
                return g;
            }
        }
        return null;
    }

    List<Group> groupsOf(User u) {
        List<Group> out = new ArrayList<>();
        for (Group g : groups) {
            if (isMember(g, u.id)) {
                out.add(g);
            }
        }
        return out;
    }

    /** The user's contacts in list order: the index on the wire is the position here. */
    List<User> contactsOf(User u) {
        List<User> out = new ArrayList<>();
        for (int id : u.contacts) {
            User c = user(id);
            if (c != null) {
                out.add(c);
            }
        }
        return out;
    }

    /** The group's members in list order: a talker's index on the wire is the position here. */
    List<User> membersOf(Group g) {
        List<User> out = new ArrayList<>();
        for (int id : g.members) {
            User m = user(id);
            if (m != null) {
                out.add(m);
            }
        }
        return out;
    }

    static boolean isMember(Group g, int uid) {
        for (int m : g.members) {
            if (m == uid) {
                return true;
            }
        }
        return false;
    }

    /**
     * Presence as the client's contact list shows it: 0 offline, 1 online, 2 in a call, 3 do not
     * disturb, 5 silent.
     */
    int presence(User u, Media media) {
        if (u.session == null) {
            return 0;
        } else if (u.dnd != 0) {
            return 3;
        } else if (media.inCall(u.id)) {
            return 2;
        } else if (u.silent != 0) {
            return 5;
        }
        return 1;
    }
}
