package com.milalia.eptt.android.service;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import com.milalia.eptt.android.common.ActionSource;
import com.milalia.eptt.android.common.ConnectionMonitor;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.PttDevice;
import com.milalia.eptt.android.common.audio.AudioFactory;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.audio.RemoteControlReceiver;
import com.milalia.eptt.android.common.audio.playback.ScoConfig;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.common.bluebird.BluebirdSelectReceiver;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.data.FileStore;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.sonim.SonimChannelController;
import com.milalia.eptt.android.common.talkpod.ChannelKeyReceiver;
import com.milalia.eptt.android.common.talkpod.PowerKeyReceiver;
import com.milalia.eptt.android.common.talkpod.PowerKeySource;
import com.milalia.eptt.android.gps.location.GoogleLocationProvider;
import com.milalia.eptt.android.gps.location.LocationUpdatesManager;
import com.milalia.eptt.android.location.RealLocation;
import com.milalia.eptt.core.client.ClientFactory;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.error.CoreException;
import com.milalia.eptt.core.platform.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;

public class CoreService extends Service {

    private Configuration config;
    private Configuration.ProvisionInfo provisionInfo;
    private FileStore appSettings;
    private RealPim pim;
    private RealJsonParser jsonParser;
    private PlatformInfo platformInfo;
    private ServiceStates serviceStates;
    private CallManager2 callManager;

    private RealNetworkObserver networkObserver;
    private int pendingCount;
    private StateObserver stateObserver;

    RealNetwork network;
    AlarmTimers scheduler;
    AudioControl pttController;
    RealVoice audioController2;
    RealVoicePrivacy voicePrivacy;
    CoreObserver uiController;

    /** The audio controller (talk/ listen/ etc.) extended state machine. */
    PttStateMachine pttController2;

    private ComponentName componentName;
    private HeadsetButtonHandler audioController;
    private BluetoothListener audioStateListener;
    private AudioFocusListener audioModeListener;

    private TelephonyManager telephonyManager;

    // Device-specific PTT controls
    private PowerKeySource talkpod;
    private GenericPttButton genericPttButton;
    private PttDevice audioHandler;
    private ActionSource rockerSwitch;
    private ConnectionMonitor channelSelector;

    BaseLocationProvider connectionManager;

    Session coreClient = null;
    ListStore listStore = new ListStore();
    int dndMode = 0;
    private int locationMode = 1;
    boolean handoverPending = false;
    boolean restartRequested = false;
    private MessageManager messageManager = null;
    public RecordedCallPlayer recordedCallPlayer = null;
    int channelCount = 4;
    private LoginResult softwareState = LoginResult.SOFTWARE_VALID;
    private boolean registrationPending = false;
    int selectedMode = 1;
    private boolean configReset = false;

    /**
     * The debounce flag comes from the device and is passed through to the state machine.
     */
    private class PttButtonHandler implements GenericPttButton.PttListener {

        private boolean debounce;

        public PttButtonHandler(boolean debounce) {
            this.debounce = debounce;
        }

