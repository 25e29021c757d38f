/*
 * Runs the app's service, signed in as user 1001, against one StandInServer shared by the class,
 * and checks that vendor-specific key inputs reach the server. Each test sets up a device identity
 * or input path, signs in through ServiceHost, and sends the broadcasts or serial frames such a
 * device would produce. It then polls server.media until the floor on group 201 is held by user
 * 101 or released (-1), or the user is in a call. The host is closed after every test, and the
 * server once at the end.
 */
package com.milalia.eptt.standin.server;

import static com.milalia.eptt.android.service.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Parcel;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;

import com.galmerio.mdm.IMdmPolicyManager;
import com.galmerio.mdm.MdmPolicyService;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ServiceHost;
import com.milalia.eptt.android.ui.SettingsActivity;
import com.milalia.eptt.core.common.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collections;

/** A vendor's keys on a phone signed in on the stand-in server, through the service as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class DevicesAgainstServerTest {
    /**
     * Started once for the class and shared by every test, so each test signs in anew against the
     * same server.
     */
    private static StandInServer server;
    /**
     * Set by each test through signIn and closed after it.
     */
    private ServiceHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 lets the server pick a free port, and the directory is read from the stub file.
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @After
    public void stop() {
        host.close();
    }

    private void floorOnKeys(CoreService service, Intent down, Intent up) {
        // Group 201 from list 1 becomes the default callee, so the key press calls that group.
        host.binder.setDefaultCallee((List.Entry) host.binder.getList(1).getEntryById(201));
        service.sendOrderedBroadcast(down, null);
        // Talker 101 means the signed-in user holds the group's floor on the server.
        waitFor(() -> server.media.talker(201) == 101);
        service.sendOrderedBroadcast(up, null);
        // -1 means no one holds the floor after the key-up.
        waitFor(() -> server.media.talker(201) == -1);
    }

    private CoreService signIn(String manufacturer, String model) {
        // The maker and model are set before signIn, so the service started there reads these
        // values.
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        host = new ServiceHost(server).signIn("1001");
        return host.service;
    }

    @Test
    public void theSosKeyStartsTheEmergencyCall() {
        CoreService service = signIn("ruggear", "RG720");
        // The vendor's SOS broadcast alone must start the call.
        service.sendOrderedBroadcast(new Intent("android.intent.action.SOS_ACTION"), null);
        waitFor(() -> service.getCallManager().isEmergencyCallActive());
        // The emergency call must be active both in the app and on the server.
        waitFor(() -> server.media.inCall(101));
    }

    @Test
    public void theVendorsPttKeyTakesAndReleasesTheFloorOnTheServer() {
        CoreService service = signIn("sonimtech", "XP8800");
        floorOnKeys(service, new Intent("com.sonim.intent.action.PTT_KEY_DOWN"), new Intent("com.sonim.intent.action.PTT_KEY_UP"));
        // The call the key started is to the default callee's group.
        assertEquals(201, service.getCallManager().getActiveCalls().get(0).getGroupEntry().id);
    }

    @Test
    public void theKeyThatThePolicyServiceAssignsToTheAppTakesTheFloor() {
        MdmPolicyService policy = new MdmPolicyService();
        // The fake policy service is registered before sign-in, under the name it is looked up by.
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, policy);
        CoreService service = signIn("galmerio", "GALMERIO-E4710");
        // The key's action name comes from the policy service rather than a fixed string, and the
        // policy must name this app as the key's package.
        String action = policy.getAssignedPttIntentName(null, 0);
        assertEquals(service.getPackageName(), policy.getAssignedPttPackageName(null, 0));
        // Both intents use the same action and differ only in the key event's direction.
        floorOnKeys(service, new Intent(action).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 0)),
                new Intent(action).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, 0)));
    }

    /**
     * The Savox serial button: with headset type 3 and Bluetooth allowed in Settings, a paired APTT
     * device that connects as the headset is joined over RFCOMM; its press and release frames take
     * and free the floor, twice.
     */
    @Test
    public void theSavoxSerialButtonsFramesTakeAndFreeTheFloor() throws Exception {
        // This test sets no maker or model. The headset path is enabled through Settings instead.
        host = new ServiceHost(server).signIn("1001");
        // Settings is opened through Robolectric with its full lifecycle, as the user would see
        // it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, new Intent(host.app, SettingsActivity.class)).setup().get();
        waitFor(() -> settings.getFragmentManager().findFragmentById(R.id.drawer_layout) != null);
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.drawer_layout);
        ((CheckBoxPreference) prefs.findPreference("allowBluetooth")).setChecked(true);
        // commit writes synchronously, so the value is in place before leaving Settings.
        prefs.getPreferenceManager().getSharedPreferences().edit().putInt("headsetType", 3).commit();    // its seek bar's value
        // Pressing Home leaves Settings; the wait below confirms the configuration picked up
        // headset type 3.
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        waitFor(() -> host.binder.getConfiguration().headsetSoundProfile.headsetType.use == 3);

        BluetoothDevice aptt = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(aptt).setName("APTT-1");
        Parcel audio = Parcel.obtain();
        // The class is built from a parcel holding the audio service bit and the hands-free device
        // bits, so the device looks like a headset.
        audio.writeInt(BluetoothClass.Service.AUDIO | BluetoothClass.Device.AUDIO_VIDEO_HANDSFREE);
        audio.setDataPosition(0);
        shadowOf(aptt).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(audio));
        // The device must be bonded as well as connected as the headset.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(aptt));
        host.app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, aptt)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        BluetoothSocket serial = aptt.createRfcommSocketToServiceRecord(null);    // the one socket the host hands out
        // The app opening the serial socket shows it joined the button over RFCOMM.
        waitFor(serial::isConnected);

        host.binder.setDefaultCallee((List.Entry) host.binder.getList(1).getEntryById(201));
        // Two rounds check that the floor can be taken again after a release.
        for (int i = 0; i < 2; i++) {
            // Press and release arrive as ASCII lines ending in CR LF on the serial input.
            shadowOf(serial).getInputStreamFeeder().write("+PTT=P\r\n".getBytes(StandardCharsets.US_ASCII));
            waitFor(() -> server.media.talker(201) == 101);
            shadowOf(serial).getInputStreamFeeder().write("+PTT=R\r\n".getBytes(StandardCharsets.US_ASCII));
            waitFor(() -> server.media.talker(201) == -1);
        }
    }
}
