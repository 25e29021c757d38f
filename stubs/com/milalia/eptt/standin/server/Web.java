/*
 * Part of the STAND-IN push-to-talk server (see StandInServer): HTTP. Any path answers.
 * - Form POST page=configUpdate (UserLogin, UserPwd, PublicKey, or DeviceToken) and
 *   page=configUpdateConsumer (ActivationCode): provisioning. Credentials give the provision info
 *   {configUrl, deviceToken}; a known device token gives the configuration JSON. Unknown
 *   credentials are refused with 45 (user not found), a known device token's wrong password with 0.
 * - OAuth, for users marked "oauth" in the data file: their configuration request is answered with
 *   {"oauthConfig": {oauthUrl, configUrl}} until they sign in. The sign-in page (GET
 *   /oauth/authorize) is a form; POSTed with the user's name and right password it redirects (302)
 *   to https://localhost?activationCode=, a one-time code that activates like an activation code
 *   (a new device token). After the sign-in the user's current device token gets the configuration
 *   too (the app re-validates it when it still holds its provision info).
 * - Form POST sendEmail (debug log upload): the raw body is kept.
 * - Encrypted webservice (content type ...-client-webservice-v2/v3): plain header lines
 *   (USERNAME or DEVICETOKEN, TID, SEQUENCE) then AES-encrypted "HMAC=<hex>\r\n{json}", under the
 *   key the user's device agreed at registration. The JSON request {"auth":{"nonce"},"data":
 *   {"request": name, ...}} is answered with {"success": {...}} or {"failure": {...}}, encrypted
 *   the same way with "HMAC=0x<hex>\r\n" in front.
 */
