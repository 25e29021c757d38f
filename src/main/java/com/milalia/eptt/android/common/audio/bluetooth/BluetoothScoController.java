/*
 * Drives a Bluetooth SCO voice link to a connected headset and keeps it up while audio is wanted.
 * The constructor does no system work. initialize fetches the AudioManager and adapter, asks for
 * the headset profile proxy (it arrives later in onServiceConnected) and registers for SCO and
 * headset broadcasts, so it must run before connect, isReady or disconnect, which use
 * audioManager. connect records that audio is wanted, switches the mode to in-call after saving
 * the old mode, starts SCO and arms a connect timeout. Broadcasts and timer expiries then move the
 * shared scoState, desiredState and available fields, report to the listener and, while audio is
 * still wanted, retry through a one-second reconnect timer. disconnect and release stop SCO and
 * restore the saved mode.
 */
package com.milalia.eptt.android.common.audio.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

import com.milalia.eptt.core.timer.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * One object is both the broadcast receiver and the headset proxy listener, so every platform
 * callback lands in the same state fields below.
 */
public class BluetoothScoController extends BroadcastReceiver implements BluetoothProfile.ServiceListener {
    private final Context context;
    private final TimerScheduler scheduler;
    /**
     * Null until initialize runs; the adapter stays null on devices without Bluetooth, and each
     * adapter use is guarded for that.
     */
    private AudioManager audioManager;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Set only by onServiceConnected, and cleared again on release or service loss; while it is
     * null, no connected headset can be seen.
     */
    private BluetoothHeadset bluetoothHeadset;
    /**
     * True when a connected headset is known, either from the proxy's device list or from a
     * headset or SCO broadcast; the listener hears onAvailabilityChanged only when the value
     * flips.
     */
    private boolean available;
    /**
     * Guards the fallback registration in connect, so the SCO filter is not added twice.
     */
    private boolean receiverRegistered;
    private BluetoothScoListener listener;
    /**
     * Non-null only while a connect timeout is pending; it is cleared on expiry or cancel so that
     * a new one can be scheduled.
     */
    private TimerScheduler.Timer connectTimer;
    /**
     * Non-null only while a one-second retry is pending.
     */
    private TimerScheduler.Timer reconnectTimer;
    /**
     * Audio mode in force before connect switched to in-call; -1 means nothing is saved.
     */
    private int savedAudioMode;
    /**
     * Only STATE_DISCONNECTED or STATE_AUDIOCONNECTING is ever stored here: it records whether the
     * caller wants audio, and every retry path checks it.
     */
    private int desiredState;
    /**
     * The controller's own view of the link, which can drift from AudioManager.isBluetoothScoOn;
     * connect and isReady compare the two.
     */
    private int scoState;
    /**
     * Number of retries since audio was last requested; it sets the connect timeout length.
     */
    private int reconnectAttempts;
    private final IntentFilter scoStateFilter;
    private final IntentFilter aclConnectedFilter;
    private final IntentFilter aclDisconnectedFilter;
    private final IntentFilter audioStateFilter;
    private final IntentFilter connectionStateFilter;

    /**
     * Internal state codes, kept apart from the AudioManager SCO state values read in
     * handleScoAudioStateChange, even where the numbers coincide.
     */
    private static final int STATE_CONNECTING = 4;
    private static final int STATE_AUDIOCONNECTING = 1;
    private static final int STATE_AUDIOCONNECTED = 2;
    private static final int STATE_AUDIODISCONNECTED = 3;
    private static final int STATE_DISCONNECTED = 0;

    /**
     * Connect timeout bounds in milliseconds: the first try and the per-attempt step are 2000
     * each, and the timeout never exceeds 8000.
     */
    private static final long CONNECT_START_TIME = 2000L;
    private static final long CONNECT_STEP_TIME = 2000;
    private static final long CONNECT_END_TIME = 8000;

