package com.milalia.eptt.android.service;

import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import com.milalia.eptt.android.common.ConnectionMonitor;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.PttDevice;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.bluetooth.BluetoothPttButton;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.remote.listener.ServiceListener;
import com.milalia.eptt.android.common.savox.SavoxChannelKeySource;
import com.milalia.eptt.android.common.savox.SavoxPTT;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.timer.callback.TimerCallback;
import com.milalia.eptt.jcommon.Debugger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class CoreService extends Service {

    // Application state and resources
    ListCache listStore = new ListCache();
    UiController uiController;
    private Handler mainHandler = new Handler();
    AlarmTimers scheduler;

    // Device data
    private CallManager2 callManager;
    private ConnectionMonitor channelSelector;
    private PttDevice audioHandler; // Bluetooth
    private BluetoothPttButton bleButton; // Bluetooth
    private TimerCallback busyBonkTimer;

    // Configuration
    private Configuration config;

    // Cached Bluetooth info
    private String bluetoothAddress = null;
    private String bluetoothName = null;

    private class EmergencyActionHandler implements
            GenericPttButton.EmergencyActionListener {
        @Override
        public void emergencyActionFired() {
            callManager.onEmergencyActionFired();
        }
    }

    private class EmergencyButtonHandler implements
            GenericPttButton.EmergencyListener {
        @Override
        public void emergencyButtonPress() {
            callManager.onEmergencyButtonPress();
        }

        @Override
        public void emergencyButtonRelease() {
            callManager.cancelEmergencyTimer();
        }
    }

    private class PttButtonHandler implements GenericPttButton.PttListener {
        private boolean debounce;

        public PttButtonHandler(boolean debounceEvents) {
            debounce = debounceEvents;
        }

        @Override
        public void buttonPress() {
            // Only act on presses while no call is being handled.
            if (getCurrentCallState() == 0) {
                if (DeviceChecks.isAlpsN50()) {
                    // On this device a press with no groups plays the busy bonk, and the press is
                    // still passed on below.
                    if (getGroupCount() <= 0) {
                        playBusyBonkIfReady();
                    }
                }

                if (getCoreState() != 0) {
                    notification.pttKeyPressed();
                }

                pttController2.pressPtt(debounce);
            }
        }

        @Override
        public void buttonRelease() {
            pttController2.releasePtt(debounce);
        }
    }

    private class VolumeStore implements RealVoice.VoiceStateListener {
        @Override
        public void onStateChanged(boolean headset, int level) {
            SharedPreferences prefs =
                    getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
            // Headset and normal levels are kept under separate keys. onQuery must use the same
            // file and keys to read them back.
            String key = headset ? "lastInCallHeadsetVolume"
                    : "lastInCallNormalVolume";
            SharedPreferences.Editor edit = prefs.edit();
            edit.putInt(key, level);
            // commit writes synchronously, so onQuery sees the new level straight away.
            edit.commit();
        }

        @Override
        public int onQuery(boolean headset, int defaultLevel) {
            SharedPreferences prefs =
                    getSharedPreferences("eschat-prefs", Context.MODE_PRIVATE);
            String key = headset ? "lastInCallHeadsetVolume"
                    : "lastInCallNormalVolume";
            // Returns defaultLevel until a level has been stored for that output.
            return prefs.getInt(key, defaultLevel);
        }
    };

    private final class ServiceListenerHandler implements ServiceListener {
        @Override
        public void onStateChanged(boolean state) {
            Debugger.i("SERV", "service listener state change: " + state);
            // Posted so the refresh runs on the looper of the thread that built mainHandler, the
            // main thread for a Service. onData below is not posted and runs on the caller's
            // thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshServiceState();
                    updateCoreServiceStates(true);
                }
            });
        }

        @Override
        public void onData(Object data) {
            serviceEventHandler.handle(data);
        }
    }

    // Copy the current configuration into the default shared preferences
    void saveSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("powerOnStart",       config.startOnPowerUp.use);
        // This device stores call priority under its own key. Whatever reads it must use the same
        // key.
        if (DeviceChecks.isGalmerioE4710()) {
            edit.putInt("callPriorityDuraXe", config.callPriority.use);
        } else {
            edit.putInt("callPriority",       config.callPriority.use);
        }
        edit.putBoolean("foregroundAppOnCall", config.foregroundAppOnIncomingCall.use);
        edit.putBoolean("activateDndOnSilentMode",  config.activateDndInSilentMode.use);
        edit.putBoolean("activateDndOnVibrateMode", config.activateDndInVibrateMode.use);
        edit.putBoolean("startWithSpeakerphone",    config.startCallWithSpeaker.use);
        edit.putBoolean("inCallListAsPtt",    config.wholeScreenAsPtt.use);
        edit.putBoolean("lockPttButton",      config.pttToggle.use);
        edit.putBoolean("notifyForAllMissedCalls", config.notifyForAllMissedCalls.use);
        edit.putBoolean("playEndlessAlert",   config.missedCallEndlessAlert.use);
        edit.putInt("alertCallRingTime", config.alertCallRingTime.use);
        edit.putBoolean("notifyForAllNewMessages", config.notifyForAllNewMessages.use);
        edit.putInt("rxNewMessageAlert",      config.newMessageAlert.use);
        edit.putInt("rxNewMessageAlertTime",  config.newMessageAlertTime.use);
        edit.putBoolean("dimScreenInCall",    config.enableSurveillanceCall.use);
        edit.putInt("brightnessInCall",       config.surveillanceCallBrightness.use);
        edit.putBoolean("allowBluetooth",     config.allowBluetooth.use);
        edit.putBoolean("disableSoftPtt",     config.disableSoftPtt.use);

        // Stored as "type:id". For example, type 1 and id 42 give "1:42".
        String storeFakeCallee = config.defaultCalleeType.use + ":" + config.defaultCalleeId.use;
        Debugger.i("SERV", "set setting defaultCalleeFake=" + storeFakeCallee);
        edit.putString("defaultCalleeFake", storeFakeCallee);

        edit.putBoolean("hideTabs",           config.hideTabs.use);
        edit.putBoolean("bluetoothAlwaysOn",  config.bluetoothAlwaysOn.use);

        edit.putInt("screen.allowedScreenOrientations", config.allowedScreenOrientations.use);
        edit.putBoolean("screen.lockSplit", config.lockSplitScreenSlider.use);

        edit.putInt("normalVolume", config.defaultSoundProfile.callVolume.use);
        edit.putInt("normalVolumeBoost", config.defaultSoundProfile.volumeBoost.use);
        edit.putBoolean("normalRing", config.defaultSoundProfile.ringOnIncomingCall.use);
        edit.putBoolean("normalVibrate", config.defaultSoundProfile.vibrateOnIncomingCall.use);
        edit.putInt("normalToneGain", config.defaultSoundProfile.toneGain.use);
        edit.putBoolean("normalGrant", config.defaultSoundProfile.playGrantTone.use);
        edit.putBoolean("normalGrantVibrate", config.defaultSoundProfile.vibrateOnGrant.use);
        edit.putBoolean("normalTaken", config.defaultSoundProfile.playTakenTone.use);
        edit.putBoolean("normalIdle", config.defaultSoundProfile.playIdleTone.use);
        edit.putBoolean("normalDeny", config.defaultSoundProfile.playDenyTone.use);
        edit.putBoolean("normalRevoke", config.defaultSoundProfile.playRevokeTone.use);
        edit.putBoolean("normalCallLost", config.defaultSoundProfile.playCallLostTone.use);
        edit.putBoolean("normalBusyBonk", config.defaultSoundProfile.playBusyBonk.use);

        edit.putInt("headsetType", config.headsetSoundProfile.headsetType.use);
        edit.putBoolean("headsetWakeLock", config.headsetSoundProfile.wakeLock.use);
        edit.putInt("headsetVolume", config.headsetSoundProfile.callVolume.use);
        edit.putInt("headsetVolumeBoost", config.headsetSoundProfile.volumeBoost.use);
        edit.putBoolean("headsetRing", config.headsetSoundProfile.ringOnIncomingCall.use);
        edit.putBoolean("headsetVibrate", config.headsetSoundProfile.vibrateOnIncomingCall.use);
        edit.putInt("headsetToneGain", config.headsetSoundProfile.toneGain.use);
        edit.putBoolean("headsetGrant", config.headsetSoundProfile.playGrantTone.use);
        edit.putBoolean("headsetGrantVibrate", config.headsetSoundProfile.vibrateOnGrant.use);
        edit.putBoolean("headsetTaken", config.headsetSoundProfile.playTakenTone.use);
        edit.putBoolean("headsetIdle", config.headsetSoundProfile.playIdleTone.use);
        edit.putBoolean("headsetDeny", config.headsetSoundProfile.playDenyTone.use);
        edit.putBoolean("headsetRevoke", config.headsetSoundProfile.playRevokeTone.use);
        edit.putBoolean("headsetCallLost", config.headsetSoundProfile.playCallLostTone.use);
        edit.putBoolean("headsetBusyBonk", config.headsetSoundProfile.playBusyBonk.use);

        // Synchronous write. All keys above are stored together, or none are.
        edit.commit();
    }

    /**
     * Starts or stops the Bluetooth PTT button according to the current configuration.
     */
    private void connectBluetoothButton() {
        final Configuration currentConfig = getConfiguration2();
        Debugger.i("SERV", "doBluetoothButtonConnect" +
            " headsetType=" + ((currentConfig != null) ? currentConfig.headsetSoundProfile.headsetType.use : -1) +
            ", bluetoothAddress=" + ((bluetoothAddress != null) ? bluetoothAddress : "null") +
            ", bluetoothName=" + ((bluetoothName != null) ? bluetoothName : "null") +
            ", genericBluetoothButton=" + audioHandler);
        if (audioHandler == null) {
            return;
        }

        // Every condition must hold to start the button. Otherwise the handler is stopped, so
        // calling this again after a configuration change brings it in line.
        if (currentConfig != null
                && currentConfig.allowBluetooth.use
                && currentConfig.headsetSoundProfile.headsetType.use == 3
                && bluetoothAddress != null
                && bluetoothName != null
                && audioHandler.isDeviceSupported(bluetoothName)) {
            audioHandler.start(bluetoothAddress);
            if (bluetoothName.startsWith("APTT")) {
                if (audioHandler instanceof SavoxPTT) {
                    // Auto-create a channel selector for Savox Aina devices
                    if (channelSelector == null) {
                        Debugger.i("SERV", "Create channel selector for Aina");
                        channelSelector = new SavoxChannelKeySource((SavoxPTT) audioHandler);
                        channelSelector.setListener(new ChannelLanguageSelector());
                    }
                }
            }
        } else {
            audioHandler.stop();
            if (channelSelector != null) {
                // Only a selector created for the Savox device is dropped. A selector of any other
                // kind stays in place.
                if (channelSelector instanceof SavoxChannelKeySource) {
                    channelSelector = null;
                }
            }
        }
    }
    /**
     * Sets up the BLE PTT button when configured, or releases one that is not ready.
     */
    private void connectBleButton() {
        final Configuration currentConfig = getConfiguration2();
        Debugger.i("SERV", "doBleButtonConnect: h=" +
                ((currentConfig != null) ? currentConfig.headsetSoundProfile.headsetType.use : null)
                + ", s=" + ((bleButton != null) ? bleButton.getState() : null));
        // bleButton is assigned inside the posted runnable, so it stays null until the main
        // handler runs it.
        if (currentConfig != null && currentConfig.headsetSoundProfile.headsetType.use ==
                4 && bleButton == null) {
            Debugger.i("SERV", "Attempt to setup BLE Button");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bleButton = new BluetoothPttButton(
                            CoreService.this, scheduler);
                    // If initialize fails, bleButton stays set but not READY. The next call then
                    // closes and clears it, and the call after that tries again.
                    if (bleButton.initialize()) {
                        // Listeners are registered only for the controls the device reports
                        // having.
                        if (bleButton.hasPttButton()) {
                            bleButton.registerPttListener(
                                    new PttButtonHandler(bleButton.debounceEvents()));
                        }
                        if (bleButton.hasEmergencyButton()) {
                            bleButton.registerEmergencyListener(
                                    new EmergencyButtonHandler());
                        }
                        if (bleButton.hasEmergencyAction()) {
                            bleButton.registerEmergencyActionListener(
                                    new EmergencyActionHandler());
                        }
                    } else {
                        Debugger.e("SERV", "Failed to initialize BLE Button");
                    }
                }
            });
        } else {
            // A button in READY state is kept even when the headset type is no longer 4. Only a
            // button that is not ready is released.
            if (bleButton != null &&
                bleButton.getState() != BluetoothPttButton.ConnectionState.READY) {
                bleButton.close();
                bleButton = null;
            }
        }
    }

    /**
     * Builds a zip file with a message, the configuration, the contact and group lists,
     * and all available debug files.
     */
    byte[] buildDebugZip(final String mesg) {
        boolean success = false;

        ZipOutputStream out = null;
        Debugger debugger = Debugger.getInstance();

        // Flushed before the debug files are read below.
        debugger.flush();

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            out = new ZipOutputStream(new BufferedOutputStream(baos));

            // first entry is the message, then the configuration
            Debugger.i("SERV", "add mesg.txt to debug.zip");
            out.putNextEntry(new ZipEntry("mesg.txt"));
            // Encodes with the platform default charset. A null mesg throws NullPointerException,
            // which is not caught here.
            out.write(mesg.getBytes());
            // A failed closeEntry is ignored. The next putNextEntry or close() also closes any
            // open entry.
            try { out.closeEntry(); } catch (IOException e) { /* ignored */ }

            addFileToZip(out, "config.json");

            // also add the provisioning file if it exists
            File provFile = new File("provision.json");
            if (provFile.exists()) {
                addFileToZip(out, "provision.json");
            }

            // add contact, group and member lists
            addFileToZip(out, "contacts.txt");
            addFileToZip(out, "groups.txt");

            File path = getFilesDir();
            File[] files = path.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String s) {
                    return s.startsWith("members-");
                }
            });
            // listFiles returns null when the directory cannot be listed. In that case no member
            // lists are added.
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    addFileToZip(out, file.getName());
                }
            }

            // now add any debug files sorted by modified date and renumbered
            SortedMap<Long, File> timeSortedFiles = new TreeMap<>();
            // Checks debug slots 0 to 9. Missing slots are skipped.
            for (int i = 0; i < 10; i++) {
                File file = debugger.getDebugFile(i);
                if (file.exists()) {
                    timeSortedFiles.put(file.lastModified(), file);
                }
            }

            // Counts only files actually added, so entry names stay contiguous even if a file
            // vanishes after sorting.
            int streamCount = 0;
            for (Map.Entry<Long, File> entry : timeSortedFiles.entrySet()) {
                File f = entry.getValue();
                String zipEntryName = "debug-" + streamCount + ".txt";
                Debugger.i("SERV", "add " + zipEntryName + " to debug.zip: " + f.getName());
                if (f.exists()) {
                    BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(f));
                    out.putNextEntry(new ZipEntry(zipEntryName));

                    // A read error is logged and the partial entry is still closed, so the zip
                    // keeps going with the next file. An IOException from close() instead aborts
                    // the whole build and returns null.
                    try {
                        int c = inStream.read();
                        while (c != -1) {
                            out.write(c);
                            c = inStream.read();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Debugger.e("SERV", "Error adding " + zipEntryName + " to zip file");
                    } finally {
                        inStream.close();
                        out.closeEntry();
                    }
                    streamCount++;
                }
            }
            // Reached only if every step above finished without an IOException. Otherwise the
            // method returns null.
            success = true;
        } catch (IOException ex) {
            Debugger.e("SERV", "Error creating debug.zip");
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try { out.close(); } catch (Exception e) { /* ignored */ }
            }
        }
        if (success) {
            // Read only after the finally block has closed the stream. Closing writes the zip's
            // central directory, and without it the bytes would not form a complete archive.
            return baos.toByteArray();
        }
        Debugger.e("SERV", "error creating debug.zip");
        return null;
    }

    /**
     * Builds a *minimal* zip file with a message, configuration, and optional provisioning info.
     * Files are returned in a byte array suitable for saving to an appropriate location
     * as the caller sees fit.
     */
    byte[] buildMinimalDebugZip(final String mesg) {
        // Unlike buildDebugZip, this neither flushes the debugger nor adds lists or debug files.
        // It returns null on any IOException.
        boolean success = false;

        ZipOutputStream out = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            out = new ZipOutputStream(new BufferedOutputStream(baos));

            // first entry is the message, then the configuration
            Debugger.i("SERV", "add mesg.txt to debug.zip");
            out.putNextEntry(new ZipEntry("mesg.txt"));
            out.write(mesg.getBytes());
            try { out.closeEntry(); } catch (IOException e) { /* ignored */ }

            addFileToZip(out, "config.json");

            // also add the provisioning file if it exists
            File provFile = new File("provision.json");
            if (provFile.exists()) {
                addFileToZip(out, "provision.json");
            }
            success = true;
        } catch (IOException ex) {
            Debugger.e("SERV", "Error creating debug.zip");
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try { out.close(); } catch (Exception e) { /* ignored */ }
            }
        }
        if (success) {
            return baos.toByteArray();
        }
        Debugger.e("SERV", "error creating debug.zip");
        return null;
    }
}