package com.milalia.eptt.standin.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.milalia.eptt.vplib.JniVoicePrivacy;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Web implements Closeable {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final StandInServer server;
    private final Directory dir;
    private final HttpServer http;
    private final Gson gson = new Gson();

    Web(StandInServer server, InetAddress host, int port) throws IOException {
        this.server = server;
        this.dir = server.directory;
        http = HttpServer.create(new InetSocketAddress(host, port), 20);
        http.createContext("/", this::handle);
        http.start();
    }

    int port() {
        return http.getAddress().getPort();
    }

    @Override
    public void close() {
        http.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] answer;
        synchronized (dir) {
            try {
                if (type != null && type.contains("client-webservice")) {
                    answer = webservice(body);
                } else {
                    answer = form(ex, body);
                }
            } catch (RuntimeException e) {
                server.log("http: " + e);
                answer = null;
            }
        }
        if (answer == null) {
            ex.sendResponseHeaders(401, -1);
        } else {
            ex.sendResponseHeaders(ex.getResponseHeaders().containsKey("Location") ? 302 : 200, answer.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(answer);
            }
        }
        ex.close();
    }

    // ---- forms: provisioning and debug upload --------------------------------------------------

    private byte[] form(HttpExchange ex, byte[] body) {
        Map<String, String> f = new HashMap<>();
        parseForm(ex.getRequestURI().getRawQuery(), f);
        if (f.containsKey("sendEmail")) {
            server.debugUploads.add(body);
            return "OK".getBytes(StandardCharsets.UTF_8);
        }
        parseForm(new String(body, StandardCharsets.UTF_8), f);
        String page = f.getOrDefault("page", "");
        JsonObject reply;
        if (ex.getRequestURI().getPath().endsWith("/oauth/authorize")) {
            return authorize(ex, f);
        } else if (page.equals("configUpdateConsumer")) {
            Directory.User u = dir.userByActivationCode(f.get("ActivationCode"));
            reply = u == null ? failure(45, "ActivationCode", "unknown activation code") : provisionInfo(u, f);
        } else if (page.equals("configUpdate")) {
            reply = configUpdate(f);
        } else {
            reply = failure(1, "page", page);
        }
        return gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
    }

    private JsonObject configUpdate(Map<String, String> f) {
        String login = f.get("UserLogin");
        String password = f.get("UserPwd");
        Directory.User u = dir.userByDeviceToken(f.get("DeviceToken"));
        if (u != null && (login == null || u.username.equalsIgnoreCase(login))) {
            if (password != null && !password.equals(u.password)) {
                return failure(0, "UserPwd", "wrong user name or password");
            }
            if (point(f) != null) {
                u.publicKey = f.get("PublicKey");
            }
            if (u.publicKey == null) {
                return failure(41, "PublicKey", "a device public key is required");
            }
            if (u.oauth && !u.signedIn) {
                return oauthConfig();
            }
            return configuration(u);
        }
        u = login == null ? null : dir.user(login);    // an OAuth user's password is checked at sign-in
        if (u == null || !u.oauth && (password == null || !password.equals(u.password))) {
            return failure(45, "UserPwd", "wrong user name or password");    // the first step: user not found
        }
        return provisionInfo(u, f);
    }

    /** The device's ECDSA public point from the form, or null. */
    private static byte[] point(Map<String, String> f) {
        byte[] point = Buf.unhex(f.get("PublicKey"));
        return point != null && point.length == 97 ? point : null;
    }

    /**
     * Issues a device token (and the user token the device registers with); the device key, here or
     * with the configuration request, is what registration later authenticates.
     */
    private JsonObject provisionInfo(Directory.User u, Map<String, String> f) {
        u.publicKey = point(f) != null ? f.get("PublicKey") : null;
        u.deviceToken = randomHex();
        u.userToken = 1 + RANDOM.nextInt(0xFFFE);
        u.signedIn = f.getOrDefault("ActivationCode", "").equals(u.authCode);    // the sign-in's code, spent
        u.authCode = null;
        JsonObject info = new JsonObject();
        info.addProperty("configUrl", server.baseUrl() + "/provision/handset.php");
        info.addProperty("deviceToken", u.deviceToken);
        JsonObject reply = new JsonObject();
        reply.add("provisionInfo", info);
        return reply;
    }

    private static String randomHex() {
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);
        return Buf.hex(token);
    }

    /** Where an OAuth user signs in, and where the configuration is asked for after. */
    private JsonObject oauthConfig() {
        JsonObject o = new JsonObject();
        o.addProperty("oauthUrl", server.baseUrl() + "/oauth/authorize");
        o.addProperty("configUrl", server.provisioningUrl());
        JsonObject reply = new JsonObject();
        reply.add("oauthConfig", o);
        return reply;
    }

    /** The sign-in page; an OAuth user's name and right password send the browser on with a one-time activation code. */
    private byte[] authorize(HttpExchange ex, Map<String, String> f) {
        Directory.User u = dir.user(String.valueOf(f.get("username")));
        if (u != null && u.oauth && u.password.equals(f.get("password"))) {
            u.authCode = randomHex();
            u.signedIn = true;
            ex.getResponseHeaders().add("Location", "https://localhost?activationCode=" + u.authCode);
            return new byte[0];
        }
        ex.getResponseHeaders().add("Content-Type", "text/html");
        return ("<html><body>" + (f.containsKey("username") ? "<p>Wrong user name or password</p>" : "")
                + "<form method=\"post\">User <input name=\"username\"> Password <input name=\"password\""
                + " type=\"password\"> <input type=\"submit\" value=\"Sign in\"></form></body></html>")
                .getBytes(StandardCharsets.UTF_8);
    }

    /** The configuration, by Configuration's field names, pointing the device at this server. */
    private JsonObject configuration(Directory.User u) {
        JsonObject c = new JsonObject();
        c.addProperty("username", u.username);
        c.addProperty("userId", u.id);
        c.addProperty("firstname", u.firstName);
        c.addProperty("lastname", u.lastName);
        c.addProperty("customer", "standin");
        c.addProperty("department", "Stand-in");
        c.addProperty("departmentId", 1);
        c.addProperty("userToken", u.userToken);
        c.addProperty("globalToken", 1);
        c.addProperty("serverName", server.host.getHostAddress());
        c.addProperty("serverPort", server.signaling.port());
        if (dir.serverB != null) {
            c.addProperty("serverNameB", dir.serverB);
        }
        c.addProperty("serverUrl", server.baseUrl() + "/webservice");
        c.addProperty("listUrl", server.baseUrl() + "/webservice");
        c.addProperty("configUrl", server.baseUrl() + "/provision/handset.php");
        c.addProperty("protocolVersion", 12);
        c.addProperty("configUpdaterVersion", 2);
        c.addProperty("certificate", server.certificate());
        JsonArray keys = new JsonArray();
        for (int i = 0; i < 22; i++) {      // Configuration's defaults, plus sent message status (15) and the user's own
            final int key = i;
            keys.add(i <= 4 || i == 7 || (i >= 11 && i <= 15) || i == 17 || i == 18
                    || Arrays.stream(u.featureKeys).anyMatch(k -> k == key));
        }
        c.add("featureKeys", keys);
        if (u.defaultCallee > 0) {          // type 1 a group, 0 a contact
            c.add("defaultCalleeId", parameter(u.defaultCallee));
            c.add("defaultCalleeType", parameter(dir.group(u.defaultCallee) != null ? 1 : 0));
        }
        if (u.customTileUrl != null) {
            c.addProperty("customTileUrl", u.customTileUrl);
        }
        JsonArray ints = new JsonArray();   // Configuration's defaults, with recordings kept 24 hours (6)
        for (int v : new int[] {0, 255, 10, 0, 0, 31, 24}) {
            ints.add(v);
        }
        c.add("featureKeyInts", ints);
        List<Directory.Group> groups = dir.groupsOf(u);
        if (!groups.isEmpty()) {
            JsonObject emergency = new JsonObject();
            emergency.add("groupId", parameter(groups.get(0).id));
            emergency.add("groupName", parameter(groups.get(0).name));
            emergency.add("initiateCall", parameter(true));
            c.add("emergencyCall", emergency);
        }
        JsonArray templates = new JsonArray();
        templates.add("On my way");
        templates.add("Call me");
        c.add("messageTemplates", templates);
        return c;
    }

    /** A versioned setting {version, show, use}. */
    private JsonObject parameter(Object use) {
        JsonObject p = new JsonObject();
        p.addProperty("version", 1);
        p.addProperty("show", true);
        p.add("use", gson.toJsonTree(use));
        return p;
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) {
            return;
        }
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
    }

    // ---- encrypted webservice ------------------------------------------------------------------

    private byte[] webservice(byte[] body) {
        Map<String, String> head = new HashMap<>();
        int pos = 0, lines = 0, count = 3;
        while (lines < count) {
            int eol = indexOf(body, pos);
            if (eol < 0) {
                return null;
            }
            String line = new String(body, pos, eol - pos, StandardCharsets.ISO_8859_1);
            int eq = line.indexOf('=');
            if (eq < 0) {
                return null;
            }
            head.put(line.substring(0, eq), line.substring(eq + 1));
            if (lines == 0 && line.startsWith("COUNT=")) {
                count = 1 + Integer.parseInt(line.substring(6));
            }
            pos = eol + 2;
            lines++;
        }
        Directory.User u = head.containsKey("DEVICETOKEN") ? dir.userByDeviceToken(head.get("DEVICETOKEN"))
                : dir.user(String.valueOf(head.get("USERNAME")));
        String seqText = head.getOrDefault("SEQUENCE", "");
        if (u == null || u.session == null || u.session.vp == null || !seqText.startsWith("0x")) {
            return null;
        }
        JniVoicePrivacy vp = u.session.vp;
        int seq = Integer.parseUnsignedInt(seqText.substring(2), 16);
        byte[] clear = vp.decryptIdleMessage(body, pos, body.length - pos, seq);
        if (clear == null) {
            return null;
        }
        String text = new String(clear, StandardCharsets.UTF_8);
        int eol = text.indexOf("\r\n");
        int end = text.lastIndexOf('}');
        if (!text.startsWith("HMAC=") || eol < 0 || end < eol) {
            return null;
        }
        byte[] mac = Buf.unhex(text.substring(5, eol));
        byte[] json = text.substring(eol + 2, end + 1).getBytes(StandardCharsets.UTF_8);
        if (mac == null || !vp.verifyTransaction(json, json.length, mac)) {
            return null;
        }
        JsonObject request = JsonParser.parseString(new String(json, StandardCharsets.UTF_8)).getAsJsonObject();
        JsonObject data = request.has("data") && request.get("data").isJsonObject()
                ? request.getAsJsonObject("data") : new JsonObject();
        // the answer goes in the encoding that the request names; as the client reads it, it is signed in UTF-8
        String answer = gson.toJson(server.services.answer(u, data));
        byte[] reply = answer.getBytes("utf8".equals(head.get("ENCODING")) ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1);
        byte[] signed = answer.getBytes(StandardCharsets.UTF_8);
        byte[] sig = new byte[48];
        vp.signTransaction(signed, signed.length, sig);
        byte[] head2 = ("HMAC=0x" + Buf.hex(sig) + "\r\n").getBytes(StandardCharsets.ISO_8859_1);
        int total = head2.length + reply.length;
        byte[] out = new byte[(total + 15) / 16 * 16];
        Arrays.fill(out, (byte) '0');
        System.arraycopy(head2, 0, out, 0, head2.length);
        System.arraycopy(reply, 0, out, head2.length, reply.length);
        return vp.encryptIdleMessage(out, 0, out.length, seq);
    }

    private static int indexOf(byte[] b, int from) {
        for (int i = from; i + 1 < b.length; i++) {
            if (b[i] == '\r' && b[i + 1] == '\n') {
                return i;
            }
        }
        return -1;
    }

    static JsonObject failure(int code, String param, String value) {
        JsonObject details = new JsonObject();
        details.addProperty("param", param);
        details.addProperty("value", value);
        JsonObject failure = new JsonObject();
        failure.addProperty("code", code);
        failure.add("details", details);
        JsonObject reply = new JsonObject();
        reply.add("failure", failure);
        return reply;
    }

    static List<Integer> ints(JsonElement e) {
        List<Integer> out = new ArrayList<>();
        if (e != null && e.isJsonArray()) {
            for (JsonElement x : e.getAsJsonArray()) {
                if (x.isJsonPrimitive() && x.getAsJsonPrimitive().isNumber()) {
                    out.add(x.getAsInt());
                }
            }
        }
        return out;
    }
}
