package com.milalia.eptt.core.main;

import com.milalia.eptt.core.call.CallManager;
import com.milalia.eptt.core.call.CallStateMachine;
import com.milalia.eptt.core.client.ContactListener;
import com.milalia.eptt.core.client.ListListener;
import com.milalia.eptt.core.client.MessageService;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.Build;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.OauthAccessToken;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.config.ConfigUpdater;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.idleproc.IdleProcessor;
import com.milalia.eptt.core.idleproc.RedundancyRegistrar;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.CallController;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.ContactHandler;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.LocationProvider;
import com.milalia.eptt.core.internal.PlatformApi;
import com.milalia.eptt.core.internal.StateHandler;
import com.milalia.eptt.core.internal.StorageApi;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.core.internal.WebserviceSerializer;
import com.milalia.eptt.core.listcache.ListCache;
import com.milalia.eptt.core.listmanagement.ListManagementV2Client;
import com.milalia.eptt.core.location.LocationSampler;
import com.milalia.eptt.core.location.LocationTrackerV2;
import com.milalia.eptt.core.messaging.MessageManagerV2;
import com.milalia.eptt.core.protocol.LctSettings;
import com.milalia.eptt.core.protocol.ProtocolCodec;
import com.milalia.eptt.core.protocol.RetryPolicy;
import com.milalia.eptt.core.protocol.SignalingConnection;
import com.milalia.eptt.core.protocol.TransactionProcessor;

import java.util.ArrayList;

/**
 * The engine's centre: ClientFactory.createClient builds it, and it creates and wires the engine.
 * Provisioning and configuration go through ConfigUpdater, registration through the
 * RedundancyRegistrar over the two signaling connections, and the lists, calls, messages and
 * locations through the webservice queue once registered. Everything runs on one event queue.
 */
public class CoreManager implements Session {
    /**
     * Starts the engine with an applied configuration. EventQueue.flush keeps the last one queued.
     */
    public abstract static class StartWithConfigTask extends EventQueue.Event {
    }

    private final PlatformApi platform;
    private final IdleCipher cipher;
    private final EventQueue queue;
    private final ProtocolCodec codec;
    private final SignalingConnection serverA;
    private final SignalingConnection serverB;
    private final TransactionProcessor signaling;
    private final com.milalia.eptt.core.transaction.TransactionProcessor webservice;
    private final RedundancyRegistrar registrar;
    private final IdleProcessor idle;
    private final ListCache lists;
    private final CallManager calls;
    private final MessageManagerV2 messages;
    private final ListManagementV2Client listManager;
    private final LocationTrackerV2 locations;
    private final LocationSampler sampler;
    private final ConfigUpdater configUpdater;
    private final DebugUploader debugUploader;

    private SessionListener listener;
    private StateHandler stateHandler;
    private LocationProvider locationProvider;
    private Configuration config;
    private ContactList contacts;
    private GroupList groups;
    /** The groups' presence the server last sent (IE 35), one flag a group in group list order. */
    private int[] groupStates = new int[0];
    /** The group whose members selectGroup asked for, -1 when none. */
    private volatile int presenceGroup = -1;
    /** Its members' presence from the server's group presence answer, in member list order. */
    private int[] memberStates = new int[0];
    private PlatformInfo platformInfo;
    private ServiceStates serviceStates;
    private Configuration.ProvisionInfo provisionInfo;
    private int serviceState = 0;

