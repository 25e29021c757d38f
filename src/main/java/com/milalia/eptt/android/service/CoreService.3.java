package com.milalia.eptt.android.service;

import android.app.Service;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import com.milalia.eptt.android.common.AbstractGenericPttReceiver;
import com.milalia.eptt.android.common.ActionSource;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.audio.playback.ScoConfig;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.data.FileStore;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.talkpod.PowerKeySource;
import com.milalia.eptt.android.gps.location.GoogleLocationProvider;
import com.milalia.eptt.android.location.RealLocation;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.timer.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

/**
 * Android service that owns the active Configuration, provisioning info and service states. It
 * persists the first two as config.json and provision.json, and small values in the "eschat-prefs"
 * shared preferences.
 */
public class CoreService extends Service {

    private Configuration config;
    private Configuration.ProvisionInfo provisionInfo;
    private FileStore appSettings;
    private RealPim pim;
    /** Provides parsing & serialization for the Configuration class */
    private RealJsonParser jsonParser;
    private PlatformInfo platformInfo;
    private ServiceStates serviceStates;
    private CallManager2 callManager;
    private NetworkChangeListener callStateHelper;
    private AppInfoProvider appInfo;
    private boolean configDirty = false;
    private boolean provisionDirty = false;

    private CoreServiceBinder binder = new CoreServiceBinder(this);

    Session coreClient = null;
    CoreObserver uiController;

    ListCache listStore = new ListCache();

    BaseLocationProvider connectionManager;
    int dndMode = 0;
    private int locationMode = 1;
    private int handoverMode;
    private int lastSessionState;

    boolean featureMessagingSeen = false;
    boolean coreActive = false;
    boolean handoverPending = false;
    boolean appActive = false;

    private MessageCacheManager messageManager = null;
    private ListRequestDispatcher callManager2 = null;
    private ServiceEventRelay dndController = null;
    private HistoryStore historyStore = null;

    private Handler mainHandler = new Handler();
    AlarmTimers scheduler;

    private int busyBonkCount = 0;
    private int lastVolume = -1;

    boolean autoStartEnabled = true;

    private int gsmCallState = 0;

    RealVoice audioController2;
    private int lastDutyMode;
    RealVoicePrivacy voicePrivacy;

    private String[] supportedLanguages = new String[] { "en", "es" };

    boolean callActive = false;

    int channelMode = 1;

    private boolean configReset = false;
    private boolean dndActive = false;

    private TimerScheduler.TimerCallback busyBonkTimer;
    private boolean wakeLockHeld;
    private PowerManager.WakeLock wakeLock;

    private long lastActivityTime;
    private Set<AbstractGenericPttReceiver> adminButtonReceivers;
    private TelephonyManager telephonyManager;

