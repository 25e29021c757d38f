package com.milalia.eptt.android.service;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telecom.TelecomManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Patterns;
import com.a.b.b_2;
import com.milalia.eptt.android.common.AbstractGenericPttReceiver;
import com.milalia.eptt.android.common.AbstractListenerReceiver;
import com.milalia.eptt.android.common.AbstractPttButtonReceiver;
import com.milalia.eptt.android.common.ActionSource;
import com.milalia.eptt.android.common.CallContacts;
import com.milalia.eptt.android.common.ConnectionMonitor;
import com.milalia.eptt.android.common.GenericPttButton;
import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.android.common.OutgoingCallHistEntry;
import com.milalia.eptt.android.common.PttDevice;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.common.audio.AudioFactory;
import com.milalia.eptt.android.common.audio.HeadsetButtonHandler;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.common.audio.RemoteControlReceiver;
import com.milalia.eptt.android.common.audio.playback.ScoConfig;
import com.milalia.eptt.android.common.base.BaseLocationProvider;
import com.milalia.eptt.android.common.bluebird.BluebirdSelectReceiver;
import com.milalia.eptt.android.common.bluetooth.BluetoothPttButton;
import com.milalia.eptt.android.common.data.AlarmTimers;
import com.milalia.eptt.android.common.data.DebugSink;
import com.milalia.eptt.android.common.data.FileStore;
import com.milalia.eptt.android.common.data.TlsSocketFactory;
import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.android.common.savox.SavoxChannelKeySource;
import com.milalia.eptt.android.common.savox.SavoxPTT;
import com.milalia.eptt.android.common.security.CertificateFingerprint;
import com.milalia.eptt.android.common.sonim.SonimChannelController;
import com.milalia.eptt.android.common.talkpod.ChannelKeyReceiver;
import com.milalia.eptt.android.common.talkpod.PowerKeyReceiver;
import com.milalia.eptt.android.common.talkpod.PowerKeySource;
import com.milalia.eptt.android.gps.location.GoogleLocationProvider;
import com.milalia.eptt.android.gps.location.LocationUpdatesManager;
import com.milalia.eptt.android.location.RealLocation;
import com.milalia.eptt.android.service.permissions.PermissionChecker;
import com.milalia.eptt.core.client.ClientFactory;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.error.CoreException;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import com.milalia.eptt.jcommon.lists.ListHelper;
import com.milalia.eptt.jcommon.recording.RealVoiceRecorder;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayer;
import com.milalia.eptt.jcommon.recording.RecordedTalkBurst;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.net.ssl.SSLSocketFactory;

/**
 * Android service that owns the active Configuration, provisioning info and service states. It
 * persists the first two as config.json and provision.json, and small values in the "eschat-prefs"
 * shared preferences. It also owns the core Session, the list cache, the call manager and the PTT
 * and audio controllers.
 */
public class CoreService extends Service {

    private static final String TAG = "SERV";

    /**
     * Private-storage file names. configfile is only ever deleted, in clearConfiguration;
     * config.json and provision.json hold the JSON forms of config and provisionInfo; keyfile
     * holds the voice privacy key that loadOrCreateVoiceKey reads or creates.
     */
    private static final String CONFIG_FILENAME = "configfile";
    private static final String CONFIGJSON_FILENAME = "config.json";
    private static final String PROVISION_FILENAME = "provision.json";
    private static final String KEYFILE_FILENAME = "keyfile";

    /**
     * List type that groupExists passes to listStore.getList for the group list; most other
     * methods pass the literal 1 for groups and 0 for contacts.
     */
    private final int GROUP_LIST_TARGET = 1;

    /**
     * Private preferences file that holds the activation code, the per-output in-call volumes, the
     * config build number and version string, the saved language and the last announced software
     * update version.
     */
    private static final String ESCHAT_PREFS = "eschat-prefs";
    private static final String PREF_LAST_INCALL_VOLUME_HEADSET = "lastInCallHeadsetVolume";
    private static final String PREF_LAST_INCALL_VOLUME_NORMAL = "lastInCallNormalVolume";
    private static final String PREF_ACTIVATION_CODE = "activationCode";

    /**
     * Bridges one hardware PTT source to pttStateMachine. A separate instance is created for each
     * button source so that it carries that source's own debounce flag into every press and
     * release.
     */
    private class PttButtonHandler implements GenericPttButton.PttListener {

        private boolean debounce;

        public PttButtonHandler(boolean debounce) {
            this.debounce = debounce;
        }

        @Override
        public void buttonPress() {
            // Presses are dropped while getCurrentCallState reports cellular call activity, but
            // releases are always forwarded, so the state machine can receive a release without a
            // matching press.
            if (getCurrentCallState() == 0) {
                // On that model with no groups cached, playBusyBonkIfReady sounds a bonk, which it
                // only does when the core state is 0; the press still goes on to the notification
                // check and the state machine.
                if (DeviceChecks.isAlpsN50() && getGroupCount() <= 0) {
                    playBusyBonkIfReady();
                }
                // The notification is told about the press only while the core reports a non-zero
                // service state.
                if (getCoreState() != 0) {
                    notification.pttKeyPressed();
                }
                pttStateMachine.pressPtt(debounce);
            }

        }

        /**
         * The release is forwarded with the same debounce flag as the press, whatever the cellular
         * call state is.
         */
        @Override
        public void buttonRelease() {
            pttStateMachine.releasePtt(debounce);
        }
    }

    /**
     * Forwards emergency action events from whichever button source fired them to callManager.
     */
    private class EmergencyActionHandler implements GenericPttButton.EmergencyActionListener {
        @Override
        public void emergencyActionFired() {
            callManager.onEmergencyActionFired();
        }
    }

    /**
     * A press starts the emergency handling in callManager; the release cancels the emergency
     * timer, so whatever that timer would do only happens if it expires before the button is let
     * go.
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

    /**
     * Maps headset media-button press and release straight onto PTT press and release, always with
     * debounce off and with no cellular call check.
     */
    private class AudioFocusListener implements HeadsetButtonHandler.ButtonListener {
        @Override
        public void onPress() {
            pttStateMachine.pressPtt(false);
        }

        @Override
        public void onRelease() {
            pttStateMachine.releasePtt(false);
        }
    }

    /**
     * Reacts to the power key of the channel-select device. Power on starts the core only when a
     * fresh connectivity query says the link is up and the core is not already running; power off
     * calls destroyCore(false), so channelSelected stays false and the service itself keeps
     * running.
     */
    private class TalkpodListener implements PowerKeySource.PowerKeyListener {

        @Override
        public void onPowerOn() {
            if(network.isLowerLayerUp(true) && !isCoreRunning()){
                Debugger.w("SERV", "Try to startCore from talkpod power on");
                // getActivationCode may return null; startCoreWithActivationCode then removes the
                // stored code before trying to register or activate.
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
     * Rocker switch callback: accepted selects speaker and rejected selects earpiece. Both are
     * ignored until a configuration is loaded or on devices that DeviceChecks says lack speaker
     * mode.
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

    /**
     * Location provider callbacks. State changes are posted to mainHandler so updateLocation and
     * updateCoreServiceStates run on the handler's thread, in order with the other posted updates.
     */
    private final class ServiceStateListener implements BaseLocationProvider.ServiceStateListener {

        @Override
        public void onServiceStateChanged(boolean enabled) {
            Debugger.i("SERV", "service listener state change: " + enabled);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateLocation();
                    updateCoreServiceStates(true);
                }
            });
        }

        /**
         * Reports a provider connection failure to the UI observers, passing the provider's object
         * through unchanged.
         */
        @Override
        public void onUpdate(Object listId) {
            uiController.onLocationServiceConnectionFailed(listId);
        }

    }

    /**
     * Ringer mode changes adjust implicit DND only while no call is active; a change that arrives
     * during a call is dropped by this listener, and DND is only recomputed later by other callers
     * of updateImplicitDnd.
     */
    private class RingerModeListener implements RingerModeReceiver.Listener {

        @Override
        public void onRingerModeChanged(int newRingerMode) {
            Debugger.i(TAG, "ringerModeChange: " + newRingerMode + ", inCall=" + callManager.hasActiveCalls());

            if (!callManager.hasActiveCalls()) {
                updateImplicitDnd(newRingerMode);
            }
        }
    }

    private int lastDutyMode;

    /**
     * Current configuration; null until getConfiguration2 loads config.json, applyConfiguration
     * restores or creates one, or after clearConfiguration or startCoreWithProvisionConfig drop
     * it.
     */
    private Configuration config;

    /**
     * Provisioning data from provision.json or applyProvisionInfo. Whether it is non-null decides
     * between registering and activating in startCoreWithActivationCode, and whether registerCore
     * talks to the core at all.
     */
    private Configuration.ProvisionInfo provisionInfo;

    /**
     * File-backed settings store handed to the core client; clearAppSettings wipes it.
     */
    private FileStore appSettings;

    private RealPim pim;

    /** Provides parsing & serialization for the Configuration class */
    private RealJsonParser jsonParser;

    /**
     * Platform details sent to the core on activation and registration; populatePlatformInfo fills
     * make, model, OS, brand and software version.
     */
    private PlatformInfo platformInfo;

    /**
     * Shared states object handed to the core on start. Its DND, silent, duty and location fields
     * are recomputed by initServiceStates and updateCoreServiceStates and saved per activation
     * code through ServiceStatesStore.
     */
    private ServiceStates serviceStates;

    private CallManager2 callManager;

    /**
     * Connectivity broadcast receiver; it also reports the local address for the status report and
     * replays the current state when a phone call goes idle.
     */
    private ConnectivityReceiver broadcastReceiver;

    private NetworkChangeListener callStateHelper;

    private PhoneStateReceiver eventReceiver;

    /**
     * Receives platform phone events through eventReceiver and signal strength updates directly
     * from TelephonyManager.
     */
    private TelephonyStateListener phoneStateListener;

    private AbstractListenerReceiver genericPhoneReceiver;

    private AbstractListenerReceiver bluetoothReceiver;

    /**
     * Callback for the metadata-loaded phone receivers; it keeps gsmCallState current.
     */
    private GsmStateListener phoneStateHandler;

    /**
     * Platform specific app resources
     */
    private AppInfoProvider appInfo;

    private ServiceNotification notification;

    /**
     * Optional helper loaded from the serviceIntent metadata; it builds the compose-message intent
     * stored by storeComposeMessageContext.
     */
    private CoreServiceAware composeHelper;

    private RealNetworkObserver networkObserver;

    /**
     * Whether Bluetooth audio is connected, as last reported by BluetoothListener;
     * isBluetoothConnected also requires the adapter to be enabled.
     */
    private boolean bluetoothAudioConnected;

    private PowerManager powerManager;

    /**
     * Index into supportedLanguages moved by the channel selector's language switching; it also
     * picks the language clips loaded on that model.
     */
    private int languageIndex;

    /**
     * Language index whose clips were last loaded; other event 2 reloads clips only when
     * languageIndex differs from it.
     */
    private int loadedChannelIndex;

    /**
     * Latched true the first time the core reports feature flag 1. updateLocation creates a
     * location provider only after this, and isLocationAllowed returns it.
     */
    boolean handoverPending = false;

    private PowerManager.WakeLock wakeLock;

    /**
     * Time the screen was last woken by showForegroundNotification; wakes are skipped until 12
     * minutes have passed since then.
     */
    private long lastActivityTime;

    private RingerModeReceiver audioEventsHandler;

    private RingerModeListener ringerModeListener;

    private ComponentName componentName;

    private HeadsetButtonHandler headsetButtonHandler;

    private BluetoothListener audioStateListener;

    private AudioFocusListener audioModeListener;

    private TelephonyManager telephonyManager;

    // Device-specific PTT controls
    private PowerKeySource talkpod;
    private GenericPttButton genericPttButton;
    private PttDevice audioHandler;
    private ActionSource rockerSwitch;
    private ConnectionMonitor channelSelector;
    private BluetoothPttButton bleButton;
    private Set<AbstractPttButtonReceiver> genericButtonReceivers;
    private Set<AbstractGenericPttReceiver> adminButtonReceivers;

    // Cached Bluetooth info
    private String bluetoothAddress = null;
    private String bluetoothName = null;

    /**
     * Set when the core reports feature flag 2, at the same moment callManager.start runs.
     */
    boolean appActive;

    RealNetwork network;

    AlarmTimers scheduler;

    RequestScheduler requestScheduler;

    AudioControl pttController;

    RealVoice audioController;

    RealVoicePrivacy voicePrivacy;

    BaseLocationProvider connectionManager;

    CoreObserver uiController;

    /** The audio controller (talk/ listen/ etc.) extended state machine. */
    PttStateMachine pttStateMachine;

    /**
     * Implicit DND derived from the ringer mode, 0 or 1; updateImplicitDnd and disableDnd change
     * it.
     */
    int dndMode = 0;

    /**
     * User location mode, 1 for on and 0 for off. When duty mode is user-controllable it follows
     * duty mode, and updateCoreServiceStates copies it into serviceStates.location while a
     * provider is available.
     */
    private int locationMode = 1;

    /**
     * Mirrors config feature key 7 as of the last feature flag 0 report; it gates creating the
     * message manager and purging old messages.
     */
    boolean coreActive = false;

    /**
     * Cleared by every start path; purgeOldMessages only purges while it is set.
     */
    boolean coreStopping = false;

    /**
     * Returned from onBind for every client; it also supplies the CoreService diagnostics section
     * of the status report.
     */
    private CoreServiceBinder binder = new CoreServiceBinder(this);

    /**
     * Interface to the Core
     */
    Session coreClient = null;

    // Cached contact and group lists
    ListCache listStore = new ListCache();

    /**
     * Set the first time the core reports feature flag 0; isFeatureMessagingEnabled needs both
     * this and coreActive.
     */
    boolean featureMessagingSeen = false;

    boolean backgroundCallNotified = false;

    private boolean backgroundMessageNotified = false;

    private Object uiState;

    /**
     * Whether teardown should also stop the service. destroyCore sets it from its argument; when
     * true, destroyCore drops coreClient and callManager and shutdownCore stops the service,
     * otherwise shutdownCore only rechecks the network.
     */
    boolean channelSelected = false;

    /**
     * Set when a cellular call ends EPTT calls; consumeFlag reads and clears it so each such end
     * is reported once.
     */
    private boolean endedByVoiceCall;

    private MessageCacheManager messageManager = null;

    private ListRequestDispatcher listRequestDispatcher = null;

    private ServiceEventRelay serviceEventRelay = null;

    private HistoryStore historyStore = null;

    public RecordedCallPlayer recordedCallPlayer = null;

    public RealVoiceRecorder voiceRecorder = null;

    /**
     * A no-argument Handler binds to the looper of the thread that constructs the service, and
     * every posted location and state update runs there.
     */
    private Handler mainHandler = new Handler();

    /**
     * Synchronized on and set true around loading language clips; the channel and language timers
     * skip their announcements while it reads true.
     */
    private Boolean callLock = new Boolean(false);

    /**
     * Holds -1 until setLastError stores an error.
     */
    private int lastError = -1;

    /**
     * Starts true and is set true again by destroyCore; while true and failures may show, the
     * status icon shows an error.
     */
    boolean serverError = true;
    // Bit flags for why the network is down: 1 = no connection, 2 = voice call or airplane mode, 4 = initial state
    int errorBits = 4;
    /**
     * Whether error conditions may turn the status icon into the error icon; serviceFailureNotify
     * recomputes it.
     */
    boolean failureNotifyState = true;

    /**
     * Call state from the metadata-loaded phone receivers: 0 on idle, 1 on onMessage and 2 on
     * onFailure. getCurrentCallState falls back to it when the platform reports idle.
     */
    private int gsmCallState = 0;

    /**
     * Last cellular signal value from onSignalStrengthsChanged, returned by RealNetworkObserver
     * for non-WiFi networks.
     */
    private int cellularRssi;   // signal strength

    /**
     * Raw connectivity type and mobile subtype passed to setNetworkType; the phone listeners test
     * them for mobile subtypes that cannot carry voice and data at once.
     */
    private int connectionType;

    private int connectionSubtype;

    /**
     * Network type and speed class that setNetworkType maps from connectivity; the speed class
     * also sets the audio sample rate.
     */
    private int networkType;

