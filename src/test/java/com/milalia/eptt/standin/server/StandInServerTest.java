/*
 * Starts a fresh StandInServer for each test and drives it as raw clients through Device, over
 * HTTP provisioning, signaling frames and media packets, asserting the result codes and replies it
 * sends back. Most tests provision and register alice and bob, then exchange frames and check what
 * each side receives. restartWith rebuilds the server from an edited copy of the directory file so
 * that one limit can differ. expect scans incoming media packets for a given signal type and
 * leaves the buffer at that signal's body.
 */
package com.milalia.eptt.standin.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stand-in server's rules, driven over its sockets. */
public class StandInServerTest {
    /**
     * Read again by restartWith, so the file must hold each setting as "name": number with a
     * single space, as that regex requires.
     */
    private static final Path DATA = Path.of("stubs/com/milalia/eptt/standin/server/directory.json");
    private StandInServer server;
    private Device alice;
    private Device bob;

    @Before
    public void start() throws Exception {
        // A server per test, unlike the shared one in the service tests: device limits, sessions
        // and messages start empty each time.
        server = new StandInServer("127.0.0.1", 0, 0, 0, DATA);
        alice = new Device("alice");
        bob = new Device("bob");
    }

    @After
    public void stop() throws Exception {
        // The devices are closed before the server, so their sockets shut down while the server is
        // still able to accept the close.
        alice.close();
        bob.close();
        server.close();
    }

    @Test
    public void provisioningChecksPasswordKeyAndDeviceToken() throws Exception {
        String url = server.provisioningUrl() + "?page=configUpdate";
        // alice's login with bob's password is refused with code 45, even though a public key is
        // sent.
        JsonObject wrong = Device.post(url, "UserLogin", "alice", "UserPwd", "bob-pw", "PublicKey", "04");
        assertEquals(45, wrong.getAsJsonObject("failure").get("code").getAsInt());
        String token = Device.post(url, "UserLogin", "alice", "UserPwd", "alice-pw")
                .getAsJsonObject("provisionInfo").get("deviceToken").getAsString();
        // A request that carries a valid device token yields a failure object with code 0, even
        // with the wrong password.
        JsonObject wrongWithToken = Device.post(url, "DeviceToken", token, "UserPwd", "bob-pw");
        assertEquals(0, wrongWithToken.getAsJsonObject("failure").get("code").getAsInt());
        // The same token sent with no public key is answered with failure code 41.
        JsonObject noKey = Device.post(url, "DeviceToken", token);
        assertEquals(41, noKey.getAsJsonObject("failure").get("code").getAsInt());
        JsonObject stranger = Device.post(url, "DeviceToken", "00112233");
        assertTrue(stranger.has("failure"));

        alice.provision(server.provisioningUrl(), "alice-pw");
        assertEquals("alice", alice.config.get("username").getAsString());
        assertEquals(101, alice.config.get("userId").getAsInt());
        assertEquals(server.signalingPort(), alice.config.get("serverPort").getAsInt());
        // The issued certificate must load into alice's vp and check out against the serverName in
        // her configuration; both calls return 0.
        assertEquals(0, alice.vp.setServerPublicKeyCertificate(alice.config.get("certificate").getAsString()));
        assertEquals(0, alice.vp.isServerPublicKeyValid(alice.config.get("serverName").getAsString()));

        JsonObject unknownCode = Device.post(url.replace("configUpdate", "configUpdateConsumer"), "ActivationCode", "9999");
        assertEquals(45, unknownCode.getAsJsonObject("failure").get("code").getAsInt());
        // Activation code 1002 on the consumer page stands for bob. Exchanging its token together
        // with bob's public key returns his configuration.
        JsonObject activation = Device.post(url.replace("configUpdate", "configUpdateConsumer"), "ActivationCode", "1002");
        String bobToken = activation.getAsJsonObject("provisionInfo").get("deviceToken").getAsString();
        JsonObject bobConfig = Device.post(url, "DeviceToken", bobToken, "PublicKey", Buf.hex(bob.vp.getEcDsaPublicKey()));
        assertEquals("bob", bobConfig.get("username").getAsString());
    }

