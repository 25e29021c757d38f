package com.milalia.eptt.android.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import com.milalia.eptt.android.common.AbstractListenerReceiver;
import com.milalia.eptt.android.common.ConnectionMonitor;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.audio.AudioFactory;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.audio.playback.ScoConfig;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.talkpod.ChannelKeyReceiver;
import com.milalia.eptt.android.common.talkpod.PowerKeyReceiver;
import com.milalia.eptt.android.common.talkpod.PowerKeySource;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import java.util.Iterator;
import java.util.Set;

/**
 * The main core service class.
 */
public class CoreService extends Service {

    private static final String TAG = "SERV";

    private final int GROUP_LIST_TARGET = 1;

    private RealJsonParser jsonParser;
    private CallManager callManager;
    private CoreServiceReceiver broadcastReceiver;
    private CoreEventReceiver eventReceiver;

    RealVoice audioController2;
    private AbstractListenerReceiver genericPhoneReceiver;
    private AbstractListenerReceiver bluetoothReceiver;
    private AudioEventsHandler audioEventsHandler;
    private PowerKeySource talkpod;
    private ConnectionMonitor channelSelector;
    private AudioStateHandler audioStateHandler;
    private VoiceEventHandler voiceEventHandler;

    RealNetwork network;

    ListCache listStore = new ListCache();
    private boolean bluetoothAudioConnected;
    private String bluetoothAddress = null;
    private String bluetoothName = null;

    /**
     * Each receiver is unregistered in its own try block, so one that was never registered
     * (IllegalArgumentException) does not stop the rest from being unregistered.
     */
    private void unregisterReceivers() {
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (IllegalArgumentException e) {
            // ignore exception
        }
        try {
            unregisterReceiver(eventReceiver);
        } catch (IllegalArgumentException e) {
            // ignore exception
        }
        try {
            if (genericPhoneReceiver != null) unregisterReceiver(genericPhoneReceiver);
        } catch (IllegalArgumentException e) {
            // ignore exception
        }
        try {
            if (bluetoothReceiver != null) unregisterReceiver(bluetoothReceiver);
        } catch (IllegalArgumentException e) {
            // ignore exception
        }
        try {
            unregisterReceiver(audioEventsHandler);
        } catch (IllegalArgumentException e) {
            // ignore exception
        }
        try {
            // Only these implementations are broadcast receivers; any other implementation of the
            // field's type is never unregistered here.
            if (channelSelector instanceof ChannelKeyReceiver)
                unregisterReceiver((ChannelKeyReceiver) channelSelector);
        } catch (IllegalArgumentException e) {
            // ignore exception
        }
        try {
            if (talkpod instanceof PowerKeyReceiver)
                unregisterReceiver((PowerKeyReceiver) talkpod);
        } catch (IllegalArgumentException e) {
            // ignore exception
        }
        unregisterGenericButtonReceivers();
        unregisterAdminGenericButtonReceivers();
    }

    private void checkNetworkStatus() {
        // With no network object, the error bits and failure state are left untouched.
        if (network == null) return;
        if (!network.isLowerLayerUp(true)) {
            Debugger.i(TAG, "checkNetworkStatus: offline");
            updateErrorBits(1, 0);
            notifyServiceFailure(true);
        } else {
            Debugger.i(TAG, "checkNetworkStatus: online");
            updateErrorBits(0, 1);
            notifyServiceFailure(false);
        }
    }

    /**
     * Entries are indexed by ToneType ordinal, so the prompt file order must match the enum order.
     * A metadata entry replaces the default file only when present.
     */
    private String[] buildToneNames() {
        String[] fileNames = AudioFactory.getPromptFiles();
        String fileName = getMetaDataString("floorDenyTone");
        if (fileName != null)
            fileNames[RealVoice.ToneType.FLOOR_DENY.ordinal()] = fileName;
        fileName = getMetaDataString("rxNewMessageTone");
        if (fileName != null)
            fileNames[RealVoice.ToneType.CUSTOM_TONE.ordinal()] = fileName;
        return fileNames;
    }