    private int lastNetworkSpeedType;

    /**
     * Set when applyConfiguration is asked not to write at once; saveConfigIfDirty writes and
     * clears it.
     */
    private boolean configDirty = false;

    /**
     * Set when applyProvisionInfo defers its write; saveProvisionConfigIfDirty writes and clears
     * it.
     */
    private boolean provisionDirty = false;

    /**
     * Set by checkConfigVersion after a reset that leaves no provisioning; createCoreInterfaces
     * then restarts the core with the stored activation code and clears it.
     */
    private boolean configReset = false;

    /**
     * True while the sendEmailSupport thread is building and sending its zip; isEmailSupportActive
     * reports it.
     */
    private boolean configUpdatePending = false;

    /**
     * Result of the last login or software check; every start path resets it to SOFTWARE_VALID,
     * and isConnectedToServer requires that value.
     */
    private LoginResult softwareState = LoginResult.SOFTWARE_VALID;

    /**
     * Intent and bundle saved by storeComposeMessageContext and started once by
     * resumeComposeMessageContext.
     */
    private Intent composeIntent;

    private Bundle bundle;

    /**
     * OAuth URL and data stored by setOAuthContext for later readers.
     */
    private String oauthUrl = null;

    private String oauthData = null;

    /**
     * Selected channel as a 1-based position in the group list; getGroupName looks up the entry at
     * currentChannel - 1.
     */
    private int currentChannel = 1;

    /**
     * Languages the channel selector cycles through; languageIndex points into this array.
     */
    private String[] supportedLanguages = {"en", "es"};

    /**
     * Set by other event 3 and cleared by other event 2; while set, channel keys on that model
     * change the language instead of the channel.
     */
    private boolean languageSwitchEnabled = false;

    boolean pttPressed = false;

    /**
     * Cached result of one DeviceChecks model test, made once in initialize.
     */
    boolean galmerioE4710 = false;

    /**
     * Last seen hardKeyboardHidden value, used to detect the flip opening and closing
     */
    int channelMode = 1;

    boolean callActive = false;

    // Wake lock and timer that keep bonking while the core is offline
    private PowerManager.WakeLock busyBonkWakeLock = null;
    private TimerScheduler.TimerCallback busyBonkTimer = null;
    /**
     * Bonks played in the current offline stretch; it is reset only when handleBusyBonkOffline
     * finds the core outside the offline states while a bonk timer is pending.
     */
    private int busyBonkCount = 0;

    // Set when the old defaultCallee must be upgraded once the matching list arrives
    private boolean needDefaultCalleeUpgrade = false;

    /**
     * All setup happens in initialize; onStartCommand also calls onCreate again to rebuild the
     * service after shutdownCore has dropped coreClient.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Debugger.i(TAG, "onCreate");
        initialize();
    }

    /**
     * Unregisters every receiver, disconnects and drops the location provider, sets audio mode 0
     * and cancels every alarm timer so none fires into a destroyed service.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Debugger.i(TAG, "onDestroy");

        unregisterReceivers();

        if (connectionManager != null) {
            connectionManager.disconnect();
            connectionManager = null;
        }

        if (audioController != null) {
            audioController.setAudioMode(0);
        }

        scheduler.cancelAllTimers();
    }

    /**
     * Runs on every configuration change: it reloads the language clips and watches the hardware
     * keyboard state to detect the flip opening and closing.
     */
    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // On that model the language comes from the channel selector's languageIndex; elsewhere
        // the default locale decides, keeping only es and falling back to en, so a locale of fr
        // loads the en clips.
        if (DeviceChecks.isAlpsN50()) {
            audioController.playClip(supportedLanguages[languageIndex]);
        } else {
            String language = "en";
            if (Locale.getDefault().getLanguage().equals("es")) {
                language = Locale.getDefault().getLanguage();
            }
            audioController.playClip(language);
        }