    @Test
    public void registrationNeedsTheIssuedTokenThenServesLists() throws Exception {
        alice.provision(server.provisioningUrl(), "alice-pw");
        int token = alice.config.get("userToken").getAsInt();
        // token ^ 1 flips the lowest bit, so the token differs from the one issued and
        // registration returns 1. The socket is then closed before alice retries with the correct
        // token.
        assertEquals(1, alice.register(token ^ 1));
        alice.close();
        assertEquals(0, alice.register(token));

        JsonArray contacts = alice.webservice("{\"request\":\"getList\",\"list\":\"contacts\",\"gid\":0}")
                .getAsJsonObject("success").getAsJsonArray("entries");
        assertEquals(3, contacts.size());
        assertEquals("bob", contacts.get(0).getAsJsonObject().get("username").getAsString());
        // Group 202 is reported as type 3 with two members; the unknown gid 999 gets a failure.
        JsonObject members = alice.webservice("{\"request\":\"getList\",\"list\":\"members\",\"gid\":202}").getAsJsonObject("success");
        assertEquals(3, members.get("type").getAsInt());
        assertEquals(2, members.getAsJsonArray("entries").size());
        assertTrue(alice.webservice("{\"request\":\"getList\",\"list\":\"members\",\"gid\":999}").has("failure"));
    }

    @Test
    public void floorGoesToOneTalkerAndVoiceReachesTheOthers() throws Exception {
        register(alice, "alice-pw");
        register(bob, "bob-pw");
        int port = server.mediaPort();

        // alice sends frame 0x0A carrying group 202 and her own id 101. Her 0x04 reply starts with
        // the call id, and bob's 0x33 invite carries the same id, with a sequence byte at index 1.
        alice.send(new Buf().u8(0x0A).u8(9).u16(202).u8(0).u8(5).u8(57).u32(101));
        int call = alice.next(0x04).r16();
        Buf invite = bob.next(0x33);
        // The & 0xFF reads the signed byte as 0–255, so it matches the echoed value read back by
        // r8.
        int inviteSeq = invite.data[1] & 0xFF;
        assertEquals(call, invite.r16());

        // alice's signal 6 with 9 is answered by 26 echoing 9; bob's 26 with the invite sequence
        // is answered by 7 echoing it.
        alice.media(port, call, 0, new byte[0], 6, 9);
        assertEquals(9, expect(alice, 26).r8());
        bob.media(port, call, 0, new byte[0], 26, inviteSeq);
        assertEquals(inviteSeq, expect(bob, 7).r8());

        // Signal 13 from alice is answered by 14 to her and 4 to bob naming her member index;
        // bob's own 13 then gets 2.
        alice.media(port, call, 0, new byte[0], 13, 0);
        expect(alice, 14);
        Buf taken = expect(bob, 4);
        taken.r8();
        assertEquals(0, taken.r8());    // alice is member 0 of "Team A"
        bob.media(port, call, 0, new byte[0], 13, 0);
        expect(bob, 2);

        // Voice sent with type 5 reaches bob as call id, type, length byte and the same three
        // bytes.
        alice.media(port, call, 5, new byte[] {1, 2, 3});
        Buf voice = bob.media();
        assertEquals(call, voice.r16());
        assertEquals(5, voice.r8());
        assertArrayEquals(new byte[] {1, 2, 3}, voice.take(voice.r8()));

        // alice's 16 is answered by 17 to both. After that, bob's 13 gets 14, so the floor is free
        // again.
        alice.media(port, call, 0, new byte[0], 16, 0);
        expect(alice, 17);
        expect(bob, 17);
        bob.media(port, call, 0, new byte[0], 13, 1);
        expect(bob, 14);
    }

    @Test
    public void memberJoiningWhileAnotherTalksHearsTheFloorTaken() throws Exception {
        register(alice, "alice-pw");
        register(bob, "bob-pw");
        int port = server.mediaPort();
        alice.send(new Buf().u8(0x0A).u8(9).u16(202).u8(0).u8(5).u8(57).u32(101));
        int call = alice.next(0x04).r16();
        int inviteSeq = bob.next(0x33).data[1] & 0xFF;
        alice.media(port, call, 0, new byte[0], 6, 9);
        alice.media(port, call, 0, new byte[0], 13, 0);
        expect(alice, 14);

        // bob joins after alice has taken the floor, and his first reply is signal 4 naming her as
        // the talker.
        bob.media(port, call, 0, new byte[0], 26, inviteSeq);
        Buf taken = expect(bob, 4);
        taken.r8();
        assertEquals(0, taken.r8());    // alice, member 0 of "Team A"
    }

