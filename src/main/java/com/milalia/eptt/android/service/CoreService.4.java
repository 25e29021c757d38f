package com.milalia.eptt.android.service;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import com.milalia.eptt.android.common.AbstractListenerReceiver;
import com.milalia.eptt.android.common.ActionSource;
import com.milalia.eptt.android.common.ConnectionMonitor;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.common.bluetooth.BluetoothPttButton;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.data.FileStore;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.sonim.SonimChannelController;
import com.milalia.eptt.android.common.talkpod.PowerKeySource;
import com.milalia.eptt.android.service.permissions.PermissionChecker;
import com.milalia.eptt.core.client.CoreClient;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.timer.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import java.io.OutputStreamWriter;
import java.util.Vector;
import java.util.regex.Pattern;

public class CoreService extends Service {
    private static final String TAG = "SERV";

    private static final String CONFIG_FILENAME = "configfile";
    private static final String CONFIGJSON_FILENAME = "config.json";
    private static final String PROVISION_FILENAME = "provision.json";
    private static final String KEYFILE_FILENAME = "keyfile";

    private int cellularRssi;
    private Configuration config;
    private Configuration.ProvisionInfo provisionInfo;
    private FileStore appSettings;
    private RealJsonParser jsonParser;
    private ServiceStates serviceStates;
    private CallManager callManager;
    private ConnectivityReceiver connectivityReceiver;
    private NetworkChangeListener networkChangeListener;
    private ServiceHelper serviceHelper;
    private TelephonyStateListener telephonyStateListener;
    private AbstractListenerReceiver genericPhoneReceiver;
    private AbstractListenerReceiver bluetoothReceiver;
    private GsmStateListener phoneStateHandler;
    private ServiceAgent serviceAgent;
    private ServiceNotification notification;
    private PowerManager.WakeLock wakeLock;
    private long lastActivityTime;
    private RingerModeMonitor audioEventsHandler;
    private RingerModeListener ringerModeListener;
    private BluetoothPttButton bleButton;
    private ConnectionMonitor channelSelector;
    RealNetwork network;
    AlarmTimers scheduler;
    PttController pttController;
    RealVoicePrivacy voicePrivacy;
    BaseLocationProvider locationProvider;
    UiController uiController;
    PttButtonController pttButtonController;
    private CoreServiceBinder binder = new CoreServiceBinder(this);
    CoreClient coreClient = null;
    ListStore listStore = new ListStore();
    boolean coreActive = false;
    boolean handoverPending = false;
    boolean appActive = false;
    private MessageManager messageManager = null;
    private CallController callController = null;
    private DndController dndController = null;
    private HistoryStore historyStore = null;
    private Handler mainHandler = new Handler();
    /**
     * serverError true, errorBits 4 and failureNotifyState true together mean the status starts as
     * ERROR until each condition is cleared.
     */
    boolean serverError = true;
    int errorBits = 4;
    boolean failureNotifyState = true;
    private boolean dataActive = false;
    private LoginResult softwareState = LoginResult.SOFTWARE_VALID;
    boolean callActive = false;
    int channelMode = 1;

    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {
        @Override
        public void emergencyActionFired() {
            callManager.onEmergencyActionFired();
        }
    }

    private class EmergencyButtonHandler implements GenericPttButton.EmergencyListener {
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

        public PttButtonHandler(boolean debounce) {
            this.debounce = debounce;
        }

        @Override
        public void buttonPress() {
            // Presses count only in call state 0. The Alps N50 busy bonk does not stop the press
            // from going through.
            if (getCurrentCallState() == 0) {
                if (DeviceChecks.isAlpsN50() && getGroupCount() <= 0) {
                    // Play "Busy Bonk"
                    playBusyBonkIfReady();
                }
                if (getSessionState() != 0) {
                    notification.pttKeyPressed();
                }
                pttButtonController.pressPtt(debounce);
            }
        }

        @Override
        public void buttonRelease() {
            // Release is forwarded whatever the call state, so it may follow a press that was
            // ignored.
            pttButtonController.releasePtt(debounce);
        }
    }