    /**
     * maxCalls is how many calls can be held at once, one audio channel each.
     */
    public CoreManager(PlatformApi platform, StorageApi storage, ConnectionManager network, ContactHandler contactHandler,
                       TimerScheduler timer, AudioBuffers audio, IdleCipher cipher, WebserviceSerializer serializer,
                       int maxCalls) {
        this.platform = platform;
        this.cipher = cipher;
        queue = new EventQueue(timer, false);
        queue.setListener(new QueueListener());
        codec = new ProtocolCodec(network, timer, cipher, audio, 1);
        serverA = new SignalingConnection(0, queue, network, timer, cipher);
        serverB = new SignalingConnection(1, queue, network, timer, cipher);
        signaling = new TransactionProcessor(network, timer);
        webservice = new com.milalia.eptt.core.transaction.TransactionProcessor(queue, network, timer, cipher);
        webservice.setHost(new WebserviceHost());
        registrar = new RedundancyRegistrar(timer, network, queue, codec, cipher, serverA, serverB);
        registrar.setListener(new RegistrationHandler());
        idle = new IdleProcessor(timer, network, codec, signaling);
        idle.setListener(new IdleHandler());
        lists = new ListCache(queue, storage, contactHandler, timer, cipher, serializer, webservice);
        lists.addListener(new ListHandler());
        calls = new CallManager(maxCalls, queue, timer, network, audio, codec, cipher, lists,
                entry -> platform.addCallHistoryEntry(entry), signaling);
        calls.setHost(new CallHandler());
        messages = new MessageManagerV2(queue, serializer, cipher, webservice);
        listManager = new ListManagementV2Client(queue, network, serializer, cipher, webservice);
        locations = new LocationTrackerV2(queue, network, serializer, cipher, webservice);
        sampler = new LocationSampler(timer);
        sampler.setReporter(locations::upload);
        sampler.setStateListener(active -> DebugLog.debug1(8, "CM: location sampling active=", active));
        debugUploader = new DebugUploader(webservice);
        debugUploader.setCompletionListener(platform::onEmailSupportCompleted);
        debugUploader.setFailureListener((code, message) -> {
            platform.onEmailSupportCompleted();
            if (listener != null) {
                listener.onError(code, message);
            }
        });
        configUpdater = new ConfigUpdater(cipher, serializer, webservice);
        configUpdater.setListener(new ConfigHandler());
        network.registerListener(new NetworkHandler());
        Thread runner = new Thread(queue, "CoreManager");
        runner.setDaemon(true);
        runner.start();
    }

    private void post(Runnable r) {
        queue.post(new EventQueue.Event() {
            @Override
            public void execute() {
                r.run();
            }
        });
    }

    /**
     * The session state numbers the app reads: 0 stopped, 2 registering, 4 registered, 10
     * provisioning, 11 waiting to retry, 14 deregistering. Each change is told to the listener.
     */
    private void setSessionState(int state) {
        serviceState = state;
        if (listener != null) {
            listener.onRegistration(state);
            listener.onReady();
        }
    }

    private static int sessionState(RedundancyRegistrar.RegistrationPhase phase) {
        switch (phase) {
            case STOPPED:
                return 0;
            case UNREGISTERED:
                return 11;
            case IDLE:
            case DEGRADED:
            case SECONDARY_ONLY:
                return 4;
            case DEREGISTER:
                return 14;
            default:
                return 2;
        }
    }

    /** The groups' presence flags onto the list: a row shows its group available at presence 2. */
    private void applyGroupStates(GroupList list) {
        int[] flags = groupStates;
        for (int i = 0; i < flags.length && i < list.getEntryCount(); i++) {
            list.getEntry(i).presence = flags[i] == 1 ? 2 : 0;
        }
    }

    @Override
    public void setListener(SessionListener listener) {
        this.listener = listener;
    }

    /**
     * The group's members for its presence screen (the app's "view group"): their presence asked
     * of the server, the members fetched, then reported as its presence update.
     */
    @Override
    public void selectGroup(GroupList.Entry group) {
        presenceGroup = group.id;
        memberStates = new int[0];
        post(() -> {
            if (!idle.getGroupPresence(group.id, 0)) {
                lists.refreshList(3, group.id, -1);
            }
        });
    }

    @Override
    public void setLocationProvider(LocationProvider provider) {
        locationProvider = provider;
        registrar.setConnectionMonitor(provider);
        idle.setLocationProvider(provider);
        calls.setLocationSource(provider);
        post(() -> {
            sampler.setLocationSource(provider);
            idle.sendInitialLocation();
        });
    }

    @Override
    public void setStateHandler(StateHandler stateHandler) {
        this.stateHandler = stateHandler;
    }

