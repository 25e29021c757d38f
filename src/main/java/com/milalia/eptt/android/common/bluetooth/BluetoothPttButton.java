/*
 * Connects to a paired Bluetooth LE push-to-talk accessory, finds a button service and
 * characteristic it recognizes, subscribes to its notifications, and turns each notified byte into
 * PTT and emergency press and release callbacks. The field state is a small state machine that two
 * sources advance: calls to connectIfNeeded, and the GATT callbacks in gattCallback. A normal path
 * runs BLUETOOTH_OFF, INITIALIZED, CONNECTING, DISCOVER_SERVICES, MODE_WRITE and READY, where
 * selectEventService and then enableButtonNotifications do the work once discovery has finished.
 * Every failure closes bluetoothGatt and drops back to INITIALIZED, so the next connectIfNeeded
 * call starts again from the bonded devices. Connection timeouts are only noticed during a
 * connectIfNeeded call.
 */
package com.milalia.eptt.android.common.bluetooth;

import static com.milalia.eptt.android.common.bluetooth.BluetoothPttButton.ConnectionState.*;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BluetoothPttButton implements GenericPttButton {

    // e.g. BluPTT
    private static final UUID BLUPTT_SERVICE_UUID = UUID.fromString("89A8591D-BB19-485B-9F59-58492BC33E24");
    /**
     * selectEventService matches the service UUID above, enableButtonNotifications matches this
     * characteristic, and handleButtonValue reads the first byte of its value.
     */
    private static final UUID BLUPTT_CHARACTERISTIC_UUID = UUID.fromString("894C8042-E841-461C-A5C9-5A73D25DB08E");
    /**
     * handleButtonValue compares the first byte of both the BLUPTT and the PRYME characteristic
     * against these two values. Any other byte value changes nothing.
     */
    private static final int BLUPTT_VALUE_UP = 0;
    private static final int BLUPTT_VALUE_DOWN = 1;
    // e.g. Aina
    private static final UUID AINA_SERVICE_UUID = UUID.fromString("127FACE1-CB21-11E5-93D0-0002A5D5C51B");
    private static final UUID AINA_BUTTON_CHARACTERISTIC_UUID = UUID.fromString("127FBEEF-CB21-11E5-93D0-0002A5D5C51B");
    /**
     * No notifications are enabled on this characteristic. enableButtonNotifications only stores
     * it in ledCharacteristic, and writeLedValue writes to it.
     */
    private static final UUID AINA_LED_CHARACTERISTIC_UUID = UUID.fromString("127FDEAD-CB21-11E5-93D0-0002A5D5C51B");
    // e.g. Pryme
    private static final UUID PRYME_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID PRYME_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");

    // e.g. ESChat
    private static final UUID ESCHAT_SERVICE_UUID = UUID.fromString("be26bb70-06fb-4b1a-a4e6-2c3d3d27ea84");
    private static final UUID ESCHAT_CHARACTERISTIC_UUID = UUID.fromString("aae1eb4b-b346-4d81-9758-f8ec777188eb");

    /**
     * blinkTimerCallback alternates between these two bytes, one write per timer tick.
     */
    private static final int BLING_VALUE_BLINK = 8;
    private static final int BLING_VALUE_BLINK2 = 9;

    /**
     * A press is accepted only more than 250 ms after the last accepted press or release. Example:
     * after a release at t=1000, a press at 1200 is dropped (1200 > 1250 is false) and a press at
     * 1251 is accepted.
     */
    private static final long BUTTON_DEBOUNCE_TIME = 250L;
    /**
     * Counted from stateChangeTime while CONNECTING or RECONNECTING. connectIfNeeded checks it, so
     * the timeout takes effect only when that method is called.
     */
    private static final long CONNECTION_TIMEOUT = 10000L;

    private final Context context;
    private final AlarmTimers scheduler;
    /**
     * Either listener may stay null. Every callback site checks for null first, so button events
     * with no listener are simply dropped.
     */
    private GenericPttButton.PttListener pttListener = null;
    private GenericPttButton.EmergencyListener emergencyListener = null;


    private BluetoothManager bluetoothManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothDevice bluetoothDevice = null;
    /**
     * Holds the live GATT connection. Each failure path closes it, sets it to null together with
     * bluetoothDevice, and returns state to INITIALIZED.
     */
    private BluetoothGatt bluetoothGatt = null;

    /**
     * BLUETOOTH_OFF lasts until initialize succeeds. MODE_WRITE is the state in which a button
     * service is chosen, and READY follows a successful notification registration. DISCONNECTED
     * means a READY link dropped and an automatic reconnect is pending.
     */
    public enum ConnectionState {
        BLUETOOTH_OFF, INITIALIZED, CONNECTING, DISCOVER_SERVICES, MODE_WRITE, READY, DISCONNECTED, RECONNECTING
    }
    private ConnectionState state = BLUETOOTH_OFF;
    /**
     * Set when entering CONNECTING, RECONNECTING or DISCONNECTED. connectIfNeeded uses it for the
     * connection timeout.
     */
    private long stateChangeTime = 0L;

    /**
     * These flags hold the last state reported to the listeners. A press is reported only while
     * the flag is false and a release only while it is true, so repeated identical notifications
     * produce one event each.
     */
    private boolean pttPressed = false;
    private boolean emergencyPressed = false;
    /**
     * Milliseconds of the last accepted press or release. It starts at 0, so the first press
     * always passes the debounce check.
     */
    private long lastPttTime;

    private BluetoothGattCharacteristic ledCharacteristic = null;

    private boolean ledBlinkEnabled = false;
    private boolean ledBlinkState = false;
    /**
     * The timer is rescheduled for 500 ms before the write, so the LED keeps blinking for as long
     * as ledBlinkEnabled stays true. Once the flag is false, the chain stops at the next expiry
     * without writing.
     */
    private final TimerScheduler.TimerCallback blinkTimerCallback = new TimerScheduler.TimerCallback() {
        public void expired() {
            if (ledBlinkEnabled) {
                scheduler.scheduleTimer(blinkTimerCallback, 500L);
                byte[] mValue = new byte[1];
                mValue[0] = BLING_VALUE_BLINK;
                if (ledBlinkState) {
                    mValue[0] = BLING_VALUE_BLINK2;
                }
                // The flip comes after the byte is chosen, so successive ticks write
                // BLING_VALUE_BLINK, BLING_VALUE_BLINK2, BLING_VALUE_BLINK and so on.
                ledBlinkState = !ledBlinkState;

                writeLedValue(mValue);
            }
        }
    };

    /**
     * The connection, discovery and write callbacks act only when state matches the step they
     * belong to. A late callback from an earlier phase is therefore logged and otherwise ignored.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Debugger.i("BPTT", "Connection state changed to " + newState + " in state " + state);
            if (newState == BluetoothGatt.STATE_CONNECTED) {
                // Fresh connects and explicit reconnects both run a full service discovery.
                if (state == CONNECTING || state == RECONNECTING) {
                    Debugger.i("BPTT", "connected to device " + gatt.getDevice().getName());

                    state = DISCOVER_SERVICES;
                    // A false result means the discovery request did not start, so no
                    // onServicesDiscovered will follow and the connection is torn down at once.
                    if (!gatt.discoverServices()) {
                        Debugger.w("BPTT", "Service discovery failed");
                        gatt.close();
                        bluetoothGatt = null;
                        bluetoothDevice = null;
                        state = INITIALIZED;
                    }
                } else if (state == DISCONNECTED) {
                    // reconnect, skipping service discovery
                    state = MODE_WRITE;
                    // Services found on the earlier connection are reused. selectEventService,
                    // through enableButtonNotifications, registers notifications again and moves
                    // state back to READY or INITIALIZED.
                    selectEventService();
                }
            } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                Debugger.i("BPTT", "disconnected from device " + gatt.getDevice().getName());

                // A release is synthesized so the listener is not left in a transmitting state
                // when the link drops in the middle of a press.
                if (pttPressed) {
                    if (pttListener != null) {
                        pttListener.buttonRelease();
                    }
                    pttPressed = false;
                }

                // Only a link that had reached READY is kept open for reconnection. If
                // gatt.connect starts, the method returns with the connection still open. In any
                // other state, or if connect fails, the connection is closed.
                if (state == READY) {
                    state = DISCONNECTED;
                    stateChangeTime = System.currentTimeMillis();
                    if (gatt.connect()) {
                        return;
                    }
                }
                gatt.close();
                bluetoothGatt = null;
                bluetoothDevice = null;
                state = INITIALIZED;
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Debugger.i("BPTT", "discovered services on device " + gatt.getDevice().getName() + " in state " + state);

            // Discovery results are used only while this object is waiting for them, which guards
            // against a result arriving after a timeout or a close.
            if (state == DISCOVER_SERVICES) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                     selectEventService();
                } else {
                    Debugger.w("BPTT", "Failed to discover services");
                    gatt.close();
                    bluetoothGatt = null;
                    bluetoothDevice = null;
                    state = INITIALIZED;
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Debugger.i("BPTT", "CharacteristicChanged");
            handleButtonValue(characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            Debugger.i("BPTT", "onCharacteristicWrite got status " + status + " in state " + state);
            // Only in MODE_WRITE does a write result move the setup forward. In other states, such
            // as READY during LED writes, the status is only logged.
            if (state == MODE_WRITE) {
                // status 14 is accepted as well as success
                if ((status == BluetoothGatt.GATT_SUCCESS) || (status == 14)) {
                    selectEventService();
                } else {
                    Debugger.w("BPTT", "Failed to write characterisitc");
                    gatt.close();
                    bluetoothGatt = null;
                    bluetoothDevice = null;
                    state = INITIALIZED;
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that runs the constructor, so that
     * thread must have one. writeLedValue runs its writes on that thread.
     */
    private final Handler handler;

    public BluetoothPttButton(Context context, AlarmTimers scheduler) {
        this.context = context;
        this.scheduler = scheduler;
        handler = new Handler();
    }

    /**
     * Returns false and leaves state unchanged if BLE is missing, or if the manager or adapter
     * cannot be obtained. Whether the adapter is switched on is not checked here.
     */
    public boolean initialize() {
        // Use this check to determine whether BLE is supported on the device.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            return false;
        }

        // Initializes a Bluetooth adapter through BluetoothManager.
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }

        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            return false;
        }

        state = INITIALIZED;
        return true;
    }

    /**
     * Releases the GATT connection and forgets the adapter, so the next connectIfNeeded runs
     * initialize again. pttPressed is cleared without calling buttonRelease.
     */
    public void close() {
        if (bluetoothManager != null) {
            if (bluetoothAdapter != null) {
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                bluetoothDevice = null;
                bluetoothManager = null;
                bluetoothAdapter = null;
            }
        }
        pttPressed = false;
        state = BLUETOOTH_OFF;
    }

    public void registerPttListener(GenericPttButton.PttListener pttListener) {
        this.pttListener = pttListener;
    }

    public void registerEmergencyListener(GenericPttButton.EmergencyListener emergencyListener) {
        this.emergencyListener = emergencyListener;
    }

    /**
     * The capability answers are fixed and do not depend on which accessory is connected.
     */
    public boolean hasPttButton() {
        return true;
    }

    public boolean hasEmergencyButton() {
        return true;
    }

    public boolean hasEmergencyAction() {
        return false;
    }

    public boolean hasOtherEvents() {
        return false;
    }

    public boolean debounceEvents() {
        return false;
    }

    /**
     * Does nothing, in line with hasEmergencyAction returning false.
     */
    public void registerEmergencyActionListener(EmergencyActionListener listener) {
    }

    /**
     * Each call performs at most one step, chosen by state: initialize, start a connection, start
     * a reconnect, or check for a timeout. A caller therefore has to keep calling it to make
     * progress and to detect a stalled connection.
     */
    public void connectIfNeeded() {
        Debugger.i("BPTT", "connectIfNeeded in state " + state);

        if (state == BLUETOOTH_OFF) {
            // Try initializing bluetooth
            if (!initialize()) {
                return;
            }
        }

        if (state == INITIALIZED) {
            // Connects to the first bonded LE or dual-mode device whose connectGatt returns a
            // connection object. Its services are not checked here, so a device without a known
            // button service is only rejected later, in selectEventService.
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null) {
                BluetoothDevice[] btDevices = pairedDevices.toArray(new BluetoothDevice[pairedDevices.size()]);
                for (BluetoothDevice device : btDevices) {
                    Debugger.i("BPTT", "Got device " + device.getName() + "(" + device.getAddress() + "), type=" + device.getType());
                    if ((device.getType() == BluetoothDevice.DEVICE_TYPE_LE) || (device.getType() == BluetoothDevice.DEVICE_TYPE_DUAL)) {
                        state = CONNECTING;
                        stateChangeTime = System.currentTimeMillis();
                        // With autoConnect set to true, Android completes the connection whenever
                        // the device becomes available instead of failing at once. This is why the
                        // 10 s timeout in this method is needed.
                        bluetoothGatt = device.connectGatt(context, true, gattCallback);
                        if (bluetoothGatt == null) {
                            Debugger.w("BPTT", "Failed to connect to device");
                            state = INITIALIZED;
                        } else {
                            return;
                        }
                    }
                }
            }
        } else if (state == DISCONNECTED) {
            // A pending automatic reconnect becomes an explicit one with a fresh timestamp.
            // Because state is now RECONNECTING, the connect callback runs full service discovery
            // instead of reusing the cached services.
            Debugger.i("BPTT", "Attempt reconnect to device " + (bluetoothDevice == null ? "(null)" : bluetoothDevice.getName()) + ", " + bluetoothGatt);
            state = RECONNECTING;
            stateChangeTime = System.currentTimeMillis();
            if (bluetoothGatt == null || !bluetoothGatt.connect()) {
                state = INITIALIZED;
                Debugger.w("BPTT", "Reconnect failed");
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                bluetoothDevice = null;
            }
        } else if (state == CONNECTING || state == RECONNECTING) {
            // Check for timeout
            long stateTime = System.currentTimeMillis() - stateChangeTime;
            if (stateTime > CONNECTION_TIMEOUT) {
                Debugger.w("BPTT", "Timeout connecting to device " + (bluetoothDevice == null ? "(null)" : bluetoothDevice.getName()));
                state = INITIALIZED;
                if (bluetoothGatt != null) {
                    bluetoothGatt.close();
                    bluetoothGatt = null;
                }
                bluetoothDevice = null;
            }
        }
    }

    /**
     * The method needs a non-null bluetoothGatt whose services are already known. The first pass
     * records which known services are present. The second pass walks the services in the device's
     * order and hands the first known one to enableButtonNotifications, which leaves state at
     * READY or INITIALIZED.
     */
    private void selectEventService() {
        // Logs all services supported by the device
        List<BluetoothGattService> gattServices = bluetoothGatt.getServices();
        boolean foundBluPttService = false;
        boolean foundAinaService = false;
        boolean foundPrymeService = false;
        boolean foundESChatService = false;
        for (int i = 0; i < gattServices.size(); i++) {
            BluetoothGattService gattService = gattServices.get(i);
            UUID serviceUUID = gattService.getUuid();
            Debugger.i("BPTT", "Device has ServiceUUID " + serviceUUID);
            if (serviceUUID.equals(BLUPTT_SERVICE_UUID)) {
                Debugger.i("BPTT", "Device has BluPTT service");
                foundBluPttService = true;
            } else if (serviceUUID.equals(AINA_SERVICE_UUID)) {
                Debugger.i("BPTT", "Device has Aina service");
                foundAinaService = true;
            } else if (serviceUUID.equals(PRYME_SERVICE_UUID)) {
                Debugger.i("BPTT", "Device has Pryme service");
                foundPrymeService = true;
            } else if (serviceUUID.equals(ESCHAT_SERVICE_UUID)) {
                Debugger.i("BPTT", "Device has ESChat service");
                foundESChatService = true;
            }
        }

        // Priority among known services follows the order in which the device lists them, not the
        // order of the checks below.
        for (int i = 0; i < gattServices.size(); i++) {
            BluetoothGattService gattService = gattServices.get(i);
            UUID serviceUUID = gattService.getUuid();
            if (state == DISCOVER_SERVICES) {
                Debugger.i("BPTT", "Skip mode programming");
                state = MODE_WRITE;
            }
            if (state == MODE_WRITE) {
                if (foundBluPttService && serviceUUID.equals(BLUPTT_SERVICE_UUID)) {
                    Debugger.i("BPTT", "use BluPTT event service");
                    enableButtonNotifications(gattService);
                    break;
                } else if (foundAinaService && serviceUUID.equals(AINA_SERVICE_UUID)) {
                    Debugger.i("BPTT", "use Aina event service");
                    enableButtonNotifications(gattService);
                    break;
                } else if (foundPrymeService && serviceUUID.equals(PRYME_SERVICE_UUID)) {
                    Debugger.i("BPTT", "use Pryme event service");
                    enableButtonNotifications(gattService);
                    break;
                } else if (foundESChatService && serviceUUID.equals(ESCHAT_SERVICE_UUID)) {
                    Debugger.i("BPTT", "use ESChat event service");
                    enableButtonNotifications(gattService);
                    break;
                }
            }
        }
        // State is still MODE_WRITE only when no service matched, because
        // enableButtonNotifications always moves state away from it.
        if (state == MODE_WRITE) {
            Debugger.w("BPTT", "No known button service");
            bluetoothGatt.close();
            bluetoothGatt = null;
            bluetoothDevice = null;
            state = INITIALIZED;
        }
    }

    /**
     * Scans the characteristics of the chosen service, remembering an LED characteristic if one is
     * found. It then picks one button characteristic in fixed priority: BLUPTT, AINA button,
     * PRYME, ESCHAT. It enables local notification delivery and writes the enable value to the
     * first descriptor.
     */
    private void enableButtonNotifications(BluetoothGattService gattService) {
        // Logs all characteristics of the service
        List<BluetoothGattCharacteristic> gattCharacteristics = gattService.getCharacteristics();
        boolean foundBluPttCharacteristic = false;
        boolean foundAinaCharacteristic = false;
        boolean foundPrymeCharacteristic = false;
        boolean foundESChatCharacteristic = false;
        for (int j = 0; j < gattCharacteristics.size(); j++) {
            BluetoothGattCharacteristic mGattCharacteristic = gattCharacteristics.get(j);
            UUID characteristicUUID = mGattCharacteristic.getUuid();
            Debugger.i("BPTT", "Device has Event CharacteristicUUID " + characteristicUUID);
            if (characteristicUUID.equals(BLUPTT_CHARACTERISTIC_UUID)) {
                Debugger.i("BPTT", "found BluPTT characteristic");
                foundBluPttCharacteristic = true;
            } else if (characteristicUUID.equals(AINA_BUTTON_CHARACTERISTIC_UUID)) {
                Debugger.i("BPTT", "found Aina button status characteristic");
                foundAinaCharacteristic = true;
            } else if (characteristicUUID.equals(AINA_LED_CHARACTERISTIC_UUID)) {
                Debugger.i("BPTT", "found Aina LED characteristic");
                ledCharacteristic = mGattCharacteristic;
            } else if (characteristicUUID.equals(PRYME_CHARACTERISTIC_UUID)) {
                Debugger.i("BPTT", "found Pryme characteristic");
                foundPrymeCharacteristic = true;
            } else if (characteristicUUID.equals(ESCHAT_CHARACTERISTIC_UUID)) {
                Debugger.i("BPTT", "found ESChat characteristic");
                foundESChatCharacteristic = true;
            }
        }

        BluetoothGattCharacteristic eventChar = null;
        if (foundBluPttCharacteristic) {
            Debugger.i("BPTT", "Set BluPTT notification");
            eventChar = gattService.getCharacteristic(BLUPTT_CHARACTERISTIC_UUID);
        } else if (foundAinaCharacteristic) {
            Debugger.i("BPTT", "Set AINA notification");
            eventChar = gattService.getCharacteristic(AINA_BUTTON_CHARACTERISTIC_UUID);
        } else if (foundPrymeCharacteristic) {
            Debugger.i("BPTT", "Set Pryme notification");
            eventChar = gattService.getCharacteristic(PRYME_CHARACTERISTIC_UUID);
        } else if (foundESChatCharacteristic) {
            Debugger.i("BPTT", "Set ESChat notification");
            eventChar = gattService.getCharacteristic(ESCHAT_CHARACTERISTIC_UUID);
        }

        boolean success = false;
        if (eventChar != null) {
            // Success collects the results with &=. Any false step fails the setup. If no button
            // characteristic was found, success stays false.
            success = bluetoothGatt.setCharacteristicNotification(eventChar, true);
            List<BluetoothGattDescriptor> desc = eventChar.getDescriptors();
            if (desc != null && desc.size() > 0) {
                BluetoothGattDescriptor descriptor0 = desc.get(0);
                Debugger.i("BPTT", "Characteristic descriptor UUID=" + descriptor0.getUuid().toString());
                success &= descriptor0.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // Only whether the descriptor write was queued is known here. Its outcome arrives
                // later on the GATT callback, and state is already READY by then.
                success &= bluetoothGatt.writeDescriptor(descriptor0);
            }
        }

        // A failed registration tears down the connection, so the next connectIfNeeded can try
        // again from the bonded devices.
        if (!success) {
            Debugger.w("BPTT", "Failed to register for button notification");
            bluetoothGatt.close();
            bluetoothGatt = null;
            bluetoothDevice = null;
            state = INITIALIZED;
        } else {
            Debugger.i("BPTT", "Button ready");
            state = READY;
        }
    }

    /**
     * Dispatches on the characteristic UUID and examines only the first byte of the value.
     * Notifications from characteristics that are not recognized are ignored.
     */
    private void handleButtonValue(BluetoothGattCharacteristic mCharacteristic) {
        if (mCharacteristic == null) {
            return;
        }

        UUID characteristicUuid = mCharacteristic.getUuid();

        // The BLUPTT and PRYME characteristics share the same encoding: 1 means down and 0 means
        // up.
        if (characteristicUuid.equals(BLUPTT_CHARACTERISTIC_UUID) || characteristicUuid.equals(PRYME_CHARACTERISTIC_UUID)) {
            byte[] mValue = mCharacteristic.getValue();
            Debugger.i("BPTT", "GotByte=" + mValue[0]);
            if ((mValue[0] == BLUPTT_VALUE_DOWN) && (!pttPressed)) {
                // Button pressed.
                Debugger.w("BPTT", "Button Pressed");
                long pttTime = System.currentTimeMillis();
                // The same 250 ms debounce is applied to PTT presses in all three formats.
                // Releases are never debounced.
                if (pttTime > lastPttTime + BUTTON_DEBOUNCE_TIME) {
                    pttPressed = true;
                    lastPttTime = pttTime;
                    if (pttListener != null) {
                        pttListener.buttonPress();
                    }
                } else {
                    Debugger.w("BPTT", "Button locked out " + pttTime + " > " + lastPttTime + " + " + BUTTON_DEBOUNCE_TIME);
                }
            } else if (mValue[0] == BLUPTT_VALUE_UP && pttPressed) {
                // Button released.
                Debugger.w("BPTT", "Button Released");
                pttPressed = false;
                // A release also restarts the debounce window, so a press within 250 ms after a
                // release is suppressed as well.
                lastPttTime = System.currentTimeMillis();
                if (pttListener != null) {
                    pttListener.buttonRelease();
                }
            }
        } else if (characteristicUuid.equals(AINA_BUTTON_CHARACTERISTIC_UUID)) {
            byte[] mValue = mCharacteristic.getValue();
            Debugger.i("BPTT", "GotByte=" + mValue[0]);
            // Bit 0 or bit 2 means PTT and bit 1 means emergency. PTT and emergency are handled
            // separately, so one notification can yield both a PTT and an emergency event.
            if ((!pttPressed) && (((mValue[0] & 1) == 1) || ((mValue[0] & 0x04) == 0x04)) )  {
                // Button pressed.
                Debugger.w("BPTT", "Aina PTT Press");
                long pttTime = System.currentTimeMillis();
                if (pttTime > lastPttTime + BUTTON_DEBOUNCE_TIME) {
                    pttPressed = true;
                    lastPttTime = pttTime;
                    if (pttListener != null) {
                        pttListener.buttonPress();
                    }
                } else {
                    Debugger.w("BPTT", "Button locked out " + pttTime + " > " + lastPttTime + " + " + BUTTON_DEBOUNCE_TIME);
                }
            } else if (pttPressed && ((mValue[0] & 1) == 0) && ((mValue[0] & 0x04) == 0)) {
                // Button released.
                Debugger.w("BPTT", "Aina PTT Release");
                pttPressed = false;
                lastPttTime = System.currentTimeMillis();
                if (pttListener != null) {
                    pttListener.buttonRelease();
                }
            }
            // Emergency changes are edge-detected but not debounced.
            if ((!emergencyPressed) && ((mValue[0] & 0x02) == 0x02)) {
                // Emergency pressed.
                Debugger.w("BPTT", "Aina Emergency Press");
                emergencyPressed = true;
                if (emergencyListener != null) {
                    emergencyListener.emergencyButtonPress();
                }
            } else if (emergencyPressed && ((mValue[0] & 0x02) == 0)) {
                // Emergency cancelled.
                Debugger.w("BPTT", "Aina Emergency Release");
                emergencyPressed = false;
                if (emergencyListener != null) {
                    emergencyListener.emergencyButtonRelease();
                }
            }
        } else if (characteristicUuid.equals(ESCHAT_CHARACTERISTIC_UUID)) {
            byte[] mValue = mCharacteristic.getValue();
            Debugger.i("BPTT", "GotByte=" + mValue[0]);
            // For ESChat, bit 0 is PTT and bit 4 (0x10) is emergency. As with Aina, PTT and
            // emergency are handled separately within one notification.
            if ((!pttPressed) && ((mValue[0] & 0x01) == 1) )  {
                // Button pressed.
                Debugger.w("BPTT", "ESChat PTT Press");
                long pttTime = System.currentTimeMillis();
                if (pttTime > lastPttTime + BUTTON_DEBOUNCE_TIME) {
                    pttPressed = true;
                    lastPttTime = pttTime;
                    if (pttListener != null) {
                        pttListener.buttonPress();
                    }
                } else {
                    Debugger.w("BPTT", "Button locked out " + pttTime + " > " + lastPttTime + " + " + BUTTON_DEBOUNCE_TIME);
                }
            } else if (pttPressed && ((mValue[0] & 0x01) == 0)) {
                // Button released.
                Debugger.w("BPTT", "ESChat PTT Release");
                pttPressed = false;
                lastPttTime = System.currentTimeMillis();
                if (pttListener != null) {
                    pttListener.buttonRelease();
                }
            }
            if ((!emergencyPressed) && ((mValue[0] & 0x10) == 0x10)) {
                // Emergency pressed.
                Debugger.w("BPTT", "ESChat Emergency Press");
                emergencyPressed = true;
                if (emergencyListener != null) {
                    emergencyListener.emergencyButtonPress();
                }
            } else if (emergencyPressed && ((mValue[0] & 0x10) == 0)) {
                // Emergency cancelled.
                Debugger.w("BPTT", "ESChat Emergency Release");
                emergencyPressed = false;
                if (emergencyListener != null) {
                    emergencyListener.emergencyButtonRelease();
                }
            }
        }
    }

    /**
     * Posts the write to run 100 ms later on the handler's thread. Any exception thrown there, for
     * instance after close has cleared bluetoothGatt, is printed and does not leave the runnable.
     */
    private void writeLedValue(final byte[] value) {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    Debugger.i("BPTT", "write to AINA LED: " + value[0]);
                    ledCharacteristic.setValue(value);
                    // A write that cannot be started tears down the connection in the same way as
                    // the setup failures.
                    if (!bluetoothGatt.writeCharacteristic(ledCharacteristic)) {
                        Debugger.w("BPTT", "Failed to write Aina LED");
                        bluetoothGatt.close();
                        bluetoothGatt = null;
                        bluetoothDevice = null;
                        state = INITIALIZED;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 100L);
    }

    public ConnectionState getState() {
        return state;
    }
}