    private class TalkpodListener implements PowerKeySource.PowerKeyListener {
        @Override
        public void onPowerOn() {
            // Power-on starts the core only if the network's lower layer is up and the core is not
            // already running.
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
            stopCore(false);
        }
    }

    private class SpeakerModeListener implements ActionSource.ActionListener {
        @Override
        public void onAccepted() {
            // Ignored until a configuration exists, and on devices without a speaker toggle.
            if (config != null && DeviceChecks.supportsSpeakerToggle()) {
                notification.notifySpeakerMode();
                setSpeakerPreference(true);
            }
        }

        @Override
        public void onRejected() {
            if (config != null && DeviceChecks.supportsSpeakerToggle()) {
                notification.notifyEarpieceMode();
                setSpeakerPreference(false);
            }
        }
    }

    private class VolumeStore implements RealVoice.VoiceStateListener {
        @Override
        public void onStateChanged(boolean headset, int volume) {
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            // Headset and normal volumes are stored under separate keys. onQuery returns def until
            // one is saved.
            String setting = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(setting, volume);
            // commit writes synchronously, so the value is on disk before the callback returns.
            editor.commit();
        }

        @Override
        public int onQuery(boolean headset, int def) {
            int volume = def;
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            String setting = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            volume = prefs.getInt(setting, volume);
            return volume;
        }
    }

