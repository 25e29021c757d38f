package com.milalia.eptt.android.service;

import android.annotation.TargetApi;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.a.b.b_2;
import com.android.internal.telephony.ITelephony;
import com.milalia.eptt.android.common.ActionSource;
import com.milalia.eptt.android.common.CallContacts;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.data.FileStore;
import com.milalia.eptt.android.common.data.TlsSocketFactory;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.talkpod.PowerKeySource;
import com.milalia.eptt.android.service.permission.PermissionChecker;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import com.milalia.eptt.jcommon.lists.ListHelper;
import com.milalia.eptt.jcommon.recording.RealVoiceRecorder;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import java.io.File;
import java.io.FilenameFilter;
import java.lang.reflect.Method;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLSocketFactory;

public class CoreService extends Service {
    public boolean isLocationFeatureEnabled() {
        Configuration config = getConfiguration2();
        if (config == null) {
            return false;
        } else {
            boolean location;
            Debugger.i("SERV", "getFeatureLocationOrMap: " + config.featureKeys[0] + ", " + config.featureKeys[1]);
            // Location counts as enabled when either feature key 0 or 1 is set, but only if
            // isLocationAllowed also returns true. Without a configuration it is always false.
            location = config.featureKeys[0] || config.featureKeys[1];
            return (isLocationAllowed() && location);
        }
    }

    private int networkState;
    private int networkType;
    private int cellularRssi;
    private Configuration config;
    private FileStore fileStore;
    private RealPim pim;
    private ServiceStates serviceStates;
    private CallManager2 callManager;
    private ServiceMonitor serviceMonitor;
    private PowerManager powerManager;
    private int languageIndex;
    private int loadedChannelIndex;
    private TelephonyManager telephonyManager;
    AlarmTimers scheduler;
    SessionController sessionController;
    RealVoice audioController2;
    RealVoicePrivacy voicePrivacy;
    BaseLocationProvider locationProvider;
    UiController uiController;
    PttController pttController2;
    ListStore listStore = new ListStore();
    int retryCount = 0;
    boolean coreActive = false;
    boolean coreStopping = false;
    boolean serviceReady = false;
    private MessageManager messageManager = null;
    private HistoryStore historyStore = null;
    public RecordedCallPlayer recordedCallPlayer = null;
    public RealVoiceRecorder voiceRecorder = null;
    private Handler mainHandler = new Handler();
    private Boolean callLock = new Boolean(false);
    int channelCount = 4;
    boolean autoStart = true;
    private String cachedUserName = null;
    private String cachedServerName = null;
    private int currentChannel = 1;
    boolean pendingRestart = false;
    int ringerState = 1;
    private boolean statesInitialized = false;

    // Formats one permission and its grant state for the diagnostics report.
    private String permissionDescription(final String mPermission) {
        return "\n " + mPermission + ": " + PermissionChecker.getPermissionStatus(this, mPermission);
    }

    private String buildPermissionReport() {
        return permissionDescription("android.permission.GET_ACCOUNTS") +
                permissionDescription("android.permission.READ_CONTACTS") +
                permissionDescription("android.permission.WRITE_CONTACTS") +
                permissionDescription("android.permission.ACCESS_FINE_LOCATION") +
                permissionDescription("android.permission.RECORD_AUDIO") +
                permissionDescription("android.permission.READ_PHONE_STATE") +
                permissionDescription("android.permission.CALL_PHONE") +
                permissionDescription("android.permission.WRITE_EXTERNAL_STORAGE");
    }

    public void requestPermissions(final String[] mRequiredPermissions, final int mPermissionsRequestCode) {
        final String[] mMissingPermissions;
        Class mCallClass = callManager != null ? callManager.getCurrentCallClass() : null;
        // Whether messaging and location are enabled is passed in, so the set of permissions
        // reported missing depends on those features.
        mMissingPermissions = PermissionChecker.getMissingPermissions(this, mRequiredPermissions,
                isFeatureMessagingEnabled(), isLocationFeatureEnabled());

        Debugger.i("SERV", "requestPermission: "
                + (mMissingPermissions != null ? mMissingPermissions.length : null)
                + ", " + isFeatureMessagingEnabled() + ", " + isLocationFeatureEnabled() + ", " + mCallClass);

        // The permission activity opens only when something is missing and a call activity class
        // is known. It receives the full required list and request code, not only the missing
        // ones.
        if (mMissingPermissions.length > 0 && mCallClass != null) {
            startActivity(new Intent(this, mCallClass).setFlags(268435460)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("com.milalia.eptt.android.REQUEST_PERMISSION", true)
                    .putExtra("com.milalia.eptt.android.EXTRA_PERMISSIONS", mRequiredPermissions)
                    .putExtra("com.milalia.eptt.android.EXTRA_PERMISSIONS_REQUEST_CODE", mPermissionsRequestCode));
        }
    }