    public BluetoothScoController(Context inContext, TimerScheduler scheduler) {
        audioManager = null;
        bluetoothAdapter = null;
        this.bluetoothHeadset = null;
        available = false;
        this.listener = null;
        savedAudioMode = -1;
        desiredState = STATE_DISCONNECTED;
        scoState = STATE_DISCONNECTED;
        reconnectAttempts = 0;
        scoStateFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
        aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        // Literal forms of BluetoothHeadset's audio-state and connection-state action names.
        audioStateFilter = new IntentFilter("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED");
        connectionStateFilter = new IntentFilter("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED");
        Debugger.i("BT", "construct this=" + this);
        this.context = inContext;
        this.scheduler = scheduler;
    }

    /**
     * Must be called once before connect; listener calls made here go to whatever listener is
     * already set.
     */
    public void initialize() {
        Debugger.i("BT", "init this=" + this);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter != null) {
            // The profile state is only logged; availability comes from the proxy once it
            // connects.
            int profileConnectionState = bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET);
            Debugger.i("BT", "BluetoothAdapter state: " + profileConnectionState);
            // Asynchronous: the proxy is delivered to onServiceConnected, so the
            // refreshAvailability below usually sees no headset yet.
            bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
        }

        // All five filters are registered on the same receiver, so the single unregisterReceiver
        // in release removes every one of them.
        try {
            context.registerReceiver(this, scoStateFilter);
            context.registerReceiver(this, aclConnectedFilter);
            context.registerReceiver(this, aclDisconnectedFilter);
            context.registerReceiver(this, audioStateFilter);
            context.registerReceiver(this, connectionStateFilter);
            // Set only if all five registrations succeeded; otherwise connect may add the SCO
            // filter itself.
            receiverRegistered = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // If the proxy has not arrived, this gives false and onServiceConnected checks again.
        refreshAvailability();
    }

    /**
     * Rescans with callbacks on, so a connected headset is also reported through
     * onDeviceConnected.
     */
    public boolean refreshAvailability() {
        return this.scanBluetooth(true);
    }

    /**
     * Paired devices are only logged; the result and any onAvailabilityChanged come from the
     * connected-device check alone. With callbacks false, the retry path rescans without sending
     * onDeviceConnected.
     */
    private boolean scanBluetooth(boolean callbacks) {
        Debugger.i("BT", "scanBluetooth");
        scanPairedHeadsets();

        boolean isAvailable = this.scanConnectedHeadset(callbacks);
        boolean changed = this.available != isAvailable;
        this.available = isAvailable;

        if (changed && this.listener != null) {
            this.listener.onAvailabilityChanged(this.available);
        }

        return this.available;
    }

    public void setListener(BluetoothScoListener inListener) {
        this.listener = inListener;
    }

    /**
     * Calls disconnect first so SCO is stopped, timers are cancelled and the saved mode is
     * restored while the audio manager is still in use, and only then drops the receiver and the
     * proxy. No listener callback is sent for the availability reset.
     */
    public void release() {
        Debugger.i("BT", "quit");
        this.disconnect();

        try {
            context.unregisterReceiver(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        receiverRegistered = false;

        if (bluetoothAdapter != null && null != this.bluetoothHeadset) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.bluetoothHeadset);
        }

        this.bluetoothHeadset = null;
        available = false;
        scoState = 0;
    }

    public boolean isAvailable() {
        return this.available;
    }

    /**
     * Both the platform flag and the internal state must agree; either alone gives false.
     */
    public boolean isReady() {
        Debugger.i("BT", "isReady, SCO=" + audioManager.isBluetoothScoOn() + ", state=" + this.scoState);
        return audioManager.isBluetoothScoOn() && this.scoState == STATE_AUDIOCONNECTED;
    }

    /**
     * Returns the name of the first connected device; with no proxy or an empty list it returns
     * the four-letter text "null", not a null reference.
     */
    public String getConnectedDeviceName() {
        if (this.bluetoothHeadset != null) {
            List<BluetoothDevice> devices = this.bluetoothHeadset.getConnectedDevices();

            for (BluetoothDevice bluetoothDevice : devices) {
                return bluetoothDevice.getName();
            }
        }

        return "null";
    }

    /**
     * Three cases: a stale connected state, an idle state that starts SCO, or a connect already in
     * progress.
     */
    public void connect() {
        Debugger.i("BT", "connect: BT.this=" + this + ", available=" + this.available + ", state=" + this.scoState + ", desiredState=" + this.desiredState + ", isBluetoothScoOn=" + audioManager.isBluetoothScoOn());
        // The attempt counter resets only on the move into wanting audio, so calls made by the
        // reconnect timer keep counting up.
        if (desiredState != STATE_AUDIOCONNECTING) {
            reconnectAttempts = 0;
            desiredState = STATE_AUDIOCONNECTING;
        }

        // The controller thinks audio is up but the platform says SCO is off: it tears down,
        // restores the mode and retries in one second instead of restarting at once.
        if (scoState == STATE_AUDIOCONNECTED && !audioManager.isBluetoothScoOn()) {
            Debugger.w("BT", "We think we're connected but we ain't. Reconnect");
            stopConnectTimer();
            stopReconnectTimer();
            scoState = STATE_AUDIODISCONNECTED;

            try {
                if (savedAudioMode != -1) {
                    if (savedAudioMode != audioManager.getMode()) {
                        audioManager.setMode(savedAudioMode);
                    }
                }

                savedAudioMode = -1;
                audioManager.stopBluetoothSco();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            startReconnectTimer();
        } else if (scoState != STATE_CONNECTING && scoState != STATE_AUDIOCONNECTING && scoState != STATE_AUDIOCONNECTED) {
            // The proxy arrives in onServiceConnected, which calls connect again if audio is still
            // wanted.
            if (this.bluetoothHeadset == null && bluetoothAdapter != null) {
                Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
                bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
            }

            // With no known headset nothing starts and scoState is left as it was; a later headset
            // connection or proxy arrival calls connect again.
            if (this.available) {
                this.scoState = STATE_CONNECTING;
                this.stopReconnectTimer();
                this.startConnectTimer();
                bluetoothAdapter.cancelDiscovery();
                // Saved only when nothing is saved yet, so repeated connects never record
                // MODE_IN_CALL as the mode to go back to.
                if (this.savedAudioMode < 0) {
                    this.savedAudioMode = audioManager.getMode();
                }

                if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
                    audioManager.setMode(AudioManager.MODE_IN_CALL);
                }

                // SCO is already on, so success is reported at once and the timeout is dropped;
                // startBluetoothSco below is still called.
                if (audioManager.isBluetoothScoOn()) {
                    this.stopConnectTimer();
                    this.scoState = STATE_AUDIOCONNECTED;
                    if (this.listener != null) {
                        this.listener.onAudioConnected();
                    }
                } else {
                    // Registered here only while initialize's registration is missing, so filters
                    // do not pile up. Registering makes the receiver get the latest sticky SCO
                    // state update, which is one way a "disconnected" report can arrive while
                    // still CONNECTING.
                    try {
                        if (!receiverRegistered) {
                            context.registerReceiver(this, scoStateFilter);
                            receiverRegistered = true;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                // The outcome arrives later as a SCO state broadcast, and the connect timer bounds
                // the wait.
                audioManager.startBluetoothSco();
            }
        } else {
            // Already connecting or connected: nothing restarts, and onAudioConnected is repeated
            // only when audio is really up.
            Debugger.i("BT", "in state " + scoState + " in connect " + listener);
            if (scoState == STATE_AUDIOCONNECTED && audioManager.isBluetoothScoOn()) {
                if (listener != null) {
                    Debugger.i("BT", "connect audioConnected");
                    listener.onAudioConnected();
                }
            }
        }
    }

    /**
     * Clearing desiredState first stops timer expiries from retrying and makes a late SCO
     * connected report tear audio down again.
     */
    public void disconnect() {
        Debugger.i("BT", "disconnect state=" + this.scoState + ", oldMode=" + this.savedAudioMode);
        this.desiredState = STATE_DISCONNECTED;
        this.stopConnectTimer();
        this.stopReconnectTimer();
        // SCO teardown runs only from an active state; timers are still cancelled and the saved
        // mode restored in every case, so a pending reconnect cannot restart audio.
        if (this.scoState != STATE_AUDIODISCONNECTED && this.scoState != STATE_DISCONNECTED) {
            // The state is left at AUDIODISCONNECTED, not DISCONNECTED; the later SCO disconnected
            // broadcast finishes the move and sends onAudioDisconnected, because that state counts
            // as audio having been up.
            this.scoState = STATE_AUDIODISCONNECTED;

            try {
                if (this.savedAudioMode != -1) {
                    if (this.savedAudioMode != audioManager.getMode()) {
                        audioManager.setMode(this.savedAudioMode);
                    }
                }

                this.savedAudioMode = -1;
                audioManager.stopBluetoothSco();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Debugger.i("BT", "in state " + this.scoState + " in disconnect");
            if (this.savedAudioMode != -1 && this.savedAudioMode != audioManager.getMode()) {
                audioManager.setMode(this.savedAudioMode);
            }

            this.savedAudioMode = -1;
        }
    }

    /**
     * Closes any earlier proxy before storing the new one, so only one proxy is held.
     */
    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.HEADSET) {
            if (bluetoothAdapter != null && this.bluetoothHeadset != null) {
                Debugger.w("BT", "Release old headset proxy");
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.bluetoothHeadset);
            }

            this.bluetoothHeadset = (BluetoothHeadset) proxy;
            // Any in-progress link state is dropped, so connect can start again from idle.
            this.scoState = STATE_DISCONNECTED;
            // Rescans with callbacks, so a headset that is already connected produces
            // onDeviceConnected.
            boolean callback = this.scanConnectedHeadset(true);
            boolean oldAvailable = this.available;
            this.available = callback;
            Debugger.i("BT", "onServiceConnected: " + this.available);
            if (oldAvailable != this.available && this.listener != null) {
                this.listener.onAvailabilityChanged(this.available);
            }

            // Resumes a connect that was waiting for the proxy.
            if (this.available && this.desiredState == STATE_AUDIOCONNECTING) {
                this.connect();
            }
        }
    }

    /**
     * Stops active SCO, drops the proxy, marks the controller unavailable and asks for a new proxy
     * right away. desiredState and the timers are left alone, so a wanted connection resumes when
     * onServiceConnected runs again.
     */
    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            Debugger.i("BT", "onServiceDisconnected");
            if (this.scoState == STATE_CONNECTING || this.scoState == STATE_AUDIOCONNECTING || this.scoState == STATE_AUDIOCONNECTED) {
                try {
                    audioManager.stopBluetoothSco();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (bluetoothAdapter != null && this.bluetoothHeadset != null) {
                Debugger.w("BT", "Release headset proxy");
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, this.bluetoothHeadset);
            }

            this.bluetoothHeadset = null;
            boolean oldAvailable = this.available;
            this.available = false;
            this.scoState = STATE_DISCONNECTED;
            if (oldAvailable && this.listener != null) {
                this.listener.onAvailabilityChanged(this.available);
            }

            if (bluetoothAdapter != null) {
                bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            this.handleScoAudioStateChange(intent);
        } else if ("android.bluetooth.headset.profile.action.AUDIO_STATE_CHANGED".equals(action)) {
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
            int prevState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", -1);
            Debugger.i("BT", "Audio state change for " + device.getName() + ": " + prevState + " -> " + state);
        } else if ("android.bluetooth.headset.profile.action.CONNECTION_STATE_CHANGED".equals(action)) {
            this.handleConnectionStateChange(intent);
        } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Debugger.i("BT", "bluetooth acl connect: " + device.getName());
        } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
            BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Debugger.i("BT", "bluetooth acl disconnect: " + device.getName());
        }

    }

    /**
     * Only logs each bonded device and whether its class advertises audio service; nothing is
     * stored or returned.
     */
    private void scanPairedHeadsets() {
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
            if (pairedDevices != null) {
                Iterator iterator = pairedDevices.iterator();

                while (iterator.hasNext()) {
                    BluetoothDevice btDevice = (BluetoothDevice) iterator.next();
                    if (btDevice != null) {
                        String name = btDevice.getName();
                        BluetoothClass btClass = btDevice.getBluetoothClass();
                        boolean hasIt = btClass != null && btClass.hasService(BluetoothClass.Service.AUDIO);
                        Debugger.i("BT", "scanForPairedBluetoothHeadsets: " + (name != null ? name : "(null)") + ": hasService=" + hasIt);
                    }
                }
            }
        }

    }

    /**
     * True when the proxy lists at least one connected device; only the first one is reported,
     * with its address and name, and only when callback is set and a listener exists.
     */
    private boolean scanConnectedHeadset(boolean callback) {
        if (this.bluetoothHeadset != null) {
            List<BluetoothDevice> devices = this.bluetoothHeadset.getConnectedDevices();
            Iterator iterator = devices.iterator();

            if (iterator.hasNext()) {
                BluetoothDevice btDevice = (BluetoothDevice) iterator.next();
                Debugger.i("BT", "scanForConnectedBluetoothHeadset: " + btDevice.getName());
                if (callback && this.listener != null) {
                    this.listener.onDeviceConnected(btDevice.getAddress(), btDevice.getName());
                }

                return true;
            }
        } else {
            Debugger.i("BT", "bluetoothHeadset is null");
        }

        return false;
    }

    /**
     * Does nothing if a timeout is already pending, so that timer keeps its original delay.
     */
    private void startConnectTimer() {
        Debugger.i("BT", "startConnectTimer: " + this.connectTimer);
        if (this.connectTimer == null) {
            // timeout grows with each reconnect attempt, capped
            long delay = this.reconnectAttempts == 0 ? CONNECT_START_TIME : CONNECT_STEP_TIME * (long)this.reconnectAttempts;
            if (delay > CONNECT_END_TIME) {
                delay = CONNECT_END_TIME;
            }

            this.connectTimer = new TimerScheduler.Timer() {
                @Override
                public void expired() {
                    // On expiry, a connect that has not finished counts as failed.
                    Debugger.i("BT", "connectTimerExpired, state=" + BluetoothScoController.this.scoState);
                    if (BluetoothScoController.this.scoState == STATE_CONNECTING || BluetoothScoController.this.scoState == STATE_AUDIOCONNECTING || BluetoothScoController.this.scoState == STATE_AUDIOCONNECTED) {
                        try {
                            audioManager.stopBluetoothSco();
                            if (bluetoothAdapter != null) {
                                bluetoothAdapter.cancelDiscovery();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    try {
                        if (bluetoothAdapter != null) {
                            bluetoothAdapter.cancelDiscovery();
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Marking the controller unavailable makes the retry rescan for a headset
                    // instead of trusting stale availability.
                    BluetoothScoController.this.scoState = STATE_AUDIODISCONNECTED;
                    boolean oldAvailable = BluetoothScoController.this.available;
                    BluetoothScoController.this.available = false;
                    // Cleared so a later startConnectTimer can schedule a fresh timeout.
                    BluetoothScoController.this.connectTimer = null;
                    if (oldAvailable && BluetoothScoController.this.listener != null) {
                        BluetoothScoController.this.listener.onAvailabilityChanged(BluetoothScoController.this.available);
                    }

                    // Retries only while audio is still wanted.
                    if (BluetoothScoController.this.desiredState == STATE_AUDIOCONNECTING) {
                        BluetoothScoController.this.startReconnectTimer();
                    }

                }
            };
            this.scheduler.schedule(this.connectTimer, delay);
        }

    }

    private void stopConnectTimer() {
        Debugger.i("BT", "stopConnectTimer: " + this.connectTimer);
        if (this.connectTimer != null) {
            this.scheduler.cancel(this.connectTimer);
            this.connectTimer = null;
        }

    }

    /**
     * Fixed one-second delay; it does nothing if a retry is already pending.
     */
    private void startReconnectTimer() {
        Debugger.i("BT", "startReconnectTimer: " + this.connectTimer);
        if (this.reconnectTimer == null) {
            this.reconnectTimer = new TimerScheduler.Timer() {
                @Override
                public void expired() {
                    Debugger.i("BT", "reconnectTimerExpired, desiredState=" + BluetoothScoController.this.desiredState);
                    if (BluetoothScoController.this.desiredState == STATE_AUDIOCONNECTING) {
                        // Counted before connect runs, so that attempt's connect timeout is
                        // longer; the first retry uses 2000 ms and the second 4000 ms.
                        BluetoothScoController.this.reconnectAttempts += 1;
                        // Cleared before connect, so connect's stopReconnectTimer does not cancel
                        // the timer that is running.
                        BluetoothScoController.this.reconnectTimer = null;
                        if (BluetoothScoController.this.bluetoothHeadset == null && null != bluetoothAdapter) {
                            Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
                            bluetoothAdapter.getProfileProxy(context, BluetoothScoController.this, BluetoothProfile.HEADSET);
                        }

                        // Rescans only when the controller is unavailable; that rescan may send
                        // onAvailabilityChanged but never onDeviceConnected.
                        if (BluetoothScoController.this.available || BluetoothScoController.this.scanBluetooth(false)) {
                            BluetoothScoController.this.connect();
                        } else {
                            // The retry chain ends here; it restarts only when a headset
                            // connection broadcast or a proxy arrival calls connect.
                            Debugger.i("BT", "bluetooth not available. stop trying until a device connects");
                        }
                    }

                }
            };
            this.scheduler.schedule(this.reconnectTimer, 1000L);
        }

    }

    private void stopReconnectTimer() {
        Debugger.i("BT", "stopReconnectTimer: " + this.connectTimer);
        if (this.reconnectTimer != null) {
            this.scheduler.cancel(this.reconnectTimer);
            this.reconnectTimer = null;
        }

    }

    /**
     * Handles headset profile connect and disconnect for any device.
     */
    private void handleConnectionStateChange(Intent intent) {
        BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
        int state = intent.getIntExtra("android.bluetooth.profile.extra.STATE", -1);
        int prevState = intent.getIntExtra("android.bluetooth.profile.extra.PREVIOUS_STATE", -1);
        Debugger.i("BT", "Connection state change for " + device.getName() + ": " + prevState + " -> " + state);
        Debugger.i("BT", "BT.this=" + this + ", avail=" + this.available + ", state=" + this.scoState + ", desiredState=" + this.desiredState);
        if (state == BluetoothProfile.STATE_CONNECTED) {
            Debugger.i("BT", "bluetooth connect: " + device.getName());
            if (this.bluetoothHeadset == null && null != bluetoothAdapter) {
                Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
                bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
            }
            // Only devices whose class advertises audio service make the controller available;
            // other devices only trigger the proxy re-request.
            if (device.getBluetoothClass() != null && device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO)) {
                // True only when availability was false, so the change is reported once, on the
                // flip.
                boolean avail = !this.available;
                this.available = true;
                if (avail && this.listener != null) {
                    this.listener.onAvailabilityChanged(this.available);
                }

                if (this.listener != null) {
                    this.listener.onDeviceConnected(device.getAddress(), device.getName());
                }

                // A connection that was waiting for a headset starts now.
                if (this.desiredState == STATE_AUDIOCONNECTING) {
                    this.connect();
                }
            }
        } else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            // Availability is taken again from the proxy, so another headset that is still
            // connected keeps the controller available.
            boolean callback = this.scanConnectedHeadset(false);
            boolean availChange = this.available != callback;
            // Read before scoState is reset below.
            boolean audioWasConnected = this.scoState == STATE_AUDIOCONNECTED || this.scoState == STATE_AUDIODISCONNECTED;
            this.available = callback;
            if (this.scoState == STATE_CONNECTING || this.scoState == STATE_AUDIOCONNECTING || this.scoState == STATE_AUDIOCONNECTED) {
                try {
                    audioManager.stopBluetoothSco();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            this.stopConnectTimer();
            this.scoState = STATE_DISCONNECTED;
            if (device.getBluetoothClass() != null && device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO)) {
                // Both callbacks fire only for an audio-capable device and only if audio had been
                // up.
                if (this.listener != null && audioWasConnected) {
                    this.listener.onAudioDisconnected();
                    this.listener.onDeviceDisconnected(device.getAddress());
                }
            }

            if (availChange && this.listener != null) {
                this.listener.onAvailabilityChanged(this.available);
            }

            // Retries only if audio had been up, a headset is still connected and audio is still
            // wanted.
            if (audioWasConnected && this.available && this.desiredState == STATE_AUDIOCONNECTING) {
                this.startReconnectTimer();
            }
        }

    }

    /**
     * Tracks the platform's SCO connected and disconnected reports.
     */
    private void handleScoAudioStateChange(Intent intent) {
        if (intent != null && AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
            int state = intent.getIntExtra("android.media.extra.SCO_AUDIO_STATE", -1);
            int prevState = intent.getIntExtra("android.media.extra.SCO_AUDIO_PREVIOUS_STATE", -1);
            Debugger.i("BT", "SCO Audio SCO state updated: " + prevState + " -> " + state);
            Debugger.i("BT", "BT.this=" + this + ", avail=" + this.available + ", state=" + this.scoState + ", desiredState=" + this.desiredState);
            // State 1 is AudioManager's SCO connected value.
            if (state == 1) {
                Debugger.i("BT", "SCO bluetooth audio sco connected: " + audioManager.isBluetoothScoOn());
                // SCO came up while the controller was idle but audio is wanted: it marks a
                // headset as available and calls startBluetoothSco.
                if ((this.scoState == STATE_AUDIODISCONNECTED || this.scoState == STATE_DISCONNECTED) && this.desiredState == STATE_AUDIOCONNECTING) {
                    if (!this.available) {
                        this.available = true;
                        if (this.listener != null) {
                            this.listener.onAvailabilityChanged(true);
                        }
                    }

                    audioManager.startBluetoothSco();
                }

                // Any connected report moves to AUDIOCONNECTED and cancels both timers, whatever
                // the earlier state.
                this.scoState = STATE_AUDIOCONNECTED;
                this.stopConnectTimer();
                this.stopReconnectTimer();
                if (this.listener != null) {
                    this.listener.onAudioConnected();
                }

                // The listener has already heard onAudioConnected; if audio is no longer wanted,
                // it is torn down straight away.
                if (this.desiredState == STATE_DISCONNECTED) {
                    Debugger.i("BT", "Got connected but want to be disconnected");
                    this.disconnect();
                }
            } else if (state == 0 && this.scoState != STATE_DISCONNECTED) {
                Debugger.i("BT", "SCO bluetooth audio sco disconnected");
                // A first disconnected report while CONNECTING only moves to AUDIOCONNECTING; a
                // second one takes the branch below, stops SCO, resets to DISCONNECTED and, if a
                // headset remains and audio is wanted, retries.
                if (this.scoState == STATE_CONNECTING) {
                    this.scoState = STATE_AUDIOCONNECTING;
                } else {
                    boolean callback = this.scanConnectedHeadset(false);
                    boolean availChange = this.available != callback;
                    boolean audioWasConnected = this.scoState == STATE_AUDIOCONNECTED || this.scoState == STATE_AUDIODISCONNECTED;
                    this.available = callback;
                    // In AUDIODISCONNECTED, disconnect has already stopped SCO, so only the
                    // connecting and connected states stop it here.
                    if (this.scoState == STATE_AUDIOCONNECTING || this.scoState == STATE_AUDIOCONNECTED) {
                        try {
                            audioManager.stopBluetoothSco();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    this.stopConnectTimer();
                    this.scoState = STATE_DISCONNECTED;
                    if (this.listener != null && audioWasConnected) {
                        this.listener.onAudioDisconnected();
                    }

                    if (availChange && this.listener != null) {
                        this.listener.onAvailabilityChanged(this.available);
                    }

                    // Unlike the headset disconnect path, this retries even if audio had never
                    // come up, as long as a headset is connected and audio is wanted.
                    if (this.available && this.desiredState == STATE_AUDIOCONNECTING) {
                        this.startReconnectTimer();
                    }
                }
            }
        }

    }

    /**
     * Callbacks are made from inside the controller's own methods and timer expiries, and each one
     * is skipped when no listener is set.
     */
    public interface BluetoothScoListener {
        void onAudioConnected();

        void onAudioDisconnected();

        void onDeviceDisconnected(String address);

        void onDeviceConnected(String address, String name);

        void onAvailabilityChanged(boolean available);
    }
}
