/*
 * Drives the Android service through ServiceHost under Robolectric against one StandInServer
 * shared by the whole class, then checks what the service does on its own: notifications and LED
 * colours, missed calls, position reports, spoken channel prompts, settings, restarts and network
 * changes. Tests pull users and groups from the server's directory (user 101 is alice, group 201
 * is called), so server-side state such as a stored location persists from one test to the next.
 * Each test creates its own host. The @After method closes that host and detaches the speaker
 * listener. Audio written to the speaker is recorded so prompts can be matched clip by clip in
 * play order.
 */
package com.milalia.eptt.standin.server;

import static com.milalia.eptt.android.service.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.telephony.TelephonyManager;

import com.csm.client.CsmService;
import com.milalia.eptt.android.R;
import com.milalia.eptt.android.common.audio.AudioFactory;
import com.milalia.eptt.android.service.AlarmReceiver;
import com.milalia.eptt.android.service.BootReceiver;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ServiceHost;
import com.milalia.eptt.android.ui.SettingsActivity;
import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.main.TestClient;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The service's own jobs (background, settings, notifications, prompts), started as the app starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsAgainstServerTest {
    private static StandInServer server;
    private ServiceHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    /** What the app writes to the speaker. */
    private final java.util.List<byte[]> speaker = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stores a clone of each written buffer, so later writes into the same array cannot change
     * what was recorded; played() compares these copies byte for byte against whole clips.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener writes = (track, data, format) -> speaker.add(data.clone());

    @Before
    public void listen() {
        // ShadowAudioTrack keeps its listeners statically, so the listener is added per test and
        // removed in stop(); otherwise one test's writes would keep landing in a list that no
        // longer serves it.
        ShadowAudioTrack.addAudioDataListener(writes);
    }

    @After
    public void stop() {
        // Closed before the listener is removed, so audio written while the service shuts down is
        // still captured rather than lost mid-write.
        host.close();
        ShadowAudioTrack.removeAudioDataListener(writes);
    }

    /** The system's broadcast for a network that comes (of that type and subtype) or goes (type -1). */
    private void network(int type, int subtype) {
        // A negative type means the network went away. For example, network(-1, 0) builds a
        // DISCONNECTED info of type 0 (Math.max clamps it), clears the active network and
        // broadcasts EXTRA_NO_CONNECTIVITY=true.
        boolean up = type >= 0;
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                Math.max(type, 0), subtype, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        // The active network is set before the broadcast goes out, so a receiver that queries
        // ConnectivityManager while handling it sees the same state that the intent extras report.
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up ? info : null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

    private String startedService() {
        // getNextStartedService removes the intent it returns from the queue, so each call reports
        // the next start in order; the boot test calls it once per receiver to see two separate
        // starts.
        return shadowOf(host.app).getNextStartedService().getComponent().getClassName();
    }

    private static String lights(Notification led) {
        // Renders the LED fields as hex ARGB, then on/off milliseconds, e.g. "ff00ff00 250/10000".
        // A missing notification gives "none", so waitFor can poll before anything is posted
        // without a NullPointerException.
        return led == null ? "none" : Integer.toHexString(led.ledARGB) + " " + led.ledOnMS + "/" + led.ledOffMS;
    }

    @Test
    public void onAPhoneWithALightTheNotificationsAndTheLightFollowMessagesAndCalls() throws Exception {
        // Manufacturer and model are set before ServiceHost is built, so the service starts with
        // this device identity.
        ShadowBuild.setManufacturer("alps");
        ShadowBuild.setModel("N50");
        host = new ServiceHost(server).signIn("1001");
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Waits until the LED notification with id 19790529 shows green, 250 ms on and 10000 ms
        // off, while signed in and idle.
        waitFor(() -> lights(shadowOf(notifications).getNotification(19790529)).equals("ff00ff00 250/10000"));
        assertEquals("alice - Online", shadowOf(shadowOf(host.service).getLastForegroundNotification()).getContentTitle());

        // bob signs in as a raw protocol Device instead of a second app, and messages contact 101,
        // which is alice. He can close at once because the server holds the message for her.
        Device bob = new Device("bob");
        bob.provision(server.provisioningUrl(), "bob-pw");
        assertEquals(0, bob.register(bob.config.get("userToken").getAsInt()));
        bob.webservice("{\"request\":\"sendMessage\",\"templateId\":0,\"toGroup\":0,\"toContacts\":[101],"
                + "\"content\":[{\"index\":0,\"type\":\"text/plain\",\"data\":\"hello alice\"}]}");
        bob.close();
        waitFor(() -> shadowOf(notifications).getNotification(2) != null);
        Notification message = shadowOf(notifications).getNotification(2);
        // The title starts with the unread count (1) and two spaces, followed by the localized
        // new-message string.
        assertEquals("1  " + host.app.getString(R.string.new_msg), shadowOf(message).getContentTitle());
        assertEquals("\nbob hello alice", message.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // the floor granted lights red, the call idle blinks green
        host.binder.setDefaultCallee((List.Entry) host.binder.getList(1).getEntryById(201));
        ServiceHost.pressPtt(host.controller);
        waitFor(() -> lights(shadowOf(notifications).getNotification(19790529)).equals("ffff0000 1/0"));
        // startCommand(0, 3) delivers the release intent as a service command with start id 3; the
        // settings test raises the id for each later command.
        host.controller.withIntent(new Intent("com.milalia.eptt.android.PTT_RELEASE")).startCommand(0, 3);
        waitFor(() -> lights(shadowOf(notifications).getNotification(19790529)).equals("ff00ff00 250/250"));
    }

    /** J18: a call that rings unanswered until the caller hangs up leaves a missed-call notification naming the caller. */
    @Test
    public void anIncomingCallLeftUnansweredNotifiesAMissedCallFromTheCaller() throws Exception {
        // The app signs in as bob (1002). Callers carol and alice then ring him in turn, and
        // notification 5 must name each caller as they arrive.
        host = new ServiceHost(server).signIn("1002");
        NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        for (String[] caller : new String[][] {{"1003", "carol"}, {"1001", "alice"}}) {
            TestClient phone = new TestClient().activate(server.provisioningUrl(), caller[0]);
            // Adds the list entry for uid 102, bob, to call-manager list 1, which starts the call;
            // await returns the callback's arguments, and index 1 holds the Call.
            phone.session.getCallManager().addListEntry(1, ((ContactList) phone.lists.get(0)).getEntryByUid(102));
            Call call = (Call) phone.await("onCallCreated")[1];
            waitFor(() -> host.service.getCallManager().hasActiveCalls());    // ringing on bob's phone
            // The caller's call.setState(2) is done only after bob's service reports an active
            // call. After that step the missed-call notification is expected.
            call.setState(2);
            waitFor(() -> shadowOf(notifications).getNotification(5) != null
                    && shadowOf(shadowOf(notifications).getNotification(5)).getContentText().toString().endsWith(caller[1]));
            // The caller's session is released so that the next pass of the loop begins with no
            // call left over from this caller.
            phone.session.release();
        }
    }

    @Test
    public void theOwnPositionReachesTheServerOnceSignedIn() {
        // Permission and a simulated GPS fix are in place before sign-in, so a position is already
        // available when the service first reports one.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.1699);
        fix.setLongitude(24.9384);
        fix.setTime(System.currentTimeMillis());
        shadowOf(locations).simulateLocation(fix);
        host = new ServiceHost(server).signIn("1001");
        Directory.User alice = server.directory.user(101);
        waitFor(() -> alice.location != null);
        // The server keeps degrees as integers scaled by 1e6: 60.1699 becomes 60169900 and 24.9384
        // becomes 24938400.
        assertEquals(60169900, alice.location[0]);
        assertEquals(24938400, alice.location[1]);
    }

    /** The prompts in the order the speaker played them, as the named clips of that language. */
    private String played(String language, String... clips) {
        // Walks the recorded writes in order and names each one that equals a whole clip loaded
        // for the given language. Writes in other languages, or clips not listed, are skipped, so
        // later checks are not confused by earlier prompts.
        StringBuilder heard = new StringBuilder();
        // Iterating a Collections.synchronizedList needs manual locking on the list, because the
        // audio listener may add to it at the same moment.
        synchronized (speaker) {
            for (byte[] w : speaker) {
                for (String clip : clips) {
                    if (Arrays.equals(w, AudioFactory.loadChannelBeep(clip, language))) {
                        heard.append(heard.length() > 0 ? " " : "").append(clip);
                    }
                }
            }
        }
        return heard.toString();
    }

    @Test
    public void theChannelKnobAnnouncesTheChannelInTheLanguageChosenWithTheKnob() {
        ShadowBuild.setManufacturer("alps");
        ShadowBuild.setModel("N50");
        host = new ServiceHost(server).signIn("1001");
        host.app.sendBroadcast(new Intent("android.intent.action.channelKey").putExtra("keycode", 1));
        // keycode 1 on the channel knob must produce the channel word and then "two" in English,
        // the starting language.
        waitFor(() -> played("en", "word_channel.pcm", "one.pcm", "two.pcm").equals("word_channel.pcm two.pcm"));
        // the first key held: the knob picks the language, which is announced in it; let go, it is kept
        host.app.sendBroadcast(new Intent("android.intent.action.button1Key").putExtra("keycode", 2));
        host.app.sendBroadcast(new Intent("android.intent.action.channelKey").putExtra("keycode", 1));
        // While button1 is held (keycode 2), the knob picks a language, and the confirmation is
        // played in Spanish clips.
        waitFor(() -> played("es", "language_selected.pcm").equals("language_selected.pcm"));
        host.app.sendBroadcast(new Intent("android.intent.action.button1Key").putExtra("keycode", 3));
        host.app.sendBroadcast(new Intent("android.intent.action.channelKey").putExtra("keycode", 2));
        // Once button1 is released (keycode 3), the knob switches channels again, and the Spanish
        // prompts show the chosen language was kept.
        waitFor(() -> played("es", "word_channel.pcm", "one.pcm").equals("word_channel.pcm one.pcm"));
        // The chosen language is persisted under "language" in the "eschat-prefs" shared
        // preferences.
        assertEquals("es", host.app.getSharedPreferences("eschat-prefs", 0).getString("language", null));
    }

    @Test
    public void theVendorsChannelKnobServiceSelectsTheAnnouncedChannel() throws Exception {
        ShadowBuild.setManufacturer("sonimtech");
        ShadowBuild.setModel("XP8800");
        // The vendor service is created and registered for bindService before the host starts. The
        // app's bind to CsmService then receives this instance's binder, so vendor.setChannel
        // reaches the app.
        CsmService vendor = Robolectric.setupService(CsmService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), CsmService.class), vendor.onBind(null));
        host = new ServiceHost(server).signIn("1001");
        vendor.setChannel(2);
        waitFor(() -> played("en", "word_channel.pcm", "one.pcm", "two.pcm").equals("word_channel.pcm two.pcm"));
    }

    @Test
    public void settingsChangedOnTheSettingsScreenApplyToThePttKeyAndTheTones() {
        host = new ServiceHost(server).signIn("1001");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(host.app, SettingsActivity.class)).setup().get();
        // The settings fragment is hosted in the container with id drawer_layout and may appear
        // only after the main looper runs, hence the wait.
        waitFor(() -> settings.getFragmentManager().findFragmentById(R.id.drawer_layout) != null);
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.drawer_layout);
        ((CheckBoxPreference) prefs.findPreference("lockPttButton")).setChecked(true);
        ((CheckBoxPreference) prefs.findPreference("normalGrant")).setChecked(false);
        // Pressing Home leaves the settings screen; the wait that follows shows the checkbox
        // changes have reached the service's configuration.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitFor(() -> host.binder.getConfiguration().pttToggle.use);

        // tap to talk, tap to stop; no grant tone
        host.binder.setDefaultCallee((List.Entry) host.binder.getList(1).getEntryById(201));
        ServiceHost.pressPtt(host.controller);
        waitFor(() -> server.media.talker(201) == 101);
        host.controller.withIntent(new Intent("com.milalia.eptt.android.PTT_RELEASE")).startCommand(0, 3);
        // Idling the looper for a second lets a pending release take effect. With lockPttButton
        // on, alice (101) must still hold the floor afterwards.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(101, server.media.talker(201));
        host.controller.withIntent(new Intent("com.milalia.eptt.android.PTT_PRESS")).startCommand(0, 4);
        host.controller.withIntent(new Intent("com.milalia.eptt.android.PTT_RELEASE")).startCommand(0, 5);
        // A second press and release ends the talk, and the server then shows no talker (-1) on
        // group 201.
        waitFor(() -> server.media.talker(201) == -1);
        synchronized (speaker) {
            // With normalGrant unchecked, no recorded write may equal the floor-grant beep.
            assertFalse(speaker.stream().anyMatch(w -> Arrays.equals(w, AudioFactory.loadBeep("floor-grant.pcm"))));
        }
    }

    @Test
    public void afterBootOrAnAlarmTheServiceRegistersAgainFollowsTheNetworkAndGivesWayToASoftphoneCall() {
        host = new ServiceHost(server).signIn("1001");
        // Closed again at once: the receivers below must be what starts the service, not this
        // host.
        host.close();
        new BootReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(CoreService.class.getName(), startedService());
        new AlarmReceiver().onReceive(host.app, new Intent("com.milalia.eptt.android.common.core.ALARM"));
        assertEquals(CoreService.class.getName(), startedService());

        // The new host does not sign in; alice's fresh server session shows that the restarted
        // service registers again by itself.
        host = new ServiceHost(server);
        Directory.User alice = server.directory.user(101);
        ServiceHost.settle(host.service);
        waitFor(() -> alice.session != null);
        // from Wi-Fi to LTE: registered again over the new network
        Object onWifi = alice.session;
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        waitFor(() -> alice.session != onWifi && alice.session != null && host.binder.getState() == 4);
        // no network, then Wi-Fi again: registered again once it is back
        Object onLte = alice.session;
        network(-1, 0);
        // The network goes down and then comes back as Wi-Fi, and the service must register again
        // once the connection returns.
        network(ConnectivityManager.TYPE_WIFI, 0);
        waitFor(() -> alice.session != onLte && alice.session != null && host.binder.getState() == 4);
        // a softphone call that rings ends the PTT call
        host.binder.setDefaultCallee((List.Entry) host.binder.getList(1).getEntryById(201));
        ServiceHost.pressPtt(host.controller);
        waitFor(() -> server.media.inCall(101));
        // A broadcast about a ringing softphone call must end the PTT call, both in the service's
        // call manager and on the server.
        host.app.sendBroadcast(new Intent("wfc.voice.PHONE_STATE").putExtra("state", "RINGING").putExtra("number", "555"));
        waitFor(() -> !host.service.getCallManager().hasActiveCalls() && !server.media.inCall(101));
    }
}