    @Test
    public void messageIsNotifiedAndFetchedByItsReceiver() throws Exception {
        register(alice, "alice-pw");
        register(bob, "bob-pw");
        JsonObject sent = alice.webservice("{\"request\":\"sendMessage\",\"templateId\":0,\"toGroup\":0,"
                + "\"toContacts\":[102],\"content\":[{\"index\":0,\"type\":\"text/plain\",\"data\":\"hello bob\"}]}");
        int mid = sent.getAsJsonObject("success").get("mid").getAsInt();

        Buf push;
        // Skips 0x31 pushes until one at least 4 bytes long with byte 3 equal to 0x16; the count
        // read at offset 4 must then be 1.
        do {
            push = bob.next(0x31);
        } while (push.len < 4 || push.data[3] != 0x16);
        push.pos = 4;
        assertEquals(1, push.r16());    // unopened

        JsonObject list = bob.webservice("{\"request\":\"getMessageList\"}").getAsJsonObject("success");
        assertEquals(1, list.get("unopened").getAsInt());
        JsonObject message = bob.webservice("{\"request\":\"getMessage\",\"mid\":" + mid + "}").getAsJsonObject("success");
        assertEquals("alice", message.get("from").getAsString());
        assertEquals("hello bob", message.getAsJsonArray("content").get(0).getAsJsonObject().get("data").getAsString());
        // The id after the one assigned to this message is unknown to the server, so the request
        // fails.
        assertTrue(alice.webservice("{\"request\":\"getMessage\",\"mid\":" + (mid + 1) + "}").has("failure"));
    }

    @Test
    public void calleeRingingAfterTheCallerLeftGetsCancelWithTheCause() throws Exception {
        int call = alertCall();
        alice.media(server.mediaPort(), call, 0, new byte[0], 6, 9);
        expect(alice, 26);
        // alice sends 24 with 1 and 2 and gets 25. When bob binds later with 28, he gets 22 whose
        // second byte is the cause 2 she sent.
        alice.media(server.mediaPort(), call, 0, new byte[0], 24, 1, 2);
        expect(alice, 25);
        bob.media(server.mediaPort(), call, 0, new byte[0], 28, 0);
        Buf cancel = expect(bob, 22);
        cancel.r8();
        assertEquals(2, cancel.r8());
    }

    @Test
    public void callerBoundAfterTheCalleeRefusedGetsCancelWithTheCause() throws Exception {
        int call = alertCall();
        // bob refuses with 22 carrying 0 and 16 and gets 23. When alice then binds, she gets 22
        // carrying cause 16.
        bob.media(server.mediaPort(), call, 0, new byte[0], 22, 0, 16);
        expect(bob, 23);
        alice.media(server.mediaPort(), call, 0, new byte[0], 6, 9);
        Buf cancel = expect(alice, 22);
        cancel.r8();
        assertEquals(16, cancel.r8());
    }

    @Test
    public void softwareBelowTheMinimumVersionIsInvalidAtRegistration() throws Exception {
        restartWith("minimumSoftwareVersion", 2);   // Device sends software version 1
        alice.provision(server.provisioningUrl(), "alice-pw");
        // Registration returns 4 while the minimum is 2. Setting the live directory field back to
        // 1 lets bob register, showing the field is read at each registration.
        assertEquals(4, alice.register(alice.config.get("userToken").getAsInt()));
        server.directory.minimumSoftwareVersion = 1;
        register(bob, "bob-pw");
    }

    @Test
    public void registrationBeyondTheDeviceLimitIsBusy() throws Exception {
        restartWith("maxRegisteredDevices", 1);
        register(alice, "alice-pw");
        bob.provision(server.provisioningUrl(), "bob-pw");
        // With the limit set to 1, alice's registration fills it, and bob's attempt returns 2.
        assertEquals(2, bob.register(bob.config.get("userToken").getAsInt()));
    }