    /**
     * The account name the app keeps for single sign-on; the engine needs none of its own.
     */
    @Override
    public void setUserId(String userId) {
        DebugLog.debug1(8, "CM: account ", userId);
    }

    @Override
    public void sendData(String dstAddress, byte[] data) {
        post(() -> {
            debugUploader.setUploadUrl(dstAddress != null ? dstAddress : config != null ? config.configUrl : null);
            debugUploader.upload(data);
        });
    }

    /**
     * The service stops the engine through it: destroyCore in the registered states 4 to 8 with true,
     * a 7 s de-register timer behind it, so the engine de-registers (the server's answer stops it);
     * stopCore, pauseCore and destroyCore in the other states with false, so it stops at once. Either
     * way it leaves the server; start or a configuration registers it again.
     */
    @Override
    public void setEnabled(boolean enable) {
        listManager.setEnabled(enable);
        if (enable) {
            post(registrar::deregister);
        } else {
            stop();
        }
    }

    @Override
    public boolean isReady() {
        return serviceState != 0;
    }

    /**
     * Asks the provisioning server for the configuration that the provisioning info points at.
     */
    @Override
    public boolean validateProvision(Configuration.ProvisionInfo info, PlatformInfo platform, ServiceStates states) {
        if (info == null || info.configUrl == null) {
            return false;
        }
        provisionInfo = info;
        platformInfo = platform;
        serviceStates = states;
        post(() -> {
            setSessionState(10);
            configUpdater.requestConfigUpdate(info.configUrl, null, info.deviceToken, true);
        });
        return true;
    }

    @Override
    public boolean applyConfiguration(Configuration config, PlatformInfo platform, ServiceStates states,
                                      Configuration.ProvisionInfo info) {
        if (config == null || !config.isValid()) {
            return false;
        }
        this.config = config;
        platformInfo = platform;
        serviceStates = states;
        if (info != null) {
            provisionInfo = info;
        }
        queue.flush(false);
        queue.post(new StartWithConfigTask() {
            @Override
            public void execute() {
                startWithConfig();
            }
        });
        return true;
    }

    /**
     * First provisioning: the activation code is exchanged for provisioning info, then the
     * configuration.
     */
    @Override
    public boolean activate(String provisionUrl, String brandedDomain, String activationCode, PlatformInfo platform,
                            ServiceStates states) {
        platformInfo = platform;
        serviceStates = states;
        post(() -> {
            setSessionState(10);
            configUpdater.requestConsumerConfig(provisionUrl, activationCode);
        });
        return provisionUrl != null && activationCode != null;
    }

