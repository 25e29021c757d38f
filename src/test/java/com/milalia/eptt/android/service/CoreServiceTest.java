package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.main.TestClient;
import com.milalia.eptt.standin.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

/** CoreService started as the app starts it (create, start command, bind), against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CoreServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private ServiceHost host;
    private ServiceController<CoreService> controller;
    private CoreServiceBinder binder;

    @Before
    public void start() throws Exception {
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
        // the manifest names port 8080 of this machine: the host points it at the test's server, and its
        // microphone delivers in real time (Robolectric's returns at once: the recorder filled the heap)
        host = new ServiceHost(server);
        controller = host.controller;
        binder = host.binder;
    }

    @After
    public void stop() throws Exception {
        // calls end and the core stops before the server goes, so nothing of one test runs on into the next
        host.close();
        server.close();
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
        assertTrue(condition.getAsBoolean());
    }

    /** Activation with alice's code, then the core started as the main screen starts it. */
    private void register() throws Exception {
        binder.startCoreWithActivationCode("1001");
        waitFor(() -> binder.getConfiguration() != null);
        binder.startCore();
        ServiceHost.settle(controller.get());
    }

    private void startGroupCall() throws Exception {
        GroupList.Entry dispatch = (GroupList.Entry) binder.getList(1).getEntryById(201);
        binder.setDefaultCallee((com.milalia.eptt.core.common.List.Entry) dispatch);
        ServiceHost.pressPtt(controller);
    }

    private void setting(String key, Object value) {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putInt(key, (Integer) value);
        }
        editor.commit();
        binder.updateConfigFromSettings();
    }

    private void ringerMode(int mode) {
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION).putExtra(AudioManager.EXTRA_RINGER_MODE, mode));
        ShadowLooper.idleMainLooper();
    }

    private void phoneCall(int state) {
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        ShadowLooper.idleMainLooper();
        shadowOf(telephony).setCallState(state, "5551234");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void activationRegistersAndFetchesTheLists() throws Exception {
        register();
        assertEquals("alice", binder.getConfiguration().username);
        assertNotNull(binder.getList(1).getEntryById(201));
        assertEquals(3, binder.getList(0).getEntryCount());
    }

    @Test
    public void pttPressIntentStartsAGroupCallToTheDefaultGroup() throws Exception {
        register();
        startGroupCall();
        assertEquals(201, binder.getCallManager().getActiveCalls().get(0).getGroupEntry().id);
    }

    /** J9 by the service's intents: a cancelled emergency no longer counts as active (its call stays), so the next start escalates it again. */
    @Test
    public void anEmergencyCancelledByItsIntentStartsAgainOnTheNextIntent() throws Exception {
        register();
        CallManager2 calls = binder.getCallManager();
        for (String action : new String[] {"START", "CANCEL", "START"}) {
            controller.withIntent(new Intent("com.milalia.eptt.android." + action + "_EMERGENCY_CALL")).startCommand(0, 2);
            boolean on = action.equals("START");
            waitFor(() -> calls.hasActiveCalls() && calls.isEmergencyCallActive() == on && calls.getActiveCalls().get(0).isEmergencyInitiator() == on);
        }
    }

    /** J9 in buffer mode: recorded first, the emergency goes to the emergency group as an emergency call; delivered, the floor is free. */
    @Test
    public void aBufferModeEmergencyDeliversItsRecordingToTheEmergencyGroup() throws Exception {
        register();
        TestClient bob = new TestClient().activate(server.provisioningUrl(), "1002");
        CallManager2 calls = binder.getCallManager();
        setting("activateDndOnSilentMode", true);
        ringerMode(AudioManager.RINGER_MODE_SILENT);    // do-not-disturb by the ringer, which the emergency turns off
        try {
            controller.withIntent(new Intent("com.milalia.eptt.android.START_EMERGENCY_CALL").putExtra("com.milalia.eptt.android.BUFFER_MODE", true)).startCommand(0, 2);
            assertEquals(0, binder.getImplicitDnd());
            // 30 s recorded, then the call takes the recording at about the pace it was recorded
            for (long end = System.currentTimeMillis() + 90000; calls.getAudioMode() != RealVoice.CallRole.AMR_DELIVERED && System.currentTimeMillis() < end; Thread.sleep(50)) {
                ShadowLooper.idleMainLooper();
            }
            assertEquals(RealVoice.CallRole.AMR_DELIVERED, calls.getAudioMode());
            assertTrue(((com.milalia.eptt.core.client.Call) bob.await("onCallCreated")[1]).isConnected());    // an emergency call
            bob.await("onMuteChanged");    // the floor free again
            assertTrue(bob.count("playBlob") > 150);    // about 250 blobs in 30 s
        } finally {
            bob.session.release();
        }
    }

    /** A start after quit sets the service up again: its receivers are registered once. */
    @Test
    public void aStartAfterQuitRunsTheServiceAgainWithItsReceiversOnce() throws Exception {
        register();
        binder.destroyCore(true);
        controller.startCommand(0, 2);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() instanceof ConnectivityReceiver).count());
    }

    /** After an update of the app, the phone keeps alice's configuration (or fetches it again), not the provisioning screen. */
    @Test
    public void anUpdatedAppKeepsTheConfiguration() throws Exception {
        register();
        host.close();
        app.getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE).edit().putString("newConfigBuildVersion", "2.7.0.1200").commit();
        host = new ServiceHost(server);
        binder = host.binder;
        waitFor(() -> binder.getConfiguration() != null && "alice".equals(binder.getConfiguration().username));
    }

    @Test
    public void silentRingerModeTurnsOnImplicitDndOnlyWhenConfiguredAndOutsideCalls() throws Exception {
        register();
        ringerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(0, binder.getImplicitDnd());
        setting("activateDndOnSilentMode", true);
        ringerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(1, binder.getImplicitDnd());
        ringerMode(AudioManager.RINGER_MODE_NORMAL);
        assertEquals(0, binder.getImplicitDnd());
        startGroupCall();
        ringerMode(AudioManager.RINGER_MODE_SILENT);
        assertEquals(0, binder.getImplicitDnd());
    }

    @Test
    public void answeredPhoneCallEndsThePttCallWhenVoiceHasPriority() throws Exception {
        register();
        setting("callPriority", 2);
        startGroupCall();
        phoneCall(TelephonyManager.CALL_STATE_OFFHOOK);
        waitFor(() -> !binder.getCallManager().hasActiveCalls());
        assertTrue(binder.consumeEndedByVoiceCall());
    }

    @Test
    public void answeredPhoneCallLeavesThePttCallWhenPttHasPriority() throws Exception {
        register();
        setting("callPriority", 1);
        startGroupCall();
        phoneCall(TelephonyManager.CALL_STATE_OFFHOOK);
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertTrue(binder.getCallManager().hasActiveCalls());
        assertFalse(binder.consumeEndedByVoiceCall());
    }
}