    private final class LocationServiceListener implements BaseLocationProvider.ServiceStateListener {
        @Override
        public void onServiceStateChanged(boolean enabled) {
            Debugger.i(TAG, "service listener state change: " + enabled);
            // The callback may arrive on another thread. Posting runs the update on the thread
            // that created mainHandler.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLocation();
                    updateCoreServiceStates(true);
                }
            });
        }

        @Override
        public void onUpdate(Object arg) {
            uiController.onLocationServiceConnectionFailed(arg);
        }
    }

    private boolean writeConfigFile(String filename, String data) {
        try {
            // MODE_PRIVATE replaces any existing file. Any exception gives false. The data is also
            // sent to Debugger.s.
            OutputStreamWriter writer = new OutputStreamWriter(openFileOutput(filename, MODE_PRIVATE));
            Debugger.s(TAG, "writeConfig " + filename + "=" + data);
            writer.write(data);
            writer.flush();
            writer.close();
            return true;
        } catch (Exception e) {
            Debugger.e(TAG, "writeConfig failure");
            Debugger.exception(e);
            return false;
        }
    }

    private void backupConfig() {
        String configFileContents = readFileContents(CONFIGJSON_FILENAME);
        if (configFileContents != null) {

            Configuration configuration = jsonParser.getConfigurationParser().parseConfigurationFile(configFileContents);
            // Both tokens are zeroed in the copy, so a configuration restored from this backup
            // starts with zero tokens.
            configuration.userToken = 0;
            configuration.globalToken = 0;

            String configString = jsonParser.getConfigurationParser().asJsonString(configuration);
            if (configString != null) {
                // The backup name ends with config.password, while restoreConfig looks it up by
                // activation code, so a backup is found only when the two strings are equal.
                writeConfigFile("config.json." + config.password, configString);
                return;
            }
        }
        Debugger.e(TAG, "error backing up config file");
    }

    private boolean restoreConfig(String activationCode) {
        Debugger.i(TAG, "Attempt restoreConfig for activationCode");
        String restoredConfigString = readFileContents("config.json." + activationCode);

        if (restoredConfigString != null) {
            Debugger.s(TAG, "RestoreConfigJSON: " + restoredConfigString);
            // config is replaced even when parsing yields null, so a failed restore leaves no
            // configuration loaded.
            config = jsonParser.getConfigurationParser().parseConfigurationFile(restoredConfigString);

            return config != null;
        }

        return false;
    }

    void clearConfiguration() {
        deleteFile(CONFIG_FILENAME);
        if (config != null) {
            if (config.oauthConfig == null) {
                deleteProvisionConfig(false);
                // Must run before config.json is deleted below and before config is nulled, since
                // it reads both. Only configurations without oauthConfig are backed up, and their
                // key file is kept.
                backupConfig();
            }
        }

        deleteFile(CONFIGJSON_FILENAME);

        config = null;
        if (messageManager != null) {
            messageManager.setFilter((String) null);
        }
        quitRecording();
        // Sets bit 4, leaving errorBits nonzero, so the notification shows the error status while
        // failureNotifyState is true.
        updateErrorBits(4, 0);
        failureNotifyState = true;
        updateNotificationMessage();
    }

    void deleteProvisionConfig(boolean deleteKeyFile) {
        Debugger.i(TAG, "deleteProvisionConfig");
        provisionInfo = null;
        deleteFile(PROVISION_FILENAME);
        // The key file survives unless deleteKeyFile is true. clearConfiguration passes false.
        if (deleteKeyFile) {
            deleteFile(KEYFILE_FILENAME);
        }
    }

    protected void clearAppSettings() {
        if (appSettings != null) {
            appSettings.clearStorage();
        }
    }

    String getServerName() {
        if (config != null) {
            String serverName = config.serverName;
            String url = config.serverUrl;

            if (url != null) {
                // Host part between the scheme and the next '/'
                int start = url.indexOf('/', "https://".length());

                if (start > 0) {
                    start += 1;
                    int stop = url.indexOf('/', start);
                    if (stop > 0) {
                        serverName = url.substring(start, stop);
                    }
                }
            }
            return serverName;
        }
        return null;
    }

    private boolean loadOrCreateVoiceKey() {
        if (voicePrivacy != null) {
            Debugger.i(TAG, "load vp key");
            boolean loaded = false;
            try {
                loaded = voicePrivacy.loadKey(openFileInput(KEYFILE_FILENAME));
            } catch (Exception e) {
                Debugger.e(TAG, "Failed to load VP key: " + e.toString());
            }
            if (loaded) {
                return true;
            } else {
                Debugger.i(TAG, "could not read key. try to make new one");
                try {
                    // Any load failure, thrown or returned as false, generates a new key that
                    // overwrites the key file. Returns false without voicePrivacy, or if neither
                    // step succeeds.
                    if (voicePrivacy.generateKey(openFileOutput(KEYFILE_FILENAME, MODE_PRIVATE))) {
                        return true;
                    } else {
                        Debugger.e(TAG, "could not generate and save key");
                    }
                } catch (Exception e) {
                    Debugger.exception(e);
                }
            }
        } else {
            Debugger.i(TAG, "no vp");
        }
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Debugger.i(TAG, "onBind: " + intent);
        return binder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Debugger.i(TAG, "onUnbind: " + intent);
        return true; // Tells android to call onRebind on return
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Debugger.i(TAG, "onStartCommand: Intent: " + (intent != null ? intent.getPackage() + "/" + intent.getAction() : "null"));

        // Runs first on every start, since a service started with startForegroundService must call
        // startForeground within a few seconds.
        createStatusNotification();

        if (coreClient == null) {
            // shutdownCore nulls coreClient, and the system does not call onCreate again for this
            // instance, so a start after shutdown reruns initialisation here.
            onCreate();
        }

        if (locationProvider != null) {
            locationProvider.disconnect();
        }

        if (intent != null && "com.milalia.eptt.android.START_EMERGENCY_CALL".equals(intent.getAction())) {
            Debugger.i(TAG, "onStartCommand: start emergency call: " + getCoreInterface() + ", " + callManager.isEmergencyCallActive());
            // Ignored while an emergency call is already active, so a repeated intent does not
            // start a second one.
            if (getCoreInterface() != null && !callManager.isEmergencyCallActive()) {
                Bundle extras = intent.getExtras();
                if (extras != null && extras.getBoolean("com.milalia.eptt.android.BUFFER_MODE")) {
                    callManager.startAmrEmergencyCall();
                } else {
                    callManager.startEmergencyCall();
                }
            }
        } else if (intent != null && "com.milalia.eptt.android.CANCEL_EMERGENCY_CALL".equals(intent.getAction())) {
            Debugger.i(TAG, "onStartCommand: cancel emergency call: " + getCoreInterface() + ", " + callManager.isEmergencyCallActive());
            if (getCoreInterface() != null) {
                if (callManager.isEmergencyCallActive()) {
                    // The cancel must match how the call was started, so the AMR roles use the AMR
                    // cancel.
                    RealVoice.CallRole role = callManager.getAudioMode();
                    if (role == RealVoice.CallRole.AMR || role == RealVoice.CallRole.AMR_DELIVERED) {
                        callManager.cancelAmrEmergencyCall();
                    } else {
                        callManager.cancelEmergencyCall();
                    }
                }
            }
        } else if (intent != null && "com.milalia.eptt.android.PTT_PRESS".equals(intent.getAction())) {
            Debugger.i(TAG, "onStartCommand: PTT_PRESS");
            if (coreClient != null && coreClient.isReady()) {

                Bundle extras = intent.getExtras();
                // Replays the latest history record. An incoming entry restarts its group, found
                // in list 1 by id, and any other entry is pushed as an outgoing call. If the group
                // is no longer listed, no call is started but PTT is still pressed.
                if (extras != null && extras.getBoolean("com.milalia.eptt.android.RESTART_LAST_CALL")) {
                    TimedCallHistEntry lastCall;
                    if (historyStore != null) {
                        lastCall = historyStore.getLatestRecord();
                    } else {
                        lastCall = null;
                    }
                    if (lastCall != null) {
                        if (lastCall instanceof IncomingCallHistEntry) {
                            IncomingCallHistEntry grpCall = (IncomingCallHistEntry) lastCall;
                            Debugger.i(TAG, "restart last group call to " + grpCall.groupName);
                            List grpList = listStore.getList(1);
                            if (grpList != null) {
                                List.Entry grpEntry = grpList.getEntryById(grpCall.groupId);
                                if (grpEntry != null && grpEntry instanceof GroupList.Entry) {
                                    callManager.startGroupCall((GroupList.Entry) grpEntry, true);
                                }
                            }
                        } else {
                            Debugger.i(TAG, "restart last adhoc call result=" + pushCallHistoryEntry((OutgoingCallHistEntry) lastCall));
                        }

                        // A found record uses the debounced press. With no history a plain press
                        // is sent.
                        pttButtonController.pressPttDebounced(false, false);
                    } else {
                        pttButtonController.pressPtt(false);
                    }
                } else {
                    pttButtonController.pressPtt(false);
                }
            }
        } else if (intent != null && "com.milalia.eptt.android.PTT_RELEASE".equals(intent.getAction())) {
            Debugger.i(TAG, "onStartCommand: PTT_RELEASE");
            if (coreClient != null && coreClient.isReady()) {
                pttButtonController.releasePtt(false);
            }
        }

        // Any start command, with or without an action, restarts a core that exists but is not
        // ready.
        if (coreClient != null && !coreClient.isReady()) {
            startCore();
        }

        if (channelSelector != null && channelSelector instanceof SonimChannelController) {
            ((SonimChannelController) channelSelector).registerCsmListener();
        }

        // START_REDELIVER_INTENT makes Android restart the service after its process is killed and
        // hand back the last intent, so a PTT_PRESS or START_EMERGENCY_CALL can be processed a
        // second time.
        return START_REDELIVER_INTENT;
    }

    public void createStatusNotification() {
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, getUiCallClass()), PendingIntent.FLAG_UPDATE_CURRENT);
        android.support.v4.app.ab.c builder = new android.support.v4.app.ab.c(this, getPackageName() + ".channel.status")
                .a(android.R.drawable.stat_notify_error)
                .a(System.currentTimeMillis())
                .a(intent);
        builder.a(getText(ResourceIds.StringIds.app_name));
        showForegroundNotification(builder.b());
    }

    void setServerError(boolean serverError) {
        if (this.serverError != serverError) {
            this.serverError = serverError;
            Debugger.i(TAG, "setServerError: " + serverError);
            if (!serverError) {
                softwareState = LoginResult.SOFTWARE_VALID;
            }
            updateNotificationMessage();
        }
        // Runs even when the value is unchanged. softwareState returns to SOFTWARE_VALID only when
        // an error clears.
        checkNetworkStatus();
    }

    void updateSessionNotification() {
        if (notification != null) {
            notification.sessionUpdate(getSessionState());
        }
    }

    void updateNotificationMessage() {
        if (notification != null && serviceStates != null) {
            Debugger.i(TAG, "Update Notification: serverError: " + serverError + ", lowerLayerUp: " + network.isLowerLayerUp(false)
                    + ", errorBits: 0x" + Integer.toHexString(errorBits) + ", display: " + failureNotifyState);
            ServiceNotification.Status status = ServiceNotification.Status.NORMAL;
            // Error outranks DND, and DND is not shown while an emergency call is active.
            if (failureNotifyState && (serverError || !network.isLowerLayerUp(false) || errorBits > 0)) {
                Debugger.i(TAG, "set error status icon");
                status = ServiceNotification.Status.ERROR;
            } else if ((getUserDnd() == 1 || getImplicitDnd() == 1) && !callManager.isEmergencyCallActive()) {
                Debugger.i(TAG, "set dnd status icon");
                status = ServiceNotification.Status.DND;
            }
            notification.statusUpdate(status, serviceStates.dutyMode);
        } else {
            Debugger.w(TAG, "Skip updateNotificationMessage: " + notification + ", " + serviceStates);
        }
    }

    void postCoreStatesUpdate() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateLocation();
                updateCoreServiceStates(false);
            }
        });
    }

    public void showForegroundNotification(Notification foregroundNotification) {
        startForeground(1, foregroundNotification);
        // Wake the screen at most once every 12 minutes
        if (config != null && config.featureKeys[0] && Build.VERSION.SDK_INT >= 26
                && System.currentTimeMillis() - lastActivityTime > 720000L) {
            // lastActivityTime starts at 0, so the first call made with config present,
            // featureKeys[0] set and API 26 or later always wakes the screen. 720000 ms is the 12
            // minutes.
            lastActivityTime = System.currentTimeMillis();
            mainScreenTurnOn();
        }
    }

    protected void mainScreenTurnOn() {
        Debugger.i(TAG, "mainScreenTurnOn: " + (wakeLock != null ? Boolean.valueOf(wakeLock.isHeld()) : null));
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "eptt:CoreServiceWakeLock");
        }
        if (wakeLock != null) {
            // Synchronising on the lock keeps the isHeld check and acquire from interleaving with
            // undoMainScreenTurnOn. The check stops a second acquire from stacking.
            synchronized (wakeLock) {
                if (!wakeLock.isHeld()) {
                    // The lock times out by itself after 1000 ms. The 2000 ms timer releases it
                    // only if it is still held. ON_AFTER_RELEASE keeps the screen on a little
                    // after release.
                    wakeLock.acquire(1000L);
                    scheduler.setTimer(new TimerScheduler.TimerCallback() {
                        @Override
                        public void expired() {
                            undoMainScreenTurnOn();
                        }
                    }, 2000L);
                }
            }
        }
    }

    protected void undoMainScreenTurnOn() {
        Debugger.i(TAG, "undoMainScreenTurnOn: " + (wakeLock != null ? Boolean.valueOf(wakeLock.isHeld()) : null));
        if (wakeLock != null) {
            synchronized (wakeLock) {
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        }
    }

    protected void serviceFailureNotify(boolean display) {
        boolean connected = isConnectedToServerCheck();
        Debugger.w(TAG, "serviceFailureNotify: " + display + ", " + connected);
        // The failure display stays on while the server is unreachable, whatever display asks for.
        failureNotifyState = display || !connected;
        updateNotificationMessage();
    }

    protected boolean getFailureNotifyState() {
        Debugger.i(TAG, "getFailureNotifyState: " + failureNotifyState);
        return failureNotifyState;
    }

    protected void updateErrorBits(int setBits, int clearBits) {
        // Clear runs before set, so a bit named in both masks ends up set: 0x5 with set 0x4 and
        // clear 0x5 gives 0x4.
        errorBits &= ~clearBits;
        errorBits |= setBits;
        Debugger.i(TAG, "updateErrorBits: 0x" + Integer.toHexString(errorBits) + ", set 0x" + Integer.toHexString(setBits)
                + ", clear 0x" + Integer.toHexString(clearBits));
    }

    void notifySoftwareUpdate(int version, boolean invalid) {
        // && binds tighter than ||. An invalid version always notifies. A valid one notifies only
        // if it is newer than both the running version and the last one notified. With 10 running
        // and 12 last notified, 12 is ignored and 13 is shown and saved.
        if (invalid || version > getPlatformInfo().softwareVersion && version > getSoftwareUpdateNotifyVersion()) {
            if (invalid) {
                softwareState = LoginResult.SOFTWARE_INVALID;
            } else {
                saveSoftwareUpdateNotifyVersion(version);
            }
            if (notification != null) {
                notification.softwareUpdateNotify(version, invalid);
                updateNotificationMessage();
            }
        }
    }

    void onAuthFailure() {
        quitRecording();
        softwareState = LoginResult.AUTH_FAILURE;
    }

    void onServerBusy() {
        softwareState = LoginResult.SERVER_BUSY;
    }

    @TargetApi(21)
    void notifyMissedCall(final CallHistEntry entry) {
        if (notification != null) {
            scheduler.setTimer(new TimerScheduler.TimerCallback() {
                @Override
                public void expired() {
                    notification.missedCallNotify(entry);
                }
            }, 1000L);
            // The missed-call notification is posted 1000 ms later on the scheduler, while the
            // status icon is refreshed at once.
            updateNotificationMessage();
        }
    }

    protected void cancelNotifications() {
        Debugger.i(TAG, "Cancel Notifications");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Id 1 is the one passed to startForeground. It is cancelled explicitly before the rest.
        notificationManager.cancel(1);
        notificationManager.cancelAll();
    }

    public void setDataActive(boolean dataActive) {
        this.dataActive = dataActive;
    }

    public boolean isDataActive() {
        return dataActive;
    }

    public void setVoiceActive(boolean voiceActive) {
        this.voiceActive = voiceActive;
    }

    public boolean getVoiceActive() {
        return voiceActive;
    }

    protected void setUiState(Object uiState) {
        this.uiState = uiState;
        Debugger.s(TAG, "setUiState: " + uiState);
    }

    protected Object getUiState() {
        return uiState;
    }

    boolean isUiReady() {
        return uiController.allListenersReady();
    }

    protected int getCallPriority() {
        // 2 applies whenever no configuration is loaded.
        return config != null ? config.callPriority.use : 2;
    }

    @SuppressLint("DefaultLocale")
    @TargetApi(26)
    String getDeviceSerial() {
        // Build.getSerial needs READ_PHONE_STATE on API 26 and later. Otherwise Build.SERIAL is
        // read. The result is upper-cased either way.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && PermissionChecker.hasPermission(this, Manifest.permission.READ_PHONE_STATE)
                ? Build.getSerial()
                : Build.SERIAL).toUpperCase();
    }

    String getPhoneNumber() {
        String phoneNumber = null;
        if (PermissionChecker.hasPermission(this, Manifest.permission.READ_PHONE_STATE) && !isEmulator() && telephonyManager != null) {
            phoneNumber = telephonyManager.getLine1Number();
            if (phoneNumber != null && phoneNumber.length() >= 10) {
                // Keeps the last 10 characters, so "+11234567890" becomes "1234567890". Shorter
                // numbers are returned as they are. Null comes back without the permission, on an
                // emulator, or without a TelephonyManager.
                phoneNumber = phoneNumber.substring(phoneNumber.length() - 10, phoneNumber.length());
            }
        }
        return phoneNumber;
    }

    Vector<String> getEmailAddresses() {
        Vector<String> emails = new Vector<String>(0);

        if (!isEmulator()) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
                // Only account names that match the e-mail pattern are kept. On an emulator the
                // vector is empty.
                if (emailPattern.matcher(account.name).matches()) {
                    emails.add(account.name);
                    Debugger.s(TAG, "getEmailAddresses: " + account.name);
                }
            }
        }
        return emails;
    }

    private final boolean isEmulator() {
        return "google_sdk".equals(Build.PRODUCT)
                || "generic".equals(Build.PRODUCT);
    }

    void stopBluetoothButton() {
        if (bleButton != null) {
            bleButton.stop();
        }
    }

    // Maps the connectivity type and mobile subtype to a speed class and a network type
    private void setNetworkType(int connectionType, int connectionSubtype) {
        this.connectionType = connectionType;
        this.connectionSubtype = connectionSubtype;
        // These defaults hold for unknown connection types and mobile subtypes. The speed class
        // runs from 1 for Wi-Fi, through 2 for LTE and WiMAX, then 3 and 4, to 5 for GPRS, CDMA
        // and iDEN. It is passed to realVoice.setSampleRate.
        lastNetworkSpeedType = 6;
        networkType = 0;
        if (this.connectionType == ConnectivityManager.TYPE_WIFI) {
            lastNetworkSpeedType = 1;
            networkType = 1;
        } else if (this.connectionType == ConnectivityManager.TYPE_MOBILE) {
            switch (this.connectionSubtype) {
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    lastNetworkSpeedType = 5;
                    networkType = 15;
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    lastNetworkSpeedType = 4;
                    networkType = 13;
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    lastNetworkSpeedType = 3;
                    networkType = 10;
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    lastNetworkSpeedType = 5;
                    networkType = 14;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    lastNetworkSpeedType = 3;
                    networkType = 8;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    lastNetworkSpeedType = 3;
                    networkType = 9;
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    lastNetworkSpeedType = 4;
                    networkType = 12;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    lastNetworkSpeedType = 3;
                    networkType = 5;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    lastNetworkSpeedType = 3;
                    networkType = 7;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    lastNetworkSpeedType = 3;
                    networkType = 6;
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    lastNetworkSpeedType = 5;
                    networkType = 16;
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    lastNetworkSpeedType = 3;
                    networkType = 3;
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    lastNetworkSpeedType = 2;
                    networkType = 2;
                    break;
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                    lastNetworkSpeedType = 3;
                    networkType = 11;
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                    lastNetworkSpeedType = 3;
                    networkType = 4;
                    break;
                default:
                    break;
            }
        } else if (this.connectionType == ConnectivityManager.TYPE_WIMAX) {
            lastNetworkSpeedType = 2;
            networkType = 17;
        }

        Debugger.w(TAG, "setNetworkType: type: " + networkType + ", lastNetworkSpeedType: " + lastNetworkSpeedType);
        if (realVoice != null) {
            realVoice.setSampleRate(lastNetworkSpeedType);
        }
    }

    synchronized void shutdownCore() {
        // Teardown happens only after a stop was requested, otherwise the network is just
        // rechecked. Resetting stopRequested keeps a later call from tearing down again. The null
        // coreClient makes the next onStartCommand reinitialise.
        if (stopRequested) {
            Debugger.w(TAG, "EPTT core service going away");
            if (locationProvider != null) {
                locationProvider.stopRealTracking();
                locationProvider = null;
            }
            if (audioHandler != null) {
                audioHandler.stop();
                audioHandler = null;
            }
            if (realVoice != null) {
                realVoice.release();
            }
            clearComposeMessageContext();
            stopSelf();
            coreClient = null;
            stopRequested = false;
        } else {
            checkNetworkStatus();
        }
    }
}