    boolean getMetaDataBooleanOrFalse(String key) {
        return getMetaDataBoolean(key, false);
    }

    boolean getMetaDataBoolean(String key, boolean defVal) {
        boolean ret = defVal;
        try {
            // Any failure, including a missing metaData bundle, falls back to defVal.
            ret = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean(key, defVal);
        } catch (Exception e) {
            // ignore
        }
        Debugger.i(TAG, "getMetaDataBoolean: " + key + ": " + ret);
        return ret;
    }

    String getMetaDataString(String key) {
        String ret = null;
        try {
            // Returns null when the key is absent or the metadata cannot be read.
            ret = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (Exception e) {
            // ignore
        }
        Debugger.i(TAG, "getMetaDataString: " + key + ": " + ret);
        return ret;
    }

    /**
     * Returns null, not an empty set, when the metadata cannot be read, so callers must check for
     * null. A null prefix keeps every key.
     */
    Set<String> getMetaDataKeys(String startsWith) {
        Set<String> ret = null;
        try {
            ret = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.keySet();
            if (startsWith != null) {
                for (Iterator<String> iter = ret.iterator(); iter.hasNext(); ) {
                    String key = iter.next();
                    // Null keys are dropped together with keys that do not match the prefix.
                    if (key == null || !key.startsWith(startsWith)) iter.remove();
                }
            }
        } catch (Exception e) {
            Debugger.w(TAG, "Fail getMetaDataKeys: " + startsWith + ", " + e);
        }
        Debugger.i(TAG, "getMetaDataKeys: " + startsWith + ": " + ret);
        return ret;
    }

    /**
     * A positive id takes precedence; the name is only consulted when the id is zero or negative.
     * Without a cached group list the result is always false.
     */
    public boolean groupExists(int groupId, String groupName) {
        boolean ret = false;
        GroupList list = (GroupList) listStore.getList(GROUP_LIST_TARGET);
        if (groupId > 0 && list != null) {
            if (list.getEntryById(groupId) != null) ret = true;
        } else if (groupName != null && list != null) {
            if (list.getEntry(groupName) != null) ret = true;
        }
        if (!ret) Debugger.w(TAG, "groupExists: Fail: " + groupId + ", " + groupName + ", " + list);
        return ret;
    }

    public boolean contactExists(int contactId, String contactName) {
        boolean ret = false;
        // The contact list is cached under target 0, the group list under GROUP_LIST_TARGET.
        ContactList list = (ContactList) listStore.getList(0);
        // A positive id takes precedence over the name, as in groupExists.
        if (contactId > 0 && list != null) {
            if (list.getEntryById(contactId) != null) ret = true;
        } else if (contactName != null && list != null) {
            if (list.getEntry(contactName) != null) ret = true;
        }
        if (!ret) Debugger.w(TAG, "contactExists: Fail: " + contactId + ", " + contactName + ", " + list);
        return ret;
    }

    boolean isBluetoothConnected() {
        BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
        boolean adapterEnabled = bt != null && bt.isEnabled();
        Debugger.i(TAG, "getBluetoothConnected: " + bluetoothAudioConnected + ", " + bluetoothAddress + ", " + bluetoothName + ", " + adapterEnabled);
        // Both the stored audio flag and an enabled adapter are required; a device with no adapter
        // always reports false.
        return bluetoothAudioConnected && adapterEnabled;
    }

    /**
     * Does nothing when there is no configuration or no preferences. Otherwise it copies
     * preferences into the configuration, saves it, then reconfigures audio and the buttons.
     */
    void updateConfigFromSettings() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration configuration = getConfiguration2();
        if (configuration != null && shared != null) {
            Debugger.i(TAG, "updateConfigFromSettings: " + shared.getBoolean("screen.lockSplit", false));
            configuration.startOnPowerUp.use = shared.getBoolean("powerOnStart", true);
            // If the value is stored as a string, getInt throws. The string is then mapped: "none"
            // to 0, "ptt" to 1, "current" to 3, anything else to 2.
            try {
                configuration.callPriority.use =
                        shared.getInt(DeviceChecks.isGalmerioE4710() ? "callPriorityDuraXe" : "callPriority", 2);
            } catch (Exception e) {
                // This fallback always reads "callPriority", even on the device that reads
                // "callPriorityDuraXe" above.
                String cp = shared.getString("callPriority", "voice");
                if (cp.equalsIgnoreCase("none"))
                    configuration.callPriority.use = 0;
                else if (cp.equalsIgnoreCase("ptt"))
                    configuration.callPriority.use = 1;
                else if (cp.equalsIgnoreCase("current"))
                    configuration.callPriority.use = 3;
                else
                    configuration.callPriority.use = 2;
                Debugger.w(TAG, "Convert old call priority string to int: " + cp + " -> " + configuration.callPriority.use);
            }
            configuration.foregroundAppOnIncomingCall.use = shared.getBoolean("foregroundAppOnCall", true);
            configuration.activateDndInSilentMode.use = shared.getBoolean("activateDndOnSilentMode", false);
            configuration.activateDndInVibrateMode.use = shared.getBoolean("activateDndOnVibrateMode", false);
            configuration.startCallWithSpeaker.use = shared.getBoolean("startWithSpeakerphone", true);
            configuration.wholeScreenAsPtt.use = shared.getBoolean("inCallListAsPtt", false);
            configuration.pttToggle.use = shared.getBoolean("lockPttButton", false);
            configuration.notifyForAllMissedCalls.use = shared.getBoolean("notifyForAllMissedCalls", true);
            configuration.missedCallEndlessAlert.use = shared.getBoolean("playEndlessAlert", false);
            configuration.disableSoftPtt.use = shared.getBoolean("disableSoftPtt", false);
            String defaultCalleeFake = shared.getString("defaultCalleeFake", "");
            // An empty value clears the default callee. Otherwise "<type>:<id>" is expected; for
            // example "1:42" sets type 1 and id 42.
            if (defaultCalleeFake != null) {
                if (defaultCalleeFake.length() == 0) {
                    Debugger.i(TAG, "clear defaultCallee");
                    configuration.defaultCalleeType.use = 0;
                    configuration.defaultCalleeId.use = 0;
                } else {
                    Debugger.i(TAG, "defaultCalleeFake=" + defaultCalleeFake);
                    // format is "<type>:<id>"
                    int type = -1;
                    int id = -1;
                    int colon = defaultCalleeFake.indexOf(':');
                    // A colon at index 0 or no colon leaves type and id at -1, so the
                    // configuration stays unchanged.
                    if (colon > 0) {
                        try {
                            type = Integer.parseInt(defaultCalleeFake.substring(0, colon));
                            id = Integer.parseInt(defaultCalleeFake.substring(colon + 1));
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    // Only types 0 and 1 with a positive id are accepted; anything else keeps the
                    // previous default callee.
                    if ((type == 0 || type == 1) && id > 0) {
                        Debugger.i(TAG, "set defaultCallee to type=" + type + ", id=" + id);
                        configuration.defaultCalleeType.use = type;
                        configuration.defaultCalleeId.use = id;
                    }
                }
            }
            configuration.hideTabs.use = shared.getBoolean("hideTabs", false);
            // The value may be stored as an int or as a numeric string. An unparsable string falls
            // back to 30.
            try {
                configuration.alertCallRingTime.use = shared.getInt("alertCallRingTime", 30);
            } catch (Exception e) {
                Debugger.w(TAG, "Convert old alertCallRingTime string to int");
                try {
                    configuration.alertCallRingTime.use = Integer.parseInt(shared.getString("alertCallRingTime", "30"));
                } catch (Exception e2) {
                    configuration.alertCallRingTime.use = 30;
                }
            }
            configuration.notifyForAllNewMessages.use = shared.getBoolean("notifyForAllNewMessages", true);
            Debugger.i(TAG, "notifyForAllNewMessages.use = " + configuration.notifyForAllNewMessages.use);
            // Same int-or-string handling, with 0 as the fallback.
            try {
                configuration.newMessageAlert.use = shared.getInt("rxNewMessageAlert", 0);
            } catch (Exception e) {
                Debugger.w(TAG, "Convert old newMessageAlert string to int");
                try {
                    configuration.newMessageAlert.use = Integer.parseInt(shared.getString("rxNewMessageAlert", "0"));
                } catch (Exception e2) {
                    configuration.newMessageAlert.use = 0;
                }
            }
            // Same int-or-string handling, with 1 as the fallback.
            try {
                configuration.newMessageAlertTime.use = shared.getInt("rxNewMessageAlertTime", 1);
            } catch (Exception e) {
                Debugger.w(TAG, "Convert old newMessageAlertTime string to int");
                try {
                    configuration.newMessageAlertTime.use = Integer.parseInt(shared.getString("rxNewMessageAlertTime", "1"));
                } catch (Exception e2) {
                    configuration.newMessageAlertTime.use = 1;
                }
            }
            configuration.enableSurveillanceCall.use = shared.getBoolean("dimScreenInCall", false);
            configuration.surveillanceCallBrightness.use = shared.getInt("brightnessInCall", 50);
            configuration.allowBluetooth.use = shared.getBoolean("allowBluetooth", false);
            configuration.bluetoothAlwaysOn.use = shared.getBoolean("bluetoothAlwaysOn", false);
            configuration.allowedScreenOrientations.use = shared.getInt("screen.allowedScreenOrientations", 1);
            configuration.lockSplitScreenSlider.use = shared.getBoolean("screen.lockSplit", true);
            // This runs after the preferences are read, so on these devices it overrides whatever
            // the user chose.
            if (DeviceChecks.needsSpecialKeyHandling()) {
                configuration.allowedScreenOrientations.use = 1;
                configuration.lockSplitScreenSlider.use = true;
            }

            configuration.defaultSoundProfile.callVolume.use = shared.getInt("normalVolume", 25);
            configuration.defaultSoundProfile.volumeBoost.use = shared.getInt("normalVolumeBoost", 0);
            configuration.defaultSoundProfile.ringOnIncomingCall.use = shared.getBoolean("normalRing", true);
            configuration.defaultSoundProfile.vibrateOnIncomingCall.use = shared.getBoolean("normalVibrate", false);
            configuration.defaultSoundProfile.toneGain.use = shared.getInt("normalToneGain", 100);
            configuration.defaultSoundProfile.playGrantTone.use = shared.getBoolean("normalGrant", true);
            configuration.defaultSoundProfile.vibrateOnGrant.use = shared.getBoolean("normalGrantVibrate", false);
            configuration.defaultSoundProfile.playTakenTone.use = shared.getBoolean("normalTaken", false);
            configuration.defaultSoundProfile.playIdleTone.use = shared.getBoolean("normalIdle", false);
            configuration.defaultSoundProfile.playDenyTone.use = shared.getBoolean("normalDeny", true);
            configuration.defaultSoundProfile.playRevokeTone.use = shared.getBoolean("normalRevoke", true);
            configuration.defaultSoundProfile.playCallLostTone.use = shared.getBoolean("normalCallLost", false);
            configuration.defaultSoundProfile.playBusyBonk.use = shared.getBoolean("normalBusyBonk", false);

            // A string value is not parsed here; it is replaced with 5.
            try {
                configuration.headsetSoundProfile.headsetType.use = shared.getInt("headsetType", 5);
            } catch (Exception e) {
                Debugger.w(TAG, "Convert old headsetType string to int");
                configuration.headsetSoundProfile.headsetType.use = 5;
            }
            configuration.headsetSoundProfile.wakeLock.use = shared.getBoolean("headsetWakeLock", true);
            configuration.headsetSoundProfile.callVolume.use = shared.getInt("headsetVolume", 25);
            configuration.headsetSoundProfile.volumeBoost.use = shared.getInt("headsetVolumeBoost", 0);
            configuration.headsetSoundProfile.ringOnIncomingCall.use = shared.getBoolean("headsetRing", true);
            configuration.headsetSoundProfile.vibrateOnIncomingCall.use = shared.getBoolean("headsetVibrate", false);
            configuration.headsetSoundProfile.toneGain.use = shared.getInt("headsetToneGain", 100);
            configuration.headsetSoundProfile.playGrantTone.use = shared.getBoolean("headsetGrant", true);
            configuration.headsetSoundProfile.vibrateOnGrant.use = shared.getBoolean("headsetGrantVibrate", false);
            configuration.headsetSoundProfile.playTakenTone.use = shared.getBoolean("headsetTaken", false);
            configuration.headsetSoundProfile.playIdleTone.use = shared.getBoolean("headsetIdle", false);
            configuration.headsetSoundProfile.playDenyTone.use = shared.getBoolean("headsetDeny", true);
            configuration.headsetSoundProfile.playRevokeTone.use = shared.getBoolean("headsetRevoke", true);
            configuration.headsetSoundProfile.playCallLostTone.use = shared.getBoolean("headsetCallLost", false);
            configuration.headsetSoundProfile.playBusyBonk.use = shared.getBoolean("headsetBusyBonk", false);
            // The microphone source is passed only to the audio controller; it is not part of the
            // saved config.json.
            ScoConfig config = new ScoConfig();
            config.value = shared.getInt("micSource", 0);
            // The configuration is saved whether or not an audio controller exists.
            writeConfigFile("config.json", jsonParser.getConfigurationParser().asJsonString(configuration));
            if (audioController2 != null) {
                audioController2.configure(configuration, config);
                audioController2.startCall();
            }
            // The buttons are reconnected after the configuration is updated, so they see the new
            // allowBluetooth and bluetoothAlwaysOn values.
            connectBluetoothButton();
            connectBleButton();
        }
    }

    private class PttButtonHandler implements GenericPttButton.PttListener {

        private boolean debounce;

        /**
         * The debounce flag is passed unchanged to both press and release.
         */
        public PttButtonHandler(boolean debounce) {
            this.debounce = debounce;
        }

        @Override
        public void buttonPress() {
            // Presses are ignored unless the call state is 0. Releases are never gated, so a
            // release always reaches the PTT controller.
            if (getCurrentCallState() != 0) return;
            if (DeviceChecks.isAlpsN50()) {
                // On this device, having no groups plays the busy tone, but the press is still
                // forwarded below.
                if (getGroupCount() <= 0) playBusyBonkIfReady();
            }
            // The notification is told about the key press only when the core state is not 0.
            if (getCoreState() != 0)
                notification.pttKeyPressed();
            pttController2.pressPtt(debounce);
        }

        @Override
        public void buttonRelease() {
            pttController2.releasePtt(debounce);
        }

    }

    private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {

        @Override
        public void emergencyButtonPress() {
            callManager.onEmergencyButtonPress();
        }

        @Override
        public void emergencyButtonRelease() {
            // Release always cancels the emergency timer, whatever the press did.
            callManager.cancelEmergencyTimer();
        }

    }

    /**
     * Remembers the last in-call volume separately for headset and normal mode. The key names here
     * must match those in onQuery.
     */
    private class VolumeStore implements RealVoice.VoiceStateListener {

        @Override
        public void onStateChanged(boolean headsetMode, int level) {
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", 0);
            String prefName = headsetMode ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(prefName, level);
            // commit writes synchronously, so the level is stored before this method returns.
            editor.commit();
        }

        @Override
        public int onQuery(boolean headsetMode, int maxVolume) {
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", 0);
            String prefName = headsetMode ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            // When no level has been stored, the maximum volume is returned.
            return prefs.getInt(prefName, maxVolume);
        }

    }

    /**
     * Receiver for location service events.
     */
    private final class ServiceStateListener implements BaseLocationProvider.ServiceStateListener {

        @Override
        public void onServiceStateChanged(final boolean connected) {
            Debugger.i(TAG, "service listener state change: " + connected);
            // Updates are posted to mainHandler rather than run on the callback's thread. The
            // connected value is only logged.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLocation();
                    updateCoreServiceStates(true);
                }
            });
        }

        @Override
        public void onUpdate(Object result) {
            uiController.onLocationServiceConnectionFailed(result);
        }

    }

}
