package com.milalia.eptt.android.ui;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.media.AudioManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.UUID;

/**
 * The host's Bluetooth parts that Robolectric's stand-ins lack. A device's insecure RFCOMM socket
 * (the serial port profile without authentication) is the same socket the secure variant hands
 * out, whose input a test feeds as the remote device's serial data.
 */
@Implements(BluetoothDevice.class)
public class HostBluetooth extends ShadowBluetoothDevice {

    @Implementation
    protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        return createRfcommSocketToServiceRecord(uuid);
    }

    /** The Bluetooth SCO stream a headset's audio uses has volume steps (15, as on devices); Robolectric's has none. */
    @Implements(AudioManager.class)
    public static class ScoStream extends ShadowAudioManager {

        @Implementation
        @Override
        protected int getStreamMaxVolume(int stream) {
            return stream == AudioManager.STREAM_BLUETOOTH_SCO ? 15 : super.getStreamMaxVolume(stream);
        }
    }
}
