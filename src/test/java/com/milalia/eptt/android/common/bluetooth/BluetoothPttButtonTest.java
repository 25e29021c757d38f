/*
 * Exercises the LE push-to-talk button against Robolectric's Bluetooth shadows. Setup turns on the
 * LE feature, makes one LE device the adapter's only bonded device, initializes the button and
 * records PTT and emergency callbacks as strings in one list. Each test builds a GATT service with
 * one notifying characteristic, lets the button connect and discover it until it reports READY,
 * then feeds one-byte notifications through the GATT callback and compares the recorded events.
 */
package com.milalia.eptt.android.common.bluetooth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.milalia.eptt.android.common.GenericPttButton;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPttButtonTest {
    /**
     * One address serves both to create the bonded device and to report the connection to the
     * shadow GATT, so the two must stay equal.
     */
    private static final String ADDRESS = "00:11:22:33:44:55";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<>();
    private BluetoothPttButton button;
    private BluetoothDevice device;

    @Before
    public void setUp() {
        // The LE feature is enabled before the button is built, because initialize is asserted to
        // succeed immediately afterwards.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        device = ShadowBluetoothDevice.newInstance(ADDRESS);
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE);
        // The test later reads the first GATT opened on this device, so the button is expected to
        // connect to this bonded device.
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        button = new BluetoothPttButton(context, null);
        assertTrue(button.initialize());
        button.registerPttListener(new GenericPttButton.PttListener() {
            public void buttonPress() { events.add("press"); }
            public void buttonRelease() { events.add("release"); }
        });
        button.registerEmergencyListener(new GenericPttButton.EmergencyListener() {
            public void emergencyButtonPress() { events.add("sos"); }
            public void emergencyButtonRelease() { events.add("sos-end"); }
        });
    }

    /** Connects to a bonded button offering the given service and characteristic. */
    private BluetoothGattCharacteristic connect(String service, String characteristic) {
        // The service is built by hand with a single characteristic that has the notify property,
        // matching what the button looks for under the given UUIDs.
        BluetoothGattService gattService = new BluetoothGattService(UUID.fromString(service),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(characteristic),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        // The 2902 descriptor is the standard client characteristic configuration descriptor,
        // which a client writes to switch notifications on; without it the button could not enable
        // them.
        c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(c);

        button.connectIfNeeded();
        // connectIfNeeded opens a GATT on the device; the shadow keeps it in a list, and this test
        // only ever expects one.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        // The service and the notification permission are registered on the shadow before the
        // connection is reported, so the discovery that follows the connection finds them.
        shadowGatt.addDiscoverableService(gattService);
        shadowGatt.allowCharacteristicNotification(c);
        shadowGatt.notifyConnection(ADDRESS);
        // READY is checked straight after the connection callback, so every notify call afterwards
        // reaches a fully set up button.
        assertEquals(BluetoothPttButton.ConnectionState.READY, button.getState());
        return c;
    }

    /** The Bluetooth stack delivering a notification of the characteristic. */
    private void notify(BluetoothGattCharacteristic c, int value) {
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        byte[] bytes = {(byte) value};
        // The value is both stored on the characteristic and passed as the byte array argument, so
        // the button sees the same byte whichever of the two it reads.
        c.setValue(bytes);
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, bytes);
    }

    @Test
    public void bluPttNotificationsPressAndReleaseWithDebounce() {
        BluetoothGattCharacteristic c = connect("89A8591D-BB19-485B-9F59-58492BC33E24", "894C8042-E841-461C-A5C9-5A73D25DB08E");
        notify(c, 1);
        // A second 1 while the button is already held adds no event.
        notify(c, 1);
        notify(c, 0);
        // pressed again within 250 ms of the release: locked out, and so is its release
        notify(c, 1);
        notify(c, 0);
        assertEquals(List.of("press", "release"), events);
    }

    @Test
    public void ainaBitsReportPttAndEmergency() {
        BluetoothGattCharacteristic c = connect("127FACE1-CB21-11E5-93D0-0002A5D5C51B", "127FBEEF-CB21-11E5-93D0-0002A5D5C51B");
        // The byte is a bit field: 0x04 drives PTT and 0x02 the emergency key, and each return to
        // 0x00 releases whichever was set.
        notify(c, 0x04);
        notify(c, 0x00);
        notify(c, 0x02);
        notify(c, 0x00);
        assertEquals(List.of("press", "release", "sos", "sos-end"), events);
    }
}