        @Override
        public void buttonPress() {
            // A press reaches the state machine only when the call state is 0; a release is always
            // forwarded.
            if (getCurrentCallState() == 0) {
                // On this device with no groups a busy tone plays, but the press is still passed
                // on.
                if (DeviceChecks.isAlpsN50() && getGroupCount() <= 0) {
                    playBusyBonkIfReady();
                }
                // No key-press notification is sent while getCoreState() is 0, which includes
                // having no core client.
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

    /**
     * Headset button events are forwarded without debounce.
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

    private class TalkpodListener implements PowerKeySource.PowerKeyListener {

        @Override
        public void onPowerOn() {
            // The core is started only when the lower network layer is up and the core is not
            // already running.
            if(network.isLowerLayerUp(true) && !isCoreRunning()){
                Debugger.w("SERV", "Try to startCore from talkpod power on");
                startCoreWithActivationCode(getActivationCode());
            } else {
                Debugger.w("SERV", "Don't to startCore from talkpod power on");
            }
        }

        @Override
        public void onPowerOff() {
            Debugger.i("SERV", "Off action received");
            // With false, coreClient and callManager survive for the next power-on.
            destroyCore(false);
        }
    }

    /** Switches between speaker and earpiece from the rocker switch. */
    private class SpeakerModeListener implements ActionSource.Callback {

        @Override
        public void onActionOn() {
            // Ignored until a configuration is loaded or on devices without a rocker switch.
            if (config != null && DeviceChecks.hasRockerSwitch()) {
                notification.notifySpeakerMode();
                setSpeakerMode(true);
            }
        }

        @Override
        public void onActionOff() {
            if (config != null && DeviceChecks.hasRockerSwitch()) {
                notification.notifyEarpieceMode();
                setSpeakerMode(false);
            }
        }
    }

    /** Persistent data between volume level changes, app restarts, etc. */
    private class VolumeStore implements RealVoice.VoiceStateListener {

        @Override
        public void onStateChanged(boolean isHeadset, int volumeStreamType) {
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            String key = isHeadset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(key, volumeStreamType);
            editor.commit();
        }

        @Override
        public int onQuery(boolean isHeadset, int defaultVal) {
            SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
            String key = isHeadset ? "lastInCallHeadsetVolume" : "lastInCallNormalVolume";
            return prefs.getInt(key, defaultVal);
        }
    }

    private final class ServiceStateListener implements BaseLocationProvider.ServiceStateListener {

        @Override
        public void onServiceStateChanged(boolean enabled) {
            Debugger.i("SERV", "service listener state change: " + enabled);
            // Posted so that updateLocation and updateCoreServiceStates run on mainHandler's
            // thread rather than the caller's.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLocation();
                    updateCoreServiceStates(true);
                }
            });
        }

        @Override
        public void onUpdate(Object listId) {
            uiController.onLocationServiceConnectionFailed(listId);
        }

    }

