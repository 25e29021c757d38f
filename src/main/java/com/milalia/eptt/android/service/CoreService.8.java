package com.milalia.eptt.android.service;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import com.milalia.eptt.android.common.AbstractGenericPttReceiver;
import com.milalia.eptt.android.common.AbstractPttButtonReceiver;
import com.milalia.eptt.android.common.ChannelSelector;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.connection.ConnectionManager;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.security.CertificateFingerprint;
import com.milalia.eptt.android.common.ActionListener;
import com.milalia.eptt.android.common.talkpod.PowerKeySource;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.util.timer.TimerCallback;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class CoreService extends Service {
    private static final String TAG = "SERV";

    AudioControl pttController;
    RealVoice audioController2;
    Session coreClient = null;
    // Cached contact and group lists
    ListCache listStore = new ListCache();
    MessageDispatcher messageDispatcher;
    RealVoicePrivacy voicePrivacy;
    AlarmTimers scheduler;
    ConnectionManager connectionManager;
    /**
     * 0 means implicit DND is not active, as set in disableDnd.
     */
    int channelMode = 0;
    boolean statusFlag = false;
    int defaultLevel = 4;
    boolean allowed = true;
    int selectionMode = 1;
    // User Pref Settings
    private Configuration settings;
    private RealJsonParser jsonParser;
    private PlatformInfo platformInfo;
    private CallManager callManager;
    private AppInfo appInfo;

    private ServiceNotification serviceNotificationer;
    private ServiceModule serviceModule;
    private NetworkObserver networkObserver;
    private boolean serviceActive;
    private PowerManager powerManager;
    private ChannelSelector channelSelector;
    private Set<AbstractPttButtonReceiver> genericButtonReceivers;
    private Set<AbstractGenericPttReceiver> adminButtonReceivers;
    private Handler mainHandler = new Handler();
    private boolean optionEnabled = false;
    private boolean restartRequested = false;

    // SOFTWARE_VALID check for if login succeed and core is fully connected
    private LoginResult softwareState = LoginResult.SOFTWARE_VALID;
    private String pendingText = null;
    private String lastText = null;

    /**
     * 1-based index into the group list.
     */
    private int currentChannel = 1;
    private String[] supportedLanguages = {"en", "es"};
    private int languageIndex;

    // Wake lock and timer that keep bonking while the core is offline
    private PowerManager.WakeLock busyBonkWakeLock = null;
    private TimerCallback busyBonkTimer = null;
    private int busyBonkCount = 0;

    // Set when the old defaultCallee must be upgraded once the matching list arrives
    private boolean needDefaultCalleeUpgrade = false;

    /**
     * Forwards PTT key events to the press and release calls. The debounce flag comes from the
     * receiver that owns this listener.
     */
    private class PttButtonHandler implements GenericPttButton.PttListener {
        private boolean debounce;

        /**
         * Create a new PTT button listener.
         *
         * @param debounce true to debounce the button
         */
        public PttButtonHandler(boolean debounce) {
            this.debounce = debounce;
        }

        @Override
        public void buttonPress() {
            // Presses are ignored unless the call state is 0. The matching release is still
            // forwarded.
            if (getCallState() != 0) {
                return;
            }
            // Check if need to bonk
            if (DeviceChecks.isAlpsN50()) {
                if (getGroupCount() <= 0) {
                    // Not allowed to transmit
                    playBusyBonkIfReady();
                }
            }

            // The notification is told about the key only while the core state is non-zero.
            if (getCoreState() != 0) {
                serviceNotificationer.pttKeyPressed();
            }
            pttController2.pressPtt(debounce);
        }

        @Override
        public void buttonRelease() {
            pttController2.releasePtt(debounce);
        }
    }

    /*
     * Forwards emergency button events to the call manager.
     */
    private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {
        @Override
        public void emergencyButtonPress() {
            callManager.onEmergencyButtonPress();
        }

        @Override
        public void emergencyButtonRelease() {
            callManager.onEmergencyButtonRelease();
        }
    }

    /**
     * Handler for generic emergency action events.
     */
    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {
        @Override
        public void emergencyActionFired() {
            callManager.onEmergencyActionFired();
        }
    }

    private class TalkpodListener implements PowerKeySource.PowerKeyListener {
        @Override
        public void onPowerOn() {
            // Starts the core only when the lower network layer is up and the core is not already
            // running, so a repeated power-on does not start it twice.
            if (network.isLowerLayerUp(true) && !isCoreRunning()) {
                Debugger.w(TAG, "Try to startCore from talkpod power on");
                startCoreWithActivationCode(getActivationCode());
            } else {
                Debugger.w(TAG, "Don't to startCore from talkpod power on");
            }
        }

        @Override
        public void onPowerOff() {
            Debugger.i(TAG, "Off action received");
            destroyCore(false);
        }
    }

    /**
     * Switches between speaker and earpiece mode on supported devices.
     */
    private class SpeakerModeListener implements ActionListener {
        @Override
        public void onAccepted() {
            if (settings != null && DeviceChecks.isSpeakerModeSupported()) {
                serviceNotificationer.notifySpeakerMode();
                setSpeakerPreference(true);
            }
        }

        @Override
        public void onRejected() {
            if (settings != null && DeviceChecks.isSpeakerModeSupported()) {
                serviceNotificationer.notifyEarpieceMode();
                setSpeakerPreference(false);
            }
        }
    }

    private final class ServiceConnectionListener implements ConnectionManager.Listener {
        @Override
        public void onStateChanged(boolean connected) {
            Debugger.i(TAG, "service listener state change: " + connected);
            // State changes are posted to mainHandler. Messages below are dispatched directly on
            // the calling thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    refreshListeners();
                    updateCoreServiceStates(true);
                }
            });
        }

        @Override
        public void onMessage(Object message) {
            messageDispatcher.dispatch(message);
        }
    }

    /**
     * Fills in the PlatformInfo with details from the OS.
     */
    private void populatePlatformInfo() {
        String appname;

        platformInfo.make = Build.MANUFACTURER;
        platformInfo.model = Build.MODEL;

        platformInfo.os = "Android";
        platformInfo.osVer = Build.VERSION.RELEASE;

        // The brand stays "Unknown" when appInfo is null.
        appname = "Unknown";
        if (appInfo != null) {
            appname = appInfo.getApplicationName();
        }
        platformInfo.brand = appname;

        try {
            ComponentName name = new ComponentName(this, CoreService.class);
            PackageInfo pi = getPackageManager().getPackageInfo(name.getPackageName(), 0);

            platformInfo.softwareVersion = pi.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            // On failure, softwareVersion keeps its previous value.
            Debugger.w(TAG, "Fail setSoftwareversionString: " + e);
        }
    }

    /**
     * isIgnoringBatteryOptimizations needs API 23. Older devices report "N/A" through the check
     * below.
     */
    @TargetApi(23)
    private String buildDiagnosticsString() {
        String line = "";

        line += "\n" + ((appInfo != null) ? appInfo.getApplicationName() : "Unknown");
        String name = getPackageName();
        line += "Package: " + name;
        line += "\nFingerprint SHA1: " + CertificateFingerprint.getSha1Fingerprint(this);
        line += "\nDebugDir: " + AlarmTimers.getDebugDirectoryName(this);

        try {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            line += "\nDataDir: " + ai.dataDir;
            line += "\nSourceDir: " + ai.sourceDir;

            line += "\n\nMetadata: ";

            if (null != ai.metaData) {
                for (String key : ai.metaData.keySet()) {
                    line += "\n " + key + " = " + ai.metaData.get(key);
                }
            }
        } catch (Exception e) {
            Debugger.w(TAG, "Fail getPackageInfoAsString: ApplicationInfo: " + e);
        }


        line += "\n\nPermissions:";
        line += buildPermissionReport();

        android.os.PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        boolean isM = Build.VERSION.SDK_INT >= 23;
        line += "\nisIgnoringBatteryOptimizations: " + (isM ? pm.isIgnoringBatteryOptimizations(name) : "N/A");

        try {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
            line += "\n\nUser SharedPreferences:";

            if (null != pref) {
                for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
                    if (null != entry) {
                        // A null value prints as "null".
                        line += "\n " + entry.getKey() + ": " + (entry.getValue() != null ? entry.getValue().toString() : null);
                    }
                }
            }

        } catch (Exception e) {
            Debugger.w(TAG, "Fail getPackageInfoAsString: User: " + e);
        }

        try {
            SharedPreferences pref = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            line += "\n\nInternal SharedPreferences:";

            if (null != pref) {
                for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
                    if (null != entry) {
                        line += "\n " + entry.getKey() + ": " + (entry.getValue() != null ? entry.getValue().toString() : null);
                    }
                }
            }

        } catch (Exception e) {
            Debugger.w(TAG, "Fail getPackageInfoAsString: Internal: " + e);
        }

        line += "\n";

        return line;
    }

    /**
     * Disable the DND state.
     * 1. Reset user DND setting.
     * 2. Reset the implicit DND mode.
     * 3. Update the service states if anything changed.
     */

    void disableDnd(boolean forAll) {
        // Both values are read before anything changes, so the update condition reflects the old
        // state. The states are updated only once, even when both DND modes were set.
        int userDnd = getUserDnd();
        int implicitDnd = getImplicitDnd();

        Debugger.i(TAG, "disableDnd: " + userDnd + ", " + implicitDnd);
        if (userDnd == 1) {
            setUserDnd(0);
        }

        if (implicitDnd == 1) {
            // Implicit DND is cleared by putting channelMode back to 0.
            channelMode = 0;
        }

        if (userDnd == 1 || implicitDnd == 1) {
            updateCoreServiceStates(true);
        }

        // Runs even when no DND mode was active.
        if (forAll) {
            // Also unblock every blocked entry
            unblockAll();
        }
    }

    void unblockAll() {
        // Clear all blocks in the lists
        ArrayList<DndState> array = new ArrayList<>(0);
        // List 0 is the contact list and list 1 the group list. Both must be cached before this
        // runs.
        for (List.Entry entry : ((ContactList) listStore.getList(0)).entries) {
            if (entry.isBlocked()) {
                array.add(new DndState(entry, true));
            }
        }

        List.Entry[] groupEntries = ((GroupList) listStore.getList(1)).entries;
        for (List.Entry entry : groupEntries) {
            if (entry.isBlocked()) {
                array.add(new DndState(entry, true));
            }
        }

        // setDndStates is called only when at least one entry was blocked.
        if (array.size() > 0) {
            Debugger.i(TAG, "unblockAll: " + array.size());
            DndState[] states = new DndState[array.size()];
            states = array.toArray(states);
            // Only if changing anything at all
            setDndStates(states);
        }
    }

    /**
     * Override the display name setting from the package metadata for the partner build.
     *
     * @param conf
     */
    void applyDisplayNameSetting(Configuration conf) {
        // Applies only to that one package, and only once both conf and settings exist.
        if (getPackageName().equals("com.partner.eptt.android") && conf != null && settings != null) {
            try {
                // Bundle.getInt gives 0 when the key is absent. A missing metadata bundle throws,
                // and the catch below logs it.
                int setting = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("setting-displayName");

                conf.displayName.use = setting;
            } catch (Exception e) {
                Debugger.e(TAG, "Fail Partner setting-displayName: " + settings.displayName.use + ": " + e);
            }
            Debugger.w(TAG, "Partner setting-displayName: " + settings.displayName.use);
        }
    }

    /**
     * Load the UI call class named in the metadata, or the default activity class.
     */
    public Class<?> getUiCallClass() {
        // A metadata value overrides the default activity class.
        String name = getMetaDataString("uiCallClass");
        if (name == null) {
            name = "com.milalia.eptt.android.ui.ViewHandlerActivity";
        }
        Class<?> clz = null;

        try {
            clz = Class.forName(name);
        } catch (ClassNotFoundException e) {
            // Leave null when the class is missing
        }

        Debugger.i(TAG, "getUiCallClass: " + name + ", " + clz);
        // The result is null when the class cannot be loaded, so callers must handle null.
        return clz;
    }

    /**
     * Release the connection manager.
     */
    /* package */ void releaseServiceListeners() {
        if (connectionManager != null) {
            connectionManager.release();
        }
    }

    /**
     * Must match {@link #unregisterGenericButtonReceivers()}.
     */
    private void createGenericButtonReceivers() {
        // With no matching metadata keys, genericButtonReceivers is left as it was.
        final Set<String> names = getMetaDataKeys("genericButtonReceiver");
        if (names != null) {
            Debugger.i(TAG, "createGenericButtonReceivers count: " + names.size());
            genericButtonReceivers = new HashSet<>(0);

            for (String name : names) {
                // Each entry loads on its own. A bad class name, a missing public no-arg
                // constructor or a wrong type is logged and skipped.
                try {
                    Debugger.i(TAG, "createGenericButtonReceivers: load: " + name);
                    String clazz = getMetaDataString(name);

                    if (null != clazz) {
                        Class<?> clz = Class.forName(clazz);

                        if (null != clz) {
                            AbstractPttButtonReceiver  rec = (AbstractPttButtonReceiver) clz.getConstructor().newInstance();

                            if (null != rec) {
                                // Receivers for other manufacturers are neither registered nor
                                // kept.
                                if (rec.isManufacturerMatch()) {
                                    registerReceiver(rec, rec.getIntentFilter());

                                    if (rec.hasPttButton()) {
                                        rec.registerPttListener(new PttButtonHandler(rec.debounceEvents()));
                                    }

                                    if (rec.hasEmergencyButton()) {
                                        rec.registerEmergencyListener(new EmergencyButtonHandler());
                                    }

                                    if (rec.hasEmergencyAction()) {
                                        rec.registerEmergencyActionListener(new EmergencyActionHandler());
                                    }

                                    if (rec.hasOtherEvents()) {
                                        rec.registerOtherEventListener(new OtherEventHandler());
                                    }

                                    // Only registered receivers are stored, so unregistering walks
                                    // exactly the set that was registered.
                                    genericButtonReceivers.add(rec);
                                    Debugger.i(TAG, "createGenericButtonReceivers: add: " + rec);
                                } else {
                                    Debugger.i(TAG, "createGenericButtonReceivers: skip " + Build.MANUFACTURER + " vs " + rec);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Debugger.e(TAG, "Fail createGenericButtonReceivers: load: " + name, e);
                }
            }
        }
    }

    private void createAdminGenericButtonReceivers() {
        final Set<String> names = getMetaDataKeys("genericDeviceAdminButtonReceiver");
        if (names != null) {
            Debugger.i(TAG, "createAdminGenericButtonReceivers count: " + names.size());
            adminButtonReceivers = new HashSet<>(0);

            for (String name : names) {
                try {
                    Debugger.i(TAG, "createAdminGenericButtonReceivers: load: " + name);
                    String clazz = getMetaDataString(name);

                    if (null != clazz) {
                        Class<?> clz = Class.forName(clazz);

                        if (null != clz) {
                            AbstractGenericPttReceiver  rec = (AbstractGenericPttReceiver) clz.getConstructor().newInstance();

                            if (null != rec) {
                                if (rec.isManufacturerMatch()) {
                                    // The context is set before registration, so the receiver has
                                    // it by the time the first intent arrives.
                                    rec.setContext(this);

                                    registerReceiver(rec, rec.getIntentFilter());

                                    if (rec.hasPttButton()) {
                                        rec.registerPttListener(new PttButtonHandler(rec.debounceEvents()));
                                    }

                                    if (rec.hasEmergencyButton()) {
                                        rec.registerEmergencyListener(new EmergencyButtonHandler());
                                    }

                                    if (rec.hasEmergencyAction()) {
                                        rec.registerEmergencyActionListener(new EmergencyActionHandler());
                                    }

                                    if (rec.hasOtherEvents()) {
                                        rec.registerOtherEventListener(new OtherEventHandler());
                                    }

                                    adminButtonReceivers.add(rec);
                                    Debugger.i(TAG, "createAdminGenericButtonReceivers: add: " + rec);
                                } else {
                                    Debugger.i(TAG, "createAdminGenericButtonReceivers: skip " + Build.MANUFACTURER + " vs " + rec);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    Debugger.e(TAG, "Fail createAdminGenericButtonReceivers: load: " + name, e);
                }
            }
        }
    }

    /**
     * Must match {@link #createGenericButtonReceivers()}.
     */
    private void unregisterGenericButtonReceivers() {
        if (null != genericButtonReceivers) {
            Iterator<AbstractPttButtonReceiver> iter = genericButtonReceivers.iterator();
            while (iter.hasNext()) {
                AbstractPttButtonReceiver rec = iter.next();

                if (null != rec) {
                    try {
                        // unregisterReceiver throws IllegalArgumentException for a receiver that
                        // is not registered. That is logged, and the loop goes on.
                        unregisterReceiver(rec);
                        iter.remove();
                    } catch (IllegalArgumentException e) {
                        Debugger.w(TAG, "Fail unregisterGenericButtonReceivers: " + rec, e);
                    }
                }
            }

            // The set is dropped even if some entries failed, so they are not tried again.
            genericButtonReceivers = null;
        }
    }

    private void unregisterAdminGenericButtonReceivers() {
        if (null != adminButtonReceivers) {
            Iterator<AbstractGenericPttReceiver> iter = adminButtonReceivers.iterator();
            while (iter.hasNext()) {
                AbstractGenericPttReceiver rec = iter.next();

                if (null != rec) {
                    try {
                        unregisterReceiver(rec);
                        iter.remove();
                    } catch (IllegalArgumentException e) {
                        Debugger.w(TAG, "Fail unregisterDeviceAdminGenericButtonReceivers: " + rec, e);
                    }
                }
            }

            adminButtonReceivers = null;
        }
    }

    /**
     * Return true if core has software valid flag and is in a connected service state.
     */
    private boolean isConnectedToServer() {
        // A missing client maps to -1, which is outside the connected range, so the result is
        // false.
        int state = coreClient != null ? coreClient.getServiceState() : -1;
        // Service states 4 through 8 are the ones counted as connected.
        boolean valid = state == 4
                || state == 5
                || state == 6
                || state == 7
                || state == 8;

        // Both conditions must hold: a connected service state and a login result of
        // SOFTWARE_VALID.
        valid &= softwareState == LoginResult.SOFTWARE_VALID;
        Debugger.w(TAG, "isConnectedToServer: " + valid + ", " + softwareState + ", " + state);
        return valid;
    }

    /**
     * Persist and restore the in-call volume.
     */
    private class VolumeStore implements RealVoice.VoiceStateListener {
        @Override
        public void onStateChanged(boolean headphone, int volume) {
            SharedPreferences settings = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            final String vol = headphone ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(vol, volume);
            // commit writes synchronously before returning.
            editor.commit();
        }

        @Override
        public int onQuery(boolean headphone, int def) {
            SharedPreferences settings = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            final String vol = headphone ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            // Gives back def when no volume has been stored for that output.
            int volume = settings.getInt(vol, def);
            return volume;
        }
    }

    /**
     * Persist local speaker phone setting and apply it to active calls.
     * @param speakerOn
     */
    private void setSpeakerPreference(boolean speakerOn) {
        // Before settings are loaded, nothing is applied or persisted.
        if (settings != null) {
            settings.startCallWithSpeaker.use = speakerOn;
            // Echo cancellation is changed only while calls are active. Later calls take the new
            // value from settings.
            if (callManager != null && audioController2!=null && callManager.hasActiveCalls()) {
                audioController2.setEchoCancel(speakerOn);
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            if (null != prefs) {
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean("startWithSpeakerphone", speakerOn);
                edit.commit();
            }
        }
    }

    /**
     * Return true if the channel selector is connected.
     */
    public boolean isEmergencyDeviceActive() {
        return channelSelector != null && channelSelector.isConnected();
    }

    /**
     * Return the selected group index.
     */
    public int getGroupIndex() {
        return currentChannel;
    }

    /**
     * Return current localized supported language code
     */
    public String getSupportedLanguage() {
        // languageIndex must be 0 or 1. The default of 0 gives "en".
        return supportedLanguages[languageIndex];
    }

    /**
     * Return name of selected group.
     */
    public String getGroupName() {
        String str = "";
        GroupList list = (GroupList) listStore.getList(1);
        // currentChannel is 1-based. For example, channel 1 reads entry 0. A value of 0 or less,
        // or a missing entry, gives "".
        if (null != list && currentChannel > 0 && list.getEntry(currentChannel - 1) != null) {
            str = list.getEntry(currentChannel - 1).name;
        }
        return str;
    }

    /**
     * Return the number of groups available.
     */
    public int getGroupCount() {
        // Returns 0 while no group list is cached.
        int count = 0;
        GroupList list = (GroupList) listStore.getList(1);
        if (null != list) {
            count = list.getEntryCount();
        }
        return count;
    }

    /**
     * While the core is offline, play a busy bonk every minute, up to five times.
     */
    /* package */ void handleBusyBonkOffline() {
        Debugger.i(TAG, "playBusyBonkIfNetworkOffline at: " + System.currentTimeMillis() + " session state: " + getCoreState());

        int state = getCoreState();
        // Core states treated as offline
        if (state == 11 || state == 13) {
            if (busyBonkWakeLock == null) {
                busyBonkWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:BusyBonkNetworkOfflineWakeLock");
            }
            if (!busyBonkWakeLock.isHeld()) {
                // 1000 * 60 * 6 = 360000 ms. The first bonk comes at 60 s and the fifth at 300 s,
                // and the expiry at 360 s releases the lock, so the timeout matches the last
                // check. The lock also frees itself if that check never runs.
                busyBonkWakeLock.acquire(1000 * 60 * 6);        // long enough for all five bonks
            }
            busyBonkTimer = new TimerCallback() {
                @Override
                public void expired() {
                    Debugger.i(TAG, "expired at " + System.currentTimeMillis());
                    // The expiry work is posted to mainHandler, so the state check, the count and
                    // the wake lock are handled on the thread that created the handler.
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            int state = getCoreState();
                            // Stops once five bonks have played or the core has left states 11 and
                            // 13. The lock is released here, but busyBonkCount and busyBonkTimer
                            // keep their values. If this method is called again while still
                            // offline, the new timer stops at its first expiry without bonking.
                            if (busyBonkCount >= 5
                                    || !(state == 11 || state == 13)) {
                                Debugger.i(TAG, "Not offline=" + state + " or count=" + busyBonkCount);
                                if (busyBonkWakeLock != null && busyBonkWakeLock.isHeld()) {
                                    busyBonkWakeLock.release();
                                }
                                busyBonkWakeLock = null;
                            } else {
                                busyBonkCount++;
                                // Each bonk reschedules the same callback one minute ahead. The
                                // chain ends only through the stop branch above or a cancel.
                                audioController2.finish();  // Plays the busy bonk
                                scheduler.setTimer(busyBonkTimer, 1000 * 60);
                            }
                        }
                    });
                }
            };
            scheduler.setTimer(busyBonkTimer, 1000 * 60);     // Bonk every minute
        } else {
            // The count is reset only here, when a timer exists and the core is no longer offline.
            // This gives the next offline period its full five bonks.
            if (busyBonkTimer != null) {
                Debugger.i(TAG, "cancel busy bonk offline timer ");
                busyBonkCount = 0;
                scheduler.cancelScheduled(busyBonkTimer);
                busyBonkTimer = null;
                if (busyBonkWakeLock != null && busyBonkWakeLock.isHeld()) {
                    busyBonkWakeLock.release();
                }
                busyBonkWakeLock = null;
            }
        }
    }

    /**
     * Play a busy bonk if the core is idle.
     */
    private void playBusyBonkIfReady() {
        if (audioController2 != null) {
            int state = getCoreState();
            // The bonk plays only when the core state is 0.
            if (state == 0) {
                audioController2.finish();
            }
        }
    }

    /**
     * Take down the admin receivers and create them again.
     */
    /* package */ void refreshAdminReceivers(boolean needToSwitch) {
        if (needToSwitch) {
            // Old receivers are unregistered before new ones are created, so the two sets are
            // never registered together.
            unregisterAdminGenericButtonReceivers();
            createAdminGenericButtonReceivers();
        }
    }

    /**
     * Release the core client.
     */
    public void disconnectCore() {
        if (null != coreClient) {
            coreClient.release();
        }
    }

    /**
     * Finish a pending defaultCallee upgrade once the matching list arrives.
     *
     * @param newList
     */
    void onListsUpdated(List newList) {
        if (needDefaultCalleeUpgrade) {
            String defaultCallee = settings != null ? settings.defaultCallee.use : null;
            // The old value needs a prefix ending in ":". "G:" marks a group, and anything else is
            // a contact.
            if (defaultCallee != null && defaultCallee.contains(":")) {
                // Check for right kind of list
                boolean isGroup = defaultCallee.startsWith("G:");
                // Waits for a list of the matching kind: type 1 for groups, type 0 for contacts.
                if ((isGroup && newList.type == 1) || (!isGroup && newList.type == 0)) {
                    upgradeDefaultCallee();
                    needDefaultCalleeUpgrade = false;
                }
            } else {
                // Too late to figure out what to update in defaultCalleeType/defaultCalleeId
                Debugger.w(TAG, "Had needDefaultCalleeUpgrade but lost old defaultCallee");
                // Without the old value the upgrade cannot be done, so the flag is dropped.
                needDefaultCalleeUpgrade = false;
            }
        }
    }

    private void upgradeDefaultCallee() {
        // Callers must have checked that settings and defaultCallee are non-null.
        String defaultCallee = settings.defaultCallee.use;

        Debugger.w(TAG, "Upgrade defaultCallee to new fields: " + defaultCallee);

        // Check for right kind of list
        boolean isGroup = defaultCallee.startsWith("G:");
        // The name is everything after the first colon, so "G:Team:A" gives "Team:A".
        String name = defaultCallee.substring(defaultCallee.indexOf(":") + 1);
        boolean isChanged = false;

        if (isGroup) {
            GroupList glist = (GroupList) listStore.getList(1);
            if (glist == null) {
                Debugger.w(TAG, "No group list yet. Wait to upgrade defaultCallee");
                needDefaultCalleeUpgrade = true;
            } else {
                GroupList.Entry gentry = glist.getEntry(name);
                // If no entry has that name, nothing changes and the flag is not set again, so the
                // upgrade is not retried.
                if (gentry != null) {
                    // Set new fields
                    settings.defaultCalleeType.show = settings.defaultCallee.show;
                    settings.defaultCalleeType.version = settings.defaultCallee.version;
                    settings.defaultCalleeType.use = 1;

                    settings.defaultCalleeId.show = settings.defaultCallee.show;
                    settings.defaultCalleeId.version = settings.defaultCallee.version;
                    settings.defaultCalleeId.use = gentry.id;
                    isChanged = true;
                }
            }
        } else {
            ContactList plist = (ContactList) listStore.getList(0);
            if (plist == null) {
                Debugger.w(TAG, "No contact list yet. Wait to upgrade defaultCallee");
                needDefaultCalleeUpgrade = true;
            } else {
                ContactList.Entry pentry = plist.getEntry(name);
                if (pentry != null) {
                    // Set new fields
                    settings.defaultCalleeType.show = settings.defaultCallee.show;
                    settings.defaultCalleeType.version = settings.defaultCallee.version;
                    settings.defaultCalleeType.use = 0;

                    settings.defaultCalleeId.show = settings.defaultCallee.show;
                    settings.defaultCalleeId.version = settings.defaultCallee.version;
                    settings.defaultCalleeId.use = pentry.id;
                    isChanged = true;
                }
            }
        }

        if (isChanged) {
            // The config file is rewritten only when a field changed.
            writeConfigFile("config.json", jsonParser.getConfigurationParser().asJsonString(settings));
        }
    }
}