    @Test
    public void oauthUserSignsInThenTheDeviceTokenAndTheRedirectsOneTimeCodeGetTheConfiguration() throws Exception {
        String url = server.provisioningUrl() + "?page=configUpdate";
        String key = Buf.hex(alice.vp.getEcDsaPublicKey());
        // Erin's login sends no password. Her device token leads to an oauthConfig page instead of
        // a configuration until she signs in there.
        String token = Device.post(url, "UserLogin", "erin", "PublicKey", key)
                .getAsJsonObject("provisionInfo").get("deviceToken").getAsString();
        String page = Device.post(url, "DeviceToken", token).getAsJsonObject("oauthConfig").get("oauthUrl").getAsString();

        // A wrong password returns the form again (200). The right one redirects (302) with a
        // one-time activation code in Location.
        assertEquals(200, signIn(page, "erin", "alice-pw").getResponseCode());
        HttpURLConnection signIn = signIn(page, "erin", "erin-pw");
        assertEquals(302, signIn.getResponseCode());
        assertEquals("erin", Device.post(url, "DeviceToken", token).get("username").getAsString());
        String code = signIn.getHeaderField("Location").replace("https://localhost?activationCode=", "");
        String consumer = url.replace("configUpdate", "configUpdateConsumer");
        String activated = Device.post(consumer, "ActivationCode", code, "PublicKey", key)
                .getAsJsonObject("provisionInfo").get("deviceToken").getAsString();
        // A second exchange of the same activation code fails, while the token from the first
        // exchange still returns erin's configuration.
        assertTrue(Device.post(consumer, "ActivationCode", code).has("failure"));     // spent
        assertEquals("erin", Device.post(url, "DeviceToken", activated).get("username").getAsString());
    }

    /** alice rings bob (ad hoc alert call to his user id); the call id. */
    private int alertCall() throws Exception {
        register(alice, "alice-pw");
        register(bob, "bob-pw");
        // Frame 0x33 addressed to bob's user id 102; alice's 0x04 reply and bob's 0x33 must carry
        // the same call id.
        alice.send(new Buf().u8(0x33).u8(9).u16(0).u8(5).u8(71).u32(102).u8(2).u8(38).u8(1));
        int call = alice.next(0x04).r16();
        assertEquals(call, bob.next(0x33).r16());
        return call;
    }

    /** Posts the sign-in form, not following its redirect. */
    private static HttpURLConnection signIn(String url, String user, String password) throws Exception {
        // Redirects are not followed, so the 302 and its Location header stay visible. The request
        // goes out when the caller first reads the response.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        c.getOutputStream().write(("username=" + user + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        return c;
    }

    /** Restarts the server on a copy of the data file with one setting changed. */
    private void restartWith(String setting, int value) throws Exception {
        // The old server is closed first; the replacement is built from a temporary copy that is
        // deleted when the JVM exits.
        server.close();
        Path data = Files.createTempFile("directory", ".json");
        data.toFile().deleteOnExit();
        // replaceFirst edits only the first "setting": digits. If the text does not match, the
        // copy is left unchanged and the restart applies nothing.
        Files.writeString(data, Files.readString(DATA).replaceFirst("\"" + setting + "\": \\d+", "\"" + setting + "\": " + value));
        server = new StandInServer("127.0.0.1", 0, 0, 0, data);
    }

    private void register(Device d, String password) throws Exception {
        d.provision(server.provisioningUrl(), password);
        assertEquals(0, d.register(d.config.get("userToken").getAsInt()));
    }

    /** Reads media packets until one carries the signal type; positioned at its body. */
    private static Buf expect(Device d, int type) throws Exception {
        // Tries up to 20 packets. Byte 3 holds the voice length, which is skipped; after it come
        // signals laid out as length, type, then length-1 body bytes.
        for (int i = 0; i < 20; i++) {
            Buf p = d.media();
            p.pos = 3;
            int voice = p.r8();
            p.pos += voice;
            while (p.more()) {
                // For example, length 2 with type 26 leaves one body byte: pos ends just after the
                // type, and a non-matching signal skips len-1 = 1 byte.
                int len = p.r8(), t = p.r8();
                if (t == type) {
                    return p;
                }
                p.pos += len - 1;
            }
        }
        throw new AssertionError(d.username + ": no media signal " + type);
    }
}
