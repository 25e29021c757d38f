/*
 * Drives Bluetooth SCO voice audio to a connected headset and reports availability, device and
 * audio changes to a single listener. start() gets the AudioManager, asks the adapter for the
 * headset profile proxy, which arrives later through onServiceConnected, and registers this object
 * for SCO, ACL and headset broadcasts. connect() and disconnect() record the wanted outcome in
 * desiredState, while state tracks what has actually happened. state is moved on by the SCO
 * broadcast handler, the headset connection handler and two timers. The connect timer gives up on
 * an attempt that brings no SCO link, and the reconnect timer calls connect() again while a
 * connection is still wanted.
 */
package com.milalia.eptt.android.common.audio.playback;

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
import com.milalia.eptt.core.timer.TimerScheduler.TimerCallback;
import com.milalia.eptt.jcommon.Debugger;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Acts both as the broadcast receiver for its own filters and as the callback that receives the
 * headset profile proxy.
 */
public class BluetoothScoManager extends BroadcastReceiver
        implements BluetoothProfile.ServiceListener {

    private Context context;
    private TimerScheduler timers;
    /**
     * Pending timeout for the current connect attempt; non-null only while one is scheduled, which
     * makes repeated start and stop calls harmless.
     */
    private TimerCallback connectTimer;
    /**
     * Pending one-second retry; non-null only while scheduled, so at most one retry is queued at a
     * time.
     */
    private TimerCallback reconnectTimer;

    private AudioManager audioManager = null;
    private BluetoothAdapter bluetoothAdapter = null;
    /**
     * Headset profile proxy; null until onServiceConnected delivers it, and null again after
     * release() or onServiceDisconnected.
     */
    private BluetoothHeadset bluetoothHeadset = null;
    /**
     * Whether a connected headset has been found through the proxy or reported by a broadcast; a
     * timed-out connect attempt clears it.
     */
    private boolean available = false;
    // True while this receiver is registered with the context
    private boolean receiverRegistered = false;
    private BluetoothScoListener listener = null;
    /**
     * -1 means no mode is saved; otherwise it holds the audio mode in use before connect()
     * switched to MODE_IN_CALL, which is restored when SCO is stopped.
     */
    private int previousAudioMode = -1;
    /**
     * Outcome the caller wants, either OFF or CONNECTING; the default 0 equals OFF.
     */
    private int desiredState;
    /**
     * Values for state and desiredState. In state, DISCONNECTED means connect() has requested SCO,
     * CONNECTING means the first SCO-disconnected broadcast after that request has arrived,
     * CONNECTED means SCO is up, and DISCONNECTING means SCO is being stopped or an attempt has
     * timed out.
     */
    private static final int OFF = 0;
    private static final int CONNECTING = 1;
    private static final int CONNECTED = 2;
    private static final int DISCONNECTING = 3;
    private static final int DISCONNECTED = 4;
    private int state = OFF;
    /**
     * Retries made since connect() last changed desiredState to CONNECTING; it lengthens the
     * connect timeout.
     */
    private int reconnectAttempts = 0;

    /**
     * One filter per action, each registered separately in start(); the single unregisterReceiver
     * call in release() removes every registration of this receiver.
     */
    private IntentFilter scoStateFilter = new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
    private IntentFilter aclConnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_CONNECTED);
    private IntentFilter aclDisconnectedFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
    private IntentFilter audioStateFilter = new IntentFilter(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
    private IntentFilter connectionStateFilter = new IntentFilter(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);

    /**
     * Only stores its arguments. start() must run before connect(), disconnect() or isReady(),
     * because those use audioManager and only start() sets it.
     */
    public BluetoothScoManager(Context context, TimerScheduler timers) {
        Debugger.i("BT", "construct this=" + this);
        this.context = context;
        this.timers = timers;
    }

    public void start() {
        Debugger.i("BT", "init this=" + this);

        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
            Debugger.i("BT", "BluetoothAdapter state: " + bluetoothAdapter.getProfileConnectionState(BluetoothProfile.HEADSET));
            // The proxy is delivered asynchronously to onServiceConnected, so bluetoothHeadset can
            // still be null when checkAvailability runs below.
            bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
        }

        // If any registration throws, receiverRegistered stays false, and connect() registers the
        // SCO filter again later.
        try {
            context.registerReceiver(this, scoStateFilter);
            context.registerReceiver(this, aclConnectedFilter);
            context.registerReceiver(this, aclDisconnectedFilter);
            context.registerReceiver(this, audioStateFilter);
            context.registerReceiver(this, connectionStateFilter);
            receiverRegistered = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        checkAvailability();
    }

    public boolean checkAvailability() {
        return updateAvailability(true);
    }

    /**
     * fullScan only decides whether checkConnectedHeadset passes the first connected device to
     * onDeviceConnected; onAvailabilityChanged fires only when the value flips.
     */
    private boolean updateAvailability(boolean fullScan) {
        Debugger.i("BT", "scanBluetooth");
        logPairedHeadsets();
        boolean avail = checkConnectedHeadset(fullScan);
        boolean changed = available != avail;
        available = avail;
        if( changed && listener != null) {
            listener.onAvailabilityChanged(available);
        }
        return available;
    }

    public void setListener(BluetoothScoListener listener) {
        this.listener = listener;
    }

    public void release() {
        Debugger.i("BT", "quit");

        // Runs first so the saved audio mode is restored and SCO stopped; the availability reset
        // further down is not reported to the listener.
        disconnect();
        try {
            context.unregisterReceiver(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        receiverRegistered = false;

        if (bluetoothAdapter != null && bluetoothHeadset != null) {
            bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
        }
        bluetoothHeadset = null;
        available = false;
        state = OFF;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * True only when the system reports SCO on and this manager has reached CONNECTED; either
     * condition alone is not enough.
     */
    public boolean isReady() {
        Debugger.i("BT", "isReady, SCO=" + audioManager.isBluetoothScoOn() + ", state=" + state);
        return audioManager.isBluetoothScoOn() && state == CONNECTED;
    }

    /**
     * Returns the name of the first device the proxy lists, or the literal string "null" when
     * there is no proxy or no connected device.
     */
    public String getConnectedDeviceName() {
        String device = "null";
        if (bluetoothHeadset != null) {
            List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
            for (BluetoothDevice device1 : devices) {
                device = device1.getName();
                break;
            }
        }
        return device;
    }

    /**
     * reconnectAttempts resets only when desiredState changes to CONNECTING, so calls made by the
     * reconnect timer keep counting. A new attempt starts only from OFF or DISCONNECTING and only
     * while available; success is reported later by the SCO broadcast, or right away if SCO is
     * already on.
     */
    public void connect() {
        Debugger.i("BT", "connect: BT.this=" + this + ", available=" + available + ", state=" + state + ", desiredState=" + desiredState + ", isBluetoothScoOn=" + audioManager.isBluetoothScoOn());

        if (desiredState != CONNECTING) {
            reconnectAttempts = 0;
            desiredState = CONNECTING;
        }

        // state says CONNECTED but the system reports SCO off, so the link is torn down. The
        // reconnect timer calls connect() again one second later, finds DISCONNECTING and starts a
        // fresh attempt.
        if (state == CONNECTED && !audioManager.isBluetoothScoOn()) {
            Debugger.w("BT", "We think we're connected but we ain't. Reconnect");
            stopConnectTimer();
            stopReconnectTimer();
            state = DISCONNECTING;
            try {
                if (previousAudioMode != -1
                        && previousAudioMode != audioManager.getMode()) {
                    audioManager.setMode(previousAudioMode);
                }
                previousAudioMode = -1;
                audioManager.stopBluetoothSco();
            } catch (Exception e) {
                e.printStackTrace();
            }
            startReconnectTimer();
            return;
        } else if (state == DISCONNECTED || state == CONNECTING || state == CONNECTED) {
            Debugger.i("BT", "in state " + state + " in connect " + listener);
            if (state == CONNECTED && audioManager.isBluetoothScoOn()) {
                if (listener != null) {
                    Debugger.i("BT", "connect audioConnected");
                    listener.onAudioConnected();
                }
            }
            return;
        }

        // The proxy arrives asynchronously, so this request does not make available true during
        // this call.
        if (bluetoothHeadset == null && bluetoothAdapter != null) {
            Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
            bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
        }

        if (available) {
            // Here DISCONNECTED means SCO has been requested; the SCO broadcast handler moves it
            // on from there.
            state = DISCONNECTED;
            stopReconnectTimer();
            // The timeout is 2000 ms on a first attempt and longer on retries, as computed in
            // startConnectTimer.
            startConnectTimer();
            bluetoothAdapter.cancelDiscovery();

            // The mode is saved only once, so a retry does not store MODE_IN_CALL, which is set
            // next, as the mode to restore.
            if (previousAudioMode < 0) {
                previousAudioMode = audioManager.getMode();
            }

            if (audioManager.getMode() != AudioManager.MODE_IN_CALL) {
                audioManager.setMode(AudioManager.MODE_IN_CALL);
            }

            if (audioManager.isBluetoothScoOn()) {
                stopConnectTimer();
                state = CONNECTED;
                if( listener != null) {
                    listener.onAudioConnected();
                }
            }
            else {
                try {
                    // release() clears receiverRegistered, so a connect() after release()
                    // registers for SCO broadcasts again; only the SCO filter is added back.
                    if (!receiverRegistered) {
                        context.registerReceiver(this, scoStateFilter);
                        receiverRegistered = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Started in both cases, also when SCO already reports on
            audioManager.startBluetoothSco();
        }
    }

    /**
     * Sets desiredState to OFF and cancels both timers so no retry follows. From an active state
     * it moves to DISCONNECTING and stops SCO; the move to OFF and onAudioDisconnected come with
     * the later SCO-disconnected broadcast.
     */
    public void disconnect() {
        Debugger.i("BT", "disconnect state=" + state + ", oldMode=" + previousAudioMode);

        desiredState = OFF;
        stopConnectTimer();
        stopReconnectTimer();

        // Already stopping or stopped: only restore the audio mode, if one was saved and it
        // differs from the current one.
        if (state == DISCONNECTING || state == OFF) {
            Debugger.i("BT", "in state " + state + " in disconnect");
            if (previousAudioMode != -1
                    && previousAudioMode != audioManager.getMode()) {
                audioManager.setMode(previousAudioMode);
            }
            previousAudioMode = -1;
            return;
        }

        state = DISCONNECTING;

        // Restore the audio mode saved in connect() before stopping SCO
        try {
            if (previousAudioMode != -1
                    && previousAudioMode != audioManager.getMode()) {
                audioManager.setMode(previousAudioMode);
            }
            previousAudioMode = -1;

            audioManager.stopBluetoothSco();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        if (profile == BluetoothProfile.HEADSET) {
            // getProfileProxy is requested from start(), connect(), the reconnect timer, the
            // connection handler and onServiceDisconnected, so an earlier proxy may still be held
            // and is closed first.
            if (bluetoothAdapter != null && bluetoothHeadset != null) {
                Debugger.w("BT", "Release old headset proxy");
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            }
            bluetoothHeadset = ((BluetoothHeadset) proxy);
            // Resetting to OFF means the connect() below, when still wanted, starts a new attempt
            // instead of taking the already-in-progress branch.
            state = OFF;
            boolean avail = checkConnectedHeadset(true);
            boolean changed = available != avail;
            available = avail;

            Debugger.i("BT", "onServiceConnected: " + available);

            if( changed && listener != null) {
                listener.onAvailabilityChanged(available);
            }

            if (available && desiredState == CONNECTING) {
                connect();
            }
        }
    }

    @Override
    public void onServiceDisconnected(int profile) {
        if (profile == BluetoothProfile.HEADSET) {
            Debugger.i("BT", "onServiceDisconnected");

            // SCO is stopped only from the states in which connect() had requested it.
            if (state == DISCONNECTED || state == CONNECTING || state == CONNECTED) {
                try {
                    audioManager.stopBluetoothSco();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bluetoothAdapter != null && bluetoothHeadset != null) {
                Debugger.w("BT", "Release headset proxy");
                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, bluetoothHeadset);
            }

            bluetoothHeadset = null;
            boolean changed = available;
            available = false;
            state = OFF;

            if( changed && listener != null) {
                listener.onAvailabilityChanged(available);
            }

            // The proxy is requested again at once; onServiceConnected restores availability when
            // it arrives.
            if (bluetoothAdapter != null) {
                bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
            }
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Process Audio Intent
        if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            int state = intent.getIntExtra(BluetoothHeadset.EXTRA_STATE, -1);
            int oldState = intent.getIntExtra(BluetoothHeadset.EXTRA_PREVIOUS_STATE, -1);
            Debugger.i("BT", "Audio state change for " + device.getName() + ": " + oldState + " -> " + state);
        }
        else if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(action)) {
            handleScoAudioStateChanged(intent);
        }
        else if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {
            handleConnectionStateChanged(intent);
        }
        else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Debugger.i("BT", "bluetooth acl connect: " + device.getName());
        }
        else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            Debugger.i("BT", "bluetooth acl disconnect: " + device.getName());
        }
    }

    /**
     * Logs each bonded device and whether its class advertises the audio service; it changes no
     * state.
     */
    private void logPairedHeadsets() {
        if (bluetoothAdapter != null) {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (bondedDevices != null && bondedDevices.size() > 0) {
                Iterator j = bondedDevices.iterator();
                while (j.hasNext()) {
                    BluetoothDevice currentDevice = (BluetoothDevice) j.next();
                    if (currentDevice != null) {
                        String dn = currentDevice.getName();
                        BluetoothClass bc = currentDevice.getBluetoothClass();
                        boolean mightHeadset = bc != null && bc.hasService(BluetoothClass.Service.AUDIO);
                        Debugger.i("BT", "scanForPairedBluetoothHeadsets: " + (dn != null ? dn : "(null)") + ": hasService=" + mightHeadset);
                    }
                }
            }
        }
    }

    /**
     * True when the proxy lists at least one connected device. Only the first device is logged
     * and, when notifyListener is set, passed to onDeviceConnected; the result is false while the
     * proxy is null.
     */
    private boolean checkConnectedHeadset(boolean notifyListener) {
        boolean connectedHeadset = false;

        if (bluetoothHeadset != null) {
            List<BluetoothDevice> devices = bluetoothHeadset.getConnectedDevices();
            for (BluetoothDevice device : devices) {
                Debugger.i("BT", "scanForConnectedBluetoothHeadset: " + device.getName());
                if (notifyListener && listener != null) {
                    listener.onDeviceConnected(device.getAddress(),device.getName());
                }
                connectedHeadset = true;
                break;
            }
        }
        else {
            Debugger.i("BT", "bluetoothHeadset is null");
        }
        return connectedHeadset;
    }

    private void startConnectTimer() {
        Debugger.i("BT", "startConnectTimer: " + connectTimer);

        // Does nothing while a connect timer is already pending, so an attempt's timeout is never
        // pushed back.
        if (connectTimer == null) {
            // Timeout grows with each reconnect attempt, capped at 8 seconds
            long interval = 2000;
            if (reconnectAttempts != 0) {
                // For example, 1, 3 and 5 attempts give 2000, 6000 and 10000 ms, and the last is
                // capped to 8000.
                interval = 2000L * reconnectAttempts;
                if (interval > 8000) {
                    interval = 8000;
                }
            }

            connectTimer = new TimerCallback() {
                @Override
                public void expired() {
                    // No SCO link came up in time. SCO is stopped if it was requested, state drops
                    // to DISCONNECTING, availability is cleared and, if a connection is still
                    // wanted, a retry is scheduled.
                    Debugger.i("BT", "connectTimerExpired, state=" + state);
                    if (state == DISCONNECTED || state == CONNECTING || state == CONNECTED) {
                        try {
                            audioManager.stopBluetoothSco();
                            if (bluetoothAdapter != null) {
                                bluetoothAdapter.cancelDiscovery();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (bluetoothAdapter != null) {
                            bluetoothAdapter.cancelDiscovery();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // DISCONNECTING lets the next connect() start a new attempt, and available
                    // false makes the reconnect timer recheck the proxy before retrying.
                    state = DISCONNECTING;
                    boolean changed = available;
                    available = false;
                    connectTimer = null;
                    if (changed && listener != null) {
                        listener.onAvailabilityChanged(available);
                    }
                    if (desiredState == CONNECTING) {
                        startReconnectTimer();
                    }
                }
            };

            timers.schedule(connectTimer, interval);
        }
    }

    private void stopConnectTimer() {
        Debugger.i("BT", "stopConnectTimer: " + connectTimer);
        if (connectTimer != null) {
            timers.cancel(connectTimer);
            connectTimer = null;
        }
    }

    /**
     * Schedules a single retry after a fixed 1000 ms and is ignored while one is already pending.
     */
    private void startReconnectTimer() {
        Debugger.i("BT", "startReconnectTimer: " + reconnectTimer);

        if (reconnectTimer == null) {
            reconnectTimer = new TimerCallback() {
                @Override
                public void expired() {
                    Debugger.i("BT", "reconnectTimerExpired, desiredState=" + desiredState);
                    if (desiredState == CONNECTING) {
                        // The count lengthens the next connect timeout; connect() does not reset
                        // it because desiredState is still CONNECTING.
                        reconnectAttempts++;
                        // Cleared first, so the stopReconnectTimer call inside connect() does not
                        // cancel this timer, which has already fired, and a later
                        // startReconnectTimer can schedule a new one.
                        reconnectTimer = null;

                        if (bluetoothHeadset == null && bluetoothAdapter != null) {
                            Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
                            bluetoothAdapter.getProfileProxy(context, BluetoothScoManager.this, BluetoothProfile.HEADSET);
                        }

                        // When no headset is found, retries stop. A later headset connection
                        // broadcast or onServiceConnected calls connect() again, because
                        // desiredState stays CONNECTING.
                        if (available || updateAvailability(false)) {
                            connect();
                        } else {
                            Debugger.i("BT", "bluetooth not available. stop trying until a device connects");
                        }
                    }
                }
            };
            timers.schedule(reconnectTimer, 1000);
        }
    }

    private void stopReconnectTimer() {
        Debugger.i("BT", "stopReconnectTimer: " + reconnectTimer);
        if (reconnectTimer != null) {
            timers.cancel(reconnectTimer);
            reconnectTimer = null;
        }
    }

    /**
     * Handles headset profile connect and disconnect broadcasts. The local state holds the
     * broadcast's new value and shadows the field, which is read and written as this.state.
     */
    private void handleConnectionStateChanged(Intent intent) {
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);
        int oldState = intent.getIntExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, -1);
        Debugger.i("BT", "Connection state change for " + device.getName() + ": " + oldState + " -> " + state);
        Debugger.i("BT", "BT.this="+this + ", avail=" + available + ", state=" + this.state + ", desiredState="+desiredState);

        if (state == BluetoothProfile.STATE_CONNECTED) {
            Debugger.i("BT", "bluetooth connect: " + device.getName());

            if (bluetoothHeadset == null && bluetoothAdapter != null) {
                Debugger.w("BT", "bluetoothHeadset is null. Try to re get it");
                bluetoothAdapter.getProfileProxy(context, this, BluetoothProfile.HEADSET);
            }

            // Only devices whose class advertises the audio service count as headsets; other
            // devices are only logged.
            if(device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO)) {
                boolean changed = !available;
                available = true;
                if( changed && listener != null) {
                    listener.onAvailabilityChanged(available);
                }
                if( listener != null) {
                    listener.onDeviceConnected(device.getAddress(),device.getName());
                }

                if (desiredState == CONNECTING) {
                    connect();
                }
            }
        }
        else if (state == BluetoothProfile.STATE_DISCONNECTED) {
            // Another headset may still be connected, so availability is recomputed from the proxy
            // instead of being cleared.
            boolean avail = checkConnectedHeadset(false);
            boolean changed = available != avail;
            // Only these two states lead to onAudioDisconnected and a retry below.
            boolean wasActive = this.state == CONNECTED || this.state == DISCONNECTING;
            available = avail;

            if (this.state == DISCONNECTED || this.state == CONNECTING || this.state == CONNECTED) {
                try {
                    audioManager.stopBluetoothSco();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            stopConnectTimer();
            this.state = OFF;

            if(device.getBluetoothClass().hasService(BluetoothClass.Service.AUDIO) && listener != null && wasActive) {
                listener.onAudioDisconnected();
                listener.onDeviceDisconnected(device.getAddress());
            }

            if( changed && listener != null) {
                listener.onAvailabilityChanged(available);
            }

            // A retry is scheduled only if audio was active, a headset is still listed and a
            // connection is still wanted.
            if (wasActive && available && desiredState == CONNECTING) {
                startReconnectTimer();
            }
        }
    }

    private void handleScoAudioStateChanged(Intent intent) {

        // Ignores a null intent or any other action, so the handler can be called with any
        // broadcast.
        if (intent == null || !AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction())) {
            return;
        }

        int state = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
        int oldState = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_PREVIOUS_STATE, -1);
        Debugger.i("BT", "SCO Audio SCO state updated: " + oldState + " -> " + state);
        Debugger.i("BT", "BT.this="+this + ", avail=" + available + ", state=" + this.state + ", desiredState="+desiredState);

        // this means the phone has established a SCO connection
        if (state == AudioManager.SCO_AUDIO_STATE_CONNECTED) {
            Debugger.i("BT", "SCO bluetooth audio sco connected: "+audioManager.isBluetoothScoOn());

            // SCO came up after a timeout or stop while a connection is still wanted, so
            // availability is restored and SCO requested again before state becomes CONNECTED.
            if ((this.state == DISCONNECTING || this.state == OFF) && desiredState == CONNECTING) {
                if( !available) {
                    available = true;
                    if( listener != null) {
                        listener.onAvailabilityChanged(available);
                    }
                }

                audioManager.startBluetoothSco();
            }

            this.state = CONNECTED;

            stopConnectTimer();
            stopReconnectTimer();

            if (listener != null) {
                listener.onAudioConnected();
            }

            // desiredState is OFF here after a disconnect() that came before SCO was up, so the
            // link is stopped again now that it is up.
            if (desiredState == OFF) {
                Debugger.i("BT", "Got connected but want to be disconnected");
                disconnect();
            }
        }
        // this means the phone lost the SCO connection
        else if (state == AudioManager.SCO_AUDIO_STATE_DISCONNECTED && this.state != OFF) {
            Debugger.i("BT", "SCO bluetooth audio sco disconnected");

            // The first disconnected report after connect() requested SCO is expected and only
            // moves DISCONNECTED to CONNECTING; a second report in CONNECTING means the attempt
            // failed.
            if (this.state == DISCONNECTED) {
                this.state = CONNECTING;
            }
            else {
                boolean avail = checkConnectedHeadset(false);
                boolean changed = available != avail;
                boolean wasActive = this.state == CONNECTED || this.state == DISCONNECTING;
                available = avail;

                // DISCONNECTING is left out because disconnect() or the connect timer has already
                // stopped SCO.
                if (this.state == CONNECTING || this.state == CONNECTED) {
                    try {
                        audioManager.stopBluetoothSco();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                stopConnectTimer();
                this.state = OFF;

                if( listener != null && wasActive) {
                    listener.onAudioDisconnected();
                }

                if( changed && listener != null) {
                    listener.onAvailabilityChanged(available);
                }

                // Unlike the connection handler, this schedules a retry even when no audio was
                // active, such as after a failed attempt in CONNECTING.
                if( available && desiredState == CONNECTING) {
                    startReconnectTimer();
                }
            }
        }
    }

    /**
     * Callbacks made from this class's methods, broadcast handlers and timer callbacks to the one
     * listener given to setListener.
     */
    public interface BluetoothScoListener {

        void onAvailabilityChanged(boolean available);
        void onDeviceConnected(String address, String name);
        void onAudioConnected();
        void onDeviceDisconnected(String address);
        void onAudioDisconnected();
    }
}
