/*
 * Part of the STAND-IN push-to-talk server (see StandInServer): the webservice requests, by the
 * "request" name in the JSON data: lists (getList of contacts, groups or a group's members), list management
 * (addContacts, deleteContacts, createGroup, addGroup, hideGroup, removeGroup, deleteGroup,
 * addMembersToGroup, deleteMembersFromGroup, search), messaging (sendMessage, getMessageList,
 * getMessage, statusMessage, statusAllMessages, getStatusList) and locations (bulkUpload,
 * getContactsLocation, getGroupLocation).
 * Changes reach the affected devices at once over signaling (list versions, message notify).
 */
package com.milalia.eptt.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Services {
    private final StandInServer server;
    private final Directory dir;

    Services(StandInServer server) {
        this.server = server;
        this.dir = server.directory;
    }

    JsonObject answer(Directory.User u, JsonObject data) {
        String cmd = String.valueOf(text(data, "request"));
        if (cmd.equals("getList")) {
            cmd = String.valueOf(text(data, "list"));
        }
        switch (cmd) {
            case "contacts":
                return success(contactList(u));
            case "groups":
                return success(groupList(u));
            case "members":
                return members(u, number(data, "gid"));
            case "addContacts":
            case "deleteContacts":
                return contacts(u, cmd.equals("addContacts"), ids(data));
            case "createGroup":
                return createGroup(u, text(data, "name"), flag(data, "personal"), ids(data));
            case "addGroup":
            case "hideGroup":
            case "removeGroup":
            case "deleteGroup":
                return group(u, cmd, number(data, "gid"));
            case "addMembersToGroup":
            case "deleteMembersFromGroup":
                return groupMembers(u, cmd.equals("addMembersToGroup"), number(data, "gid"), ids(data));
            case "search":
                return search(data);
            case "sendMessage":
                return sendMessage(u, data);
            case "getMessageList":
                return messageList(u);
            case "getMessage":
                return message(u, number(data, "mid"));
            case "statusMessage":
                return status(u, number(data, "mid"), number(data, "status"));
            case "statusAllMessages":
                return statusAll(u, number(data, "status"));
            case "getStatusList":
                return statusList(u);
            case "bulkUpload":
                return upload(u, data);
            case "getContactsLocation":
            case "getGroupLocation":
                return location(u, data);
            default:
                return Web.failure(1, "request", cmd);
        }
    }

    // ---- lists ---------------------------------------------------------------------------------

    private JsonObject contactList(Directory.User u) {
        JsonArray entries = new JsonArray();
        for (Directory.User c : dir.contactsOf(u)) {
            JsonObject e = person(c);
            e.addProperty("id", c.id);
            e.addProperty("hasPresence", true);
            e.addProperty("hasLocation", true);
            e.addProperty("rxMessages", true);
            entries.add(e);
        }
        return list(0, u.contactsVersion, "contacts", entries);
    }

    private JsonObject groupList(Directory.User u) {
        JsonArray entries = new JsonArray();
        for (Directory.Group g : dir.groupsOf(u)) {
            JsonObject e = new JsonObject();
            e.addProperty("id", g.id);
            e.addProperty("version", g.version);
            e.addProperty("name", g.owner == null ? g.name : g.name + (g.type == 0 ? "@" : "%") + g.owner);
            e.addProperty("customer", "standin");
            e.addProperty("groupType", g.type);
            e.addProperty("canInitiate", true);
            e.addProperty("joinCallInProgress", true);
            e.addProperty("alertGroupMembers", true);
            e.addProperty("rxMessages", true);
            e.addProperty("hasLocation", true);
            e.addProperty("viewGroupAllowed", true);
            e.addProperty("cleanupCallCondition", 1);
            e.add("messageTemplates", g.messageTemplates);
            entries.add(e);
        }
        return list(1, dir.groupsVersion, "groups", entries);
    }

    private JsonObject members(Directory.User u, int gid) {
        Directory.Group g = dir.group(gid);
        if (g == null || !Directory.isMember(g, u.id)) {
            return Web.failure(4, "num", String.valueOf(gid));
        }
        JsonArray entries = new JsonArray();
        for (Directory.User m : dir.membersOf(g)) {
            JsonObject e = person(m);
            e.addProperty("id", m.id);
            e.addProperty("userId", m.id);
            e.addProperty("canInitiate", true);
            e.addProperty("isReceiver", true);
            entries.add(e);
        }
        JsonObject list = list(3, g.version, g.name, entries);
        list.addProperty("id", g.id);
        return success(list);
    }

    private static JsonObject list(int type, int version, String name, JsonArray entries) {
        JsonObject l = new JsonObject();
        l.addProperty("type", type);
        l.addProperty("version", version);
        l.addProperty("name", name);
        l.add("entries", entries);
        return l;
    }

    private static JsonObject person(Directory.User u) {
        JsonObject e = new JsonObject();
        e.addProperty("username", u.username);
        e.addProperty("firstName", u.firstName);
        e.addProperty("lastName", u.lastName);
        e.addProperty("customer", "standin");
        return e;
    }

    // ---- list management -----------------------------------------------------------------------

    private JsonObject contacts(Directory.User u, boolean add, List<Integer> ids) {
        Set<Integer> set = new LinkedHashSet<>();
        for (int c : u.contacts) {
            set.add(c);
        }
        for (int id : ids) {
            if (add && id != u.id && dir.user(id) != null) {
                set.add(id);
            } else if (!add) {
                set.remove(id);
            }
        }
        u.contacts = set.stream().mapToInt(Integer::intValue).toArray();
        u.contactsVersion++;
        listChanged(u, 0, 0, u.contactsVersion);
        return success(new JsonObject());
    }

    private JsonObject createGroup(Directory.User u, String name, boolean personal, List<Integer> ids) {
        if (name == null || name.isEmpty()) {
            return Web.failure(1, "name", "");
        }
        Directory.Group g = new Directory.Group();
        g.id = dir.nextGroupId++;
        g.name = name;
        g.type = personal ? 0 : 1;
        g.owner = u.username;
        Set<Integer> members = new LinkedHashSet<>();
        members.add(u.id);
        for (int id : ids) {
            if (dir.user(id) != null) {
                members.add(id);
            }
        }
        g.members = members.stream().mapToInt(Integer::intValue).toArray();
        dir.groups.add(g);
        groupsChanged(g, List.of());
        JsonObject r = new JsonObject();
        r.addProperty("id", g.id);
        return success(r);
    }

    private JsonObject group(Directory.User u, String cmd, int gid) {
        Directory.Group g = dir.group(gid);
        if (g == null) {
            return Web.failure(4, "gid", String.valueOf(gid));
        }
        List<Directory.User> before = dir.membersOf(g);
        if (cmd.equals("addGroup")) {
            setMember(g, u.id, true);
        } else if (!Directory.isMember(g, u.id)) {
            return Web.failure(4, "gid", String.valueOf(gid));
        } else if (cmd.equals("deleteGroup")) {
            dir.groups.remove(g);
            g.members = new int[0];
        } else {
            setMember(g, u.id, false);
        }
        groupsChanged(g, before);
        return success(new JsonObject());
    }

    private JsonObject groupMembers(Directory.User u, boolean add, int gid, List<Integer> ids) {
        Directory.Group g = dir.group(gid);
        if (g == null || !Directory.isMember(g, u.id)) {
            return Web.failure(4, "gid", String.valueOf(gid));
        }
        List<Directory.User> before = dir.membersOf(g);
        for (int id : ids) {
            if (dir.user(id) != null) {
                setMember(g, id, add);
            }
        }
        groupsChanged(g, before);
        return success(new JsonObject());
    }

    private static void setMember(Directory.Group g, int uid, boolean member) {
        Set<Integer> set = new LinkedHashSet<>();
        for (int m : g.members) {
            set.add(m);
        }
        if (member) {
            set.add(uid);
        } else {
            set.remove(uid);
        }
        g.members = set.stream().mapToInt(Integer::intValue).toArray();
    }

    /** A group changed: new list versions to the devices of its members, and of those it had before. */
    private void groupsChanged(Directory.Group g, List<Directory.User> before) {
        g.version++;
        dir.groupsVersion++;
        Set<Directory.User> all = new LinkedHashSet<>(before);
        all.addAll(dir.membersOf(g));
        for (Directory.User m : all) {
            listChanged(m, 1, 0, dir.groupsVersion);
            if (m.session != null) {
                m.session.push(server.signaling.groupStates(m));
            }
            if (Directory.isMember(g, m.id)) {
                listChanged(m, 3, g.id, g.version);
            }
        }
    }

    private void listChanged(Directory.User u, int type, int id, int version) {
        if (u.session != null) {
            u.session.push(Signaling.listVersion(type, id, version));
        }
    }

    /** Users (or groups) whose names hold the value, ten to a page; pages count from 1. */
    private JsonObject search(JsonObject data) {
        String value = String.valueOf(text(data, "value")).toLowerCase();
        boolean groups = flag(data, "group");
        int page = Math.max(1, number(data, "page"));
        List<JsonObject> hits = new ArrayList<>();
        if (groups) {
            for (Directory.Group g : dir.groups) {
                if (g.name.toLowerCase().contains(value)) {
                    hits.add(entry(g.id, g.name));
                }
            }
        } else {
            for (Directory.User x : dir.users) {
                if ((x.username + " " + x.displayName()).toLowerCase().contains(value)) {
                    hits.add(entry(x.id, x.username));
                }
            }
        }
        JsonArray results = new JsonArray();
        for (int i = (page - 1) * 10; i < hits.size() && i < page * 10; i++) {
            results.add(hits.get(i));
        }
        JsonObject r = new JsonObject();
        r.addProperty("totalResults", hits.size());
        r.addProperty("pageNumber", page);
        r.add("results", results);
        return success(r);
    }

    private static JsonObject entry(int id, String name) {
        JsonObject e = new JsonObject();
        e.addProperty("id", id);
        e.addProperty("name", name);
        e.addProperty("customer", "standin");
        return e;
    }

    // ---- messaging -----------------------------------------------------------------------------

    private JsonObject sendMessage(Directory.User u, JsonObject data) {
        Set<Directory.User> to = new LinkedHashSet<>();
        int gid = number(data, "toGroup");
        Directory.Group g = dir.group(gid);
        if (g != null && Directory.isMember(g, u.id)) {
            to.addAll(dir.membersOf(g));
        }
        for (int id : Web.ints(data.get("toContacts"))) {
            if (dir.user(id) != null) {
                to.add(dir.user(id));
            }
        }
        to.remove(u);
        if (to.isEmpty() || !data.has("content") || !data.get("content").isJsonArray()) {
            return Web.failure(1, "toContacts", "no receivers or no content");
        }
        Directory.Message m = new Directory.Message();
        m.mid = dir.nextMessageId++;
        m.timestamp = System.currentTimeMillis() / 1000L;
        m.fromUid = u.id;
        m.from = u.username;
        m.toGid = g == null ? 0 : g.id;
        m.toGroup = g == null ? null : g.name;
        m.toContacts = Web.ints(data.get("toContacts")).stream().mapToInt(Integer::intValue).toArray();
        m.content = data.getAsJsonArray("content");
        m.summary = summary(m.content);
        for (Directory.User r : to) {
            m.receipts.put(r.id, new long[2]);
            r.inbox.add(m);
            notifyMessages(r);
        }
        u.inbox.add(m);
        JsonObject r = new JsonObject();
        r.addProperty("mid", m.mid);
        return success(r);
    }

    private static String summary(JsonArray content) {
        for (JsonElement c : content) {
            if (c.isJsonObject() && "text/plain".equals(text(c.getAsJsonObject(), "type"))) {
                String t = String.valueOf(text(c.getAsJsonObject(), "data"));
                return t.length() > 40 ? t.substring(0, 40) : t;
            }
        }
        return "";
    }

    /** Message notify IE (0x16): unopened and total message counts. */
    private void notifyMessages(Directory.User r) {
        if (r.session != null) {
            int[] counts = counts(r);
            r.session.push(new Buf().u8(5).u8(0x16).u16(counts[0]).u16(counts[1]).toArray());
        }
    }

    private static int[] counts(Directory.User u) {
        int unopened = 0, total = 0;
        for (Directory.Message m : u.inbox) {
            long[] receipt = m.receipts.get(u.id);
            if (receipt != null) {
                total++;
                if (receipt[1] == 0) {
                    unopened++;
                }
            }
        }
        return new int[] {unopened, total};
    }

    private JsonObject messageList(Directory.User u) {
        JsonArray list = new JsonArray();
        for (Directory.Message m : u.inbox) {
            JsonObject md = header(m);
            long[] receipt = m.receipts.get(u.id);
            md.addProperty("status", receipt != null && receipt[1] != 0 ? 1 : 0);     // 0 unopened, 1 opened
            md.addProperty("total", m.receipts.size());
            md.addProperty("received", received(m, 0));
            md.addProperty("opened", received(m, 1));
            list.add(md);
        }
        int[] counts = counts(u);
        JsonObject r = new JsonObject();
        r.addProperty("total", counts[1]);
        r.addProperty("unopened", counts[0]);
        r.add("messages", list);
        r.addProperty("hasMore", false);
        return success(r);
    }

    private JsonObject message(Directory.User u, int mid) {
        Directory.Message m = find(u, mid);
        if (m == null) {
            return Web.failure(4, "mid", String.valueOf(mid));
        }
        long[] receipt = m.receipts.get(u.id);
        if (receipt != null && receipt[0] == 0) {
            receipt[0] = System.currentTimeMillis();
        }
        JsonObject r = header(m);
        r.add("content", m.content);
        return success(r);
    }

    private JsonObject header(Directory.Message m) {
        JsonObject h = new JsonObject();
        h.addProperty("mid", m.mid);
        h.addProperty("timestamp", m.timestamp);
        h.addProperty("fromUid", m.fromUid);
        h.addProperty("from", m.from);
        h.addProperty("toGid", m.toGid);
        h.addProperty("toGroup", m.toGroup);
        h.addProperty("summary", m.summary);
        JsonArray receivers = new JsonArray();
        for (int uid : m.toContacts) {
            Directory.User x = dir.user(uid);
            JsonObject e = new JsonObject();
            e.addProperty("uid", uid);
            e.addProperty("username", x == null ? "" : x.username);
            receivers.add(e);
        }
        h.add("toContacts", receivers);
        h.add("receivers", receivers);
        JsonArray types = new JsonArray();
        for (JsonElement c : m.content) {
            JsonObject t = new JsonObject();
            t.addProperty("type", c.isJsonObject() ? text(c.getAsJsonObject(), "type") : null);
            types.add(t);
        }
        h.add("content", types);
        return h;
    }

    private static int received(Directory.Message m, int which) {
        int n = 0;
        for (long[] receipt : m.receipts.values()) {
            if (receipt[which] != 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * The receiver's message status: 1 opened (the sender hears of it), 2 deleted, which leaves it
     * counted as opened for the sender.
     */
    private JsonObject status(Directory.User u, int mid, int status) {
        Directory.Message m = find(u, mid);
        if (m == null || !m.receipts.containsKey(u.id)) {
            return Web.failure(4, "mid", String.valueOf(mid));
        }
        if (status == 1 || status == 2) {
            opened(m, u);
        }
        if (status == 2) {
            u.inbox.remove(m);
        }
        JsonObject r = new JsonObject();
        r.addProperty("mid", mid);
        return success(r);
    }

    /** Marks the message opened by u and pushes the sent message state notify (IE 0x2E) to its sender. */
    private void opened(Directory.Message m, Directory.User u) {
        long[] receipt = m.receipts.get(u.id);
        if (receipt[1] == 0) {
            receipt[0] = receipt[0] == 0 ? System.currentTimeMillis() : receipt[0];
            receipt[1] = System.currentTimeMillis();
            Directory.User sender = dir.user(m.fromUid);
            if (sender != null && sender.session != null) {
                sender.session.push(new byte[] {1, 0x2E});
            }
        }
    }

    /** 1 marks every message read, 2 deletes every message. */
    private JsonObject statusAll(Directory.User u, int status) {
        if (status == 2) {
            u.inbox.removeIf(m -> m.receipts.containsKey(u.id));
        } else {
            for (Directory.Message m : u.inbox) {
                if (m.receipts.containsKey(u.id)) {
                    opened(m, u);
                }
            }
        }
        notifyMessages(u);
        return success(new JsonObject());
    }

    /** Delivery counts of the messages the user sent. */
    private JsonObject statusList(Directory.User u) {
        JsonArray statuses = new JsonArray();
        for (Directory.Message m : u.inbox) {
            if (m.fromUid == u.id) {
                JsonObject s = new JsonObject();
                s.addProperty("mid", m.mid);
                s.addProperty("total", m.receipts.size());
                s.addProperty("received", received(m, 0));
                s.addProperty("opened", received(m, 1));
                statuses.add(s);
            }
        }
        JsonObject r = new JsonObject();
        r.add("statuses", statuses);
        return success(r);
    }

    private static Directory.Message find(Directory.User u, int mid) {
        for (Directory.Message m : u.inbox) {
            if (m.mid == mid) {
                return m;
            }
        }
        return null;
    }

    // ---- locations -----------------------------------------------------------------------------

    private JsonObject upload(Directory.User u, JsonObject data) {
        JsonElement locations = data.get("locations");
        if (locations != null && locations.isJsonArray()) {
            for (JsonElement l : locations.getAsJsonArray()) {
                JsonObject o = l.getAsJsonObject();
                if ((number(o, "valid") & 3) == 3) {
                    u.location = new int[] {number(o, "latitude"), number(o, "longitude"), number(o, "altitude"),
                            number(o, "heading"), number(o, "speed"), number(o, "accuracy"), number(o, "timestamp")};
                }
            }
        }
        return success(new JsonObject());
    }

    private JsonObject location(Directory.User u, JsonObject data) {
        List<Directory.User> who = new ArrayList<>();
        List<Integer> ids = ids(data);
        if (!ids.isEmpty()) {
            for (int id : ids) {
                if (dir.user(id) != null) {
                    who.add(dir.user(id));
                }
            }
        } else {
            Directory.Group g = dir.group(number(data, "gid"));
            if (g == null || !Directory.isMember(g, u.id)) {
                return Web.failure(4, "gid", "");
            }
            who.addAll(dir.membersOf(g));
        }
        JsonArray results = new JsonArray();
        for (Directory.User x : who) {
            if (x.location != null) {
                JsonObject l = new JsonObject();
                l.addProperty("userId", x.id);
                l.addProperty("username", x.username);
                String[] names = {"latitude", "longitude", "altitude", "heading", "speed", "accuracy", "timestamp"};
                for (int i = 0; i < names.length; i++) {
                    l.addProperty(names[i], x.location[i]);
                }
                results.add(l);
            }
        }
        JsonObject r = new JsonObject();
        r.add("results", results);
        return success(r);
    }

    // ---- JSON helpers --------------------------------------------------------------------------

    private static JsonObject success(JsonObject body) {
        JsonObject r = new JsonObject();
        r.add("success", body);
        return r;
    }

    private static String text(JsonObject o, String... names) {
        for (String n : names) {
            JsonElement e = o.get(n);
            if (e != null && e.isJsonPrimitive()) {
                return e.getAsString();
            }
        }
        return null;
    }

    private static int number(JsonObject o, String... names) {
        for (String n : names) {
            JsonElement e = o.get(n);
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isNumber()) {
                return e.getAsInt();
            }
        }
        return -1;
    }

    private static boolean flag(JsonObject o, String... names) {
        for (String n : names) {
            JsonElement e = o.get(n);
            if (e != null && e.isJsonPrimitive() && e.getAsJsonPrimitive().isBoolean()) {
                return e.getAsBoolean();
            }
        }
        return false;
    }

    /** The request's list of user ids: the first array of numbers in it. */
    private static List<Integer> ids(JsonObject o) {
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            List<Integer> ids = Web.ints(e.getValue());
            if (!ids.isEmpty()) {
                return ids;
            }
        }
        return new ArrayList<>();
    }
}