    private void startWithConfig() {
        DebugLog.debug3(8, "CM: start with config for ", config.username, "@", config.serverName);
        String deviceToken = provisionInfo != null ? provisionInfo.deviceToken : null;
        if (config.certificate != null) {
            cipher.setServerPublicKeyCertificate(config.certificate);
        }
        webservice.setUsername(config.username);
        webservice.setDeviceToken(deviceToken);
        calls.setUserIdentity(config.userId, config.username, config.firstname, config.lastname);
        calls.allCallsReady();
        calls.setExternalPttAllowed(config.emergencyCall != null && config.emergencyCall.initiateCall.use);
        lists.configure(config.listUrl, deviceToken);
        lists.start();
        messages.setUrl(config.serverUrl);
        messages.setSupported(config.featureKeys[FeatureKey.FK_MESSAGING]);
        messages.setStatusListSupported(config.featureKeys[FeatureKey.FK_SENT_MESSAGE_STATUS]);
        listManager.setTarget(config.serverUrl);
        listManager.setContactsAllowed(true);
        listManager.setGroupsAllowed(true);
        locations.setUsername(config.serverUrl);
        locations.setOsDriven(config.featureKeys[FeatureKey.FK_SHOW_MAP]);
        sampler.setOsDriven(platformInfo != null && platformInfo.locationOsDriven);
        sampler.setConfig(new LctSettings(config.featureKeys[FeatureKey.FK_LOC_TRACKING_ENABLED],
                FeatureKeyInt.getValidValue(1, config.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_SAMPLE_PERIOD]),
                FeatureKeyInt.getValidValue(2, config.featureKeyInts[FeatureKeyInt.FK_LOC_TRACKING_REPORT_PERIOD])));
        calls.getActManager().stop();
        if (config.featureKeys[FeatureKey.FK_ENABLE_ACT]) {
            calls.getActManager().getSettings().setParticipant(config.defaultCalleeId.use);
            calls.getActManager().start();
        }
        signaling.start(serverA, serverB);
        idle.start();
        if (registrar.getPhase() != RedundancyRegistrar.RegistrationPhase.STOPPED) {
            registrar.stop();
        }
        if (registrar.start(config, platformInfo, serviceStates) && listener != null) {
            listener.onStarted();
        }
    }

    @Override
    public CallManager getCallManager() {
        return calls;
    }

    @Override
    public ListListener getListManager() {
        return listManager;
    }

    @Override
    public ContactListener getContactManager() {
        return locations;
    }

    @Override
    public MessageService getMessageService() {
        return messages;
    }

    @Override
    public String[][] getStatusTable() {
        ArrayList<String[]> rows = new ArrayList<>();
        for (String[][] part : new String[][][] {registrar.getDebugInfo(), idle.getDebugInfo(), lists.getStatus(),
                webservice.getDebugInfo(), codec.getDiagnostics(), queue.getDebugInfo()}) {
            for (String[] row : part) {
                rows.add(row);
            }
        }
        return rows.toArray(new String[rows.size()][]);
    }

    @Override
    public String[][] getDiagnostics() {
        return getStatusTable();
    }

    @Override
    public int getServiceState() {
        return serviceState;
    }

    @Override
    public void reset() {
        post(() -> lists.reset(true));
    }

    /**
     * Registers with the applied configuration, or registers again to send changed service states.
     */
    @Override
    public void start() {
        post(() -> {
            if (config == null) {
                return;
            }
            if (registrar.getPhase() == RedundancyRegistrar.RegistrationPhase.STOPPED) {
                startWithConfig();
            } else {
                registrar.requestReRegister();
            }
        });
    }

    @Override
    public void stop() {
        post(() -> {
            registrar.stop();
            idle.stop();
            signaling.stop();
            lists.stop();
        });
    }

    /**
     * Fetches the lists and messages again.
     */
    @Override
    public void sync() {
        post(() -> {
            lists.refreshList(0, 0, -1);
            lists.refreshList(1, 0, -1);
            messages.syncMessages();
        });
    }

    @Override
    public void setVoiceRecorder(CallController recorder) {
        calls.setVoiceSession(recorder);
    }

    @Override
    public String getVersion() {
        return Build.VERSION;
    }

    /**
     * Drops the queued work, then stops (a flush after the stop would drop the stop itself).
     */
    @Override
    public void release() {
        queue.flush(false);
        stop();
    }

    @Override
    public void setServerAddress(String dstAddress) {
        if (config != null) {
            config.serverName = dstAddress;
        }
    }

    @Override
    public void setDndStates(DndState[] states) {
        post(() -> idle.updateDnd(states));
    }

    private final class QueueListener implements EventQueue.Listener {
        @Override
        public void reportError(int severity, String message) {
            if (listener != null) {
                listener.onError(ErrorCode.FATAL_ERROR, message);
            }
        }

        @Override
        public void reportSlowEvent(long delayMs) {
            DebugLog.debug1(2, "CM: slow event ", delayMs);
        }
    }

    private final class NetworkHandler implements ConnectionManager.NetworkListener {
        @Override
        public void onConnected() {
            post(() -> {
                registrar.onLowerLayerUp();
                signaling.onLowerLayerUp();
                calls.onLowerLayerUp();
                if (listener != null) {
                    listener.onStopped();
                }
            });
        }

        @Override
        public void onClosed() {
            post(() -> registrar.onNetworkChanged());
        }

        @Override
        public void onNetworkChange(int reason) {
            post(() -> {
                registrar.onLowerLayerDown(reason);
                signaling.onLowerLayerDown(reason);
                calls.onLowerLayerDown();
            });
        }

        @Override
        public void onHttpResult(ConnectionManager.TcpSocket socket, String uri, int result, byte[] response) {
            post(() -> registrar.onAddressResolved(socket, uri, result, response));
        }
    }

    private final class RegistrationHandler implements RedundancyRegistrar.RegistrationListener {
        @Override
        public int[] getServiceIds() {
            return new int[0];
        }

        @Override
        public void onRegistered() {
            idle.goOnline();
            idle.sendInitialLocation();
            calls.onOnline();
            if (listener != null) {
                listener.onLostConnection();
                listener.onIdle();
            }
        }

        @Override
        public void onListReset() {
            lists.reset(false);
        }

        @Override
        public void onRegistrationEnd() {
            signaling.goOffline();
            idle.goOffline();
            calls.onOffline();
        }

        @Override
        public void onSoftwareUpgrade(int ver) {
            if (listener != null) {
                listener.onServiceState(ver);
            }
        }

        @Override
        public void onRegisterPending() {
            idle.requestUpdate();
        }

        /**
         * The server's sub-protocol versions (index, version): the codec keeps them itself and no
         * other part takes them, so there is nothing to hand on.
         */
        @Override
        public void onIdleAck(int sequence, int status) {
        }

        @Override
        public void onLocationUpdateDue() {
            idle.requestUpdate();
        }

        /**
         * The registrar made the socket the primary (A/B failover): signaling goes on through it.
         */
        @Override
        public void onRedundancyStatus(int type, boolean areWeActive, SignalingConnection socket) {
            signaling.swapSockets(areWeActive, socket);
        }

        @Override
        public void onRedundancyConfigured(int type, SignalingConnection primarySocket, SignalingConnection secondarySocket) {
            signaling.goOnline(primarySocket, secondarySocket);
        }

        @Override
        public void onNetworkFailureReport(RetryPolicy networkFailureReport) {
            idle.addNetworkFailureReport(networkFailureReport);
        }

        @Override
        public void onSocketsChanged(SignalingConnection primarySocket, SignalingConnection secondarySocket) {
            signaling.goOnline(primarySocket, secondarySocket);
        }

        @Override
        public void onError(RegistrationError errorCode, String errorInfo) {
            int code = ErrorCode.parseString(errorCode.name());
            if (errorCode == RegistrationError.REGISTER_FAILURE_AUTH) {
                code = ErrorCode.AUTH_FAILURE;
            } else if (errorCode == RegistrationError.REGISTER_FAILURE_BUSY) {
                code = ErrorCode.SERVER_BUSY;
            } else if (errorCode == RegistrationError.DNS_LOOKUP_FAILED) {
                code = ErrorCode.NETWORK_FAILURE;
            } else if (errorCode == RegistrationError.REGISTER_CONFIG_UPDATE) {
                onConfigUpdate(null);
                return;
            } else if (code < 0) {
                code = ErrorCode.FATAL_ERROR;
            }
            if (listener != null) {
                listener.onError(code, errorInfo);
            }
        }

        @Override
        public void onStateChanged(RedundancyRegistrar.RegistrationPhase newPhase) {
            setSessionState(sessionState(newPhase));
            if (listener != null && newPhase == RedundancyRegistrar.RegistrationPhase.CONNECTING) {
                listener.onConnecting();
            }
        }

        @Override
        public void onPrimaryDisconnected() {
            signaling.swapSockets(true, serverA);
        }

        /**
         * The server says the configuration changed: fetch it again.
         */
        @Override
        public void onConfigUpdate(String msg) {
            if (config != null && provisionInfo != null) {
                configUpdater.requestConfigUpdate(config.configUrl, config.username, provisionInfo.deviceToken, true);
            }
        }

        /**
         * Answers an authentication challenge with the device key's ECDSA signature (r then s).
         */
        @Override
        public byte[] computeChallengeResponse(int sequence, int aiVersion, byte[] ai) {
            byte[] r = new byte[48];
            byte[] s = new byte[48];
            byte[] response = new byte[96];
            if (cipher.ecdsaSignData(ai, r, s)) {
                System.arraycopy(r, 0, response, 0, 48);
                System.arraycopy(s, 0, response, 48, 48);
            }
            return response;
        }

        @Override
        public void onSessionReset() {
            lists.reset(false);
        }

        /**
         * The server offers a feature (0 messaging, 1 location, 2 calls): the app starts its part.
         */
        @Override
        public void onFeatureSupported(int featureType) {
            if (listener != null) {
                listener.onCode(featureType);
            }
        }

        @Override
        public void onServerVersion(int protocolVersion) {
            lists.setProtocolVersion(protocolVersion);
        }
    }

    private final class IdleHandler implements IdleProcessor.Listener {
        /**
         * The server says a sent message's state changed.
         */
        @Override
        public void onOnline() {
            messages.refreshStatuses();
        }

        /**
         * The server reset the session (idle traffic): register again.
         */
        @Override
        public void onEmpty() {
            registrar.forceReRegister();
        }

        @Override
        public void onText(String text) {
            if (listener != null) {
                listener.onCredentials(null, text);
            }
        }

        /**
         * A list version from the server (register ack or idle update): type 0 contacts, 1
         * groups, 3 the members of group id.
         */
        @Override
        public void onCodes(int type, int id, int version) {
            lists.refreshList(type, id, version);
        }

        /**
         * The idle processor's own state: the registrar drives it (goOnline/goOffline), its
         * failures come through onError, and the app reads no idle state, so nothing to hand on.
         */
        @Override
        public void onStateChange(IdleProcessor.ProcState state) {
        }

        /**
         * The contacts' presence states, in contact list order.
         */
        @Override
        public void onGroupUpdate(int group, int[] flags) {
            ContactList list = contacts;
            if (list != null) {
                for (int i = 0; i < flags.length && i < list.getEntryCount(); i++) {
                    list.getEntry(i).presence = flags[i];
                }
                if (listener != null) {
                    listener.onListRemoved(list);
                }
            }
        }

        /**
         * The groups' presence, one flag a group in group list order.
         */
        @Override
        public void onGroupAck(int contact, int[] flags) {
            groupStates = flags;
            GroupList list = groups;
            if (list != null) {
                applyGroupStates(list);
                if (listener != null) {
                    listener.onListRemoved(list);
                }
            }
        }

        /**
         * The answer to getGroupPresence: the group's id, its member count and their presence
         * states in member list order; the members are fetched with them.
         */
        @Override
        public void onGroupPresenceInfo(int seq, int count, int[] ids, int flags, int groupId) {
            memberStates = ids;
            lists.refreshList(3, seq, -1);
        }

        /**
         * A newer software version from the server (idle traffic), as at registration.
         */
        @Override
        public void onCallDrop(int reason) {
            if (listener != null) {
                listener.onServiceState(reason);
            }
        }

        /**
         * New messages: the unopened and total counts.
         */
        @Override
        public void onSessionState(int state, int reason) {
            messages.notifyStatus(reason, state);
        }

        @Override
        public void onLocationReport(boolean enabled) {
            // a report wants a fresh fix until a valid one went out; the provider then stops for it
            if (locationProvider != null && enabled) {
                locationProvider.updateCurrentLocation();
            } else if (locationProvider != null) {
                locationProvider.getCurrentLocation(true);
            }
        }

        /**
         * The server's redundancy status (type, whether it is the active one) on that connection.
         */
        @Override
        public void onPresenceChange(int ip, boolean active, SignalingConnection connection) {
            registrar.onRedundancyStatus(ip, active, connection);
        }

        /**
         * The server's request-to-talk status (target present, its name): no part of the app
         * offers request to talk, so it is only logged.
         */
        @Override
        public void onWarning(boolean primary, String alert) {
            DebugLog.debug2(8, "CM: request to talk ", primary, alert);
        }

        /**
         * The server's protocol (10 or less) takes no idle updates: stop, as the registrar does for
         * such a server.
         */
        @Override
        public void onDisconnect() {
            post(registrar::stop);
        }

        /**
         * A packet that could not be built is fatal; a transaction the server did not answer is a
         * network timeout (the registrar then finds the server gone), not a reason to end the app.
         */
        @Override
        public void onError(ErrorType errorType, String description) {
            if (listener != null) {
                listener.onError(errorType == ErrorType.FATAL ? ErrorCode.FATAL_ERROR : ErrorCode.NETWORK_TIMEOUT,
                        description);
            }
        }

        @Override
        public boolean[] getPendingFlags() {
            return null;
        }

        @Override
        public int getCount() {
            return 0;
        }

        @Override
        public boolean[] getFlags() {
            return null;
        }

        @Override
        public int getNext() {
            return 0;
        }
    }

    private final class ListHandler implements ListCache.ListCacheListener {
        @Override
        public void onStateChanged(int newState) {
        }

        @Override
        public void onListLoaded(List list) {
            if (list.type == 0) {
                contacts = (ContactList) list;
                idle.updatePresence();
            } else if (list.type == 1) {
                groups = (GroupList) list;
                applyGroupStates(groups);
            }
            if (listener != null) {
                listener.onListUpdated(list);
                if (list instanceof GroupMemberList && ((GroupMemberList) list).id == presenceGroup) {
                    presenceGroup = -1;
                    int[] states = memberStates;
                    for (int i = 0; i < states.length && i < list.getEntryCount(); i++) {
                        ((GroupMemberList) list).getEntry(i).presence = states[i];
                    }
                    listener.onListRemoved(list);
                }
            }
        }

        @Override
        public void onListError(int error, int type, int id) {
            DebugLog.debug5(2, "CM: list error ", error, " for ", type, ":", id);
        }
    }

    private final class CallHandler implements CallManager.CallHost {
        @Override
        public int canStartCall(boolean adhoc) {
            return 0;
        }

        @Override
        public void onStateChanged(int state) {
        }

        @Override
        public void onCallError(int callId, CallStateMachine.CallListener.Failure level, String message) {
            DebugLog.debug3(2, "CM: call ", callId, " failed: ", message);
        }

        @Override
        public void onAudioChanged(boolean modePlaying) {
        }
    }

    private final class WebserviceHost implements com.milalia.eptt.core.transaction.TransactionProcessor.ProcessorHost {
        @Override
        public String getPassword() {
            return listener != null ? listener.getInfo() : null;
        }

        @Override
        public void onError(String s) {
            DebugLog.debug1(2, "CM: webservice: ", s);
        }

        @Override
        public void onStateChanged(int state) {
            if (listener != null) {
                listener.onTimeout(state);
            }
        }

        @Override
        public boolean usesVirtualPin() {
            return false;
        }
    }

    private final class ConfigHandler implements ConfigUpdater.ConfigUpdateListener {
        @Override
        public void onOauthConfig(Configuration config) {
            if (listener != null) {
                listener.onCredentials(config.oauthConfig.oauthUrl, config.oauthConfig.configUrl);
            }
        }

        @Override
        public void onOauthToken(OauthAccessToken token) {
            if (listener != null) {
                listener.onCredentials(null, token.access_token);
            }
        }

        /**
         * Provisioning answered with where the configuration is: fetch it there.
         */
        @Override
        public void onProvisioning(Configuration.ProvisionInfo info) {
            provisionInfo = info;
            if (listener != null) {
                listener.onProvisioned(info);
            }
            configUpdater.requestConfigUpdate(info.configUrl, null, info.deviceToken, true);
        }

        @Override
        public void onConfigUpdated(Configuration config) {
            if (config.provisionInfo == null) {
                config.provisionInfo = provisionInfo;
            }
            if (listener != null) {
                listener.onConfigured(config);
            }
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            setSessionState(0);
            if (listener != null) {
                listener.onError(errorCode, errorMessage);
            }
        }

        @Override
        public void onError(int type, String message) {
            setSessionState(0);
            if (listener != null) {
                listener.onError(ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL, message);
            }
        }
    }
}
