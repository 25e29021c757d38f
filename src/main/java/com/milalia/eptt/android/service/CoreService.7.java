package com.milalia.eptt.android.service;
import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import com.milalia.eptt.android.common.AbstractGenericPttReceiver;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.PttDevice;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.ActionListener;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Android service that owns the core Session, the list cache, the call manager and the PTT and
 * audio controllers, and keeps its preferences in the "eschat-prefs" file.
 */
public class CoreService extends Service {
    private static final String TAG = "SERV";
    private static final String ESCHAT_PREFS = "eschat-prefs";
    private static final String PREF_LAST_INCALL_VOLUME_HEADSET = "lastInCallHeadsetVolume";
    private static final String PREF_LAST_INCALL_VOLUME_NORMAL = "lastInCallNormalVolume";
    private static final String PREF_ACTIVATION_CODE = "activationCode";

    private Configuration config;
    RealVoicePrivacy voicePrivacy;
    private RealJsonParser jsonParser;
    private CallManager callManager;
    private NetworkBroadcastReceiver broadcastReceiver;
    private Object lockObject;
    private AppInfo appInfo;
    private ComposeHelper composeHelper;

    private CoreServiceBinder binder = new CoreServiceBinder(this);

    Session coreClient = null;
    ListCache listStore = new ListCache();

    int dndMode = 0;
    boolean coreActive = false;

    private Set<AbstractGenericPttReceiver> adminButtonReceivers;

    private HistoryStore historyStore = null;

    public RecordedCallPlayer recordedCallPlayer = null;

    private int busyBonkCount = 0;
    private PowerManager.WakeLock busyBonkWakeLock = null;

    private Boolean callLock = new Boolean(false);

    private int lastVolume = -1;

    boolean enabled = true;

    private RealNetworkObserver networkObserver;

    private int gsmCallState = TelephonyManager.CALL_STATE_IDLE;
    private int firstPairedValue;
    private int secondPairedValue;

    AudioServiceHandler audioServiceHandler;
    RealVoice audioController2;
    PttStateMachine pttController2;
    private boolean bluetoothAudioConnected;
    private PowerManager powerManager;

    private TelephonyManager telephonyManager;

    private Intent composeIntent;
    private Bundle bundle;
    private boolean composeFlag = false;

    private PttDevice audioHandler;

    private boolean channelSelected = false;
    private boolean endedByVoiceCall;

    private LoginResult softwareState = LoginResult.SOFTWARE_VALID;

    private String debugContextFirst = null;
    private String debugContextSecond = null;

    private boolean configUpdatePending;

    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {

        @Override
        public void emergencyActionFired() {
            callManager.onEmergencyActionFired();
        }
    }

    /**
     * Press starts the emergency handling and release cancels its timer, so letting go before the
     * timer fires stops the emergency.
     */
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

        /**
         * The same debounce setting is passed to both press and release, so the pair stay
         * consistent.
         */
        public PttButtonHandler(boolean debounce) {
            this.debounce = debounce;
        }
        @Override
        public void buttonPress() {
            // A press is ignored whenever the call state is not 0. Release is not gated, so a
            // release still reaches the controller.
            if (getCurrentCallState() != 0) {
                return;
            }

            // On the N50 with no groups the busy tone plays, but the press still goes on to the
            // controller.
            if (com.milalia.eptt.android.common.device.DeviceChecks.isAlpsN50() && ! (getGroupCount() > 0)) {
                // For N50, warn with a tone
                playBusyBonkIfReady();
            }

            // The key-press notification is given only when the core state is not 0.
            if (getCoreState() != 0) {
                notification.pttKeyPressed();
            }

            pttController2.pressPtt(debounce);
        }