    /**
     * Order matters here: uiController must exist before createClient receives it, pttController2
     * needs coreClient.getCallManager(), and callManager gets its floor control only after
     * pttController2 exists.
     */
    private void createCoreInterfaces() {

        AlarmTimers.initialize(this);

        jsonParser = new RealJsonParser();
        audioController = new HeadsetButtonHandler();
        audioModeListener = new AudioFocusListener();
        audioController.setListener(audioModeListener);
        audioController.setScheduler(scheduler);
        platformInfo = new PlatformInfo();
        platformInfo.platformId = 2147483644;
        platformInfo.locationOsDriven = getMetaDataBooleanOrFalse("locationOsDriven");
        platformInfo.clientId = "YOUR_OAUTH_CLIENT_ID";
        Debugger.i("SERV", "createCoreInterfaces: oauthClientId " + platformInfo.clientId);
        populatePlatformInfo();
        appSettings = new FileStore(this);
        pim = new RealPim();

        Debugger.i("SERV", "create voice: " + config);
        audioStateListener = new BluetoothListener();
        audioController2 = AudioFactory.create(this, buildToneNames(), new VolumeStore(), scheduler, 1);
        audioController2.setStatusListener(audioStateListener);
        // This is evaluated at creation so dndMode reflects the audio manager state from the
        // start.
        updateImplicitDnd(getAudioManager().getState());

        pttController = new AudioControl(this);

        // activate hardware PTT button if available
        Debugger.i("SERV", "register media button");
        componentName = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        RemoteControlReceiver.setHandler(audioController);
        audioController2.setHeadsetHandler(audioController);
        audioController2.registerMediaButton(componentName);

        // activate generic button if present
        Debugger.i("SERV", "attempt to load generic PTT button");
        // The class name comes from manifest metadata and needs a public no-argument constructor.
        // Any failure is logged and startup continues. Each listener is registered only for a
        // capability the button reports.
        try {
            String clazz = getMetaDataString("genericPttButton");
            if (clazz != null) {
                Class<?> c = Class.forName(clazz);
                if (c != null) {
                    genericPttButton = (GenericPttButton) c.getConstructor().newInstance();
                    if (genericPttButton != null) {
                        if (genericPttButton.hasPttButton()) {
                            genericPttButton.registerPttListener(new PttButtonHandler(genericPttButton.debounceEvents()));
                        }
                        if (genericPttButton.hasEmergencyButton()) {
                            genericPttButton.registerEmergencyListener(new EmergencyButtonHandler());
                        }
                        if (genericPttButton.hasEmergencyAction()) {
                            genericPttButton.registerEmergencyActionListener(new EmergencyActionHandler());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Debugger.e("SERV", "Failed to load generic PTT button", e);
        }

        if (DeviceChecks.isBluebird()) {
            Debugger.i("SERV", "Attempt to load bluebird rocker switch");
            try {
                BluebirdSelectReceiver bluebirdSelectReceiver = new BluebirdSelectReceiver();
                registerReceiver(bluebirdSelectReceiver, bluebirdSelectReceiver.getIntentFilter());
                rockerSwitch = bluebirdSelectReceiver;
            } catch (Exception e) {
                Debugger.i("SERV", "Failed to load bluebird rocker switch");
            }
            // If receiver registration threw, rockerSwitch stays null and no callback is set.
            if (rockerSwitch != null) {
                rockerSwitch.setCallback(new SpeakerModeListener());
            }
        }

        if (DeviceChecks.isAlpsN50OrN58A()) {
            Debugger.i("SERV", "Attempt to load Talkpod channel selector");
            // The channel selector and the power key are tried separately, so one failing does not
            // prevent the other.
            try {
                ChannelKeyReceiver channelKeyReceiver = new ChannelKeyReceiver();
                registerReceiver(channelKeyReceiver, channelKeyReceiver.getIntentFilter());
                channelSelector = channelKeyReceiver;
            } catch (Exception e) {
                Debugger.e("SERV", "Failed to load Talkpod channel selector", e);
            }
            Debugger.i("SERV", "Attempt to load Talkpod power key");
            try {
                PowerKeyReceiver powerKeyReceiver = new PowerKeyReceiver();
                registerReceiver(powerKeyReceiver, powerKeyReceiver.getIntentFilter());
                talkpod = powerKeyReceiver;
                talkpod.setListener(new TalkpodListener());
            } catch (Exception e) {
                Debugger.e("SERV", "Attempt to load Talkpod power key failed: ", e);
            }
        }

        if (DeviceChecks.isSonimXp5Family() || DeviceChecks.isSonimXp8800OrKwsa80k()) {
            Debugger.i("SERV", "Attempt to load Sonim channel selector");
            try {
                // This assignment comes after the Talkpod block, so it replaces any channel
                // selector set there.
                channelSelector = new SonimChannelController(this);
            } catch (Exception e) {
                Debugger.e("SERV", "Failed to load Sonim channel selector", e);
            }
        }

        // One listener is attached to whichever channel selector was loaded.
        if (channelSelector != null) {
            channelSelector.setListener(new ChannelLanguageSelector());
        }

        createGenericButtonReceivers();
        createAdminGenericButtonReceivers();


        // activate generic bluetooth button if present
        Debugger.i("SERV", "attempt to load generic bluetooth button");
        // This follows the same pattern as the generic PTT button, but the device receives the
        // context before its capabilities are queried.
        try {
            String clazz = getMetaDataString("genericBluetoothButton");
            if (clazz != null) {
                Class<?> c = Class.forName(clazz);
                if (c != null) {
                    audioHandler = (PttDevice) c.getConstructor().newInstance();
                    if (audioHandler != null) {
                        audioHandler.setContext(this);
                        if (audioHandler.hasPttButton()) {
                            audioHandler.registerPttListener(new PttButtonHandler(audioHandler.debounceEvents()));
                        }
                        if (audioHandler.hasEmergencyButton()) {
                            audioHandler.registerEmergencyListener(new EmergencyButtonHandler());
                        }
                        if (audioHandler.hasEmergencyAction()) {
                            audioHandler.registerEmergencyActionListener(new EmergencyActionHandler());
                        }
                    }
                }
            }
        } catch (Exception e) {
            Debugger.e("SERV", "Failed to load generic bluetooth button", e);
        }

        Debugger.e("SERV", "using voice privacy");
        // The native library is loaded before RealVoicePrivacy is constructed.
        System.loadLibrary("jnivp");
        voicePrivacy = new RealVoicePrivacy();
        // Without a voice key the CoreException aborts this method, so no network, uiController or
        // core client is created.
        if(!loadOrCreateVoiceKey()) {
            // Manually kill if an ECDSA key was not set
            Debugger.e("SERV", "Failed to load/generate ECDSA key. Die");
            throw new CoreException("Failed to generate key pair");
        }

        uiController = new CoreObserver(this, listStore);

        Debugger.i("SERV", "createNetwork: ");
        // Failures here are only printed, and startup continues.
        try {
            network = new RealNetwork();
            networkObserver = new RealNetworkObserver();
            network.registerObserver(networkObserver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        coreClient = ClientFactory.createClient(
            uiController,
            appSettings,
            network,
            pim,
            scheduler,
            audioController2,
            voicePrivacy,
            jsonParser,
            1);

        coreClient.setListener(uiController);
        callManager = new CallManager2(this);
        pttController2 = new PttStateMachine(this, coreClient.getCallManager(), audioController2);
        pttController2.onCallEnded(new PttRequestListener());
        callManager.setFloorControl(pttController2);

        getConfiguration2();
        // Audio is configured only once a configuration exists. Parsed platformUserTunables take
        // precedence; if they are absent or do not parse, micSource from the default shared
        // preferences is used, defaulting to 0.
        if (config != null) {
            ScoConfig tunables = null;
            if (config.platformUserTunables != null) {
                tunables = ScoConfig.parse(config.platformUserTunables);
            }
            if (tunables == null) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                tunables = new ScoConfig();
                tunables.value = sp.getInt("micSource", 0);
                Debugger.i("SERV", "Create user tunables from settings, micSource=" + tunables.value);
            }

            audioController2.configure(config, tunables);
            audioController2.startCall();
        }

        serviceStates = new ServiceStates();
        initServiceStates();

        // The flag is consumed once, and the core restarts only if an activation code is stored;
        // this runs last because it needs coreClient.
        if (configReset) {
            configReset = false;
            String code = getActivationCode();
            if (code != null) {
                startCoreWithActivationCode(code);
            }
        }
    }

    /**
     * The Play Services provider is used when installed, otherwise RealLocation. A provider exists
     * only while handoverPending, a configuration, featureKeys[0] or [1], availability, and
     * enabled-or-GPS all hold.
     */
    @TargetApi(26)
    protected void updateLocation() {
        boolean available = false;
        boolean enabled = false;
        boolean googlePlayServices = GoogleLocationProvider.isPlayServicesInstalled(this);

        if (googlePlayServices) {
            available = GoogleLocationProvider.isLocationAvailable(this);
            enabled = GoogleLocationProvider.isLocationEnabled(this);
        } else {
            available = RealLocation.isAvailable(this);
            enabled = RealLocation.isLocationEnabled(this);
        }

        Debugger.i("SERV", "createLocation supported=" + handoverPending +
                ", fk=" + (config != null ? (Object) Boolean.valueOf(config.featureKeys[0] ||
                        config.featureKeys[1]) : "false") +
                ", avail=" + available +
                ", enabled=" + enabled);

        if (handoverPending && config != null && (config.featureKeys[0] || config.featureKeys[1]) && available && (enabled || isGpsSupported())) {
            // A provider is kept when featureKeys[0] is set with locationMode 1, or whenever
            // featureKeys[1] is set.
            if (((config.featureKeys[0] && locationMode == 1) || config.featureKeys[1])) {
                if (connectionManager == null) {
                    Debugger.i("SERV", "create real location");
                    setLocationModule(true);
                    if (googlePlayServices) {
                        connectionManager = new LocationUpdatesManager(this, scheduler);
                    } else {
                        connectionManager = new RealLocation(this, scheduler);
                    }
                    connectionManager.connect();
                    // The state listener is attached after connect().
                    connectionManager.setStateListener(new ServiceStateListener());
                }
            } else if (connectionManager != null) {
                Debugger.i("SERV", "destroy real location");
                coreClient.setLocationProvider(null);
                connectionManager.stopRealTracking();
                connectionManager = null;
                setLocationModule(false);
            }
            // The provider is registered with the core only for featureKeys[0] with locationMode
            // 1; featureKeys[1] alone keeps it running unregistered.
            if (config.featureKeys[0] && locationMode == 1) {
                Debugger.i("SERV", "register location with core");
                coreClient.setLocationProvider(connectionManager);
            } else {
                Debugger.i("SERV", "deregister location with core");
                coreClient.setLocationProvider(null);
            }
            // connectionManager is non-null here because featureKeys[1] makes the block above
            // create or keep it.
            if ((!config.featureKeys[0] || locationMode == 0) && config.featureKeys[1]) {
                Debugger.i("SERV", "stop updating core location");
                connectionManager.getCurrentLocation(true);
            }
        } else if (connectionManager != null) {
            Debugger.i("SERV", "destroy real location");
            if (coreClient != null) {
                coreClient.setLocationProvider(null);
            }
            connectionManager.stopRealTracking();
            connectionManager = null;
            setLocationModule(false);
        } else if (handoverPending && config != null && (config.featureKeys[0] || config.featureKeys[1])) {
            boolean initialized = GoogleLocationProvider.isPlayServicesInstalled(this) && GoogleLocationProvider.isLocationAvailable(this);
            if (!initialized) {
                Debugger.e("SERV", "GooglePlayServices returned " + initialized);
            }
        }
    }

    /**
     * Any running call audio is stopped, and provision info and config are loaded only if missing.
     * Nothing is registered without provision info.
     */
    @SuppressLint("DefaultLocale")
    protected void startCore() {
        Debugger.i("SERV", "startCore");
        softwareState = LoginResult.SOFTWARE_VALID;

        if (audioController2 != null) {
            audioController2.stopCall();
        }

        if (provisionInfo == null) {
            getProvisionInfo();
        }
        if (config == null) {
            getConfiguration2();
        }
        if (provisionInfo != null) {
            registerCore();
        }
    }

    /**
     * The code is stored before registering. Without provision info the core is activated using
     * the provisionUrl and brandedDomain metadata; coreClient must exist.
     */
    void startCoreWithActivationCode(String actCode) {
        Debugger.i("SERV", "startCore with activationCode");
        softwareState = LoginResult.SOFTWARE_VALID;

        if (audioController2 != null) {
            audioController2.stopCall();
        }

        if (provisionInfo == null) {
            getProvisionInfo();
        }
        if (config == null) {
            getConfiguration2();
        }
        setActivationCode(actCode);
        if (provisionInfo != null) {
            registerCore();
        } else {
            coreStopping = false;
            historyStore = new HistoryStore(this, actCode);
            initRecording();
            coreClient.activate(getMetaDataString("provisionUrl"), getMetaDataString("brandedDomain"), actCode, platformInfo, serviceStates);
            coreClient.setVoiceRecorder(voiceRecorder);
        }
    }


    /**
     * config is cleared so that registerCore validates the provision instead of applying a
     * configuration, and applyConfiguration returns false.
     */
    void startCoreWithProvisionConfig() {
        Debugger.i("SERV", "startCore with provisionConfig");
        softwareState = LoginResult.SOFTWARE_VALID;

        if (audioController2 != null) {
            audioController2.stopCall();
        }

        if (provisionInfo == null) {
            getProvisionInfo();
        }
        config = null;
        registerCore();
    }

    /**
     * The history store is dropped even when the core is not ready.
     */
    void stopCore() {
        Debugger.i("SERV", "stopCore");
        historyStore = null;
        if (coreClient.isReady()) {
            coreClient.setEnabled(false);
        }
    }

    /**
     * Returns 0 when no core client exists.
     */
    int getCoreState() {
        return coreClient != null ? coreClient.getServiceState() : 0;
    }

    /**
     * With channelSelect true, stored as channelSelected, coreClient and callManager are dropped
     * at the end; with false both are kept, so the core can be started again on the same objects.
     */
    protected void destroyCore(boolean channelSelect) {
        Debugger.i("SERV", "destroyCore, die=" + channelSelect);
        autoStartEnabled = true;
        // The channel count returns to its initial value of 4.
        channelCount = 4;

        cancelNotifications();
        if (callManager != null) {
            callManager.clearActiveCalls();
        }
        listDispatcher = null;
        eventRelay = null;
        messageManager = null;
        historyStore = null;
        channelSelected = channelSelect;

        if (audioController2 != null) {
            audioController2.seek(0);
        }

        if (coreClient != null && coreClient.isReady()) {
            final int serviceState = coreClient.getServiceState();
            // In service states 4 to 8 the core is set enabled and shutdown is deferred to a 7000
            // ms timer instead of happening now; in all other states it is disabled and shut down
            // at once.
            if (serviceState != 4 &&
                    serviceState != 5 &&
                    serviceState != 6 &&
                    serviceState != 7 &&
                    serviceState != 8) {
                coreClient.setEnabled(false);
                shutdownCore();
            } else {
                scheduler.setTimer(new TimerScheduler.TimerCallback() {
                    @Override
                    public void expired() {
                        // The deferred shutdown runs only if channelSelected is still set and
                        // coreClient still exists when the timer fires.
                        if (CoreService.this.channelSelected && CoreService.this.coreClient != null) {
                            Debugger.w("SERV", "De-register timer expired. Cleanup.");
                            CoreService.this.shutdownCore();
                        }
                    }
                }, 7000L);
                coreClient.setEnabled(true);
            }
        } else {
            shutdownCore();
        }

        if (channelSelected) {
            callManager = null;
            coreClient = null;
        }

        listStore.clearCache();
        if (uiController != null)
            uiController.reset();
    }


    /**
     * Message caches and the configuration are cleared before the core is destroyed.
     */
    protected void resetCore(boolean shutdown) {
        if (messageManager != null) {
            messageManager.resetCaches();
        }
        stopConnectionMonitor();
        clearConfiguration();
        destroyCore(shutdown);
    }

    public boolean isCoreRunning() {
        return coreClient != null && coreClient.isReady();
    }

    void refreshCore() {
        if (coreClient != null) {
            coreClient.reset();
        }
    }

    /**
     * The history store is keyed by the activation code, and the network type is pushed before the
     * configuration. With both config and provision info the configuration is applied; with
     * provision info only, it is validated. coreClient must exist.
     */
    private void registerCore() {
        Debugger.i("SERV", "doRegister");
        historyStore = new HistoryStore(this, getActivationCode());
        applyConfiguration();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        if (networkInfo != null) {
            updateNetworkType(networkInfo.getType(), networkInfo.getSubtype());
        }
        coreStopping = false;

        initRecording();

        if (config != null && provisionInfo != null) {
            coreClient.applyConfiguration(config, platformInfo, serviceStates, provisionInfo);
        } else if (provisionInfo != null) {
            coreClient.validateProvision(provisionInfo, platformInfo, serviceStates);
        }
        coreClient.setVoiceRecorder(voiceRecorder);
    }

    /**
     * Apply the current configuration to the core.
     *
     * @return true for success
     */
    boolean applyConfiguration() {
        // Returns false and does nothing without both a configuration and a core client.
        if ((config != null) && (coreClient != null)) {
            Debugger.setFilter(config.featureKeyInts[5]);
            if (messageManager != null) {
                messageManager.setFilter(config != null ? config.username : null);
            }

            // Posted so that updateLocation runs on mainHandler's thread.
            mainHandler.post(new Runnable() {

                @Override
                public void run() {
                    updateLocation();
                }
            });

            // Only check RM mode if FK enabled
            if (config.featureKeys[18] && getAudioManager() != null) {
                updateImplicitDnd(getAudioManager().getState());
            } else {
                disableDnd(false);  // disable if FK off and RM ignored
            }

            audioController.setHeadsetType(config != null ? config.headsetSoundProfile.headsetType.use : 5);
            connectBluetoothButton();
            connectBleButton();
            applyDefaults();
            refreshLanguages();

            // The recorder is handed to the core whether or not initialization succeeded.
            if (!initRecording()) {
                quitRecording();
            }
            coreClient.setVoiceRecorder(voiceRecorder);

            applyDisplayNameSetting(config);
            return true;
        }
        return false;
    }

    void syncCore() {
        coreClient.sync();
    }

    void setDefaultCallee(GroupList.Entry entry) {
        coreClient.selectGroup(entry);
    }

    /**
     * Returns 0 when no activation code is stored.
     */
    int getUserDnd() {
        return getActivationCode() != null ? ServiceStatesStore.loadDndFlag(this, getActivationCode()) : 0;
    }

    void setUserDnd(int flg) {
        Debugger.i("SERV", "setUserDnd " + flg);
        if (getActivationCode() != null) {
            ServiceStatesStore.saveDnd(this, getActivationCode(), flg);
        }
    }

    void setUserDndAndRefresh(int flg) {
        setUserDnd(flg);
        updateCoreServiceStates(true);
    }

    int getImplicitDnd() {
        return dndMode;
    }

    /**
     * This always refreshes the core service states; updateImplicitDnd calls it only when the
     * value changes.
     */
    void setImplicitDnd(int value) {
        dndMode = value;
        updateCoreServiceStates(true);
    }

    /**
     * Without featureKeys[18] the result is always 0. Otherwise states 1 and 0 map to 1 only if
     * the matching activate flag is set. For example, state 0 with activateDndInSilentMode set
     * gives 1, and if dndMode is already 1 nothing is refreshed.
     */
    void updateImplicitDnd(int state) {
        int oldDndMode = dndMode;
        int newDndMode;

        Debugger.i("SERV", "setImplicitDnd: old=" + oldDndMode + ", RM=" + state);
        if (getConfiguration2() != null && getConfiguration2().featureKeys[18]) {
            if (state == 1) { // vibrate
                if (config != null && config.activateDndInVibrateMode.use) {
                    newDndMode = 1;
                    Debugger.i("SERV", "setImplictDndOn");
                } else {
                    newDndMode = 0;
                }
            } else if (state == 0) { // silent
                if (config != null && config.activateDndInSilentMode.use) {
                    newDndMode = 1;
                    Debugger.i("SERV", "setImplictDndOn");
                } else {
                    newDndMode = 0;
                }
            } else {
                newDndMode = 0;
            }
        } else {
            newDndMode = 0;  //disabled FK
        }
        if (oldDndMode != newDndMode) {
            setImplicitDnd(newDndMode);
        }
    }

    void setDndStates(DndState[] states) {
        coreClient.setDndStates(states);
    }

    /**
     * The states are saved before dutyMode changes, so the stored copy holds the previous duty
     * mode. config must be loaded.
     */
    void setDutyMode(int mode) {
        if (getActivationCode() != null) {
            ServiceStatesStore.saveStates(this, getActivationCode(), serviceStates);
        }
        serviceStates.dutyMode = mode;

        // locationMode follows the duty mode only when featureKeys[10] is set or featureKeys[9] is
        // clear; otherwise it is left unchanged.
        if (config.featureKeys[10] || !config.featureKeys[9]) {
            if (mode == 1)
                locationMode = 1;
            else
                locationMode = 0;
        }

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateLocation();
                updateCoreServiceStates(true);
            }
        });
    }

    /**
     * With featureKeys[10] clear, duty mode 0 is forced to 1, and setDutyMode then refreshes
     * through its posted task; otherwise only the notification is updated. With featureKeys[9]
     * clear, location 0 is forced to 1.
     */
    private void applyDefaults() {

        if (!config.featureKeys[10] && serviceStates.dutyMode == 0) {
            setDutyMode(1);
        } else {
            updateNotification();

        }

        if (!config.featureKeys[9] && serviceStates.location == 0) {
            serviceStates.location = 1;
            setUserLocationMode(1);
        }

    }
}