        if (channelMode != newConfig.hardKeyboardHidden) {
            channelMode = newConfig.hardKeyboardHidden;
            if (channelMode == android.content.res.Configuration.HARDKEYBOARDHIDDEN_YES) {
                Debugger.i(TAG, "Flip is closed");
                // callManager.onFlipClosed runs 250 ms after the flip closes, posted on
                // mainHandler; opening the flip only logs.
                mainHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        callManager.onFlipClosed();
                    }
                }, 250L);
            } else if (channelMode == android.content.res.Configuration.HARDKEYBOARDHIDDEN_NO) {
                Debugger.i(TAG, "Flip is open");
            }
        }
    }

    LoginResult getSoftwareState() {
        return softwareState;
    }

    RealVoice getAudioManager() {
        return audioController;
    }

    /**
     * @return the latest serviceStates object from the Core
     */
    ServiceStates getServiceStates() {
        return serviceStates;
    }

    Session getCoreInterface() {
        return coreClient;
    }

    /**
     * Attach UI activity to service impl
     *
     * @param activity
     */
    void registerObserver(DefaultCallListener activity) {
        uiController.addListener(activity);
    }

    /**
     * Detach UI activity from service impl
     *
     * @param activity
     */
    void unregisterObserver(DefaultCallListener activity) {
        uiController.removeListener(activity);
    }

    /**
     * @param activity
     * @return whether the listener is already in the observers list
     */
    boolean hasObserver(DefaultCallListener activity) {
        return uiController.hasListener(activity);
    }

    public CallManager2 getCallManager() {
        return this.callManager;
    }

    ListRequestDispatcher getListRequestDispatcher() {
        return listRequestDispatcher;
    }

    ServiceEventRelay getServiceEventRelay() {
        return serviceEventRelay;
    }

    MessageCacheManager getMessageManager() {
        return messageManager;
    }

    AlarmTimers getAlarmScheduler() {
        return scheduler;
    }

    PlatformInfo getPlatformInfo() {
        return platformInfo;
    }

    HistoryStore getHistoryStore() {
        return historyStore;
    }

    /**
     * Returns the cellular call state reported by the metadata-loaded phone receivers, not the
     * core's service state.
     */
    int getStatus() {
        return gsmCallState;
    }

    ServiceNotification getServiceNotification() {
        return notification;
    }

    /**
     * Get service active status
     *
     * @return service active status
     */
    public boolean isActive() {
        // True only when CoreObserver reports that every registered UI listener is ready.
        return uiController.allListenersReady();
    }

    /**
     * Initialize the service and associated objects
     */
    private void initialize() {
        // Builds the service in a fixed order: alarm scheduler and logging first, then broadcast
        // receivers, then createCoreInterfaces, then the metadata-named helpers. The scheduler
        // must exist before createCoreInterfaces hands it to the audio controller and the core,
        // and populatePlatformInfo is called again once appInfo loads so the brand is filled in.
        String debugDirectoryName = AlarmTimers.getDebugDirectoryName(this);

        galmerioE4710 = DeviceChecks.isGalmerioE4710();

        channelMode = getResources().getConfiguration().hardKeyboardHidden;

        powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);

        // The alarm receiver is pointed at this scheduler so that platform alarms fire the
        // scheduler's timer callbacks.
        scheduler = new AlarmTimers(this, AlarmReceiver.class);
        AlarmReceiver.setCallback(scheduler);

        // Logging is created before anything else logs; filter 63 stays in force until a
        // configuration supplies feature key int 5 or provisioning sets 31.
        Debugger.create(debugDirectoryName, new DebugSink());
        Debugger.setFilter(63);

        // Those models get a buffer flush size of 100.
        if (DeviceChecks.isZebraMc40() || DeviceChecks.isGalmerioE6782Lollipop()) {
            Debugger.e(TAG, "MC40: increase buffer flush size");
            Debugger.setBufferFlushSize(100);
        }

        requestScheduler = new RequestScheduler(this);

        Debugger.w(TAG, "ESCHAT: Starting Version " + getVersionName());
        Debugger.w(TAG, "ESCHAT: SDK Version : " + getSdkVersion());
        Debugger.w(TAG, "ESCHAT: Core Version: 2.7.1.1250");
        Debugger.w(TAG, "ESCHAT: This is a " + Build.MANUFACTURER + " " + Build.MODEL);
        Debugger.w(TAG, "ESCHAT: " + Build.FINGERPRINT);
        Debugger.w(TAG, "ESCHAT: SERIAL: " + getDeviceSerial());
        Debugger.w(TAG, "ESCHAT: package=" + getPackageName());
        Debugger.w(TAG, "ESCHAT: Log filter 0x" + Integer.toHexString(Debugger.getFilter()).toUpperCase(Locale.getDefault()));
        String apkInfo = buildDiagnosticsString();
        Debugger.s(TAG, "ESCHAT: getApkInfoAsString len: " + apkInfo.length());

        // log the APK info in chunks
        int maxLogSize = 2000;
        // Logs the diagnostics string in 2000-character chunks, clamping the last one to the
        // length; a 4500-character string logs 0 to 2000, 2000 to 4000 and 4000 to 4500.
        for (int i = 0; i < apkInfo.length(); i += maxLogSize) {
            int end = i + maxLogSize;
            Debugger.s(TAG, "ESCHAT:\n" + apkInfo.substring(i, end < apkInfo.length() ? end : apkInfo.length()));
        }

        Debugger.w(TAG, "ESCHAT: BuildConfig.DEBUG: false");

        // register for system connectivity events
        broadcastReceiver = new ConnectivityReceiver(this);
        // The connectivity receiver is registered before its listener is attached, so a broadcast
        // that arrives in between reaches a receiver with no listener yet.
        registerReceiver(broadcastReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        callStateHelper = new NetworkChangeListener();
        broadcastReceiver.setListener(callStateHelper);

        String genericPhoneListenerName;
        String genericPhoneListenerName2;
        Class genericPhoneListenerClass;

        Debugger.i(TAG, "attempt to load generic phone state receivers");

        phoneStateHandler = new GsmStateListener();

        // The receiver class comes from the genericPhoneStateReceiver metadata and is built with
        // its no-argument constructor. Any failure, such as a missing class or the wrong type, is
        // swallowed without logging and genericPhoneReceiver stays null.
        try {

            // receiver class named in the metadata, if any
            genericPhoneListenerName = getMetaDataString("genericPhoneStateReceiver");

            if (genericPhoneListenerName != null) {

                genericPhoneListenerClass = Class.forName(genericPhoneListenerName);

                if (genericPhoneListenerClass != null) {
                    genericPhoneReceiver = (AbstractListenerReceiver) genericPhoneListenerClass.getConstructor().newInstance();

                    registerReceiver(genericPhoneReceiver, genericPhoneReceiver.getIntentFilter());
                    genericPhoneReceiver.setListener(phoneStateHandler);

                    Debugger.i(TAG, "registered generic phone state receiver: " + genericPhoneListenerName);
                }
            }

        } catch (Exception e) {
        }

        try {

            // Same reflective load for a second phone receiver from genericPhoneStateReceiver2; it
            // shares phoneStateHandler with the first one, so both update the same gsmCallState.
            genericPhoneListenerName2 = getMetaDataString("genericPhoneStateReceiver2");

            if (genericPhoneListenerName2 != null) {

                genericPhoneListenerClass = Class.forName(genericPhoneListenerName2);

                if (genericPhoneListenerClass != null) {
                    bluetoothReceiver = (AbstractListenerReceiver) genericPhoneListenerClass.getConstructor().newInstance();

                    registerReceiver(bluetoothReceiver, bluetoothReceiver.getIntentFilter());
                    bluetoothReceiver.setListener(phoneStateHandler);

                    Debugger.i(TAG, "registered generic phone state receiver2: " + genericPhoneListenerName2);
                }
            }

        } catch (Exception e) {
        }

        // The platform phone-state receiver delivers call events to TelephonyStateListener, and
        // the same listener also receives signal strength changes directly from TelephonyManager,
        // which keep cellularRssi current.
        eventReceiver = new PhoneStateReceiver();
        registerReceiver(eventReceiver, eventReceiver.getIntentFilter());
        phoneStateListener = new TelephonyStateListener();
        eventReceiver.setListener(phoneStateListener);

        telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

        // Ringer mode broadcasts drive implicit DND through RingerModeListener.
        audioEventsHandler = new RingerModeReceiver();
        registerReceiver(audioEventsHandler, new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION));
        ringerModeListener = new RingerModeListener();
        audioEventsHandler.setListener(ringerModeListener);

        // createCoreInterfaces runs before appInfo and the notification are loaded, so its own
        // populatePlatformInfo call brands the platform as Unknown and its notification updates
        // are skipped until the loads below.
        createCoreInterfaces();

        Debugger.i(TAG, "attempt to load service resources");

        // Loads the platform resource provider named in the serviceResources metadata; once it has
        // a context, platformInfo is refilled with the application name as brand.
        try {
            String serviceResourceName = getMetaDataString("serviceResources");

            if (serviceResourceName != null) {
                Class resourceHandler = Class.forName(serviceResourceName);

                if (resourceHandler != null) {
                    appInfo = (AppInfoProvider) resourceHandler.getConstructor().newInstance();
                    appInfo.setContext(this);
                    populatePlatformInfo();
                }
            }

        } catch (Exception e) {
            Debugger.e(TAG, "Failed to load service resources: ", e);
        }

        Debugger.i(TAG, "attempt to load service notifier");

        // Loads the notification implementation named in the serviceNotification metadata;
        // updateNotificationMessage here shows the first status icon, because serviceStates
        // already exists by now.
        try {

            String serviceNotificationName = getMetaDataString("serviceNotification");

            if (serviceNotificationName != null) {
                Class serviceNotifier = Class.forName(serviceNotificationName);

                if (serviceNotifier != null) {
                    notification = (ServiceNotification) serviceNotifier.getConstructor().newInstance();

                    if (notification != null) {
                        notification.setCoreService(this);
                        updateNotificationMessage();
                    }
                }
            }

        } catch (Exception e) {
            Debugger.e(TAG, "Failed to load service notifier", e);
        }

        Debugger.i(TAG, "attempt to load serviceIntent");

        try {

            // Loads the compose helper named in the serviceIntent metadata; without it
            // storeComposeMessageContext keeps only the bundle and no intent.
            String serviceIntentName = getMetaDataString("serviceIntent");

            if (serviceIntentName != null) {
                Class serviceIntent = Class.forName(serviceIntentName);

                if (serviceIntent != null) {
                    composeHelper = (CoreServiceAware) serviceIntent.getConstructor().newInstance();

                    if (composeHelper != null) {
                        composeHelper.setCoreService(this);
                    }
                }
            }

        } catch (Exception e) {
            Debugger.e(TAG, "Failed to load serviceIntent", e);
        }

        // Permissions are requested only once a configuration exists; request code 9 is passed
        // through to the UI activity that asks the user.
        if (getConfiguration2() != null) {
            requestPermissions(PermissionChecker.PERMISSIONS, 9);
        }

        // start the UI call activity named in the metadata
        if (DeviceChecks.isAlpsN58A()) {
            String activity = getMetaDataString("uiCallClass");
            if (activity != null) {
                try {
                    Class uiCallClass = Class.forName(activity);
                    Intent forwardIntent = new Intent(this, uiCallClass);
                    forwardIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_FROM_BACKGROUND);
                    startActivity(forwardIntent);
                } catch (Exception e) {}
            }
        }

        // The initial language index comes from the saved language preference; a value other than
        // en or es leaves both indexes at their default of 0.
        if (DeviceChecks.isAlpsN50()) {
            if (getLanguage().equals("en")) {
                loadedChannelIndex = 0;
                languageIndex = 0;
            } else if (getLanguage().equals("es")) {
                loadedChannelIndex = 1;
                languageIndex = 1;
            }
        }
    }

    /**
     * Order matters here: uiController must exist before createClient receives it, pttStateMachine
     * needs coreClient.getCallManager(), and callManager gets its floor control only after
     * pttStateMachine exists.
     */
    private void createCoreInterfaces() {

        // Timer setup must come before anything below schedules a timer.
        AlarmTimers.initialize(this);

        jsonParser = new RealJsonParser();
        headsetButtonHandler = new HeadsetButtonHandler();
        audioModeListener = new AudioFocusListener();
        headsetButtonHandler.setListener(audioModeListener);
        headsetButtonHandler.setScheduler(scheduler);
        platformInfo = new PlatformInfo();
        // Fixed platform id and OAuth client id reported to the core in platformInfo;
        // locationOsDriven comes from the metadata and defaults to false.
        platformInfo.platformId = 2147483644;
        platformInfo.locationOsDriven = getMetaDataBooleanOrFalse("locationOsDriven");
        platformInfo.clientId = "YOUR_OAUTH_CLIENT_ID";
        Debugger.i("SERV", "createCoreInterfaces: oauthClientId " + platformInfo.clientId);
        populatePlatformInfo();
        appSettings = new FileStore(this);
        pim = new RealPim();

        Debugger.i("SERV", "create voice: " + config);
        audioStateListener = new BluetoothListener();
        // Tone file names may be overridden from the metadata, and VolumeStore persists the
        // per-output volume the audio controller reports.
        audioController = AudioFactory.create(this, buildToneNames(), new VolumeStore(), scheduler, 1);
        audioController.setStatusListener(audioStateListener);
        // Seeds implicit DND from the audio manager's current ringer state. getConfiguration2
        // inside may load config.json here, and if DND changes, updateCoreServiceStates returns
        // early because serviceStates has not been created yet.
        updateImplicitDnd(getAudioManager().getState());

        pttController = new AudioControl(this);

        // activate hardware PTT button if available
        Debugger.i("SERV", "register media button");
        // Registers the media-button receiver so headset button events reach headsetButtonHandler
        // and, through AudioFocusListener, the PTT state machine.
        componentName = new ComponentName(getPackageName(), RemoteControlReceiver.class.getName());
        RemoteControlReceiver.setHandler(headsetButtonHandler);
        audioController.setHeadsetHandler(headsetButtonHandler);
        audioController.registerMediaButton(componentName);

        // activate generic button if present
        Debugger.i("SERV", "attempt to load generic PTT button");
        // Loads the PTT button class named in the genericPttButton metadata and attaches one
        // listener per capability it reports: PTT, emergency button and emergency action.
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

        // On that model a select-key receiver is registered and used as the rocker switch for
        // speaker and earpiece selection.
        if (DeviceChecks.isBluebird()) {
            Debugger.i("SERV", "Attempt to load bluebird rocker switch");
            try {
                BluebirdSelectReceiver bluebirdSelectReceiver = new BluebirdSelectReceiver();
                registerReceiver(bluebirdSelectReceiver, bluebirdSelectReceiver.getIntentFilter());
                rockerSwitch = bluebirdSelectReceiver;
            } catch (Exception e) {
                Debugger.i("SERV", "Failed to load bluebird rocker switch");
            }
            if (rockerSwitch != null) {
                rockerSwitch.setCallback(new SpeakerModeListener());
            }
        }

        // On those models the channel key and power key receivers are registered; the channel key
        // receiver becomes channelSelector and the power key drives TalkpodListener.
        if (DeviceChecks.isAlpsN50OrN58A()) {
            Debugger.i("SERV", "Attempt to load Talkpod channel selector");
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

        // On those models a different channel controller is created; it is assigned after the
        // block above, so it replaces any selector set there.
        if (DeviceChecks.isSonimXp5Family() || DeviceChecks.isSonimXp8800OrKwsa80k()) {
            Debugger.i("SERV", "Attempt to load Sonim channel selector");
            try {
                channelSelector = new SonimChannelController(this);
            } catch (Exception e) {
                Debugger.e("SERV", "Failed to load Sonim channel selector", e);
            }
        }

        // Whichever selector was created drives channel and language selection through one
        // ChannelLanguageSelector.
        if (channelSelector != null) {
            channelSelector.setListener(new ChannelLanguageSelector());
        }

        // Receivers named by metadata keys with the genericButtonReceiver and
        // genericDeviceAdminButtonReceiver prefixes are created here and undone in
        // unregisterReceivers.
        createGenericButtonReceivers();
        createAdminGenericButtonReceivers();


        // activate generic bluetooth button if present
        Debugger.i("SERV", "attempt to load generic bluetooth button");
        // Loads the Bluetooth PTT button class named in the genericBluetoothButton metadata. It
        // gets its context before its capabilities are queried, and connectBluetoothButton later
        // starts or stops it for the connected device.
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
        // The native library is loaded before RealVoicePrivacy is constructed. Without it the Java
        // stand-in of the library (stubs/, vplib.JniVoicePrivacy) does the work.
        try {
            System.loadLibrary("jnivp");
        } catch (UnsatisfiedLinkError e) {
            Debugger.w("SERV", "no native voice privacy library: " + e);
        }
        voicePrivacy = new RealVoicePrivacy();
        // The service cannot run without a voice privacy key: if none can be loaded or created,
        // CoreException propagates out of onCreate.
        if(!loadOrCreateVoiceKey()) {
            // Manually kill if an ECDSA key was not set
            Debugger.e("SERV", "Failed to load/generate ECDSA key. Die");
            throw new CoreException("Failed to generate key pair");
        }

        // The observer is created before the core client, which receives it as its first argument
        // and again as its listener.
        uiController = new CoreObserver(this, listStore);

        Debugger.i("SERV", "createNetwork: ");
        // Errors while creating the network layer are printed and not rethrown.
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
            audioController,
            voicePrivacy,
            jsonParser,
            1);

        coreClient.setListener(uiController);
        callManager = new CallManager2(this);
        // The PTT state machine drives the core's own call manager and the audio controller; its
        // floor callback decides whether a press may request the floor.
        pttStateMachine = new PttStateMachine(this, coreClient.getCallManager(), audioController);
        pttStateMachine.setCallback(new PttRequestListener());
        // callManager receives its floor control only now that pttStateMachine exists.
        callManager.setFloorControl(pttStateMachine);

        // Loads the saved configuration, if any, so the audio controller can be configured before
        // the core starts.
        getConfiguration2();
        if (config != null) {
            ScoConfig tunables = null;
            // Audio tunables come from the configuration's platformUserTunables string; when that
            // is absent or ScoConfig.parse returns null, a ScoConfig is built from the micSource
            // setting, which defaults to 0.
            if (config.platformUserTunables != null) {
                tunables = ScoConfig.parse(config.platformUserTunables);
            }
            if (tunables == null) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
                tunables = new ScoConfig();
                tunables.value = sp.getInt("micSource", 0);
                Debugger.i("SERV", "Create user tunables from settings, micSource=" + tunables.value);
            }

            audioController.configure(config, tunables);
            audioController.startCall();
        }

        // serviceStates is created last, and initServiceStates then fills it from the values saved
        // for the activation code.
        serviceStates = new ServiceStates();
        initServiceStates();

        // A version mismatch found while loading the configuration may have reset the core and set
        // configReset; the core is then reactivated with the stored activation code, if there is
        // one.
        if (configReset) {
            configReset = false;
            String code = getActivationCode();
            if (code != null) {
                startCoreWithActivationCode(code);
            }
        }
    }

    /**
     * Creates, keeps or destroys the location provider from handoverPending, feature keys 0 and 1,
     * locationMode and whether location is available and enabled, and registers or deregisters it
     * with the core.
     */
    @TargetApi(26)
    protected void updateLocation() {
        boolean available = false;
        boolean enabled = false;
        // With Play services installed the fused-location helpers answer both questions; otherwise
        // RealLocation's own checks do.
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

        // A provider is kept only when all hold: the core has reported location support, the
        // configuration turns on key 0 or key 1, location is available, and it is enabled or the
        // device has its own GPS switch through isGpsSupported.
        if (handoverPending && config != null && (config.featureKeys[0] || config.featureKeys[1]) && available && (enabled || isGpsSupported())) {
            // Tracking is wanted when key 0 is on with locationMode 1, or whenever key 1 is on.
            // For example, key 0 on, key 1 off and locationMode 0 destroys a running provider.
            if (((config.featureKeys[0] && locationMode == 1) || config.featureKeys[1])) {
                if (connectionManager == null) {
                    Debugger.i("SERV", "create real location");
                    // On that model this broadcasts the GPS switch-on intent before the provider
                    // is created.
                    setLocationModule(true);
                    if (googlePlayServices) {
                        connectionManager = new LocationUpdatesManager(this, scheduler);
                    } else {
                        connectionManager = new RealLocation(this, scheduler);
                    }
                    // The provider connects before its state listener is attached.
                    connectionManager.connect();
                    connectionManager.setStateListener(new ServiceStateListener());
                }
            } else if (connectionManager != null) {
                Debugger.i("SERV", "destroy real location");
                coreClient.setLocationProvider(null);
                connectionManager.stopRealTracking();
                connectionManager = null;
                setLocationModule(false);
            }
            // Only key 0 with locationMode 1 registers the provider with the core; key 1 alone
            // keeps the provider running without registering it.
            if (config.featureKeys[0] && locationMode == 1) {
                Debugger.i("SERV", "register location with core");
                coreClient.setLocationProvider(connectionManager);
            } else {
                Debugger.i("SERV", "deregister location with core");
                coreClient.setLocationProvider(null);
            }
            // When key 1 is on but core updates are off, the provider is still asked for a current
            // location with getCurrentLocation(true).
            if ((!config.featureKeys[0] || locationMode == 0) && config.featureKeys[1]) {
                Debugger.i("SERV", "stop updating core location");
                connectionManager.getCurrentLocation(true);
            }
        } else if (connectionManager != null) {
            // The conditions no longer hold while a provider is running: it is deregistered from
            // the core, stopped and dropped, and the GPS switch is turned off on that model.
            Debugger.i("SERV", "destroy real location");
            if (coreClient != null) {
                coreClient.setLocationProvider(null);
            }
            connectionManager.stopRealTracking();
            connectionManager = null;
            setLocationModule(false);
        } else if (handoverPending && config != null && (config.featureKeys[0] || config.featureKeys[1])) {
            // No provider and none can be made although location is wanted: only logs when Play
            // services report location unavailable.
            boolean initialized = GoogleLocationProvider.isPlayServicesInstalled(this) && GoogleLocationProvider.isLocationAvailable(this);
            if (!initialized) {
                Debugger.e("SERV", "GooglePlayServices returned " + initialized);
            }
        }
    }

    /**
     * Resets softwareState, stops any audio call, and lazily loads provisioning and configuration.
     * Only with provisioning data does registerCore run; without it nothing starts.
     */
    @SuppressLint("DefaultLocale")
    protected void startCore() {
        Debugger.i("SERV", "startCore");
        softwareState = LoginResult.SOFTWARE_VALID;

        if (audioController != null) {
            audioController.stopCall();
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
     * Stores the activation code uppercased, then registers if provisioning exists. Without
     * provisioning it activates the core against the provisionUrl and brandedDomain metadata,
     * after creating a HistoryStore and recording setup for that code.
     */
    void startCoreWithActivationCode(String actCode) {
        Debugger.i("SERV", "startCore with activationCode");
        softwareState = LoginResult.SOFTWARE_VALID;

        if (audioController != null) {
            audioController.stopCall();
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
     * Drops the in-memory configuration so registerCore validates provisioning instead of applying
     * an old config. If provisionInfo is still null, registerCore makes neither core call and only
     * sets the voice recorder.
     */
    void startCoreWithProvisionConfig() {
        Debugger.i("SERV", "startCore with provisionConfig");
        softwareState = LoginResult.SOFTWARE_VALID;

        if (audioController != null) {
            audioController.stopCall();
        }

        if (provisionInfo == null) {
            getProvisionInfo();
        }
        config = null;
        registerCore();
    }

    /**
     * Drops call history and disables the core, but only when the core reports ready.
     */
    void stopCore() {
        Debugger.i("SERV", "stopCore");
        historyStore = null;
        if (coreClient.isReady()) {
            coreClient.setEnabled(false);
        }
    }

    void pauseCore() {
        if (coreClient != null) {
            coreClient.setEnabled(false);
        }
    }

    /**
     * Returns 0 when no core exists, so callers treat a missing core the same as service state 0.
     */
    int getCoreState() {
        return coreClient != null ? coreClient.getServiceState() : 0;
    }

    /**
     * Tears down per-session state: sets serverError and errorBits back to the initial bit 4,
     * cancels notifications, clears active calls and drops the list, event, message and history
     * managers. channelSelect decides whether the service also goes away through shutdownCore.
     */
    protected void destroyCore(boolean channelSelect) {
        Debugger.i("SERV", "destroyCore, die=" + channelSelect);
        serverError = true;
        errorBits = 4;

        cancelNotifications();
        if (callManager != null) {
            callManager.clearActiveCalls();
        }
        listRequestDispatcher = null;
        serviceEventRelay = null;
        messageManager = null;
        historyStore = null;
        channelSelected = channelSelect;

        if (audioController != null) {
            audioController.releaseChannel(0);
        }

        // States 4 to 8 are the ones isConnectedToServer counts as connected. Outside them the
        // core is disabled and shut down at once; inside them it is left enabled while a 7000 ms
        // timer waits to run shutdownCore.
        if (coreClient != null && coreClient.isReady()) {
            final int serviceState = coreClient.getServiceState();
            if (serviceState != 4 &&
                    serviceState != 5 &&
                    serviceState != 6 &&
                    serviceState != 7 &&
                    serviceState != 8) {
                coreClient.setEnabled(false);
                shutdownCore();
            } else {
                scheduler.scheduleTimer(new TimerScheduler.TimerCallback() {
                    @Override
                    public void expired() {
                        // The deferred shutdown runs only if channelSelected is still set and
                        // no start has made a new core since (coreClient is dropped below).
                        if (CoreService.this.channelSelected && CoreService.this.coreClient == null) {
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

        // Dropping coreClient here is what lets the deferred timer above run shutdownCore, and
        // what makes the next onStartCommand rebuild the service through onCreate.
        if (channelSelected) {
            callManager = null;
            coreClient = null;
        }

        // The cached lists are cleared and the UI observers reset on every teardown, whether or
        // not the service stays.
        listStore.clearCache();
        if (uiController != null)
            uiController.reset();
    }


    /**
     * Full reset: clears the message caches, stops location, deletes and backs up the
     * configuration, then calls destroyCore with shutdown as channelSelect.
     */
    protected void resetCore(boolean shutdown) {
        if (messageManager != null) {
            messageManager.resetCaches();
        }
        stopConnectionMonitor();
        clearConfiguration();
        destroyCore(shutdown);
    }

    /**
     * Stops the location provider, which updateLocation creates again once a configuration asks
     * for it.
     */
    void stopConnectionMonitor() {
        if (connectionManager != null) {
            connectionManager.stopRealTracking();
            connectionManager = null;
        }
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
     * Ensures a HistoryStore exists, pushes the configuration to local components, records the
     * active network type, and then either sends configuration and provisioning to the core or,
     * with no configuration, asks it to validate provisioning.
     */
    private void registerCore() {
        Debugger.i("SERV", "doRegister");
        if (historyStore == null) historyStore = new HistoryStore(this, getActivationCode());
        applyConfiguration();
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // With no active network the previous type and speed values are kept.
        if (networkInfo != null) {
            setNetworkType(networkInfo.getType(), networkInfo.getSubtype());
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
        if ((config != null) && (coreClient != null)) {
            // The log filter comes from feature key int 5 of the configuration.
            Debugger.setFilter(config.featureKeyInts[5]);
            if (messageManager != null) {
                messageManager.setFilter(config != null ? config.username : null);
            }

            // updateLocation is posted rather than called, so it runs after the current work on
            // mainHandler.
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

            headsetButtonHandler.setHeadsetType(config != null ? config.headsetSoundProfile.headsetType.use : 5);
            // Both button kinds are re-evaluated against the new configuration; each starts or
            // stops its button as the headset type and Bluetooth setting require.
            connectBluetoothButton();
            connectBleButton();
            applyDefaults();
            refreshLanguages();

            // When recording is not enabled, quitRecording deletes the stored talk bursts and
            // drops the recorder and player, so the core is then handed a null recorder.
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

    void selectGroup(GroupList.Entry entry) {
        coreClient.selectGroup(entry);
    }

    /**
     * User DND is stored per activation code through ServiceStatesStore; without a code it reads
     * as 0 and setUserDnd stores nothing.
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

    /**
     * Stores the flag and then pushes service states to the core unconditionally.
     */
    void setUserDndAndRefresh(int flg) {
        setUserDnd(flg);
        updateCoreServiceStates(true);
    }

    int getImplicitDnd() {
        return dndMode;
    }

    /**
     * Any set, even to the same value, pushes service states to the core.
     */
    void setImplicitDnd(int value) {
        dndMode = value;
        updateCoreServiceStates(true);
    }

    /**
     * Maps the ringer state to implicit DND: state 1 or 0 turns DND on only when the matching
     * configuration option is set, and any other state, or feature key 18 off, turns it off. For
     * example, state 0 with activateDndInSilentMode on gives 1. Only a change calls
     * setImplicitDnd, which pushes service states.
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
     * Saves the service states before changing dutyMode, so the stored copy keeps the old mode
     * until the posted updateCoreServiceStates saves again. When duty is user-controllable (key
     * 10) or location is not (key 9 off), locationMode follows the new duty mode: 1 gives 1 and
     * anything else gives 0.
     */
    void setDutyMode(int mode) {
        if (getActivationCode() != null) {
            ServiceStatesStore.saveStates(this, getActivationCode(), serviceStates);
        }
        serviceStates.dutyMode = mode;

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
     * Forces duty mode on when it is not user-controllable (key 10 off) and reads 0, and location
     * on when key 9 is off and location reads 0. setDutyMode's posted update refreshes the
     * notification, so the else branch refreshes it directly.
     */
    private void applyDefaults() {

        if (!config.featureKeys[10] && serviceStates.dutyMode == 0) {
            setDutyMode(1);
        } else {
            updateNotificationMessage();

        }

        if (!config.featureKeys[9] && serviceStates.location == 0) {
            serviceStates.location = 1;
            setUserLocationMode(1);
        }

    }

    /**
     * Loads the channel sounds of the selected language on the device that announces them.
     */
    private void refreshLanguages() {
        if (DeviceChecks.isAlpsN50() && audioController != null) {
            audioController.playClip(supportedLanguages[languageIndex]);
            loadedChannelIndex = languageIndex;
        }
    }

    /**
     * Loads the saved states, or defaults duty and location to 1 without an activation code, then
     * clamps them by feature keys. Without duty control duty is 1; without location control, or
     * with duty control and duty 1, location is 1. locationMode follows duty when duty is allowed,
     * else the saved location, else 1; for example key 10 on with duty 0 gives locationMode 0.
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
        if (!locationAllowed
                || allowDuty && serviceStates.dutyMode == 1) {
            serviceStates.location = 1;
        }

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
     * Stores the mode and posts a location and service state update; it does not change
     * serviceStates.location directly.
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

    /**
     * Returns en when no language has been saved.
     */
    private String getLanguage() {
        String language = "en";
        SharedPreferences prefs = getSharedPreferences("eschat-prefs", MODE_PRIVATE);
        prefs.edit().commit();
        return prefs.getString("language", language);
    }

    /**
     * Reads the same key as getNewConfigBuildNumber; checkConfigVersion compares it with the build
     * threshold for its reset.
     */
    private int getConfigBuildNumber() {
        SharedPreferences prefs = getSharedPreferences("eschat-prefs",
                MODE_PRIVATE);
        return prefs.getInt("newConfigBuildNumber", -1);
    }

    /**
     * Stores versionName under newConfigBuildVersion, which checkConfigVersion later compares with
     * the running version string.
     */
    private void logAction(String versionName) {
        SharedPreferences.Editor eh = getSharedPreferences("eschat-prefs", MODE_PRIVATE)
                .edit();
        eh.putString("newConfigBuildVersion", versionName);
        eh.commit();
    }

    private String getNewConfigBuildVersion() {
        SharedPreferences prefs = getSharedPreferences("eschat-prefs",
                MODE_PRIVATE);
        String ver = prefs.getString("newConfigBuildVersion", null);
        return ver;
    }

    /**
     * Remembers the highest software version already announced, so notifySoftwareUpdate does not
     * announce it again.
     */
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
     * Uses the platform call state and falls back to gsmCallState from the generic receivers only
     * when the platform reports idle; any non-zero result means cellular call activity.
     */
    int getCurrentCallState() {
        int state = telephonyManager.getCallState();
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            state = gsmCallState;
        }
        return state;
    }

    /**
     * Reacts to the core's feature flags: 0 sets up or discards messaging, 1 latches location
     * support, and 2 marks the app active and starts callManager.
     */
    void onFeatureSupported(int featureFlag) {
        Debugger.i("SERV", "featureSupported: " + featureFlag);
        if (featureFlag == 0) {
            Configuration config = getConfiguration2();
            // Messaging follows configuration key 7; initMessageManager runs first either way, and
            // the manager is discarded with its caches when messaging is off.
            boolean fkMessaging = config != null && config.featureKeys[7];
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
            // Location support is latched once, so repeated reports do not post updateLocation
            // again.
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
     * Creates the list request dispatcher once, when the core has a list manager and the
     * configuration turns on key 3 or key 4.
     */
    void initCallManager() {
        if (coreClient != null && coreClient.getListManager() != null && listRequestDispatcher == null
                && config != null
                && (config.featureKeys[3] || config.featureKeys[4])) {
            listRequestDispatcher = new ListRequestDispatcher(this);
        }
    }

    /**
     * Creates the service event relay once, when the core has a contact manager and the
     * configuration turns on key 1.
     */
    void initDataManager() {
        if (coreClient != null && coreClient.getContactManager() != null && serviceEventRelay == null
                && config != null && config.featureKeys[1]) {
            serviceEventRelay = new ServiceEventRelay(this);
        }
    }

    /**
     * Creates the message manager when messaging is active and none exists, then registers its
     * message listener; a second call re-registers the listener of the existing manager.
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

    private void startMessageManager() {
        if (messageManager != null) {
            messageManager.registerMessageListener();
        }
    }

    void setLastError(int error) {
        // Stored in lastError, which is -1 until an error is reported.
        lastError = error;
    }

    int getLastError() {
        return lastError;
    }

    boolean isFeatureMessagingEnabled() {
        Debugger.i("SERV", "getFeatureMessaging: " + featureMessagingSeen + ", " + coreActive);
        return featureMessagingSeen && coreActive;
    }

    boolean isLocationAllowed() {
        Debugger.i("SERV", "getFeatureLocation: " + handoverPending);
        return handoverPending;
    }

    /**
     * Recomputes DND, silent and location in serviceStates, saves them for the activation code,
     * refreshes the notification, and tells a registered core through start. diff true forces the
     * push; with false, only a location change forces it.
     */
    void updateCoreServiceStates(boolean diff) {
        Debugger.i("SERV", "updateCoreServiceStates: " + diff + ", " + serviceStates);
        if (serviceStates == null) {
            return;
        }
        // An active emergency call forces both DND and silent to 0, whatever the user or ringer
        // mode asked for.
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

        // Location follows provider availability: available copies locationMode, unavailable
        // forces 0, and a mismatch with the stored value forces the push. For example, stored 1
        // with no provider gives 0 and diff true.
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

        boolean usernameValid = getActivationCode() != null;
        if (usernameValid) {
            ServiceStatesStore.saveStates(this, getActivationCode(), serviceStates);
        }

        updateNotificationMessage();

        if (diff && coreClient != null) {
            // Service states 14, 0 and 1 count as unregistered, and the start call is skipped in
            // them.
            int state = coreClient.getServiceState();
            // only send the update while registered
            if (state != 14 && state != 0 && state != 1) {
                coreClient.start();
            } else {
                Debugger.i("SERV", "Not doing updateServiceStates since unregistered, ss=" + SessionState.getName(state));
            }

            // Re-registers the location provider with the core when key 0 is on and either neither
            // duty nor location is user-controlled or locationMode is on.
            if (config != null
                    && ((!config.featureKeys[10] && !config.featureKeys[9]) || locationMode != 0)
                    && config.featureKeys[0]) {
                Debugger.i("SERV", "updateCoreServiceStates: registerLocation");
                coreClient.setLocationProvider(connectionManager);
            }
        }

        else {
            if (uiController != null) {
                uiController.onReady();
            }
        }
    }

    /**
     * Merges a server configuration into config. It handles a one-time debug log request, restores
     * or creates config the first time, applies device overrides, migrates the old defaultCallee,
     * mirrors settings into preferences, reconfigures audio, persists now or later, then
     * recomputes service states and reapplies everything. fromConfig must not be null, as its
     * defaultCallee is read below.
     */
    void applyConfiguration(Configuration fromConfig, boolean writeNow) {
        boolean createdConfig = false;

        // Feature key 21 asks for a debug upload. It is cleared in fromConfig before merging so it
        // is not stored, and the full debug zip with a status report goes out through
        // sendEmailSupport.
        if (fromConfig != null && fromConfig.featureKeys[21]) {
            Debugger.w("SERV", "Got FK_SEND_DEBUG_LOG. Doing email support");
            fromConfig.featureKeys[21] = false;

            String devId = getDeviceSerial();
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

        // First configuration of this run: the backup file named config.json plus the activation
        // code is tried, and Configuration defaults are used when that fails.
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
                // A restored configuration also flushes any deferred provisioning write.
                saveProvisionConfigIfDirty();
            }
        }

        applyDisplayNameSetting(fromConfig);

        // config takes its values from fromConfig through copyWithVersionCompare; the device
        // overrides below are applied after the merge, so they win over server values.
        config.copyWithVersionCompare(fromConfig);

        // Those devices always lock orientation setting 1 and the split-screen slider.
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

        // On that model a call priority of 0 is raised to 3.
        if (DeviceChecks.isGalmerioE4710() && config.callPriority.use == 0) {
            Debugger.i("SERV", "Override call priority none on Dura XE");
            config.callPriority.use = 3;
        }

        // An old-style defaultCallee, text with a colon such as G:Alpha, whose defaultCalleeId has
        // version 0 is converted to type and id; if the needed list has not arrived, the upgrade
        // waits for onListsUpdated.
        String defaultCallee = fromConfig.defaultCallee.use;
        if (defaultCallee != null
                && defaultCallee.contains(":")
                && fromConfig.defaultCalleeId.version == 0) {
            upgradeDefaultCallee();
        }
        // Mirrors the merged configuration into the default preferences that the settings screens
        // read.
        saveSettings();

        if (audioController != null) {
            ScoConfig userTunableConfig = null;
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
            audioController.configure(config, userTunableConfig);
            audioController.startCall();
        }
        // With writeNow false the write is deferred until saveConfigIfDirty.
        if (writeNow) {
            saveConfig();
        } else {
            configDirty = true;
        }

        // Service states are reloaded and pushed before applyConfiguration() pushes the merged
        // configuration to local components.
        initServiceStates();
        updateCoreServiceStates(true);
        applyConfiguration();

        // Clears the initial-state bit 4 now that a configuration exists.
        updateErrorBits(0, 4);
        updateNotificationMessage();
        printConfig();
    }

    void saveConfigIfDirty() {
        Debugger.i("SERV", "saveConfigIfDirty=" + configDirty);
        if (configDirty) {
            saveConfig();
        }
    }

    /**
     * On a successful write it records the build number and version string, so checkConfigVersion
     * treats this configuration as current on the next load.
     */
    void saveConfig() {
        Debugger.i("SERV", "saveConfig");
        String dataString = jsonParser.getConfigurationParser().asJsonString(config);
        boolean success = writeConfigFile("config.json", dataString);
        if (success) {
            saveNewConfigBuildNumber(1250);
            logAction(VersionUtils.appendVersionSegment("2.7.1", 1250));
            configDirty = false;
        }
    }

    boolean isEventBusReady() {
        return uiController.allListenersReady();
    }

    /**
     * Also forces log filter 31, overriding the filter set from the configuration.
     */
    void applyProvisionInfo(Configuration.ProvisionInfo info, boolean writeNow) {
        // override any existing debug level
        Debugger.setFilter(31);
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
     * Lazily loads config.json on first use. On success it applies the display name override,
     * checks the stored version, mirrors the screen settings into the default preferences and
     * clears bit 4. Returns null when no configuration is saved.
     */
    public Configuration getConfiguration2() {
        if (config == null) {
            if (loadConfig()) {
                applyDisplayNameSetting(config);

                // checkConfigVersion may call resetCore, which sets config back to null; the code
                // below guards for that, and the method then returns null.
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
                updateNotificationMessage();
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
        // A stored version string that compares unequal to the running one zeroes both tokens in
        // the configuration.
        if (VersionUtils.compareVersions(oldVersion, currVersion) != 0) {
            Debugger.w("SERV", "Version number mismatch. Force config update. " + oldVersion
                    + " != " + currVersion);
            config.userToken = 0;
            config.globalToken = 0;
            String appId = getPackageName();

            // Stored versions older than the threshold built here also convert an old-style
            // defaultCallee.
            if (VersionUtils.compareVersions(oldVersion,
                    VersionUtils.appendVersionSegment("2.5.0", 1016)) < 0) {
                String defaultCallee = config.defaultCallee.use;
                if (defaultCallee != null && defaultCallee.contains(":")) {
                    upgradeDefaultCallee();
                }
            }
            
            // For the main package with a stored build number under 604, including none stored
            // (-1), the core is reset and left unconfigured. Otherwise, with no provisioning
            // loaded, the reset also sets configReset so createCoreInterfaces reactivates with the
            // stored code.
            if (appId.equals("com.milalia.eptt.android")
                    && oldBuild < 604) {
                Debugger.w("SERV", "doConfigVersionChangeCheck: v19 reset: " + oldBuild);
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

    /**
     * Loads provision.json only while provisionInfo is null.
     */
    Configuration.ProvisionInfo getProvisionInfo() {
        if (provisionInfo == null) {
            loadProvisionInfo();
        }
        return provisionInfo;
    }

    /**
     * Reads the whole file line by line, dropping line breaks, and parses it; any failure,
     * including a missing file, leaves provisionInfo null.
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
     * Returns the file's text with line breaks removed, or null when it is missing or unreadable;
     * a missing file is logged at info level only.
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
     * Returns whether config was read from config.json; when the file is missing or unreadable,
     * config is left as the core's thread may have set it meanwhile (applyConfiguration).
     */
    private boolean loadConfig() {
        String json;

        json = readFileContents("config.json");
        if (json != null) {
            // Parse the file into a Configuration object
            Debugger.s("SERV", "ConfigJSON: " + json);
            config = jsonParser.getConfigurationParser().parseConfigurationFile(json);
        } else {
            return false;
        }
        return config != null;
    }

    /**
     * Prints the 22 feature keys and 7 feature key ints by index together with their names.
     */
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

    /**
     * Writes the private file in MODE_PRIVATE, which replaces its old contents, and returns false
     * on any exception.
     */
    private boolean writeConfigFile(String filename, String data) {
        try {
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

    /**
     * Saves a copy of config.json with both tokens zeroed, the same reset checkConfigVersion uses,
     * under config.json with config.password appended. It logs an error when the file is missing
     * or the JSON cannot be built.
     */
    private void backupConfig() {
        String configFileContents = readFileContents(CONFIGJSON_FILENAME);
        if (configFileContents != null) {

            Configuration configuration = jsonParser.getConfigurationParser().parseConfigurationFile(configFileContents);
            configuration.userToken = 0;
            configuration.globalToken = 0;

            String configString = jsonParser.getConfigurationParser().asJsonString(configuration);
            if (configString != null) {
                writeConfigFile("config.json." + config.password, configString);
                return;
            }
        }
        Debugger.e(TAG, "error backing up config file");
    }

    /**
     * Loads the backup stored under the given activation code; returns true only when it parses
     * into a configuration.
     */
    private boolean restoreConfig(String activationCode) {
        Debugger.i(TAG, "Attempt restoreConfig for activationCode");
        String restoredConfigString = readFileContents("config.json." + activationCode);

        if (restoredConfigString != null) {
            Debugger.s(TAG, "RestoreConfigJSON: " + restoredConfigString);
            config = jsonParser.getConfigurationParser().parseConfigurationFile(restoredConfigString);

            return config != null;
        }

        return false;
    }

    /**
     * Deletes the configfile and config.json. When the configuration has no OAuth setup,
     * provisioning is deleted and a token-free backup written first.
     */
    void clearConfiguration() {
        deleteFile(CONFIG_FILENAME);
        if (config != null) {
            if (config.oauthConfig == null) {
                deleteProvisionConfig(false);
                backupConfig();
            }
        }

        deleteFile(CONFIGJSON_FILENAME);

        config = null;
        if (messageManager != null) {
            messageManager.setFilter((String) null);
        }
        quitRecording();
        // Sets the initial-state bit 4 again and allows failure display, so the status icon shows
        // an error until a configuration arrives.
        updateErrorBits(4, 0);
        failureNotifyState = true;
        updateNotificationMessage();
    }

    /**
     * The key file is deleted only on request, since loadOrCreateVoiceKey would then create a new
     * key on the next service creation.
     */
    void deleteProvisionConfig(boolean deleteKeyFile) {
        Debugger.i(TAG, "deleteProvisionConfig");
        provisionInfo = null;
        deleteFile(PROVISION_FILENAME);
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

    /**
     * Tries the saved key file first; if loading fails or throws, a new key is generated and
     * written to the key file. Returns false only when both fail or voicePrivacy is null.
     */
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

    /**
     * Each start shows the foreground notification, rebuilds the service if coreClient is gone,
     * disconnects the location provider, then handles the intent's action: emergency start or
     * cancel, or PTT press or release. Last, it starts the core if one exists but is not ready.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Debugger.i(TAG, "onStartCommand: Intent: " + (intent != null ? intent.getPackage() + "/" + intent.getAction() : "null"));

        createStatusNotification();

        if (coreClient == null) {
            // shutdownCore nulls coreClient, and the system does not call onCreate again for this
            // instance, so a start after shutdown reruns initialisation here, once the receivers
            // that the last run registered are gone.
            unregisterReceivers();
            onCreate();
        }

        // The provider is disconnected but kept in connectionManager.
        if (connectionManager != null) {
            connectionManager.disconnect();
        }

        if (intent != null && "com.milalia.eptt.android.START_EMERGENCY_CALL".equals(intent.getAction())) {
            Debugger.i(TAG, "onStartCommand: start emergency call: " + getCoreInterface() + ", " + callManager.isEmergencyCallActive());
            if (getCoreInterface() != null && !callManager.isEmergencyCallActive()) {
                Bundle extras = intent.getExtras();
                // The buffer-mode extra picks the AMR emergency call; nothing starts when an
                // emergency call is already active or no core exists.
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
                    // Cancelling uses the AMR path when the current audio role is AMR or
                    // AMR_DELIVERED, and the normal path otherwise.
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
                // RESTART_LAST_CALL redials the latest history entry before pressing PTT: incoming
                // entries restart their group call from the cached group list, others go through
                // pushCallHistoryEntry. With an entry the press is pressPttDebounced; with no
                // history a plain press is made.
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

                        pttStateMachine.pressPttDebounced(false, false);
                    } else {
                        pttStateMachine.pressPtt(false);
                    }
                } else {
                    pttStateMachine.pressPtt(false);
                }
            }
        } else if (intent != null && "com.milalia.eptt.android.PTT_RELEASE".equals(intent.getAction())) {
            Debugger.i(TAG, "onStartCommand: PTT_RELEASE");
            if (coreClient != null && coreClient.isReady()) {
                pttStateMachine.releasePtt(false);
            }
        }

        if (coreClient != null && !coreClient.isReady()) {
            startCore();
        }

        if (channelSelector != null && channelSelector instanceof SonimChannelController) {
            ((SonimChannelController) channelSelector).registerCsmListener();
        }

        // START_REDELIVER_INTENT makes the platform restart the service with the last intent
        // redelivered if the process is killed.
        return START_REDELIVER_INTENT;
    }

    /**
     * Builds the ongoing status notification that opens the UI call class. On API 26 and up a
     * low-importance channel named after the package is created first, as the builder needs a
     * channel id there.
     */
    public void createStatusNotification() {
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, getUiCallClass()), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    getPackageName() + ".channel.status", getText(ResourceIds.StringIds.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, getPackageName() + ".channel.status");
        } else {
            builder = new Notification.Builder(this);
        }
        builder.setSmallIcon(android.R.drawable.stat_notify_error)
                .setWhen(System.currentTimeMillis())
                .setContentIntent(intent);
        builder.setContentTitle(getText(ResourceIds.StringIds.app_name));
        showForegroundNotification(builder.build());
    }

    /**
     * Only a change updates serverError and the notification, and a recovery also resets
     * softwareState to valid; the network check runs on every call.
     */
    void setServerError(boolean serverError) {
        if (this.serverError != serverError) {
            this.serverError = serverError;
            Debugger.i(TAG, "setServerError: " + serverError);
            if (!serverError) {
                softwareState = LoginResult.SOFTWARE_VALID;
            }
            updateNotificationMessage();
        }
        checkNetworkStatus();
    }

    void updateSessionNotification() {
        if (notification != null) {
            notification.sessionUpdate(getCoreState());
        }
    }

    /**
     * Picks the status icon. The error icon wins when failures may show and the server has
     * errored, the link is down or any errorBits are set; DND from the user or the ringer comes
     * next outside an emergency call; else normal. For example, errorBits 4 after destroyCore with
     * failureNotifyState true gives ERROR.
     */
    void updateNotificationMessage() {
        if (notification != null && serviceStates != null) {
            Debugger.i(TAG, "Update Notification: serverError: " + serverError + ", lowerLayerUp: " + network.isLowerLayerUp(false)
                    + ", errorBits: 0x" + Integer.toHexString(errorBits) + ", display: " + failureNotifyState);
            ServiceNotification.Status status = ServiceNotification.Status.NORMAL;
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

    /**
     * Posts a location update and a service state refresh that only pushes to the core if location
     * changed.
     */
    void postCoreStatesUpdate() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                updateLocation();
                updateCoreServiceStates(false);
            }
        });
    }

    /**
     * Uses notification id 1, which cancelNotifications also cancels.
     */
    public void showForegroundNotification(Notification foregroundNotification) {
        startForeground(1, foregroundNotification);
        // Wake the screen at most once every 12 minutes
        if (config != null && config.featureKeys[0] && Build.VERSION.SDK_INT >= 26
                && System.currentTimeMillis() - lastActivityTime > 720000L) {
            lastActivityTime = System.currentTimeMillis();
            mainScreenTurnOn();
        }
    }

    /**
     * Creates the wake lock once and reuses it. acquire(1000) times out after one second, and a
     * release is also scheduled after 2000 ms in case it is still held.
     */
    protected void mainScreenTurnOn() {
        Debugger.i(TAG, "mainScreenTurnOn: " + (wakeLock != null ? Boolean.valueOf(wakeLock.isHeld()) : null));
        if (wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(
                    PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                    "eptt:CoreServiceWakeLock");
        }
        if (wakeLock != null) {
            synchronized (wakeLock) {
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire(1000L);
                    scheduler.scheduleTimer(new TimerScheduler.TimerCallback() {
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

    /**
     * The error icon may show when asked for or whenever the core is not connected, so display
     * false still shows failures while disconnected.
     */
    protected void serviceFailureNotify(boolean display) {
        boolean connected = isConnectedToServer();
        Debugger.w(TAG, "serviceFailureNotify: " + display + ", " + connected);
        failureNotifyState = display || !connected;
        updateNotificationMessage();
    }

    protected boolean getFailureNotifyState() {
        Debugger.i(TAG, "getFailureNotifyState: " + failureNotifyState);
        return failureNotifyState;
    }

    /**
     * Clears before setting, so a bit in both masks ends up set; for example 5 with set 0 and
     * clear 4 gives 1.
     */
    protected void updateErrorBits(int setBits, int clearBits) {
        errorBits &= ~clearBits;
        errorBits |= setBits;
        Debugger.i(TAG, "updateErrorBits: 0x" + Integer.toHexString(errorBits) + ", set 0x" + Integer.toHexString(setBits)
                + ", clear 0x" + Integer.toHexString(clearBits));
    }

    /**
     * An invalid build is always announced. A valid one is announced only when newer than both the
     * installed version and the last announced one, which is then saved; for example installed
     * 100, announced 105 and server 105 gives no notice.
     */
    void notifySoftwareUpdate(int version, boolean invalid) {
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

    /**
     * The missed call notification is posted 1000 ms later through the alarm scheduler, while the
     * status icon updates at once.
     */
    @TargetApi(21)
    void notifyMissedCall(final CallHistEntry entry) {
        if (notification != null) {
            scheduler.scheduleTimer(new TimerScheduler.TimerCallback() {
                @Override
                public void expired() {
                    notification.missedCallNotify(entry);
                }
            }, 1000L);
            updateNotificationMessage();
        }
    }

    /**
     * Stops the endless missed-call alert.
     */
    void stopRingtonePlayer() {
        if (audioController != null) {
            audioController.setMuted(false);
        }
    }

    /**
     * cancelAll also removes id 1, the foreground notification's id, so both calls clear it.
     */
    protected void cancelNotifications() {
        Debugger.i(TAG, "Cancel Notifications");
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
        notificationManager.cancelAll();
    }

    public void setBackgroundCallNotified(boolean backgroundCallNotified) {
        this.backgroundCallNotified = backgroundCallNotified;
    }

    public boolean isBackgroundCallNotified() {
        return backgroundCallNotified;
    }

    public void setBackgroundMessageNotified(boolean backgroundMessageNotified) {
        this.backgroundMessageNotified = backgroundMessageNotified;
    }

    public boolean isBackgroundMessageNotified() {
        return backgroundMessageNotified;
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

    /**
     * Returns 2 when no configuration is loaded.
     */
    protected int getCallPriority() {
        return config != null ? config.callPriority.use : 2;
    }

    /**
     * On API 26 and up with READ_PHONE_STATE, Build.getSerial is used, otherwise Build.SERIAL; the
     * result is uppercased.
     */
    @SuppressLint("DefaultLocale")
    @TargetApi(26)
    String getDeviceSerial() {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && PermissionChecker.hasPermission(this, Manifest.permission.READ_PHONE_STATE)
                ? Build.getSerial()
                : Build.SERIAL).toUpperCase();
    }

    /**
     * Numbers of 10 or more characters keep their last 10, so a 12-character number drops its
     * first 2; shorter numbers are returned whole. Null without the permission, on an emulator or
     * without a telephony manager.
     */
    String getPhoneNumber() {
        String phoneNumber = null;
        if (PermissionChecker.hasPermission(this, Manifest.permission.READ_PHONE_STATE) && !isEmulator() && telephonyManager != null) {
            phoneNumber = telephonyManager.getLine1Number();
            if (phoneNumber != null && phoneNumber.length() >= 10) {
                phoneNumber = phoneNumber.substring(phoneNumber.length() - 10, phoneNumber.length());
            }
        }
        return phoneNumber;
    }

    /**
     * Collects the account names that match the platform email pattern; returns an empty vector on
     * emulators.
     */
    Vector<String> getEmailAddresses() {
        Vector<String> emails = new Vector<String>(0);

        if (!isEmulator()) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account[] accounts = AccountManager.get(this).getAccounts();
            for (Account account : accounts) {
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
            bleButton.close();
        }
    }

    // Maps the connectivity type and mobile subtype to a speed class and a network type
    private void setNetworkType(int connectionType, int connectionSubtype) {
        this.connectionType = connectionType;
        this.connectionSubtype = connectionSubtype;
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
        if (audioController != null) {
            audioController.setSampleRate(lastNetworkSpeedType);
        }
    }

    /**
     * When channelSelected is set, it stops location, the Bluetooth button and audio, clears the
     * compose context, stops the service, drops coreClient and clears the flag; otherwise it only
     * rechecks the network.
     */
    synchronized void shutdownCore() {
        if (channelSelected) {
            Debugger.w(TAG, "EPTT core service going away");
            if (connectionManager != null) {
                connectionManager.stopRealTracking();
                connectionManager = null;
            }
            if (audioHandler != null) {
                audioHandler.stop();
                audioHandler = null;
            }
            if (audioController != null) {
                audioController.release();
            }
            clearComposeMessageContext();
            stopSelf();
            coreClient = null;
            channelSelected = false;
        } else {
            checkNetworkStatus();
        }
    }

    /**
     * Each unregister is wrapped on its own, because the platform throws IllegalArgumentException
     * for a receiver that is not registered, and one failure must not skip the rest.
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

    /**
     * Queries connectivity afresh and sets or clears bit 1 to match, then recomputes whether
     * failures may show.
     */
    private void checkNetworkStatus() {
        if (network == null) return;
        if (!network.isLowerLayerUp(true)) {
            Debugger.i(TAG, "checkNetworkStatus: offline");
            updateErrorBits(1, 0);
            serviceFailureNotify(true);
        } else {
            Debugger.i(TAG, "checkNetworkStatus: online");
            updateErrorBits(0, 1);
            serviceFailureNotify(false);
        }
    }

    /**
     * Starts from the audio factory's prompt files and replaces the floor-deny and custom tone
     * entries with names from the metadata when present.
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

    /**
     * Any failure, including missing metadata, yields defVal.
     */
    boolean getMetaDataBoolean(String key, boolean defVal) {
        boolean ret = defVal;
        try {
            ret = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getBoolean(key, defVal);
        } catch (Exception e) {
            // ignore
        }
        Debugger.i(TAG, "getMetaDataBoolean: " + key + ": " + ret);
        return ret;
    }

    /**
     * Returns null when the key or the metadata is missing.
     */
    String getMetaDataString(String key) {
        String ret = null;
        try {
            ret = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (Exception e) {
            // ignore
        }
        Debugger.i(TAG, "getMetaDataString: " + key + ": " + ret);
        return ret;
    }

    /**
     * Returns the metadata keys that start with the prefix, filtered in place through the
     * iterator, or null on failure.
     */
    Set<String> getMetaDataKeys(String startsWith) {
        Set<String> ret = null;
        try {
            ret = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA).metaData.keySet();
            if (startsWith != null) {
                for (Iterator<String> iter = ret.iterator(); iter.hasNext(); ) {
                    String key = iter.next();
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
     * Positive ids are looked up by id, otherwise by name; false when the list is not cached or
     * the entry is missing.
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

    /**
     * Same lookup as groupExists against the cached contact list.
     */
    public boolean contactExists(int contactId, String contactName) {
        boolean ret = false;
        ContactList list = (ContactList) listStore.getList(0);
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
        return bluetoothAudioConnected && adapterEnabled;
    }

    /**
     * Copies user settings back into the configuration, the reverse of saveSettings, writes
     * config.json directly, reconfigures audio and reconnects both button kinds. Older installs
     * may store strings where ints are expected; getInt then throws, and each such setting falls
     * back to parsing the string or a default.
     */
    void updateConfigFromSettings() {
        SharedPreferences shared = PreferenceManager.getDefaultSharedPreferences(this);
        Configuration configuration = getConfiguration2();
        if (configuration != null && shared != null) {
            Debugger.i(TAG, "updateConfigFromSettings: " + shared.getBoolean("screen.lockSplit", false));
            configuration.startOnPowerUp.use = shared.getBoolean("powerOnStart", true);
            try {
                configuration.callPriority.use =
                        shared.getInt(DeviceChecks.isGalmerioE4710() ? "callPriorityDuraXe" : "callPriority", 2);
            } catch (Exception e) {
                // Old call priority strings map to none 0, ptt 1, current 3 and anything else 2.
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
            // defaultCalleeFake is type:id as written by saveSettings, and empty clears the
            // default callee. Only type 0 or 1 with a positive id is accepted: 1:42 sets group 42,
            // while 0:0, saved for an unset callee, leaves the configuration unchanged.
            String defaultCalleeFake = shared.getString("defaultCalleeFake", "");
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
                    if (colon > 0) {
                        try {
                            type = Integer.parseInt(defaultCalleeFake.substring(0, colon));
                            id = Integer.parseInt(defaultCalleeFake.substring(colon + 1));
                        } catch (Exception e) {
                            // ignore
                        }
                    }
                    if ((type == 0 || type == 1) && id > 0) {
                        Debugger.i(TAG, "set defaultCallee to type=" + type + ", id=" + id);
                        configuration.defaultCalleeType.use = type;
                        configuration.defaultCalleeId.use = id;
                    }
                }
            }
            configuration.hideTabs.use = shared.getBoolean("hideTabs", false);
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
            // Those devices always lock orientation setting 1 and the slider, overriding the saved
            // preferences.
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
            // The tunables here are built from the micSource setting only.
            ScoConfig config = new ScoConfig();
            config.value = shared.getInt("micSource", 0);
            // config.json is written directly without touching configDirty, and
            // updateConfigFromSettings does not record the build number.
            writeConfigFile("config.json", jsonParser.getConfigurationParser().asJsonString(configuration));
            if (audioController != null) {
                audioController.configure(configuration, config);
                audioController.startCall();
            }
            connectBluetoothButton();
            connectBleButton();
        }
    }

    // Copy the current configuration into the default shared preferences
    void saveSettings() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor edit = settings.edit();
        edit.putBoolean("powerOnStart",       config.startOnPowerUp.use);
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

        // Stored as type:id, for example 1:42 for a group or 0:0 when no default is set.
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
        // Nothing to do without a loaded Bluetooth button class.
        if (audioHandler == null) {
            return;
        }

        // Starts the button only when Bluetooth is allowed, the headset type is 3, a device has
        // connected, and the button class supports that device's name.
        if (currentConfig != null
                && currentConfig.allowBluetooth.use
                && currentConfig.headsetSoundProfile.headsetType.use == 3
                && bluetoothAddress != null
                && bluetoothName != null
                && audioHandler.isDeviceSupported(bluetoothName)) {
            audioHandler.start(bluetoothAddress);
            // Devices whose name starts with APTT on that button class get a channel selector when
            // none exists; it is dropped again when the button stops.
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
        if (currentConfig != null && currentConfig.headsetSoundProfile.headsetType.use ==
                4 && bleButton == null) {
            Debugger.i("SERV", "Attempt to setup BLE Button");
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    bleButton = new BluetoothPttButton(
                            CoreService.this, scheduler);
                    if (bleButton.initialize()) {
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
                        bleButton.connectIfNeeded();
                    } else {
                        Debugger.e("SERV", "Failed to initialize BLE Button");
                    }
                }
            });
        } else {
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

        // Flushes the logger first so the debug files include its buffered lines.
        debugger.flush();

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

            // add contact, group and member lists
            addFileToZip(out, "contacts.txt");
            addFileToZip(out, "groups.txt");

            File path = getFilesDir();
            // Member list files are found in the private files directory by their members- prefix.
            File[] files = path.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String s) {
                    return s.startsWith("members-");
                }
            });
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    File file = files[i];
                    addFileToZip(out, file.getName());
                }
            }

            // now add any debug files sorted by modified date and renumbered
            SortedMap<Long, File> timeSortedFiles = new TreeMap<>();
            // Debug files 0 to 9 are ordered by last-modified time and renamed debug-0, debug-1
            // and so on, oldest first. Two files with the same timestamp share a key, and only the
            // one put last is kept.
            for (int i = 0; i < 10; i++) {
                File file = debugger.getDebugFile(i);
                if (file.exists()) {
                    timeSortedFiles.put(file.lastModified(), file);
                }
            }

            int streamCount = 0;
            for (Map.Entry<Long, File> entry : timeSortedFiles.entrySet()) {
                File f = entry.getValue();
                String zipEntryName = "debug-" + streamCount + ".txt";
                Debugger.i("SERV", "add " + zipEntryName + " to debug.zip: " + f.getName());
                if (f.exists()) {
                    BufferedInputStream inStream = new BufferedInputStream(new FileInputStream(f));
                    out.putNextEntry(new ZipEntry(zipEntryName));

                    // Copied byte by byte; a read error is logged and the entry is still closed.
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
            success = true;
        } catch (IOException ex) {
            Debugger.e("SERV", "Error creating debug.zip");
            ex.printStackTrace();
        } finally {
            if (out != null) {
                try { out.close(); } catch (Exception e) { /* ignored */ }
            }
        }
        // Returns null when any IOException stopped the zip.
        if (success) {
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

    // Builds out core state into a string of human-readable data for
    // diagnostics/support purposes.
    String buildStatusReport() {
        Configuration conf = getConfiguration2();
        ServiceStates serviceStates = getServiceStates();
        String applicationName = appInfo != null ? appInfo.getApplicationName() : "EPTT";

        String status = "";
        String[][] coreMainStatus = null;
        // coreMainStatus stays null without a core, and buildSectionStatus then prints its
        // no-information line.
        if (getCoreInterface() != null) {
            coreMainStatus = getCoreInterface().getStatusTable();
        }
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
            status += "\nEnterprise Server: " + getServerName();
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
        // Provider names are listed only while a location provider exists.
        if (connectionManager != null) {
            status += "\nLocation Service Providers: ";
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
        status += buildSectionStatus(applicationName, "CoreService", binder.getDiagnostics());

        TimedCallHistEntry[] timedCallHistEntries = null;
        // The call stats section is added only when uiController exists.
        if (uiController != null) {
            status += buildSectionStatus(applicationName, "Call Stats", callManager.getCallStats());
        }

        if (audioController != null) {
            String[][] audioServiceRoster = audioController.getRoster();
            status += buildSectionStatus(applicationName, "Voice", audioServiceRoster);
        }


        // The local address comes from the connectivity receiver and is omitted when it finds
        // none.
        InetAddress address = broadcastReceiver.findLocalAddress();
        if (address != null)
            status += "\n\nESChat Network status information:\n" + "Local IP: " + address.toString();


        // The channel section is added only while the channel selector reports connected.
        if (isEmergencyDeviceActive()) {
            status += "\n\nChannel Selection:"
                + "\ncurrentSelectedChannel: " + getGroupIndex()
                + "\ncurrentGroupName: " + getGroupName()
                + "\nchannelCount: " + getGroupCount()
                + "\nlanguage: " + getSupportedLanguage();
        }

        // Recorded calls are listed only when both history and a call player exist. Timestamps are
        // seconds and are multiplied by 1000 for Date.
        if (getHistoryStore() != null && recordedCallPlayer != null) {
            timedCallHistEntries = getHistoryStore().getAllRecords();
            status += "\n\nRecorded Call Player:"
                    + "\nCall count: " + (timedCallHistEntries != null ? timedCallHistEntries.length : 0);
            if (timedCallHistEntries != null && timedCallHistEntries.length > 0) {
                for (TimedCallHistEntry c : timedCallHistEntries) {
                    if (c != null) {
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
     * Each row prints as key: value; a row whose value is null prints as a heading after a blank
     * line, and null rows are skipped. For example rows {Net, null} and {ip, x} give a blank line,
     * Net: and then ip: x. A null table gives one no-information line.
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
     * Returns versionName followed by the version code in parentheses, or Unknown when the package
     * cannot be found.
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
     * Returns the package version code, or -1 when the package cannot be found.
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

    String getSdkVersion() {
        return String.format("2.7.1.%s", Integer.toString(1350));
    }

    /**
     * Reads and clears endedByVoiceCall, so each end caused by a voice call is reported once.
     */
    boolean consumeFlag() {
        boolean ret = endedByVoiceCall;
        endedByVoiceCall = false;
        return ret;
    }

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
     * Copies a private file into its own zip entry line by line, dropping line breaks; a missing
     * file is skipped with a warning and copy errors are logged.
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
     * Group entries store type 1 with the group name and contact entries type 0 with the username,
     * and config.json is written at once; other entry kinds change nothing.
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
     * Resolves the stored id against the cached lists: groups by gid, contacts by id. Null without
     * a configuration, with an id of 0 or less, or when the list is not cached.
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
     * Stored uppercased with the default locale; null removes the stored code.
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

    /**
     * Also sets log filter 31.
     */
    void setOAuthContext(String url, String data) {
        Debugger.setFilter(31);
        this.oauthUrl = url;
        this.oauthData = data;
    }
    String getOAuthUrl() {
        return oauthUrl;
    }
    String getOAuthData() {
        return oauthData;
    }

    void setCoreUserId(String userId) {
        coreClient.setUserId(userId);
    }

    void setCoreServerAddress(String serverAddress) {
        coreClient.setServerAddress(serverAddress);
    }

    void clearComposeMessageContext() {
        Debugger.i(TAG, "clearComposeMessageContext");
        composeIntent = null;
        bundle = null;
    }

    /**
     * Keeps a copy of the bundle and the helper's intent; resumeComposeMessageContext starts the
     * intent once and then clears both.
     */
    void storeComposeMessageContext(Bundle b) {
        Debugger.i(TAG, "storeComposeMessageContext: " + b + ", " + composeHelper);
        if (composeHelper != null) {
            composeIntent = composeHelper.getComposeMessageIntent(b);
        }
        bundle = new Bundle(b);
    }

    void resumeComposeMessageContext() {
        Debugger.i(TAG, "resumeComposeMessageContext: " + composeIntent);
        if (composeIntent != null) {
            startActivity(composeIntent, bundle);
            composeIntent = null;
            bundle = null;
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

        appname = "Unknown";
        if (appInfo != null) {
            appname = appInfo.getApplicationName();
        }
        // The brand stays Unknown until appInfo has been loaded.
        platformInfo.brand = appname;

        try {
            ComponentName name = new ComponentName(this, CoreService.class);
            PackageInfo pi = getPackageManager().getPackageInfo(name.getPackageName(), 0);

            platformInfo.softwareVersion = pi.versionCode;

        } catch (PackageManager.NameNotFoundException e) {
            Debugger.w(TAG, "Fail setSoftwareversionString: " + e);
        }
    }

    /**
     * Collects the package name, signing fingerprint, directories, all metadata, permission
     * states, battery optimisation status on API 23 and up, and every entry of both preference
     * files. Each part catches its own failure so one broken part does not empty the report.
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
        int userDnd = getUserDnd();
        int implicitDnd = getImplicitDnd();

        Debugger.i(TAG, "disableDnd: " + userDnd + ", " + implicitDnd);
        if (userDnd == 1) {
            setUserDnd(0);
        }

        if (implicitDnd == 1) {
            dndMode = 0;
        }

        // Service states are pushed only when something was on, so a call with DND already off
        // sends nothing to the core.
        if (userDnd == 1 || implicitDnd == 1) {
            updateCoreServiceStates(true);
        }

        if (forAll) {
            // Also unblock every blocked entry
            unblockAll();
        }
    }

    /**
     * Gathers every blocked contact and group as a DndState built with true and sends them in one
     * call; nothing is sent when none are blocked.
     */
    void unblockAll() {
        // Clear all blocks in the lists
        ArrayList<DndState> array = new ArrayList<>(0);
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
        if (getPackageName().equals("com.partner.eptt.android") && conf != null && config != null) {
            try {
                int setting = getPackageManager().getApplicationInfo(this.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt("setting-displayName");

                conf.displayName.use = setting;
            } catch (Exception e) {
                Debugger.e(TAG, "Fail Partner setting-displayName: " + config.displayName.use + ": " + e);
            }
            Debugger.w(TAG, "Partner setting-displayName: " + config.displayName.use);
        }
    }

    /**
     * Load the UI call class named in the metadata, or the default activity class.
     */
    public Class<?> getUiCallClass() {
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
        final Set<String> names = getMetaDataKeys("genericButtonReceiver");
        if (names != null) {
            Debugger.i(TAG, "createGenericButtonReceivers count: " + names.size());
            genericButtonReceivers = new HashSet<>(0);

            for (String name : names) {
                try {
                    Debugger.i(TAG, "createGenericButtonReceivers: load: " + name);
                    String clazz = getMetaDataString(name);

                    if (null != clazz) {
                        Class<?> clz = Class.forName(clazz);

                        if (null != clz) {
                            AbstractPttButtonReceiver  rec = (AbstractPttButtonReceiver) clz.getConstructor().newInstance();

                            if (null != rec) {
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

    /**
     * Same as createGenericButtonReceivers for the genericDeviceAdminButtonReceiver prefix, but
     * each receiver gets this service as context before it is registered; refreshAdminReceivers
     * rebuilds the set.
     */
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
        // Each receiver is removed from the set only after a successful unregister, and the set is
        // then dropped, so a second call does nothing.
        if (null != genericButtonReceivers) {
            Iterator<AbstractPttButtonReceiver> iter = genericButtonReceivers.iterator();
            while (iter.hasNext()) {
                AbstractPttButtonReceiver rec = iter.next();

                if (null != rec) {
                    try {
                        unregisterReceiver(rec);
                        iter.remove();
                    } catch (IllegalArgumentException e) {
                        Debugger.w(TAG, "Fail unregisterGenericButtonReceivers: " + rec, e);
                    }
                }
            }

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
    boolean isConnectedToServer() {
        // -1 stands for no core, which never counts as connected.
        int state = coreClient != null ? coreClient.getServiceState() : -1;
        boolean valid = state == 4
                || state == 5
                || state == 6
                || state == 7
                || state == 8;

        valid &= softwareState == LoginResult.SOFTWARE_VALID;
        Debugger.w(TAG, "isConnectedToServer: " + valid + ", " + softwareState + ", " + state);
        return valid;
    }

    /**
     * Persist local speaker phone setting and apply it to active calls.
     * @param speakerOn
     */
    private void setSpeakerPreference(boolean speakerOn) {
        // Echo cancellation follows speaker mode only during active calls; the setting is saved to
        // the default preferences either way.
        if (config != null) {
            config.startCallWithSpeaker.use = speakerOn;
            if (callManager != null && audioController!=null && callManager.hasActiveCalls()) {
                audioController.setEchoCancel(speakerOn);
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
        return supportedLanguages[languageIndex];
    }

    /**
     * Return name of selected group.
     */
    public String getGroupName() {
        String str = "";
        GroupList list = (GroupList) listStore.getList(1);
        if (null != list && currentChannel > 0 && list.getEntry(currentChannel - 1) != null) {
            str = list.getEntry(currentChannel - 1).name;
        }
        return str;
    }

    /**
     * Return the number of groups available.
     */
    public int getGroupCount() {
        // Returns 0 when the group list is not cached.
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
            // The wake lock is created once and reused; it is acquired only when not already held.
            if (busyBonkWakeLock == null) {
                busyBonkWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:BusyBonkNetworkOfflineWakeLock");
            }
            if (!busyBonkWakeLock.isHeld()) {
                busyBonkWakeLock.acquire(1000 * 60 * 6);        // long enough for all five bonks
            }
            // Each expiry posts to mainHandler, plays a bonk and reschedules itself one minute
            // later, until five have played or the core leaves the offline states. With the core
            // still offline, bonks play at 1 to 5 minutes and the sixth expiry releases the lock.
            // That stopping path leaves busyBonkCount at 5 and the timer field set.
            busyBonkTimer = new TimerScheduler.TimerCallback() {
                @Override
                public void expired() {
                    Debugger.i(TAG, "expired at " + System.currentTimeMillis());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            int state = getCoreState();
                            if (busyBonkCount >= 5
                                    || !(state == 11 || state == 13)) {
                                Debugger.i(TAG, "Not offline=" + state + " or count=" + busyBonkCount);
                                if (busyBonkWakeLock != null && busyBonkWakeLock.isHeld()) {
                                    busyBonkWakeLock.release();
                                }
                                busyBonkWakeLock = null;
                            } else {
                                busyBonkCount++;
                                audioController.finish();  // Plays the busy bonk
                                scheduler.scheduleTimer(busyBonkTimer, 1000 * 60);
                            }
                        }
                    });
                }
            };
            scheduler.scheduleTimer(busyBonkTimer, 1000 * 60);     // Bonk every minute
        } else {
            // Online again: any pending bonk timer is cancelled, the count reset and the wake lock
            // released.
            if (busyBonkTimer != null) {
                Debugger.i(TAG, "cancel busy bonk offline timer ");
                busyBonkCount = 0;
                scheduler.cancelTimer(busyBonkTimer);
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
        if (audioController != null) {
            int state = getCoreState();
            if (state == 0) {
                audioController.finish();
            }
        }
    }

    /**
     * Take down the admin receivers and create them again.
     */
    /* package */ void refreshAdminReceivers(boolean needToSwitch) {
        // Receivers are rebuilt only when needToSwitch is true.
        if (needToSwitch) {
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
        // The upgrade runs only when the arriving list matches the stored kind: a G: prefix needs
        // a group list (type 1), anything else a contact list (type 0).
        if (needDefaultCalleeUpgrade) {
            String defaultCallee = config != null ? config.defaultCallee.use : null;
            if (defaultCallee != null && defaultCallee.contains(":")) {
                // Check for right kind of list
                boolean isGroup = defaultCallee.startsWith("G:");
                if ((isGroup && newList.type == 1) || (!isGroup && newList.type == 0)) {
                    upgradeDefaultCallee();
                    needDefaultCalleeUpgrade = false;
                }
            } else {
                // Too late to figure out what to update in defaultCalleeType/defaultCalleeId
                Debugger.w(TAG, "Had needDefaultCalleeUpgrade but lost old defaultCallee");
                needDefaultCalleeUpgrade = false;
            }
        }
    }

    /**
     * The text after the first colon is the name, and a G: prefix marks a group. A found entry
     * sets type and id, copying show and version from defaultCallee, and config.json is rewritten.
     * A missing list defers through needDefaultCalleeUpgrade; a missing entry changes nothing. For
     * example G:Alpha with group id 7 gives type 1 and id 7.
     */
    private void upgradeDefaultCallee() {
        String defaultCallee = config.defaultCallee.use;

        Debugger.w(TAG, "Upgrade defaultCallee to new fields: " + defaultCallee);

        // Check for right kind of list
        boolean isGroup = defaultCallee.startsWith("G:");
        String name = defaultCallee.substring(defaultCallee.indexOf(":") + 1);
        boolean isChanged = false;

        if (isGroup) {
            GroupList glist = (GroupList) listStore.getList(1);
            if (glist == null) {
                Debugger.w(TAG, "No group list yet. Wait to upgrade defaultCallee");
                needDefaultCalleeUpgrade = true;
            } else {
                GroupList.Entry gentry = glist.getEntry(name);
                if (gentry != null) {
                    // Set new fields
                    config.defaultCalleeType.show = config.defaultCallee.show;
                    config.defaultCalleeType.version = config.defaultCallee.version;
                    config.defaultCalleeType.use = 1;

                    config.defaultCalleeId.show = config.defaultCallee.show;
                    config.defaultCalleeId.version = config.defaultCallee.version;
                    config.defaultCalleeId.use = gentry.id;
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
                    config.defaultCalleeType.show = config.defaultCallee.show;
                    config.defaultCalleeType.version = config.defaultCallee.version;
                    config.defaultCalleeType.use = 0;

                    config.defaultCalleeId.show = config.defaultCallee.show;
                    config.defaultCalleeId.version = config.defaultCallee.version;
                    config.defaultCalleeId.use = pentry.id;
                    isChanged = true;
                }
            }
        }

        if (isChanged) {
            writeConfigFile("config.json", jsonParser.getConfigurationParser().asJsonString(config));
        }
    }

    /**
     * True only when the core has reported location support and the configuration turns on key 0
     * or key 1.
     */
    public boolean isLocationFeatureEnabled() {
        Configuration config = getConfiguration2();
        if (config == null) {
            return false;
        } else {
            boolean location;
            Debugger.i("SERV", "getFeatureLocationOrMap: " + config.featureKeys[0] + ", " + config.featureKeys[1]);
            location = config.featureKeys[0] || config.featureKeys[1];
            return (isLocationAllowed() && location);
        }
    }

    // Formats one permission and its grant state for the diagnostics report.
    private String permissionDescription(final String mPermission) {
        return "\n " + mPermission + ": " + PermissionChecker.getPermissionStatus(this, mPermission);
    }

    /**
     * Reports the grant state of eight permissions, one per line.
     */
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

    /**
     * Asks the UI to request permissions by launching the current call class with the permission
     * list and request code. Nothing happens when none are missing or no call class is known.
     */
    public void requestPermissions(final String[] mRequiredPermissions, final int mPermissionsRequestCode) {
        final String[] mMissingPermissions;
        Class mCallClass = callManager != null ? callManager.getCurrentCallClass() : null;
        mMissingPermissions = PermissionChecker.getMissingPermissions(this, mRequiredPermissions,
                isFeatureMessagingEnabled(), isLocationFeatureEnabled());

        Debugger.i("SERV", "requestPermission: "
                + (mMissingPermissions != null ? mMissingPermissions.length : null)
                + ", " + isFeatureMessagingEnabled() + ", " + isLocationFeatureEnabled() + ", " + mCallClass);

        if (mMissingPermissions.length > 0 && mCallClass != null) {
            startActivity(new Intent(this, mCallClass).setFlags(268435460)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("com.milalia.eptt.android.REQUEST_PERMISSION", true)
                    .putExtra("com.milalia.eptt.android.EXTRA_PERMISSIONS", mRequiredPermissions)
                    .putExtra("com.milalia.eptt.android.EXTRA_PERMISSIONS_REQUEST_CODE", mPermissionsRequestCode));
        }
    }


    /**
     * Launches the current call class with the FATAL extra; with no call class it only logs.
     */
    public void killApp() {
        Class mCallClass = callManager != null ? callManager.getCurrentCallClass() : null;
        Debugger.e("SERV", "killMe: " + mCallClass);
        if (mCallClass != null) {
            startActivity(new Intent(this, mCallClass)
                    .setFlags(268435460)
                    .setAction(Intent.ACTION_VIEW)
                    .putExtra("com.milalia.eptt.android.FATAL", true));
        }
    }



    /**
     * Resets all four states to 0, loads the values saved for the activation code, lets
     * loadAndMigrate apply previously stored values and saves the result. DND is then recomputed
     * from the ringer state, silent is set from implicit DND when key 18 is on, and the states are
     * saved again.
     */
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

    /**
     * Implicit DND follows the ringer mode the audio manager reports.
     */
    private void applyDndMode() {
        if (getAudioManager() != null) {
            updateImplicitDnd(getAudioManager().getState());
        }
    }

    private boolean isGpsSupported() {
        return DeviceChecks.isAlpsN50();
    }
    /**
     * On that model a gpswitch broadcast toggles the location hardware: keycode 1 with Mode 0 to
     * enable, keycode 2 to disable.
     */
    private void setLocationModule(boolean enable) {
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
    /**
     * Recording needs a positive storage period in hours (feature key int 6), feature key 13 and
     * an activation code. A recorder and player are then built over the per-code directory and the
     * hourly cleanup starts. Returns false otherwise, leaving any existing recorder untouched.
     */
    private boolean initRecording() {
        int storageHours = config != null ? config.featureKeyInts[6] : -1;
        boolean recordingEnabled = config != null ? config.featureKeys[13] : false;
        String activationCode = getActivationCode();
        Debugger.i("SERV", "initRecording: " + storageHours + ", " + recordingEnabled + ", " + activationCode);
        if (storageHours > 0 && recordingEnabled && activationCode != null) {
            File recordDir = getRecordingDir(activationCode);
            voiceRecorder = new RealVoiceRecorder(recordDir);
            voiceRecorder.setStorageHours(config.featureKeyInts[6]);
            recordedCallPlayer = new RecordedCallPlayer(recordDir, audioController, voicePrivacy);
            if (storageHours > 0) {
                scheduleRecordingCleanup(storageHours);
            }
            return true;
        }
        return false;
    }



    /**
     * The directory is named after the activation code plus -recording; getDir creates it when
     * missing.
     */
    private File getRecordingDir(String activationCode) {
        return getDir(activationCode + "-recording", MODE_PRIVATE);
    }
    /**
     * Cancels the pending cleanup, deletes every recorded file for the current code, and drops the
     * recorder and the player.
     */
    private void quitRecording() {
        String activationCode = getActivationCode();
        Debugger.w("SERV", "quitRecording: " + activationCode);
        if (scheduler != null) {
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
        // Files are matched by the call's recorder UUID prefix; failures other than
        // SecurityException are not reported, since File.delete returns false for them.
        File[] files = listTalkBurstFiles(callHist);
        if (files != null) {
            Debugger.i("SERV", "deleteTalkBurstsForCall: count=" + files.length + ", " + callHist);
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
        // Returns null when the call has no recorder UUID.
        String uuid = callHist != null && callHist.voiceRecorderUuid != null ? callHist.voiceRecorderUuid.toString() : null;
        final String uuidFinal = uuid;

        File recDir = getRecordingDir(getActivationCode());
        return (recDir != null && uuid != null) ? recDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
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

    /**
     * Cancels the pending check, deletes the talk bursts of calls older than the storage period,
     * checks storage, and re-arms the check one hour later. For 24 hours, calls whose timestamp
     * times 1000 is before now minus 86,400,000 ms are purged. With no history, no player or
     * negative hours it returns before re-arming, so the hourly cycle stops.
     */
    private void scheduleRecordingCleanup(int recordingStorageHours) {
        // Schedule an alarm to check for expired recordings
        if (scheduler != null) scheduler.cancelTimer(expiryListener);
        if (getHistoryStore() == null || recordedCallPlayer == null || recordingStorageHours < 0) return;
        TimedCallHistEntry[] historyArray = getHistoryStore().getAllRecords();
        final long expiryTimeStamp = System.currentTimeMillis() - recordingStorageHours * 60L * 60 * 1000; // 1000 for milliseconds
        if (historyArray != null) {
            for (TimedCallHistEntry rec : historyArray) {
                if (rec != null && rec.timestamp * 1000L < expiryTimeStamp) {
                    deleteTalkBursts(rec);
                }
            }
        }
        checkRecordingStorage();
        if (scheduler != null) scheduler.scheduleTimer(expiryListener, 60*60*1000L);
    }

    /**
     * Runs the cleanup on mainHandler with the current storage hours; without a configuration it
     * passes -1, which ends the cycle.
     */
    private ExpirableTask expiryListener = new ExpirableTask() {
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
     * Redials an outgoing history entry: first as a contact call to participants resolved against
     * the contact list, else to the first participant who is not this user, else back to the
     * originator when that is someone else. Returns false when nothing could be dialed.
     */
    private boolean pushCallHistoryEntry(OutgoingCallHistEntry entry) {
        if (entry != null && config != null &&
                listStore != null && callManager != null) {
            final ContactList.Entry[] entries =
                    CallContacts.getParticipantContacts(entry, config, listStore.getList(0));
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
            // The device check picks between TelecomManager.endCall and the other route below;
            // both return whether the call was ended.
            if (!DeviceChecks.isSonimRuggedPhone()) {
                // Any failure on either path is logged and reported as false.
                return ((TelecomManager) getSystemService(TELECOM_SERVICE)).endCall();
            } else {
                b_2 core = b_2.a(this);
                return ((com.a.b.b.c) core.a(5)).a();
            }
        } catch (Exception e) {
            Debugger.e("SERV", "Fail: endCsCall: " + DeviceChecks.isSonimRuggedPhone() + ", " + e);
        }
        return false;
    }

    /**
     * Purges only when the manager exists, messaging is active, coreStopping is set and feature
     * key int 4 is positive; that value is passed on as a long.
     */
    void purgeOldMessages() {
        Debugger.i("SERV", "purgeOldMessages: mm=" + messageManager + ", allowed=" + coreActive +
                ", firstRx=" + coreStopping +
                ", purgeTime=" + (config != null ? config.featureKeyInts[4] : null));
        if (messageManager != null && coreActive && coreStopping &&
                config != null && config.featureKeyInts[4] > 0) {
            messageManager.purgeOldMessages((long) config.featureKeyInts[4]);
        }
    }

    /**
     * Handles extra key events: 0 ends all calls; 1 is a two-press gesture where a first press
     * arms a 500 ms timer that ends calls and a second press in that window cancels it; 3 turns
     * language switching on and 2 turns it off, reloading the chosen language clips on that model
     * if they changed; 4 bonks when the core state is 0.
     */
    private class OtherEventHandler implements GenericPttButton.OtherEventListener {
        @Override
        public void otherEventFired(int otherPttEventType) {
            Debugger.i("SERV", "otherEventFired=" + otherPttEventType);

            if (otherPttEventType == 0) {
                Debugger.i("SERV", "end all calls");
                callManager.endAllCalls(2);
            } else if (otherPttEventType == 1) {
                // A second press within 500 ms cancels the timer and calls setGain with the
                // current channel as channelTimer does, or bonks when the core state is 0.
                if (getAlarmScheduler().hasTimer(timeoutListener)) {

                    getAlarmScheduler().cancelTimer(timeoutListener);

                    if (getCoreState() != 0) {
                        audioController.setGain(currentChannel, -1);
                    } else {
                        audioController.finish();
                    }

                } else {
                    getAlarmScheduler().scheduleTimer(timeoutListener, 500L);
                }
            } else if (otherPttEventType == 3) {
                languageSwitchEnabled = true;
                if (DeviceChecks.isAlpsN50()) {
                    audioController.flush();
                }
            } else if (otherPttEventType == 2) {
                languageSwitchEnabled = false;
                if (DeviceChecks.isAlpsN50() && languageIndex != loadedChannelIndex) {
                    synchronized (callLock) {
                        Debugger.e("SERV", "otherEventFired: loadChannelSounds");
                        callLock = true;
                        audioController.playClip(supportedLanguages[languageIndex]);
                        setLanguage(supportedLanguages[languageIndex]);
                        callLock = false;
                    }
                    loadedChannelIndex = languageIndex;
                    audioController.flush();
                    Debugger.e("SERV", "otherEventFired: playCurrentChannel: " + currentChannel);
                }
            } else if (otherPttEventType == 4 && getCoreState() == 0) {
                audioController.finish();
            }
        }

        /**
         * Ends all calls with reason 2, on mainHandler, if any are active.
         */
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

    /**
     * Gives the network layer its link state, signal strength, wake lock and TLS hooks.
     * lowerLayerUp caches the last known link state: the connectivity listeners set it and a query
     * refreshes it.
     */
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

        /**
         * With query true the active network is read now; without a ConnectivityManager it reports
         * up and leaves the cache unchanged.
         */
        @Override
        public boolean isLowerLayerUp(boolean query) {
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

        /**
         * networkType holds this service's mapped value, where WiFi is 1, the same value as
         * ConnectivityManager.TYPE_WIFI; WiFi reads its RSSI from WifiManager and returns 0 when
         * unavailable, other types return the last cellular value.
         */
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
                return 0;
            } else {
                Debugger.i("SERV", "Got Cellular RSSI, type=" + networkType + ", rssi=" + cellularRssi);
                return cellularRssi;
            }
        }

        /**
         * Each call makes a new partial wake lock without a timeout; the caller must pass it back
         * to releaseWakeLock.
         */
        @Override
        public Object acquireWakeLock() {
            PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:RealNetworkWakeLock");
            wakeLock.acquire();
            Debugger.i("SERV", "Acquire wakeLock " + wakeLock);
            return wakeLock;
        }

        @Override
        public void releaseWakeLock(Object wakeLock) {
            if (wakeLock != null) {
                PowerManager.WakeLock lock = (PowerManager.WakeLock)wakeLock;
                if (lock.isHeld()) {
                    Debugger.i("SERV", "Release wakeLock " + wakeLock);
                    lock.release();
                }
            }
        }

        /**
         * Below API 21 a custom TLS socket factory is returned; otherwise null.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @Override
        public SSLSocketFactory getSSLSocketFactory() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                try {
                    return new TlsSocketFactory();
                } catch (KeyManagementException | NoSuchAlgorithmException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Fixed boost of 1000 handed to the network layer.
         */
        @Override
        public int getInitialResendTimeoutBoost() {
            return 1000;
        }
    }

    /*
     * Handles the channel and language selection keys and announces the
     * selected channel or language.
     */
    private class ChannelLanguageSelector implements ConnectionMonitor.ConnectionListener {
        /**
         * Channel latched when channelTimer fires.
         */
        private int pendingChannel;
        /**
         * Held from a key press until shortly after the announcement; each new press releases the
         * previous lock first.
         */
        private PowerManager.WakeLock wakeLock = null;

        /*
         * Selects and announces the channel once the selection settles.
         */
        private ExpirableTask channelTimer = new ExpirableTask() {
            @Override
            public void expired() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        pendingChannel = currentChannel;
                        Debugger.i("SERV CL",
                                "channelSelectTimer Expired, selecting channel " + pendingChannel);
                        GroupList groupList = (GroupList) listStore.getList(1);
                        if (groupList == null) {
                            Debugger.w("SERV CL", "Don't have group list yet. Ignore channel selection");
                        } else if (currentChannel <= groupList.getEntryCount()) {
                            GroupList.Entry entry = groupList.getEntry(currentChannel - 1);
                            synchronized (callLock) {
                                if (!callLock && !DeviceChecks.isSonimKwsa80k() && !DeviceChecks.isSonimKwsa50k()) {
                                    Debugger.w("SERV CL",
                                            "channelSelectTimer playCurrentChannel: " + currentChannel);
                                    audioController.setGain(currentChannel, -1);
                                }
                            }
                            uiController.onGroupEntryUpdate(currentChannel, entry);
                        }
                        // The lock is handed off and released 1000 ms after the announcement
                        // starts.
                        final PowerManager.WakeLock lock = wakeLock;
                        wakeLock = null;
                        // Release lock after message completes.
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                releaseWakeLock(lock);
                            }
                        }, 1000L);
                    }
                });
            }
        };

        /*
         * Announces the selected language once the selection settles.
         */
        ExpirableTask languageTimer = new ExpirableTask() {
            @Override
            public void expired() {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (callLock) {
                            if (!callLock) {
                                Debugger.w("SERV CL",
                                        "languageSelectTimer playCurrentLanguage: "
                                                + supportedLanguages[languageIndex]);
                                audioController.playClipAt(supportedLanguages[languageIndex], -1);
                            }
                        }
                        // The lock is handed off and released 500 ms later.
                        final PowerManager.WakeLock lock = wakeLock;
                        wakeLock = null;
                        // Release lock
                        mainHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                releaseWakeLock(lock);
                            }
                        }, 500L);
                    }
                });
            }
        };

        /*
         * Moves up through the languages when language switching is on and no
         * call is active, else up through the channels.
         */
        @Override
        public void onConnected() {
            if (DeviceChecks.isAlpsN50() && languageSwitchEnabled && !callManager.hasActiveCalls()) {
                // Wraps around: with two languages, index 1 moves back to 0.
                if (languageIndex < (supportedLanguages.length - 1)) {
                    languageIndex++;
                } else {
                    languageIndex = 0;
                }
                Debugger.i("SERV CL", "language selected: " + supportedLanguages[languageIndex]);
                startLanguageAnnouncement();
            } else if (getCoreState() != 0) {
                // Stops at the last group; the pending announcement is cancelled before moving, so
                // only the channel where the presses settle is announced.
                if (currentChannel < getGroupCount()) {
                    getAlarmScheduler().cancelTimer(channelTimer);
                    currentChannel++;
                }
                startChannelAnnouncement();
            }
        }

        /*
         * Moves down through the languages when language switching is on and no
         * call is active, else down through the channels.
         */
        @Override
        public void onDisconnected() {
            if (DeviceChecks.isAlpsN50() && languageSwitchEnabled && !callManager.hasActiveCalls()) {
                if (languageIndex > 0) {
                    languageIndex--;
                } else {
                    languageIndex = supportedLanguages.length - 1;
                }
                Debugger.i("SERV CL", "language selected: " + supportedLanguages[languageIndex]);
                startLanguageAnnouncement();
            } else if (getCoreState() != 0) {
                // Stops at channel 1 and cancels the pending announcement before moving down.
                if (currentChannel > 1) {
                    getAlarmScheduler().cancelTimer(channelTimer);
                    currentChannel--;
                }
                startChannelAnnouncement();
            }
        }

        /*
         * Selects the given channel directly.
         */
        @Override
        public void onStatus(int code) {
            // Selects a 1-based channel directly when it is in range and differs from the current
            // one; with 5 groups, code 6 or the current channel is ignored.
            int groupCount = getGroupCount();
            if (code > 0 && code <= groupCount && currentChannel != code) {
                getAlarmScheduler().cancelTimer(channelTimer);
                currentChannel = code;
                startChannelAnnouncement();
            }
        }

        /**
         * The language is announced 250 ms after the last press.
         */
        private void startLanguageAnnouncement() {
            Debugger.i("SERV CL", "Start announce language");
            releaseWakeLock(wakeLock);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ESChat:PlayLanguageSelectedWakeLock");
            wakeLock.acquire();
            scheduler.scheduleTimer(languageTimer, 250L);
        }

        /**
         * The channel is announced 500 ms after the last press.
         */
        private void startChannelAnnouncement() {
            Debugger.i("SERV CL", "Start announce channel");
            releaseWakeLock(wakeLock);
            wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                    "ESChat:PlayChannelSelectedWakeLock");
            wakeLock.acquire();
            scheduler.scheduleTimer(channelTimer, 500L);
        }

        private void releaseWakeLock(PowerManager.WakeLock lock) {
            if (lock != null && lock.isHeld()) {
                Debugger.i("SERV CL", "Release wakeLock " + lock);
                lock.release();
            }
        }
    }

    /**
     * Decides whether a PTT press may request the floor.
     */
    private class PttRequestListener implements PttStateMachine.FloorCallback {
        /**
         * Only this package name, on one model, gets the UI brought forward on a press.
         */
        private String expectedPackage = "com.novatek.eptt.android";

        /**
         * The floor may be requested only when no cellular call is active, and then only if the UI
         * observers agree; the PTT_PRESS broadcast goes out whatever they answer. startUi runs on
         * every request.
         */
        @Override
        public boolean canRequestFloor() {
            boolean result = false;
            if (getCurrentCallState() == 0) {
                Debugger.i("SERV", "PTT pressed");
                pttPressed = true;
                result = uiController.onPttPressed();
                Intent intent = new Intent();
                intent.setAction("com.milalia.eptt.android.PTT_PRESS");
                sendBroadcast(intent);
            }
            startUi();
            return result;
        }

        /**
         * Clears pttPressed, tells the UI observers and broadcasts PTT_RELEASE.
         */
        @Override
        public void onFloorStateChanged() {
            Debugger.i("SERV", "PTT released");
            pttPressed = false;
            uiController.onPttReleased();
            Intent intent = new Intent();
            intent.setAction("com.milalia.eptt.android.PTT_RELEASE");
            sendBroadcast(intent);
        }

        /**
         * Launches the current call activity with the EXTRA_WAKE extra, only for that package on
         * one model at API 22 or later.
         */
        @TargetApi(22)
        private void startUi() {
            boolean wakeOnStart = false;
            if (getPackageName().equals(expectedPackage) && DeviceChecks.isSonimXp7700() && Build.VERSION.SDK_INT >= 22) {
                wakeOnStart = true;
            }
            Class uiClass = null;
            if (callManager != null) {
                uiClass = callManager.getCurrentCallClass();
            }
            Debugger.i("SERV", "startUi: " + wakeOnStart + ", " + uiClass);
            if (uiClass != null && wakeOnStart) {
                Intent launchIntent = new Intent(CoreService.this, uiClass)
                        .setFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_FROM_BACKGROUND)
                        .setAction(Intent.ACTION_VIEW)
                        .putExtra("com.milalia.eptt.android.EXTRA_WAKE", true);
                startActivity(launchIntent);
            }
        }
    }

    /**
     * Bluetooth events from the audio layer. A connect records the device address and name and
     * re-evaluates the PTT button; a disconnect of the recorded device clears them and stops the
     * button; callManager hears of every disconnect.
     */
    private class BluetoothListener implements RealVoice.VoiceEventListener {
        @Override
        public void onFlagChanged(boolean connected) {
            bluetoothAudioConnected = connected;
            Debugger.i("SERV", "bluetoothAudioConnected: " + bluetoothAudioConnected);
            if (uiController != null) {
                uiController.onFlagChanged(bluetoothAudioConnected);
            }
        }

        @Override
        public void onKeyedMessage(String address, String name) {
            Debugger.i("SERV", "bluetoothDeviceConnected: " + address + ", " + name);
            bluetoothAddress = address;
            bluetoothName = name;
            connectBluetoothButton();
        }

        @Override
        public void onMessage(String address) {
            Debugger.i("SERV", "bluetoothDeviceDisconnected: " + address + ", "
                    + bluetoothName);
            if (bluetoothAddress != null && bluetoothAddress.equals(address)) {
                bluetoothAudioConnected = false;
                bluetoothAddress = null;
                bluetoothName = null;
                if (audioHandler != null) {
                    audioHandler.stop();
                }
            }
            callManager.onBluetoothDisconnected();
        }
    }

    private final class TelephonyStateListener extends PhoneStateListener implements AbstractListenerReceiver.Callback {
        @Override
        public void onSignalStrengthsChanged(SignalStrength strength) {
            // GSM phones report getGsmSignalStrength's value, CDMA phones their dBm value, other
            // phone types 0.
            switch (telephonyManager.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                    cellularRssi = strength.getGsmSignalStrength();
                    break;
                case TelephonyManager.PHONE_TYPE_CDMA:
                    cellularRssi = strength.getCdmaDbm();
                    break;
                default:
                    cellularRssi = 0;
                    break;
            }
        }

        @Override
        public void onMessage(String message) {
            // On mobile subtypes 7, 4, 5 and 6 data cannot continue during the voice call, so this
            // sets bit 2, forces failure display, marks the link down and tells the network layer
            // with reason 1.
            if (audioController != null) {
                audioController.setRecording(true);
            }
            // Mobile network on 1xRTT, CDMA, EVDO_0 or EVDO_A subtypes
            if (connectionType == 0 &&
                    (connectionSubtype == 7 || connectionSubtype == 4 ||
                    connectionSubtype == 5 || connectionSubtype == 6)) {
                Debugger.i("SERV PSL", "Voice call. Network (" + connectionSubtype +
                        ") does not support simultaneous voice/data");
                errorBits |= 2;
                failureNotifyState = true;
                if (networkObserver != null) {
                    networkObserver.setLowerLayerUp(false);
                }
                updateNotificationMessage();
                network.lowerLayerDown(1);
            } else {
                // With active calls, EPTT wins when the core's call manager reports registered or
                // the priority is 1 or 3, and the cellular call is ended. Priority 2 ends EPTT
                // calls only once the phone is off-hook. Otherwise the floor is released and both
                // continue.
                if (callManager.hasActiveCalls()) {
                    int priority = getCallPriority();
                    Debugger.i("SERV PSL", "incomingCall CallPriority = " + priority);
                    if (coreClient.getCallManager().isRegistered()
                            || priority == 1 || priority == 3) {
                        Debugger.i("SERV PSL", "EPTT has priority. Rejecting voice call");
                        if (!endCsCall()) Debugger.e("SERV PSL", "Fail: incomingCall: endCsCall");
                    } else if (priority == 2 && telephonyManager.getCallState() == TelephonyManager.CALL_STATE_OFFHOOK) {
                        Debugger.i("SERV PSL", "Voice has priority. Ending EPTT call");
                        callManager.endAllCalls(11);
                        endedByVoiceCall = true;
                    } else {
                        Debugger.i("SERV PSL", "No preference. Accept voice call. Leave EPTT alone");
                        callManager.releaseCurrentFloor();
                    }
                } else {
                    Debugger.e("SERV PSL", "incomingCall null: " + coreClient);
                }
                if (uiController != null) uiController.onStatusCode(1);
            }
        }

        /**
         * Same priority rules as onMessage, except that priority 2 ends EPTT calls without the
         * off-hook check.
         */
        @Override
        public void onFailure(String message) {
            if (audioController != null) {
                audioController.setRecording(true);
            }
            if (callManager.hasActiveCalls()) {
                int priority = getCallPriority();
                Debugger.i("SERV PSL", "answeredCall CallPriority = " + priority);
                if (coreClient.getCallManager().isRegistered()
                        || priority == 1 || priority == 3) {
                    Debugger.i("SERV PSL", "EPTT has priority. End voice call");
                    if (!endCsCall()) Debugger.e("SERV PSL", "Fail: answeredCall: endCsCall");
                } else if (priority == 2) {
                    Debugger.i("SERV PSL", "Voice has priority. Ending EPTT call");
                    callManager.endAllCalls(11);
                    endedByVoiceCall = true;
                } else {
                    Debugger.i("SERV PSL", "No preference. Keep voice call. Leave EPTT alone");
                    callManager.releaseCurrentFloor();
                }
            } else {
                Debugger.e("SERV PSL", "answeredCall null: " + coreClient);
            }
            if (uiController != null) uiController.onStatusCode(2);
        }

        /**
         * Call idle: asks the connectivity receiver to report the current state again, clears
         * queued audio and reports status 0.
         */
        @Override
        public void onReady() {
            Debugger.i("SERV PSL", "call idle: " + String.valueOf(broadcastReceiver) + ", " + audioController + ", " + uiController);
            if (broadcastReceiver != null) {
                broadcastReceiver.notifyCurrentState();
            }
            if (audioController != null) {
                audioController.clearQueue();
            }
            if (uiController != null) uiController.onStatusCode(0);
        }
    }

    /**
     * Callbacks for the metadata-loaded phone receivers: any cellular activity ends EPTT calls
     * whatever the priority. gsmCallState is 1 on onMessage, 2 on onFailure and 0 on onReady.
     */
    private final class GsmStateListener implements AbstractListenerReceiver.Callback {
        @Override
        public void onMessage(String message) {
            gsmCallState = 1;
            if (audioController != null) {
                audioController.setRecording(true);
            }
            if (callManager.hasActiveCalls()) {
                Debugger.i("SERV GPSL", "Voice has priority. Ending EPTT call");
                callManager.endAllCalls(11);
                endedByVoiceCall = true;
            } else {
                Debugger.e("SERV GPSL", "call is null");
            }
            if (uiController != null) uiController.onStatusCode(1);
        }

        @Override
        public void onFailure(String message) {
            gsmCallState = 2;
            if (audioController != null) {
                audioController.setRecording(true);
            }
            if (callManager.hasActiveCalls()) {
                Debugger.i("SERV GPSL", "Voice has priority. Ending EPTT call");
                callManager.endAllCalls(11);
                endedByVoiceCall = true;
            } else {
                Debugger.e("SERV GPSL", "call is null");
            }
            if (uiController != null) uiController.onStatusCode(2);
        }

        @Override
        public void onReady() {
            Debugger.i("SERV GPSL", "call idle: " + String.valueOf(broadcastReceiver) + ", " + audioController + ", " + uiController);
            gsmCallState = 0;
            if (broadcastReceiver != null) {
                broadcastReceiver.notifyCurrentState();
            }
            if (audioController != null) {
                audioController.clearQueue();
            }
            if (uiController != null) uiController.onStatusCode(0);
        }
    }

    private class NetworkChangeListener implements ConnectivityReceiver.ConnectivityListener {
        /**
         * Updates the type tables and tells the network layer. If the cached link is already up
         * nothing more happens; on mobile subtypes that cannot carry voice and data together it
         * returns; otherwise it runs onConnected.
         */
        @Override
        public void onNetworkChanged(int networkType, int networkSubtype) {
            setNetworkType(networkType, networkSubtype);
            network.networkChanged();
            if (network.isLowerLayerUp(false)) {
                return;
            }
            if (CoreService.this.connectionType == 0 &&
                    (CoreService.this.connectionSubtype == 7 || CoreService.this.connectionSubtype == 4 ||
                            CoreService.this.connectionSubtype == 5 || CoreService.this.connectionSubtype == 6)) {
                // network does not support simultaneous voice/data
                return;
            }
            onConnected();
        }

        @Override
        public void onDisconnected() {
            // Airplane mode is read from the system settings at the moment of disconnect.
            boolean airplaneMode = Settings.System.getInt(getContentResolver(),
                    Settings.System.AIRPLANE_MODE_ON, 0) != 0;

            // Airplane mode sets bit 2 and forces failure display, any other loss sets bit 1; the
            // network layer is then told reason 2 or 0 to match.
            if (airplaneMode) {
                errorBits |= 2;
                failureNotifyState = true;
            } else {
                errorBits |= 1;
            }
            networkObserver.setLowerLayerUp(false);
            updateNotificationMessage();
            if (airplaneMode) {
                network.lowerLayerDown(2);
            } else {
                network.lowerLayerDown(0);
            }
        }

        @Override
        public void onConnected() {
            // Clears bits 1, 2 and 4 together, so 7 becomes 0.
            errorBits &= ~1;
            errorBits &= ~2;
            errorBits &= ~4;
            networkObserver.setLowerLayerUp(true);
            updateNotificationMessage();
            network.lowerLayerUp();
            // On those models the core is started again on reconnect when it is not running.
            if (DeviceChecks.isAlpsN50OrN58A() && !isCoreRunning()) {
                startCoreWithActivationCode(getActivationCode());
            }
        }
    }
}