        @Override
        public void buttonRelease() {
            pttController2.releasePtt(debounce);
        }
    }

    /**
     * Only acts when a configuration is loaded and the device allows switching speaker mode;
     * otherwise the stored preference stays as it was.
     */
    private class SpeakerModeListener implements ActionListener {

        @Override
        public void onAccepted() {
            if (config != null) {
                if (com.milalia.eptt.android.common.device.DeviceChecks.supportsSpeakerModeChange()) {
                    notification.notifySpeakerMode();
                    setSpeakerPreference(true);
                }
            }

        }

        @Override
        public void onRejected() {
            if (config != null) {
                if (com.milalia.eptt.android.common.device.DeviceChecks.supportsSpeakerModeChange()) {
                    notification.notifyEarpieceMode();
                    setSpeakerPreference(false);
                }
            }

        }
    }

    /**
     * Keeps one last in-call volume for headset and one for normal audio, under separate keys.
     * commit() writes before returning.
     */
    private class VolumeStore implements RealVoice.VoiceStateListener {
        @Override
        public void onStateChanged(boolean headsetVal, int v) {
            SharedPreferences settings = getSharedPreferences(ESCHAT_PREFS, MODE_PRIVATE);
            String headsetPrefName = headsetVal ? PREF_LAST_INCALL_VOLUME_HEADSET : PREF_LAST_INCALL_VOLUME_NORMAL;
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt(headsetPrefName, v);
            editor.commit();
        }
        @Override
        public int onQuery(boolean headsetVal, int defaultVal) {
            SharedPreferences settings = getSharedPreferences(ESCHAT_PREFS, MODE_PRIVATE);
            String headsetPrefName = headsetVal ? PREF_LAST_INCALL_VOLUME_HEADSET : PREF_LAST_INCALL_VOLUME_NORMAL;
            return settings.getInt(headsetPrefName, defaultVal);
        }
    }

    /**
     * Headset button presses always go to the controller without debounce.
     */
    private class AudioFocusListener implements HeadsetButtonHandler.ButtonListener {

        @Override
        public void onPress() {
            pttController2.pressPtt(false);
        }

        @Override
        public void onRelease() {
            pttController2.releasePtt(false);

        }

    }

    BaseLocationProvider connectionManager;

    CoreObserver uiController;

    // connect to Android's location service and notify CoreObserver of state
    private final class ServiceStateListener implements BaseLocationProvider.ServiceStateListener {

        @Override
        public void onServiceStateChanged(final boolean connected) {
            Debugger.i("SERV", "service listener state change: " + connected);

            // Posted to mainHandler so the location and service-state updates run on the main
            // thread. The connected flag is only logged.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLocation();
                    updateCoreServiceStates(true);
                }
            });
        }

        @Override
        public void onUpdate(Object state) {
            uiController.onLocationServiceConnectionFailed(state);
        }

    }

    // Builds out core state into a string of human-readable data for
    // diagnostics/support purposes.
    String buildStatusReport() {
        Configuration conf = getConfiguration2();
        ServiceStates serviceStates = getServiceStates();
        String applicationName = appInfo != null ? appInfo.getApplicationName() : "EPTT";

        String status = "";
        String[][] coreMainStatus = null;
        if (getCoreInterface() != null) {
            coreMainStatus = getCoreInterface().getStatusTable();
        }
        // The filter is shown in uppercase hex, so a filter of 31 prints "0x1F".
        status += "Log filter 0x" + Integer.toHexString(Debugger.getFilter()).toUpperCase(Locale.getDefault());
        status += "\n" + applicationName + " Android v" + getVersionName();
        status += "\n" + buildDiagnosticsString();
        status += "\nSDK Version:  " + getSdkVersion();
        status += "\nCore Version: " + getCoreVersion();
        status += "\n\n" + applicationName + " Configuration:";
        if (conf != null) {
            status += "\nUsername: " + conf.username;
            status += "\nFirst Name: " + conf.firstname;
            status += "\nLast Name: " + conf.lastname;
            status += "\nEnterprise Server: " + getEnterpriseServer();
            status += "\nserverName: " + conf.serverName;
            status += "\nserverPort: " + conf.serverPort;
            status += "\nserverUrl: " + conf.serverUrl;
            status += "\nlistUrl: " + conf.listUrl;
            status += "\nconfigUrl: " + conf.configUrl;
            status += "\nuserToken: " + conf.userToken;
            status += "\nglobalToken: " + conf.globalToken;
            status += "\ncertificate: " + conf.certificate;
            status += "\ncertbundle: " + conf.certBundle;
        } else {
            status += "null";
        }
        status += "\ncallPriority: " + ((conf != null && conf.callPriority != null) ? conf.callPriority : "null");
        if (conf != null) {
            // These loops use fixed counts of 22 and 7, so featureKeys and featureKeyInts must
            // hold at least that many entries or the report throws.
            for (int i = 0; i < 22; i++) {
                status += "\n" + FeatureKey.getName(i) + ": " + conf.featureKeys[i];
            }
            for (int i = 0; i < 7; i++) {
                status += "\n" + FeatureKeyInt.getName(i) + ": " + conf.featureKeyInts[i];
            }
        }
        status += "\n\n" + applicationName + " Service States:";
        status += "\nUser DnD Mode: " + serviceStates.dnd;
        status += "\nSilent Mode: " + serviceStates.silent;
        status += "\nDuty Mode: " + serviceStates.dutyMode;
        status += "\nLocation State: " + serviceStates.location;
        if (connectionManager != null) {
            status += "\nLocation Service Providers: ";
            // Each provider is followed by ", ", so the list ends with a trailing separator.
            java.util.List<String> result = connectionManager.getProviders();
            if (result != null) {
                Iterator<String> iter = result.iterator();
                while (iter.hasNext()) {
                    status += iter.next() + ", ";
                }
            } else {
                status += "None";
            }
        }
        status += "\n\n" + applicationName + " Client meta-data:";
        status += "\nrxNewMessageTone: " + getMetaDataString("rxNewMessageTone");
        status += "\nfloorDenyTone: " + getMetaDataString("floorDenyTone");
        status +=  "\nprovisionActivity: " + (getMetaDataString("provisionActivity"));

        String phoneNumber = getPhoneNumber();
        if (phoneNumber != null) {
            status += ("\n\nDetectedPhoneNumber: " + phoneNumber);
        }

        Vector<String> emails = getEmailAddresses();
        String email = null;
        // Only the first detected address is reported, and nothing is printed when the vector is
        // empty.
        if (emails.size() > 0) {
            email = emails.elementAt(0);
        }
        if (email != null) {
            status += ("\n\nDetectedEmails: " + email);
        }

        DisplayMetrics dm = null;
        if (getResources() != null) {
            dm = getResources().getDisplayMetrics();
        }
        // Stays at -1 when resources or display metrics are unavailable.
        int density = -1;
        if (dm != null) {
            density = dm.densityDpi;
        }

        status += "\n\nPlatform Build:";
        status += "\nMANUFACTURER: " + Build.MANUFACTURER;
        status += "\nMODEL: " + Build.MODEL;
        status += "\nBRAND: " + Build.BRAND;
        status += "\nDEVICE: " + Build.DEVICE;
        status += "\nHARDWARE: " + Build.HARDWARE;
        status += "\nFINGERPRINT: " + Build.FINGERPRINT;
        status += "\nID: " + Build.ID;
        status += "\nTAGS: " + Build.TAGS;
        status += "\nProduct: " + Build.PRODUCT;
        status += "\nBoard: " + Build.BOARD;

        status += "\nBOOTLOADER: " + Build.BOOTLOADER;

        status += "\nCPU_ABI: " + Build.CPU_ABI;
        status += "\nCPU_ABI2: " + Build.CPU_ABI2;

        status += "\nDISPLAY: " + Build.DISPLAY;
        status += "\nHOST: " + Build.HOST;
        status += "\nRADIO: " + Build.RADIO;
        status += "\nTIME: " + Build.TIME;
        status += "\nTYPE: " + Build.TYPE;
        status += "\nUSER: " + Build.USER;
        status += "\nRadio version: " + Build.getRadioVersion();
        status += "\ndensityDpi: " + density;
        status += "\nSERIAL: " + getDeviceSerial();

        status += "\n\nPlatform Android Version:";
        status += "\nRelease: " + Build.VERSION.RELEASE;
        status += "\nCodename: " + Build.VERSION.CODENAME;
        status += "\nIncremental: " + Build.VERSION.INCREMENTAL;
        status += "\nSDK: " + Build.VERSION.SDK;
        status += "\nAPI Level: " + Build.VERSION.SDK_INT;

        status += buildSectionStatus(applicationName, "CoreMain", coreMainStatus);
        status += buildSectionStatus(applicationName, "CoreService", binder.getStatusTable());

        // Set only in the recorded-call section below, and only when a notify controller and a
        // player both exist.
        TimedCallHistEntry[] timedCallHistEntries = null;
        if (uiController != null) {
            status += buildSectionStatus(applicationName, "Call Stats", callManager.getCallStats());
        }

        if (audioController2 != null) {
            String[][] audioServiceRoster = audioController2.getRoster();
            status += buildSectionStatus(applicationName, "Voice", audioServiceRoster);
        }


        InetAddress address = broadcastReceiver.findLocalAddress();
        if (address != null)
            status += "\n\nESChat Network status information:\n" + "Local IP: " + address.toString();


        if (isEmergencyDeviceActive()) {
            status += "\n\nChannel Selection:"
                + "\ncurrentSelectedChannel: " + getGroupIndex()
                + "\ncurrentGroupName: " + getGroupName()
                + "\nchannelCount: " + getGroupCount()
                + "\nlanguage: " + getSupportedLanguage();
        }

        if (getNotifyController() != null && recordedCallPlayer != null) {
            timedCallHistEntries = getNotifyController().getAllRecords();
            status += "\n\nRecorded Call Player:"
                    + "\nCall count: " + (timedCallHistEntries != null ? timedCallHistEntries.length : 0);
            if (timedCallHistEntries != null && timedCallHistEntries.length > 0) {
                for (TimedCallHistEntry c : timedCallHistEntries) {
                    if (c != null) {
                        // The timestamp is in seconds and Date wants milliseconds, so
                        // 1,700,000,000 becomes 1,700,000,000,000. The L suffix keeps the product
                        // in long, since that result would overflow int.
                        status += "\nCall id=" + c.voiceRecorderUuid
                                + ", date=" + new Date(c.timestamp * 1000L)
                                + ", dur= " + c.duration + " sec"
                                + ", type=" + c.getType()
                                + ", end=" + CallEndReason.getName(c.endReason)
                                + ", missed=" + c.missed
                                + ", mo=" + c.mobileOriginated
                                + ", orig=" + (c.originator != null ? c.originator.username : null) + "(" + (c.originator != null ? c.originator.userId : null) + ")"
                                + ", parts=";
                        if (c.participants != null) {
                            for (CallHistEntry.Participant p : c.participants) {
                                if (p != null) {
                                    status += p.username + "(" + p.userId + "), ";
                                }
                            }
                        }
                        java.util.List<RecordedTalkBurst> recordedTalkBursts = recordedCallPlayer.getRecordedTalkBursts(c);
                        if (recordedTalkBursts != null) {
                            for (RecordedTalkBurst recordedTalkBurst : recordedTalkBursts) {
                                if (recordedTalkBurst != null) {
                                    status += "\n" + recordedTalkBurst.getFilename();
                                }
                            }
                        }
                    }
                }
            }
        }

        return status;
    }

    /**
     * Each non-null row is read as [label, value], so a row needs at least two columns. Null rows
     * are skipped. A null value prints the label after an extra blank line, so {"Calls", null}
     * gives "\n\nCalls: ", which works as a sub-heading.
     */
    private String buildSectionStatus(String applicationName, String sectionName, String[][] status) {
        String output = "";
        if (status != null) {
            int size = status.length;
            output += "\n\n" + applicationName + " " + sectionName + " status information:";
            for (int i = 0; i < size; i++) {
                if (status[i] != null) {
                    String str = "\n" + status[i][0];
                    // rows without a value are set off by a blank line
                    String blank = status[i][1] == null ? "\n" : "";
                    str += ": " + (status[i][1] == null ? "" : status[i][1]);
                    output += blank + str;
                }
            }
        } else {
            output += "\n\nNo " + applicationName + " " + sectionName + " status information available.";
        }

        return output;
    }

    /**
     * Returns "versionName (Build versionCode)", for example "X (Build 42)". Returns "Unknown"
     * when the package lookup fails.
     */
    String getVersionName() {
        String versionName = "Unknown";

        try {
            ComponentName comp = new ComponentName(this, CoreService.class);
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            versionName = pinfo.versionName + " (Build " + pinfo.versionCode + ")";
        } catch (PackageManager.NameNotFoundException e) {
            Debugger.w(TAG, "Fail getVersionName: " + e.toString());
            e.printStackTrace();
        }

        return versionName;
    }

    /**
     * Returns -1 when the package lookup fails.
     */
    int getBuildNumber() {
        int buildNumber = -1;

        try {
            ComponentName comp = new ComponentName(this, CoreService.class);
            PackageInfo pinfo = getPackageManager().getPackageInfo(comp.getPackageName(), 0);
            buildNumber = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Debugger.w(TAG, "Fail getBuildNumber: " + e.toString());
        }

        return buildNumber;
    }

    String getCoreVersion() {
        return coreClient.getVersion();
    }

    /**
     * Always "2.7.1.1350".
     */
    String getSdkVersion() {
        return String.format("2.7.1.%s", Integer.toString(1350));
    }

    /**
     * Read-and-clear, so a second call returns false until the flag is set again.
     */
    boolean consumeFlag() {
        boolean ret = endedByVoiceCall;
        endedByVoiceCall = false;
        return ret;
    }

    /**
     * True only while a support-email thread is between acquiring and releasing its wake lock.
     */
    boolean isEmailSupportActive() {
        return configUpdatePending;
    }

    /** email support - threaded */
    void sendEmailSupport(final String message, final boolean fullEmailSupport) {
        new Thread(new Runnable() { @Override @SuppressLint("Wakelock") public void run() {
            if (coreClient != null) {
                configUpdatePending = true;
                PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:EmailSupportWakeLock");
                wl.acquire();
                Debugger.i(TAG, "Acquire wakeLock " + wl);

                byte[] data = fullEmailSupport ? buildDebugZip(message) : buildMinimalDebugZip(message);
                if (isCoreRunning()) {
                    // The provisioning URL is passed only when there is no configuration yet;
                    // otherwise the target is null.
                    coreClient.sendData((getConfiguration2() == null)?
                            getMetaDataString("provisionUrl") : null, data);
                }
                else
                    Debugger.w(TAG, "emailSupport: Skip: " + coreClient);
                Debugger.i(TAG, "Release wakeLock " + wl);
                wl.release();
                configUpdatePending = false;
                if (uiController != null) {
                    uiController.onEmailSupportCompleted();
                }
            } else {
                Debugger.e(TAG, "Fail emailSupport: " + fullEmailSupport + ", message: " + message);
            }
        }}).start();
    }

    /**
     * Adds one app-private file as an entry with the same name. A missing file, a null stream or a
     * bad argument is logged and adds no entry. closeEntry is reached only when the copy finishes
     * without an exception.
     */
    private void addFileToZip(ZipOutputStream out, String filename) {
        if (out == null || filename == null || filename.length() <= 0) {
            Debugger.w(TAG, "Skip addFileToZipfile: invalid: " + out + ", " + filename);
            return;
        }
        Debugger.i(TAG, "add " + filename + " to debug.zip");

        InputStream inp;
        try {
            inp = openFileInput(filename);
        } catch (FileNotFoundException e) {
            Debugger.w(TAG, "Skip addFileToZipfile: not found: " + filename + ": " + e);
            inp = null;
        } catch (Throwable e) {
            Debugger.w(TAG, "Skip addFileToZipfile: invalid: " + out + ", " + filename);
            return;
        }

        if (inp == null) {
            Debugger.w(TAG, "Skip addFileToZipfile: invalid: " + out + ", " + filename);
            return;
        }

        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inp));
            ZipEntry zipEntry = new ZipEntry(filename);
            out.putNextEntry(zipEntry);
            String line = null;
            while((line = reader.readLine()) != null) {
                out.write(line.getBytes());
            }

            inp.close();
            out.closeEntry();
        } catch (Exception e) {
            Debugger.e(TAG, "Fail addFileToZipfile: add: " + filename + ": " + e);
        }

        // The reader is closed here, outside the try, so it is closed even when the copy fails.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                Debugger.w(TAG, "Fail addFileToZipfile: close: " + filename + ": " + e);
                e.printStackTrace();
            }
        }
    }

    /**
     * config must be non-null. Group entries are stored as type 1 with their group name, contacts
     * as type 0 with their username. Either change is written to config.json at once. Any other
     * entry type leaves the config unchanged.
     */
    void setDefaultCallee(List.Entry newDefault) {
        Debugger.i(TAG, "Set defaultCallee to " + newDefault.getFullyQualifiedName());
        if (newDefault instanceof GroupList.Entry) {
            config.defaultCalleeType.use = 1;
            config.defaultCalleeId.use = newDefault.id;
            config.defaultCallee.use = ((GroupList.Entry)newDefault).name;
            writeConfigFile("config.json", jsonParser.getConfigurationParser().asJsonString(config));
        } else if (newDefault instanceof ContactList.Entry) {
            config.defaultCalleeType.use = 0;
            config.defaultCalleeId.use = newDefault.id;
            config.defaultCallee.use = ((ContactList.Entry)newDefault).username;
            writeConfigFile("config.json", jsonParser.getConfigurationParser().asJsonString(config));
        }
    }

    /**
     * Returns null when there is no config or the stored id is 0 or less. Type 1 is looked up by
     * gid in list 1; any other type is looked up by id in list 0. Returns null when the list is
     * not cached or has no matching entry.
     */
    List.Entry getDefaultCallee() {
        if (config == null || config.defaultCalleeId.use <= 0) return null;
        List.Entry defaultCallee = null;
        if (config.defaultCalleeType.use == 1) {
            GroupList grpList = (GroupList) listStore.getList(1);
            if (grpList != null) {
                defaultCallee = grpList.getEntryByGid(config.defaultCalleeId.use);
            }
        } else {
            ContactList contactList = (ContactList)listStore.getList(0);
            if (contactList != null) {
                defaultCallee = contactList.getEntryById(config.defaultCalleeId.use);
            }
        }

        return defaultCallee;
    }

    /**
     * Codes are stored uppercased in the default locale, so "ab12" is saved as "AB12". A null code
     * removes the key instead of storing null.
     */
    protected void setActivationCode(String code) {
        Debugger.i(TAG, "setActivationCode");
        SharedPreferences prefs = getSharedPreferences(ESCHAT_PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        String upper = code == null ? null : code.toUpperCase(Locale.getDefault());
        if (code == null) {
            editor.remove(PREF_ACTIVATION_CODE);
        } else {
            editor.putString(PREF_ACTIVATION_CODE, upper);
        }
        editor.commit();
    }

    String getActivationCode() {
        SharedPreferences prefs = getSharedPreferences(ESCHAT_PREFS, MODE_PRIVATE);
        return prefs.getString(PREF_ACTIVATION_CODE, null);
    }

    void setDebugContext(String first, String second) {
        // Sets the debug filter to 31 before the context is recorded.
        Debugger.setFilter(31);
        this.debugContextFirst = first;
        this.debugContextSecond = second;
    }
    String getDebugContextFirst() {
        return debugContextFirst;
    }
    String getDebugContextSecond() {
        return debugContextSecond;
    }

    void enableCoreOption(String orNull) {
        coreClient.setUserId(orNull);
    }

    void disableCoreOption(String orNull) {
        coreClient.setServerAddress(orNull);
    }

    void clearComposeMessageContext() {
        Debugger.i(TAG, "clearComposeMessageContext");
        composeIntent = null;
        bundle = null;
    }

    /**
     * The bundle is always copied. The intent is built only when a compose helper exists; without
     * one, resume does nothing.
     */
    void storeComposeMessageContext(Bundle b) {
        Debugger.i(TAG, "storeComposeMessageContext: " + b + ", " + composeHelper);
        if (composeHelper != null) {
            composeIntent = composeHelper.getComposeMessageIntent(b);
        }
        bundle = new Bundle(b);
    }

    /**
     * One-shot: after the activity starts, both the intent and the bundle are cleared, so a second
     * resume does nothing.
     */
    void resumeComposeMessageContext() {
        Debugger.i(TAG, "resumeComposeMessageContext: " + composeIntent);
        if (composeIntent != null) {
            startActivity(composeIntent, bundle);
            composeIntent = null;
            bundle = null;
        }
    }

}