    public void killApp() {
        Class mCallClass = callManager != null ? callManager.getCurrentCallClass() : null;
        Debugger.e("SERV", "killMe: " + mCallClass);
        // Nothing is shown when there is no current call activity class. The fatal flag goes to
        // that activity in the intent extra.
        if (mCallClass != null) {
            startActivity(new Intent(this, mCallClass)
                    .setFlags(268435460)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("com.milalia.eptt.android.FATAL", true));
        }
    }



    private void initServiceStates() {
        final Configuration config = getConfiguration2();
        // init dnd, silent & location
        serviceStates.dnd = 0;
        serviceStates.silent = 0;
        serviceStates.location = 0;
        serviceStates.dutyMode = 0;
        if (getActivationCode() != null) {
            ServiceStatesStore.loadStates(this, getActivationCode(), serviceStates);
        } else {
            serviceStates.dnd = 0;
        }
        Debugger.i("SERV", "initServiceStates: getServiceStates: " +
                serviceStates.dnd + ", " +
                serviceStates.silent + ", " +
                serviceStates.location + ", " +
                serviceStates.dutyMode + ", " + config);
        // Load previous dnd, silent & location
        ServiceStatesStore.loadAndMigrate(this, serviceStates);
        if (getActivationCode() != null) {
            ServiceStatesStore.saveStates(this, getActivationCode(), serviceStates);
        }
        Debugger.i("SERV", "initServiceStates: getPrevServiceStates: " +
                serviceStates.dnd + ", " +
                serviceStates.silent + ", " +
                serviceStates.location + ", " +
                serviceStates.dutyMode + ", " + config);
        // update dnd & silent mode
        applyDndMode();
        // The silent state follows the implicit DND value only when feature key 18 is set.
        // Otherwise, or with no configuration, it is forced to 0.
        serviceStates.silent = config != null &&
                config.featureKeys[18] ? getImplicitDnd() : 0;
        if (getActivationCode() != null) {
            ServiceStatesStore.saveStates(this, getActivationCode(), serviceStates);
        }
        Debugger.i("SERV", "initServiceStates: " +
                serviceStates.dnd + ", " +
                serviceStates.silent + ", " +
                serviceStates.location + ", " +
                serviceStates.dutyMode + ", " + config);
    }

    private boolean isGpsSupported() {
        return DeviceChecks.isAlpsN50();
    }
    private void setLocationModule(boolean enable) {
        // The broadcast is sent only when the DeviceChecks model check passes. On uses keycode 1
        // with Mode 0, and off uses keycode 2 with no mode.
        if (DeviceChecks.isAlpsN50()) {
            Intent mEnableGPS = new Intent("android.intent.action.gpswitch");

            if (enable) {
                Debugger.i("SERV", "Turning Location module on");
                mEnableGPS.putExtra("keycode", 1);
                mEnableGPS.putExtra("Mode", 0);
                sendBroadcast(mEnableGPS);
            } else {
                Debugger.i("SERV", "Turning Location module off");
                mEnableGPS.putExtra("keycode", 2);
                sendBroadcast(mEnableGPS);
            }
        }
    }
    private boolean initRecording() {
        int storageHours = config != null ? config.featureKeyInts[6] : -1;
        boolean recordingEnabled = config != null ? config.featureKeys[13] : false;
        String activationCode = getActivationCode();
        Debugger.i("SERV", "initRecording: " + storageHours + ", " + recordingEnabled + ", " + activationCode);
        // A recorder is created only when all three hold: a positive storage-hour value, the
        // recording feature key set, and an activation code. Without a configuration, storageHours
        // is -1 and recording stays off.
        if (storageHours > 0 && recordingEnabled && activationCode != null) {
            File recordDir = getRecordingDir(activationCode);
            voiceRecorder = new RealVoiceRecorder(recordDir);
            voiceRecorder.setStorageHours(config.featureKeyInts[6]);
            recordedCallPlayer = new RecordedCallPlayer(recordDir, audioController2, voicePrivacy);
            if (storageHours > 0) {
                scheduleRecordingCleanup(storageHours);
            }
            return true;
        }
        return false;
    }