    /** On expiry, schedules the recording cleanup on the main handler. */
    private ExpiryListener recordingCleanupTimer = new ExpiryListener() {
        @Override
        public void expired() {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    scheduleRecordingCleanup(config != null ? config.featureKeyInts[6] : -1);
                }
            });
        }
    };

    /**
     * Derives serviceStates.dutyMode, serviceStates.location and locationMode from the stored
     * states and feature keys 10 and 9. Without an activation code nothing is loaded and both
     * states start at 1. With no config both keys count as off, so every value ends up 1.
     */
    private void initDutyAndLocation() {
        boolean locationAllowed = false;
        boolean allowDuty = false;
        int userSelectedLocation = 0;
        String ac = getActivationCode();
        if (ac != null) {
            ServiceStatesStore.loadStates(this, getActivationCode(), serviceStates);
        }
        else {
            serviceStates.dutyMode = 1;
            serviceStates.location = 1;
        }
        Configuration config = getConfiguration2();
        if (config != null) {
            allowDuty = config.featureKeys[10];
            locationAllowed = config.featureKeys[9];
        }
        if (!allowDuty) {
            serviceStates.dutyMode = 1;
        }
        // Location is forced to 1 when location is not allowed, or when duty is allowed and
        // dutyMode is 1.
        if (!locationAllowed
                || allowDuty && serviceStates.dutyMode == 1) {
            serviceStates.location = 1;
        }

        // When duty is allowed, locationMode follows dutyMode, not the stored location. For
        // example dutyMode 2 gives locationMode 0, and dutyMode 1 gives 1.
        if (allowDuty) {
            userSelectedLocation = serviceStates.dutyMode != 1 ? 0 : 1;
        } else if (locationAllowed) {
            userSelectedLocation = serviceStates.location;
        } else {
            userSelectedLocation = 1;
        }
        locationMode = userSelectedLocation;
        Debugger.i("SERV", "Init DutyMode=" + serviceStates.dutyMode
                + ", Location=" + serviceStates.location
                + ", userLocation=" + locationMode);
    }

    protected int getDutyMode() {
        return serviceStates.dutyMode;
    }

    /**
     * locationMode changes at once, but the location refresh and the state push run later on the
     * main thread.
     */
    protected void setUserLocationMode(int location) {
        locationMode = location;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateLocation();
                updateCoreServiceStates(true);
            }
        });
    }

    protected int getUserLocationMode() {
        return locationMode;
    }

    private void saveNewConfigBuildNumber(int newbn) {
        SharedPreferences.Editor eh = getSharedPreferences("eschat-prefs",
                MODE_PRIVATE).edit();
        eh.putInt("newConfigBuildNumber", newbn);
        eh.commit();
    }

    /**
     * @return the stored config build number, or -1 if none was saved.
     */
    private int getNewConfigBuildNumber() {
        SharedPreferences prefs = getSharedPreferences("eschat-prefs",
                MODE_PRIVATE);
        return prefs.getInt("newConfigBuildNumber", -1);
    }

    private void setLanguage(String langCode) {
        SharedPreferences.Editor eh = getSharedPreferences("eschat-prefs", MODE_PRIVATE)
                .edit();
        eh.putString("language", langCode);
        eh.commit();
    }

    private String getLanguage2() {
        String language = "en";
        SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
        prefs.edit().commit();
        return prefs.getString("language", language);
    }

    private int getConfigBuildNumber() {
        SharedPreferences prefs = getSharedPreferences("eschat-prefs",
                MODE_PRIVATE);
        return prefs.getInt("configBuildNumber", -1);
    }

    private void logAction(String versionName) {
        SharedPreferences.Editor eh = getSharedPreferences("eschat-prefs", MODE_PRIVATE)
                .edit();
        eh.putString("newConfigBuildVersion", versionName);
        eh.commit();
    }

    private String getNewConfigBuildVersion() {
        SharedPreferences prefs = getSharedPreferences("eschat-prefs",
                MODE_PRIVATE);
        // Null until saveConfig or checkConfigVersion has stored a version string;
        // checkConfigVersion compares against this value.
        String ver = prefs.getString("newConfigBuildVersion", null);
        return ver;
    }

    private void saveSoftwareUpdateNotifyVersion(int updateVersion) {
        SharedPreferences.Editor eh = getSharedPreferences("eschat-prefs", MODE_PRIVATE)
                .edit();
        eh.putInt("softwareUpdateNotifyVersion", updateVersion);
        eh.commit();
    }

    int getSoftwareUpdateNotifyVersion() {
        SharedPreferences prefs = getSharedPreferences("eschat-prefs",
                MODE_PRIVATE);
        return prefs.getInt("softwareUpdateNotifyVersion", 0);
    }

    /**
     * A non-idle platform call state always wins. Only when the platform reports idle is the
     * locally tracked gsmCallState returned.
     */
    int getCurrentCallState() {
        int state = telephonyManager.getCallState();
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            state = gsmCallState;
        }
        return state;
    }

    /**
     * Flag 0 applies feature key 7 to messaging, flag 1 enables location handling, and flag 2
     * marks the app active and starts callManager.
     */
    void onFeatureSupported(int featureFlag) {
        Debugger.i("SERV", "featureSupported: " + featureFlag);
        if (featureFlag == 0) {
            Configuration config = getConfiguration2();
            boolean fkMessaging = config != null && config.featureKeys[7];
            // Set even when messaging is off, so isFeatureMessagingEnabled needs both this and
            // coreActive.
            featureMessagingSeen = true;
            if (coreActive != fkMessaging) {
                coreActive = fkMessaging;
            }
            // always init messaging if possible
            initMessageManager();
            // messaging disabled: reset caches
            if (!coreActive && messageManager != null) {
                Debugger.i("SERV", "featureSupported: messaging disabled: reset");
                messageManager.resetCaches();
                messageManager = null;
            }
        } else if (featureFlag == 1) {
            // Guards against posting more than one location refresh. Nothing here sets it back to
            // false.
            if (!handoverPending) {
                handoverPending = true;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateLocation(); // location could be supported
                    }
                });
            }
        } else if (featureFlag == 2) {
            appActive = true;
            callManager.start();
        }
    }

    /**
     * Created at most once, and only with a list manager and feature key 3 or 4 set.
     */
    void initCallManager() {
        if (coreClient != null && coreClient.getListManager() != null && callManager2 == null
                && config != null
                && (config.featureKeys[3] || config.featureKeys[4])) {
            callManager2 = new ListRequestDispatcher(this);
        }
    }

    void initDataManager() {
        if (coreClient != null && coreClient.getContactManager() != null && dndController == null
                && config != null && config.featureKeys[1]) {
            dndController = new ServiceEventRelay(this);
        }
    }

    /**
     * A manager is created only while coreActive is true. startMessageManager runs whenever the
     * client has a message service, even if messageManager is still null.
     */
    void initMessageManager() {
        if (coreClient != null && coreClient.getMessageService() != null) {
            if (coreActive && messageManager == null) {
                messageManager = new MessageCacheManager(this, scheduler);
                messageManager.setFilter(config.username);
            }
            startMessageManager();
        }
        Debugger.i("SERV", "createMessageManager: " + messageManager);
    }

    void setPendingAudioRoute(int route) {
        // Stored in lastVolume, which is -1 until a route is set.
        lastVolume = route;
    }

    int getPendingAudioRoute() {
        return lastVolume;
    }

    boolean isFeatureMessagingEnabled() {
        Debugger.i("SERV", "getFeatureMessaging: " + featureMessagingSeen + ", " + coreActive);
        return featureMessagingSeen && coreActive;
    }

    boolean isLocationFeatureEnabled() {
        Debugger.i("SERV", "getFeatureLocation: " + handoverPending);
        return handoverPending;
    }

    /**
     * Recomputes dnd, silent and location, saves them for the activation code, and pushes them to
     * the core when something changed. The diff argument forces a push; a location change forces
     * one too.
     */
    void updateCoreServiceStates(boolean diff) {
        Debugger.i("SERV", "updateCoreServiceStates: " + diff + ", " + serviceStates);
        if (serviceStates == null) {
            return;
        }
        boolean emergencyCallActive = callManager.isEmergencyCallActive();
        // Ignore user DND selection if in an emergency call
        serviceStates.dnd = !emergencyCallActive ? getUserDnd() : 0;
        /*
         * Silent mode is enabled only if the config enables it
         * and when there is no emergency call active
         */
        serviceStates.silent = getConfiguration2() != null && getConfiguration2().featureKeys[18] && !emergencyCallActive ? getImplicitDnd() : 0;
        Debugger.w("SERV", "updateCoreServiceStates: dnd=" + serviceStates.dnd
                + ", silent=" + serviceStates.silent + ", emergencyCallActive=" + emergencyCallActive);

        // With Play services installed only the Google provider's availability counts; otherwise
        // RealLocation decides.
        boolean providerOn = GoogleLocationProvider.isPlayServicesInstalled(this)
                ? GoogleLocationProvider.isAvailable(this) : RealLocation.isAvailable(this);

        Debugger.i("SERV", "location provider state: " + serviceStates.location);
        if (providerOn) {
            if (serviceStates.location != locationMode) {
                diff = true;
            }
            Debugger.w("SERV", "location provider on: " + diff);
            serviceStates.location = locationMode;
        } else {
            if (serviceStates.location != 0) {
                diff = true;
            }
            Debugger.w("SERV", "location provider off: " + diff);
            serviceStates.location = 0;
        }

        // States are persisted only when there is an activation code to key them by.
        boolean usernameValid = getActivationCode() != null;
        if (usernameValid) {
            ServiceStatesStore.saveStates(this, getActivationCode(), serviceStates);
        }

        updateNotification();

        if (diff && coreClient != null) {
            int state = coreClient.getServiceState();
            // only send the update while registered
            if (state != 14 && state != 0 && state != 1) {
                coreClient.start();
            } else {
                Debugger.i("SERV", "Not doing updateServiceStates since unregistered, ss=" + SessionState.getName(state));
            }

            // The location handler is attached only with feature key 0 set, and either both keys
            // 10 and 9 off or a nonzero locationMode.
            if (config != null
                    && ((!config.featureKeys[10] && !config.featureKeys[9]) || locationMode != 0)
                    && config.featureKeys[0]) {
                Debugger.i("SERV", "updateCoreServiceStates: registerLocation");
                coreClient.setContactHandler(connectionManager);
            }
        }

        else {
            if (uiController != null) {
                uiController.onReady();
            }
        }
    }

    /**
     * Provider callbacks can arrive on another thread. The state change is posted to the main
     * handler so it runs in the same order as the other updates there.
     */
    private final class ServiceStateListener implements BaseLocationProvider.ServiceStateListener {

        @Override
        public void onServiceStateChanged(boolean providerOn) {
            Debugger.i("SERV", "service listener state change: " + providerOn);

            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLocation();
                    updateCoreServiceStates(true);
                }
            });
        }

        @Override
        public void onUpdate(Object event) {
            uiController.onLocationServiceConnectionFailed(event);
        }
    }

    /**
     * Merges an incoming config into the current one, applies device overrides, configures audio,
     * and then refreshes service states and the notification. With writeNow false the write is
     * deferred until saveConfigIfDirty.
     */
    void applyConfiguration(Configuration fromConfig, boolean writeNow) {
        boolean createdConfig = false;

        if (fromConfig != null && fromConfig.featureKeys[21]) {
            Debugger.w("SERV", "Got FK_SEND_DEBUG_LOG. Doing email support");
            // Cleared on the incoming config before it is merged, so the debug mail is sent once
            // per delivery and the key is not carried into the saved config.
            fromConfig.featureKeys[21] = false;

            String devId = getDeviceIdentifier();
            if (devId == null) {
                devId = "UNKNOWN";
            }
            String phoneNumber = getPhoneNumber();
            if (phoneNumber == null) {
                phoneNumber = "UNKNOWN";
            }
            String emailSubject = (appInfo != null ? appInfo.getDebugSubject()
                    : "Unknown Android Debug: ")
                    + (config != null ? (config.username + "@" + devId)
                    : "Unconfigured: Phone Number: " + phoneNumber);
            String statusReport = buildStatusReport();
            StringBuilder sb = new StringBuilder();
            String productName = appInfo != null ? appInfo.getApplicationName() : "Unknown";
            sb.append("Subject: ").append(emailSubject).append("\n").append("productName: ")
                    .append(productName).append("\nMessage: Auto-generated by FK_SEND_DEBUG_LOG\n")
                    .append(statusReport);

            sendEmailSupport(sb.toString(), true);

        }

        // Loads the config stored for this activation code first. A new default Configuration is
        // made only if none exists, and createdConfig marks that case.
        if (config == null) {
            String ac = getActivationCode();
            if (ac != null) {
                restoreConfig(ac);
            }
            if (config == null) {
                Debugger.i("SERV", "Never used this activation code before. Create new config");
                // create an empty configuration using Java config defaults
                config = new Configuration();
                createdConfig = true;
            } else {
                Debugger.i("SERV", "Starting with restored config");
                saveProvisionConfigIfDirty();
            }
        }

        applyDisplayNameSetting(fromConfig);

        config.copyWithVersionCompare(fromConfig);

        // Applied after the merge on every call, so server values never replace these device
        // settings.
        if (DeviceChecks.needsSpecialKeyHandling()) {
            config.allowedScreenOrientations.use = 1;
            config.lockSplitScreenSlider.use = true;
        }
        // Defaults applied only to a newly created config
        if (createdConfig && DeviceChecks.needsLegacyPttHandling()) {
            config.pttToggle.use = false;
            config.disableSoftPtt.use = true;
            config.wholeScreenAsPtt.use = false;
        }

        if (DeviceChecks.isRuggearRg310()) {
            config.featureKeys[1] = false;
        }

        if (DeviceChecks.isGalmerioE4710() && config.callPriority.use == 0) {
            Debugger.i("SERV", "Override call priority none on Dura XE");
            config.callPriority.use = 3;
        }

        String defaultCallee = fromConfig.defaultCallee.use;
        // A callee containing ":" with a defaultCalleeId version of 0 is upgraded.
        if (defaultCallee != null
                && defaultCallee.contains(":")
                && fromConfig.defaultCalleeId.version == 0) {
            upgradeDefaultCallee();
        }
        saveSettings();

        if (audioController2 != null) {
            ScoConfig userTunableConfig = null;
            // Tunables parsed from the config take priority. If they are absent or do not parse,
            // micSource from the default preferences is used, with 0 when unset.
            if (config.platformUserTunables != null) {
                userTunableConfig = ScoConfig.parse(config.platformUserTunables);
            }
            if (userTunableConfig == null) {
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                ScoConfig micSource = new ScoConfig();
                micSource.value = settings.getInt("micSource", 0);
                userTunableConfig = micSource;
                Debugger.i("SERV", "Create user tunables from settings, micSource="+micSource.value);
            }
            audioController2.configure(config, userTunableConfig);
            audioController2.startCall();
        }
        if (writeNow) {
            saveConfig();
        } else {
            configDirty = true;
        }

        // States are initialized before updateCoreServiceStates(true) pushes them.
        initServiceStates();
        updateCoreServiceStates(true);
        applyConfiguration();

        updateErrorBits(0, 4);
        updateNotification();
        printConfig();
    }

    void saveConfigIfDirty() {
        Debugger.i("SERV", "saveConfigIfDirty=" + configDirty);
        if (configDirty) {
            saveConfig();
        }
    }

    void saveConfig() {
        Debugger.i("SERV", "saveConfig");
        String dataString = jsonParser.getConfigurationParser().asJsonString(config);
        boolean success = writeConfigFile("config.json", dataString);
        // On a failed write configDirty is left as it was, so a later saveConfigIfDirty tries
        // again. On success the build number and version that checkConfigVersion compares against
        // are recorded.
        if (success) {
            saveNewConfigBuildNumber(1250);
            logAction(VersionUtils.appendVersionSegment("2.7.1", 1250));
            configDirty = false;
        }
    }

    boolean isEventBusReady() {
        return uiController.isReady();
    }

    void applyProvisionInfo(Configuration.ProvisionInfo info, boolean writeNow) {
        // override any existing debug level
        Debugger.setFilter(31);
        // Replaces any previous provision info. Without writeNow it reaches disk only through
        // saveProvisionConfigIfDirty.
        provisionInfo = info;
        if (writeNow) {
            saveProvisionConfig();
        } else {
            provisionDirty = true;
        }
    }

    void saveProvisionConfigIfDirty() {
        Debugger.i("SERV", "saveProvisionConfigIfDirty=" + provisionDirty);
        if (provisionDirty) {
            saveProvisionConfig();
        }
    }

    private void saveProvisionConfig() {
        Debugger.i("SERV", "saveProvisionConfig");
        String dataString = jsonParser.getConfigurationParser().asJsonString(provisionInfo);
        boolean success = writeConfigFile("provision.json", dataString);
        if (success) {
            provisionDirty = false;
        }
    }

    /**
     * Loads config.json lazily. The setup below runs only on the first successful load and may
     * reset the core through checkConfigVersion. Returns null while no config file exists.
     */
    public Configuration getConfiguration2() {
        if (config == null) {
            loadConfig();
            if (config != null) {
                applyDisplayNameSetting(config);

                checkConfigVersion();

                // Mirror a few screen settings into the default preferences
                SharedPreferences settings = PreferenceManager
                        .getDefaultSharedPreferences(this);
                SharedPreferences.Editor settingsEditor = settings.edit();

                settingsEditor.putInt("screen.allowedScreenOrientations",
                        config != null ? config.allowedScreenOrientations.use
                                : 1);
                settingsEditor.putBoolean("screen.lockSplit",
                        config != null ? config.lockSplitScreenSlider.use : true);

                settingsEditor.commit();

                // Dump config to logcat
                printConfig();

                updateErrorBits(0, 4);
                updateNotification();
            }
        }
        return config;
    }

    /** Forces a config update and, if needed, a core reset when the stored config version differs. */
    private void checkConfigVersion() {
        int oldBuild = getConfigBuildNumber();
        String oldVersion = getNewConfigBuildVersion();

        String currVersion = VersionUtils.appendVersionSegment(
                "2.7.1", 1250);
        if (VersionUtils.compareVersions(oldVersion, currVersion) != 0) {
            Debugger.w("SERV", "Version number mismatch. Force config update. " + oldVersion
                    + " != " + currVersion);
            config.userToken = 0;
            config.globalToken = 0;
            String appId = getPackageName();

            // Configs stored before 2.5.0 build 1016 get the default callee upgrade.
            if (VersionUtils.compareVersions(oldVersion,
                    VersionUtils.appendVersionSegment("2.5.0", 1016)) < 0) {
                String defaultCallee = config.defaultCallee.use;
                if (defaultCallee != null && defaultCallee.contains(":")) {
                    upgradeDefaultCallee();
                }
            }
            
            // getConfigBuildNumber returns -1 when nothing was stored, so a missing value also
            // takes this branch.
            if (appId.equals("com.milalia.eptt.android")
                    && oldBuild < 604) {
                Debugger.w("SERV", "doConfigVersionChangeCheck: v19 reset: " + oldBuild);
                // The current build and version are stored before resetCore, so the next load
                // finds a match and does not reset again.
                saveNewConfigBuildNumber(1250);
                logAction(currVersion);
                resetCore(false);
            } else if (config != null && provisionInfo == null) {
                Debugger.w("SERV", "doConfigVersionChangeCheck: v20 reset re-act: "
                        + getActivationCode());

                saveNewConfigBuildNumber(1250);
                logAction(currVersion);
                resetCore(false);
                configReset = true;
            }
        }
    }

    Configuration.ProvisionInfo getProvisionInfo() {
        if (provisionInfo == null) {
            loadProvisionInfo();
        }
        return provisionInfo;
    }

    /**
     * Any failure, including a missing file, leaves provisionInfo null and is logged as an error.
     * readLine drops line breaks, so the JSON is joined into one line.
     */
    private void loadProvisionInfo() {
        String json;

        provisionInfo = null;
        try {
            InputStream configInputStream = openFileInput("provision.json");
            if (configInputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(
                        configInputStream);
                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String contents = "";
                while ((contents = bufferedReader.readLine()) != null) {
                    sb.append(contents);
                }
                configInputStream.close();
                json = sb.toString();

                // Parse the file into a ProvisionInfo object
                Debugger.s("SERV", "ProvisionConfigJSON: " + json);

                provisionInfo = jsonParser.getConfigurationParser()
                        .parseProvisionConfigFile(json);
            }
        } catch (Exception e) {
            Debugger.e("SERV", "error reading provision config file: " + e.toString());
            provisionInfo = null;
        }
    }

    /**
     * Returns null when the file is missing (logged at info level) or cannot be read.
     */
    private String readFileContents(String fileName) {
        String returnStr = null;
        try {
            InputStream configInputStream = openFileInput(fileName);
            if (configInputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(
                        configInputStream);
                BufferedReader bufferedReader = new BufferedReader(
                        inputStreamReader);
                StringBuilder sb = new StringBuilder();
                String contents = "";
                while ((contents = bufferedReader.readLine()) != null) {
                    sb.append(contents);
                }
                configInputStream.close();
                returnStr = sb.toString();
            }
        } catch (Exception e) {
            if (e instanceof FileNotFoundException) {
                /* Use I-level to log this since not an error */
                Debugger.i("SERV", "config file does not exist: " + fileName);
            }
            else {
                Debugger.e("SERV", "error reading config file: " + e.toString());
            }
        }
        return returnStr;
    }

    /**
     * config becomes null when config.json is missing or unreadable, and getConfiguration2 then
     * returns null.
     */
    private void loadConfig() {
        String json;

        json = readFileContents("config.json");
        if (json != null) {
            // Parse the file into a Configuration object
            Debugger.s("SERV", "ConfigJSON: " + json);
            config = jsonParser.getConfigurationParser().parseConfigurationFile(json);
        } else {
            config = null;
        }
    }

    private void printConfig() {
        Debugger.i("SERV", "printConfig (ConfigBuildNumber: " + getNewConfigBuildNumber() + ")");
        if (config != null) {
            Debugger.s("SERV", "username: " + config.username);
            Debugger.s("SERV", "userToken: " + config.userToken);
            Debugger.s("SERV", "serverName: " + config.serverName);
            Debugger.s("SERV", "serverPort: " + config.serverPort);
            Debugger.s("SERV", "serverUrl: " + config.serverUrl);
            Debugger.s("SERV", "listUrl: " + config.listUrl);
            Debugger.s("SERV", "configUrl: " + config.configUrl);
            Debugger.s("SERV", "globalToken: " + config.globalToken);
            Debugger.s("SERV", "callPriority: "
                    + (config.callPriority != null ? (Object) config.callPriority : "null"));
            // The bounds 22 and 7 must not exceed the featureKeys and featureKeyInts lengths, or
            // this loop throws.
            for (int index = 0; index < 22; index++) {
                Debugger.s("SERV", "FeatureKey[" + index + "] " + FeatureKey.getName(index) + ": "
                        + config.featureKeys[index]);
            }
            for (int index = 0; index < 7; index++) {
                Debugger.s("SERV", "FeatureKeyInt[" + index + "] " + FeatureKeyInt.getName(index)
                        + ": " + config.featureKeyInts[index]);
            }
            /* Print emergency call details */
            Configuration.EmergencyCall eCallParams = config.emergencyCall;
            Debugger.i("SERV", "emergencyCall: " + eCallParams);
            if (eCallParams != null) {
                Debugger.s("SERV", "emergencyCall: params: " + eCallParams.groupId
                        + ", " + eCallParams.groupName
                        + ", " + eCallParams.holdTimeStart
                        + ", " + eCallParams.holdTimeCancel
                        + ", " + eCallParams.initiateCall);
            }
        }
    }

    private class VolumeStore implements RealVoice.VoiceStateListener {

        @Override
        public int onQuery(boolean inCall, int dflt) {
            SharedPreferences sharedPrefs = getSharedPreferences("eschat-prefs",
                    MODE_PRIVATE);
            String key = inCall ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            int value = sharedPrefs.getInt(key, dflt);
            return value;
        }

        @Override
        public void onStateChanged(boolean inCall, int v) {
            SharedPreferences sharedPrefs = getSharedPreferences("eschat-prefs",
                    MODE_PRIVATE);
            String key = inCall ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor editor = sharedPrefs.edit();
            editor.putInt(key, v);
            editor.commit();
        }
    }

    /**
     * Does nothing without a loaded config or on devices without speaker mode.
     */
    private class SpeakerModeListener implements ActionSource.ActionListener {

        @Override
        public void onAccepted() {
            if (config != null && DeviceChecks.supportsSpeakerMode()) {
                notification.notifySpeakerMode();
                setSpeakerPreference(true);
            }
        }

        @Override
        public void onRejected() {
            if (config != null && DeviceChecks.supportsSpeakerMode()) {
                notification.notifyEarpieceMode();
                setSpeakerPreference(false);
            }
        }
    }

    private class TalkpodListener implements PowerKeySource.PowerKeyListener {

        @Override
        public void onPowerOn() {
            // Starts the core only when the lower layer is up and the core is not already running.
            // Power off always destroys the core.
            if (network.isLowerLayerUp(true) && !isCoreRunning()) {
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

    /**
     * Press goes to callManager.onEmergencyButtonPress; release only cancels the emergency timer.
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

}