    private File getRecordingDir(String activationCode) {
        return getDir(activationCode + "-recording", MODE_PRIVATE);
    }
    private void quitRecording() {
        String activationCode = getActivationCode();
        Debugger.w("SERV", "quitRecording: " + activationCode);
        if (scheduler != null) {
            // The expiry timer is cancelled before the recorder and player are cleared. After
            // this, no hourly cleanup can run against the removed recorder.
            scheduler.cancelTimer(expiryListener);
        }
        if (activationCode != null) {
            deleteAllTalkBursts();
        }
        voiceRecorder = null;
        recordedCallPlayer = null;
    }

    RecordedCallPlayer getCallPlayer() {
        return recordedCallPlayer;
    }

    public TimedCallHistEntry getCallById(long id) {
        return historyStore != null ? historyStore.getRecord(id) : null;
    }

    /*
     * Delete only voice burst for a specified call.
     */
    void deleteTalkBursts(TimedCallHistEntry callHist) {
        File[] files = listTalkBurstFiles(callHist);
        if (files != null) {
            Debugger.i("SERV", "deleteTalkBurstsForCall: count=" + files.length + ", " + callHist);
            // A SecurityException on one file is logged and the loop continues, so the remaining
            // bursts are still attempted.
            for (File file : files) {
                try {
                    file.delete();
                } catch (SecurityException e) {
                    Debugger.w("SERV", "Fail deleteTalkBurstsForCall: " + file.getName() + ", " + e);
                }
            }
        }
    }

    /*
     * listFiles for one call.
     */
    private File[] listTalkBurstFiles(TimedCallHistEntry callHist) {
        String uuid = callHist != null && callHist.voiceRecorderUuid != null ? callHist.voiceRecorderUuid.toString() : null;
        final String uuidFinal = uuid;

        File recDir = getRecordingDir(getActivationCode());
        // Returns null when the entry or its UUID is null or there is no directory. listFiles also
        // yields null if the directory cannot be read. Callers must handle null.
        return (recDir != null && uuid != null) ? recDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // Burst files for a call are found by a file-name prefix equal to the call's
                // recorder UUID string.
                return filename.startsWith(uuidFinal);
            }
        }) : null;
    }

    private void deleteAllTalkBursts() {
        File recDir = getRecordingDir(getActivationCode());
        File[] files = recDir != null ? recDir.listFiles() : null;
        Debugger.w("SERV", "deleteAllTalkBursts: " + (files != null ? files.length : null));
        if (files != null) {
            for (File file : files) {
                try {
                    file.delete();
                } catch (SecurityException e) {
                    Debugger.w("SERV", "Fail deleteAllTalkBursts: " + file.getName() + ", " + e);
                }
            }
        }
    }

    private void scheduleRecordingCleanup(int recordingStorageHours) {
        // Schedule an alarm to check for expired recordings
        if (scheduler != null) scheduler.cancelTimer(expiryListener);
        if (getNotifyController() == null || recordedCallPlayer == null || recordingStorageHours < 0) return;
        TimedCallHistEntry[] historyArray = getNotifyController().getAllRecords();
        // Hours become milliseconds in long arithmetic because 60L widens the product. For
        // example, 24 hours gives 24 * 3,600,000 = 86,400,000 ms. In int arithmetic, anything
        // above about 596 hours would overflow.
        final long expiryTimeStamp = System.currentTimeMillis() - recordingStorageHours * 60L * 60 * 1000; // 1000 for milliseconds
        if (historyArray != null) {
            for (TimedCallHistEntry rec : historyArray) {
                // Entry timestamps are in seconds, so they are scaled to milliseconds before being
                // compared with the cutoff. Only entries strictly older than the cutoff lose their
                // recorded bursts.
                if (rec != null && rec.timestamp * 1000L < expiryTimeStamp) {
                    deleteTalkBursts(rec);
                }
            }
        }
        checkRecordingStorage();
        // Re-arms for one hour (3,600,000 ms). Each run therefore schedules the next, and at most
        // one expiry timer is pending.
        if (scheduler != null) scheduler.setTimer(expiryListener, 60*60*1000L);
    }

    private ExpirableTask expiryListener = new ExpirableTask() {
        @Override
        public void expired() {
            // Expiry is posted to the main handler so that cleanup, file deletion and timer
            // re-arming run on the main thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Storage hours are read from the current configuration on every run, so a
                    // changed value takes effect at the next hourly pass. A missing configuration
                    // passes -1, which makes the cleanup return without rescheduling.
                    scheduleRecordingCleanup(config != null ? config.featureKeyInts[6] : -1);
                }
            });
        }
    };


    private boolean pushCallHistoryEntry(OutgoingCallHistEntry entry) {
        if (entry != null && config != null &&
                listStore != null && callManager != null) {
            final ContactList.Entry[] entries =
                    CallContacts.getParticipantContacts(entry, config, listStore.getList(0));
            // Call targets are tried in order: contacts resolved from list 0, then the first
            // participant who is not the local user, then an originator who is not the local user.
            // The method returns false when no such target exists or a dependency is null.
            if (entries != null) {
                callManager.startContactCall(entries);
               return true;
            } else if (entry.participants != null && entry.participants.size() != 0) {
                if (entry.participants != null) {
                    for (CallHistEntry.Participant p : entry.participants) {
                        if (ListHelper.isSameUser(p, config.userId, config.username)) {
                            continue;
                        }
                        callManager.startCallTo(0, p.userId, p.username);
                        return true;
                    }
                }
            } else if (entry.originator != null && !ListHelper.isSameUser(entry.originator.userId, entry.originator.username, config.userId, config.username)) {
                callManager.startCallTo(0, entry.originator.userId, entry.originator.username);
                return true;
            }
        }
        return false;
    }

    public void checkRecordingStorage() {
        if (voiceRecorder != null) {
            voiceRecorder.checkStorage(true);
        }
    }

    private boolean endCsCall() {
        try {
            if (!DeviceChecks.isSonimRuggedPhone()) {
                Class c = Class.forName(telephonyManager.getClass().getName());
                Method m = c.getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                // getITelephony is reached by reflection on the runtime TelephonyManager class.
                // Any failure on either path is logged and reported as false.
                return ((ITelephony) m.invoke(telephonyManager)).endCall();
            } else {
                b_2 core = b_2.a(this);
                return ((com.a.b.b.c) core.a(5)).a();
            }
        } catch (Exception e) {
            Debugger.e("SERV", "Fail: endCsCall: " + DeviceChecks.isSonimRuggedPhone() + ", " + e);
        }
        return false;
    }

    void purgeOldMessages() {
        Debugger.i("SERV", "purgeOldMessages: mm=" + messageManager + ", allowed=" + coreActive +
                ", firstRx=" + coreStopping +
                ", purgeTime=" + (config != null ? config.featureKeyInts[4] : null));
        // Purging requires messageManager, both the coreActive and coreStopping flags, and a
        // positive featureKeyInts[4]. That value is passed as a long.
        if (messageManager != null && coreActive && coreStopping &&
                config != null && config.featureKeyInts[4] > 0) {
            messageManager.purgeOldMessages((long) config.featureKeyInts[4]);
        }
    }

    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {
        @Override
        public void emergencyActionFired() {
            callManager.onEmergencyActionFired();
        }
    }

    private class EmergencyButtonHandler implements  GenericPttButton.EmergencyListener {
        @Override
        public void emergencyButtonPress() {
            callManager.onEmergencyButtonPress();
        }

        @Override
        public void emergencyButtonRelease() {
            callManager.cancelEmergencyTimer();
        }
    };

    private class OtherEventHandler implements GenericPttButton.OtherEventListener {
        @Override
        public void otherEventFired(int otherPttEventType) {
            Debugger.i("SERV", "otherEventFired=" + otherPttEventType);

            if (otherPttEventType == 0) {
                Debugger.i("SERV", "end all calls");
                callManager.endAllCalls(2);
            } else if (otherPttEventType == 1) {
                // Event 1 toggles a 500 ms timer. A second event 1 before it expires cancels the
                // timer and restores gain, or finishes audio when the core state is 0. Otherwise
                // the expiry ends any active calls.
                if (getAlarmScheduler().hasTimer(timeoutListener)) {

                    getAlarmScheduler().cancelTimer(timeoutListener);

                    if (getCoreState() != 0) {
                        audioController2.setGain(currentChannel, -1);
                    } else {
                        audioController2.finish();
                    }

                } else {
                    getAlarmScheduler().setTimer(timeoutListener, 500L);
                }
            } else if (otherPttEventType == 3) {
                languageSwitchEnabled = true;
                if (DeviceChecks.isAlpsN50()) {
                    audioController2.flush();
                }
            } else if (otherPttEventType == 2) {
                languageSwitchEnabled = false;
                if (DeviceChecks.isAlpsN50() && languageIndex != loadedChannelIndex) {
                    synchronized (callLock) {
                        Debugger.e("SERV", "otherEventFired: loadChannelSounds");
                        callLock = true;
                        audioController2.playClip(supportedLanguages[languageIndex]);
                        setLanguage(supportedLanguages[currentChannel]);
                        callLock = false;
                    }
                    loadedChannelIndex = languageIndex;
                    audioController2.flush();
                    Debugger.e("SERV", "otherEventFired: playCurrentChannel: " + currentChannel);
                }
            } else if (otherPttEventType == 4 && getCoreState() == 0) {
                audioController2.finish();
            }
        }

        private ExpirableTask timeoutListener = new ExpirableTask() {
            @Override
            public void expired() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callManager.hasActiveCalls()) {
                            callManager.endAllCalls(2);
                        }
                    }
                });
            }
        };
    }

    private class SpeakerModeListener implements ActionSource.ActionListener {
        @Override
        public void onAccepted() {
            // The speaker or earpiece choice is notified and stored only when a configuration
            // exists and the device supports speaker mode.
            if (config != null && DeviceChecks.hasSpeakerModeSupport()) {
                notification.notifySpeakerMode();
                setSpeakerPreference(true);
            }
        }
        @Override
        public void onRejected() {
            if (config != null && DeviceChecks.hasSpeakerModeSupport()) {
                notification.notifyEarpieceMode();
                setSpeakerPreference(false);
            }
        }
    }

    private class RingerModeListener implements RingerModeObserver.Listener {
        @Override
        public void onRingerModeChanged(int ringerMode) {
            Debugger.i("SERV", "ringerModeChange: " + ringerMode + ", inCall=" + callManager.hasActiveCalls());
            // Ringer changes that arrive during an active call are dropped, not deferred, so
            // implicit DND is updated only by changes made outside calls.
            if (!callManager.hasActiveCalls()) {
                updateImplicitDnd(ringerMode);
            }
        }
    }

    private class VolumeStore implements RealVoice.VoiceStateListener {
        @Override
        public void onStateChanged(boolean headset, int vol) {
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            // Headset and normal in-call volumes are kept under separate keys. onQuery falls back
            // to the current volume when nothing has been saved yet.
            String prefName = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(prefName, vol);
            // commit writes synchronously, so the saved volume is on disk before this callback
            // returns.
            editor.commit();
        }
    
        @Override
        public int onQuery(boolean headset, int currentVol) {
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            String prefName = headset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            return prefs.getInt(prefName, currentVol);
        }
    }

    private class AudioFocusListener implements HeadsetButtonHandler.ButtonListener {
        @Override
        public void onPress() {
            // Headset button press and release map directly to PTT press and release.
            pttController2.pressPtt(false);
        }

        @Override
        public void onRelease() {
            pttController2.releasePtt(false);
        }
    }

    private final class RealNetworkObserver implements RealNetwork.Observer {
        private boolean lowerLayerUp = true;

        @Override
        public void error(RealNetwork.Error err) {
            Debugger.e("SERV", "Network error: " + err);
        }

        @Override
        public int getNetworkType() {
            return networkType;
        }

        public void setLowerLayerUp(boolean up) {
            lowerLayerUp = up;
        }

        @Override
        public boolean isLowerLayerUp(boolean query) {
            // Only a query refreshes the cached state from the active network. With no active
            // network the link counts as down. A missing ConnectivityManager reports up without
            // changing the cached value.
            if (query) {
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                if (cm != null) {
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();
                    if (netInfo != null) {
                        Debugger.s("SERV", "active network: " + netInfo.toString());
                        lowerLayerUp = netInfo.isConnected();
                    } else {
                        Debugger.w("SERV", "no active network");
                        lowerLayerUp = false;
                    }
                } else {
                    Debugger.e("SERV", "Could not get ConnectivityManager");
                    return true;
                }
            }
            return lowerLayerUp;
        }

        @Override
        public int getSignalStrength() {
            if (networkType == ConnectivityManager.TYPE_WIFI) {
                try {
                    WifiManager wifiMgr = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if (wifiMgr != null) {
                        WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                        if (wifiInfo != null) {
                            int dBm = wifiInfo.getRssi();
                            Debugger.i("SERV", "Got WiFi RSSI=" + dBm);
                            return dBm;
                        }
                    }
                } catch (Exception e) {
                    Debugger.i("SERV", "Exception getting WiFi RSSI: " + e.toString());
                }
                // A failed or unavailable Wi-Fi lookup reports 0. Non-Wi-Fi networks return the
                // last stored cellular RSSI without querying.
                return 0;
            } else {
                Debugger.i("SERV", "Got Cellular RSSI, type=" + networkType + ", rssi=" + cellularRssi);
                return cellularRssi;
            }
        }

        @Override
        public Object acquireWakeLock() {
            // The partial wake lock is acquired without a timeout. Each returned lock must be
            // passed back to releaseWakeLock, or the CPU stays awake.
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:RealNetworkWakeLock");
            wakeLock.acquire();
            Debugger.i("SERV", "Acquire wakeLock " + wakeLock);
            return wakeLock;
        }

        @Override
        public void releaseWakeLock(Object wakeLock) {
            if (wakeLock != null) {
                PowerManager.WakeLock lock = (PowerManager.WakeLock)wakeLock;
                // Release happens only while the lock is held, so releasing an already released
                // lock is a no-op instead of the runtime error WakeLock.release throws.
                if (lock.isHeld()) {
                    Debugger.i("SERV", "Release wakeLock " + wakeLock);
                    lock.release();
                }
            }
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public SSLSocketFactory getSSLSocketFactory() {
            // A custom TLS factory is built only below API 21. From API 21 on, and when
            // construction fails, this returns null.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    return new TlsSocketFactory();
                } catch (KeyManagementException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        public int getInitialResendTimeoutBoost() {
            return 1000;
        }
    }

    private final class ServiceStateListener implements BaseLocationProvider.ServiceStateListener {
        @Override
        public void onServiceStateChanged(final boolean allowed) {
            Debugger.i("SERV", "service listener state change: " + allowed);
            // The state change is posted to the main handler so that location and service-state
            // updates run on the main thread. onUpdate, by contrast, forwards on the caller's
            // thread.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLocation();
                    updateCoreServiceStates(true);
                }
            });
        }

        @Override
        public void onUpdate(final Object update) {
            uiController.onUpdate(update);
        }
    };

    private class TalkpodListener implements PowerKeySource.PowerKeyListener {
        @Override
        public void onPowerOn() {
            // The network is queried fresh instead of using the cached state, and the core starts
            // only if it is not already running.
            if (network.isLowerLayerUp(true) && !isCoreRunning()) {
                // Only start the core once the network is up.
                Debugger.w("SERV", "Try to startCore from talkpod power on");
                startCoreWithActivationCode(getActivationCode());
            } else {
                Debugger.w("SERV", "Don't to startCore from talkpod power on");
            }
        }

        @Override
        public void onPowerOff() {
            Debugger.i("SERV", "Off action received");
            destroyCore(false);
        }
    }
    
    private String[] supportedLanguages = new String[] {"en", "es"};
    private boolean languageSwitchEnabled = false;

}
