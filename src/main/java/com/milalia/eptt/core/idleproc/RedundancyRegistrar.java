/*
 * Keeps a handset registered with a signaling server and, when a second server is configured, with
 * a backup server too, over two connections whose primary and secondary roles can swap. Public
 * calls, socket callbacks, codec callbacks and timer expiries all go to one current PhaseHandler,
 * which picks the next phase through setState. setState swaps the handler, cancels the response
 * timer, manages retries and replays deferred work held in shared flags. Register acks pass
 * through handleRegisterAck, which checks the sequence, applies redundancy status and schedules
 * re-registration. start must run first, since many paths read the stored configuration.
 */
package com.milalia.eptt.core.idleproc;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.idleproc.RedundancyRegistrar.RegistrationListener.RegistrationError;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.LocationProvider;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.core.protocol.ProtocolCodec;
import com.milalia.eptt.core.protocol.RetryPolicy;
import com.milalia.eptt.core.protocol.SignalingConnection;
import com.milalia.eptt.core.protocol.ConnectionStatus;
import com.milalia.eptt.core.error.CoreException;

import java.util.Date;

public class RedundancyRegistrar {
    /**
     * Optional; when null, no location update timer is scheduled and failure reports carry no
     * location.
     */
    private LocationProvider connectionMonitor = null;
    private TimerScheduler scheduler;
    private EventQueue taskQueue;
    private ConnectionManager networkInterface;

    /**
     * Register sequence, wrapping within 0..255; acks, challenges and key agreement messages that
     * do not echo the current value are dropped.
     */
    private int sequenceNumber = 0;
    private Configuration configuration = null;
    private PlatformInfo platformInfo = null;

    private ServiceStates serviceStates = null;
    /**
     * Lifetime in minutes from the last successful ack; raised to at least 3 for the primary
     * before the re-register delay is computed from it.
     */
    private int registrationLifetime = 0;
    /**
     * Set by a re-register requested in IDLE or DEGRADED; the next successful ack clears it and
     * calls onRegisterPending.
     */
    private boolean reRegisterPending = false;
    /**
     * Set by the default requestReRegister while no stable phase is active; setState calls
     * requestReRegister again once IDLE or DEGRADED is reached.
     */
    private boolean servicePending = false;
    /**
     * A re-register that could not run during secondary setup; setState fires onReRegisterTimeout
     * on the next IDLE, DEGRADED or SECONDARY_ONLY.
     */
    private boolean reRequestRequired = false;
    /**
     * True until the redundancy configuration has been reported for the current registration; each
     * switch back to true is paired with onRegistrationEnd.
     */
    private boolean needsReport = true;
    /**
     * Becomes true once idle encryption starts; sendRegister then checks the server public key
     * first, and connecting sockets are told to sign.
     */
    private boolean requireServerCert = false;
    /**
     * Handset challenge sent in a key exchange and kept to verify the server's answer;
     * challengeSequence records the register sequence it belongs to, -1 meaning none.
     */
    private byte[] challengeBytes = null;
    private int challengeSequence = -1;
    /**
     * Only handleChallengeResponse sets this true; handleKeyAgreement drops messages until it is.
     */
    private boolean serverAuthenticated = false;
    private boolean registerFlag = false;

    private ResponseTimer responseTimer = new ResponseTimer();
    private ReRegisterTimer reRegisterTimer = new ReRegisterTimer();
    private LocationUpdateTimer locationUpdateTimer = new LocationUpdateTimer();
    private AutoRetryTimerTask autoRetryTimer = new AutoRetryTimerTask();
    /**
     * Delay in ms for the next auto retry timer; autoRetryCount counts retries outside DEGRADED
     * and is sent to the server as the other connection's status code.
     */
    private int autoRetryTimeout = 1000;
    private int autoRetryCount = 0;
    /**
     * -1 when no second server is configured, 0 at start when one is, later whatever code the
     * server reports; IdleState handles 1 by swapping sockets and 0 by falling back to
     * SECONDARY_ONLY.
     */
    private int redundancyType = -1;

    private String primaryServerName = null;
    private String secondaryServerName = null;

    /**
     * While false, scheduleAutoRetry sets no timer, so retries resume only through onLowerLayerUp
     * or a queued retry event.
     */
    private boolean lowerLayerUp = true;
    /**
     * Set when the current primary connection reports a pending change; setState clears it and
     * calls onSocketsChanged on the next IDLE, DEGRADED, CONNECTING_S or REGISTERING_S.
     */
    private boolean switchPending = false;
    /**
     * Pending failure report, opened on the first failure and handed to the listener once
     * registration settles; null when nothing is pending.
     */
    private RetryPolicy networkFailureReport = null;

    /**
     * One handler per phase, reused for the object's lifetime; setState maps each
     * RegistrationPhase to its instance.
     */
    private StoppedState stoppedState = new StoppedState();
    private UnregisteredState unregisteredState = new UnregisteredState();
    private ConnectingState connectingState = new ConnectingState();
    private RegisteringState registeringState = new RegisteringState();
    private AuthenticatingState authenticatingState = new AuthenticatingState();
    private KeyAgreementState keyAgreementState = new KeyAgreementState();
    private ConnectingSecondaryState connectingSecondaryState = new ConnectingSecondaryState();
    private RegisteringSecondaryState registeringSecondaryState = new RegisteringSecondaryState();
    private IdleState idleState = new IdleState();
    private DegradedState degradedState = new DegradedState();
    private DeregisterState deregisterState = new DeregisterState();
    private SecondaryOnlyState secondaryOnlyState = new SecondaryOnlyState();

    private IdleCipher cryptoProvider;
    /**
     * Starts in STOPPED, so only start has an effect until a configuration is given.
     */
    private PhaseHandler currentState = stoppedState;
    private RegistrationListener listener = null;
    private ProtocolCodec packetBuilder;

    /**
     * socketA and socketB are the fixed physical connections; primarySocket and secondarySocket
     * are roles pointing at them, swapped on failover and set back to A and B before each fresh
     * connect from UNREGISTERED.
     */
    private SignalingConnection socketA;
    private SignalingConnection socketB;
    private SignalingConnection primarySocket;
    private SignalingConnection secondarySocket;

    /**
     * Each physical socket gets its own SocketListener so callbacks carry their source, codec
     * events go to ServiceEventHandler, and socketA starts in the primary role.
     */
    public RedundancyRegistrar(TimerScheduler scheduler, ConnectionManager networkInterface, EventQueue taskQueue,
            ProtocolCodec packetBuilder, IdleCipher cryptoProvider,
            SignalingConnection socketA, SignalingConnection socketB) {
        this.scheduler = scheduler;
        this.networkInterface = networkInterface;
        this.taskQueue = taskQueue;
        this.packetBuilder = packetBuilder;
        packetBuilder.setAuthListener(new ServiceEventHandler());
        this.cryptoProvider = cryptoProvider;
        this.socketA = socketA;
        socketA.setListener(new SocketListener(socketA));
        this.socketB = socketB;
        socketB.setListener(new SocketListener(socketB));
        primarySocket = socketA;
        secondarySocket = socketB;
    }

    /**
     * Must be set before start: setState, entered from start, calls the listener with no null
     * check.
     */
    public void setListener(RegistrationListener listener) {
        this.listener = listener;
    }

    /**
     * Checked each time the re-register timer is scheduled and each time a failure report is
     * opened.
     */
    public void setConnectionMonitor(LocationProvider connectionMonitor) {
        this.connectionMonitor = connectionMonitor;
    }

    /**
     * Each public operation goes to the current phase handler; phases that do not override one
     * fall back to PhaseHandler, so start returns false outside STOPPED.
     */
    public boolean start(Configuration configuration, PlatformInfo platformInfo, ServiceStates serviceStates) {
        return currentState.start(configuration, platformInfo, serviceStates);
    }

    /**
     * No phase overrides stop, so from any phase but STOPPED this enters STOPPED, which resets
     * timers and both connections.
     */
    public void stop() {
        currentState.stop();
    }

    public boolean requestReRegister() {
        return currentState.requestReRegister();
    }

    /**
     * Most phases stop without telling the server; IDLE, DEGRADED and the secondary setup phases
     * first send a register with present false and wait in DEREGISTER.
     */
    public boolean deregister() {
        return currentState.deregister();
    }

    public boolean forceReRegister() {
        return currentState.forceReRegister();
    }

    public RegistrationPhase getPhase() {
        return currentState.getPhase();
    }

    /**
     * Applies a server's redundancy report for the connection it came on. True lets the caller go
     * on with the ack; false means this method has already changed phase. Active on the primary,
     * or standby on the secondary while the primary is registered, is accepted as is. Standby on
     * the secondary with an unregistered primary switches to SECONDARY_ONLY. Active on the
     * secondary or standby on the primary means the server sees the roles reversed.
     */
    public boolean onRedundancyStatus(int code, boolean areWeActive, SignalingConnection signalingConnection) {
        DebugLog.debug7(8, "RP: redundancyStatus type=", code, ", isPrimary=", areWeActive ? "Yes" : "No",
                " excpectedSocket=", areWeActive && signalingConnection == primarySocket
                        || !areWeActive && signalingConnection == secondarySocket ? "Yes" : "No",
                ", connState=", signalingConnection.getState());
        // Relies on start having stored a configuration; with no second server name the type is
        // forced to -1 and every report is accepted.
        if (this.configuration.serverNameB != null && this.configuration.serverNameB.length() > 0) {
            this.redundancyType = code;
            if (areWeActive && signalingConnection == this.primarySocket) {
                return true;
            } else if (!areWeActive && signalingConnection == this.secondarySocket) {
                if (!this.primarySocket.isRegistered()) {
                    DebugLog.debug0(4, "RP: secondary OK, enter secondary only state");
                    this.setState(RegistrationPhase.SECONDARY_ONLY);
                    this.primarySocket.reset();
                    return false;
                } else {
                    return true;
                }
            } else if ((areWeActive || signalingConnection != this.primarySocket) && (!areWeActive || signalingConnection != this.secondarySocket)) {
                return true;
            } else {
                SignalingConnection temp;
                // A registered secondary takes over as primary and the old primary is reset to
                // serve as secondary; server names swap too only when the code is 0.
                // reRequestRequired makes the DEGRADED entry re-register at once on the new
                // primary.
                if (this.secondarySocket.isRegistered()) {
                    DebugLog.debug0(4, "RP: redundancyStatus, secondary is now primary. swap sockets.");
                    temp = this.primarySocket;
                    this.primarySocket = this.secondarySocket;
                    this.secondarySocket = temp;
                    this.secondarySocket.reset();
                    if (code == 0) {
                        DebugLog.debug0(4, "RP: swap server names and addresses.");
                        String tempName = this.primaryServerName;
                        this.primaryServerName = this.secondaryServerName;
                        this.secondaryServerName = tempName;
                    }

                    this.reRequestRequired = true;
                    this.setState(RegistrationPhase.DEGRADED);
                    this.listener.onRedundancyStatus(code, true, this.primarySocket);
                } else {
                    // Neither connection is usable, so names swap and the next attempt from
                    // UNREGISTERED targets the other server.
                    DebugLog.debug4(8, "RP: no connections (", this.primarySocket.getState(), ":", this.secondarySocket.getState(), "). swap server names");
                    String tempName = this.primaryServerName;
                    this.primaryServerName = this.secondaryServerName;
                    this.secondaryServerName = tempName;
                    this.setState(RegistrationPhase.UNREGISTERED);
                }

                return false;
            }
        } else {
            DebugLog.debug0(1, "RP: second server not configured. Cannot change redundancy type");
            this.redundancyType = -1;
            return true;
        }
    }

    /**
     * Routes a DNS result to whichever role currently owns the TCP socket. A result whose hostname
     * no longer matches that role's server name, for example after a name swap, is logged and
     * dropped. A null address ends the attempt with UNREGISTERED and DNS_LOOKUP_FAILED.
     */
    public void onAddressResolved(ConnectionManager.TcpSocket socket, String hostname, int port, byte[] ipAddress) {
        if (ipAddress == null) {
            DebugLog.debug0(2, "RP: DNS_RESOLVE.addressForHost failed");
            this.setState(RegistrationPhase.UNREGISTERED);
            this.listener.onError(RegistrationError.DNS_LOOKUP_FAILED, "address was null");
        } else if (this.primarySocket.isTcpSocket(socket)) {
            if (!hostname.equals(this.primaryServerName)) {
                DebugLog.debug3(2, "RP: ignoring ", hostname, " != ", this.primaryServerName);
            } else {
                this.primarySocket.onAddressResolved(hostname, port, ipAddress);
            }
        } else if (this.secondarySocket.isTcpSocket(socket)) {
            if (!hostname.equals(this.secondaryServerName)) {
                DebugLog.debug3(2, "RP: ignoring ", hostname, " != ", this.secondaryServerName);
            } else {
                this.secondarySocket.onAddressResolved(hostname, port, ipAddress);
            }
        } else {
            DebugLog.debug2(2, "RP: drop address for host ", hostname, " to bad socket");
        }

    }

    /**
     * Returns to a fresh state on entering UNREGISTERED or STOPPED: all four timers are cancelled,
     * both physical connections reset rather than just the current roles, and in-flight flags and
     * degraded counters cleared. If a registration had been reported, a failure report is opened
     * and its end announced. autoRetryCount is left alone, so backoff carries across attempts.
     */
    private void resetState() {
        DebugLog.debug0(4, "RP: reset");
        // cancel all rp timers
        scheduler.cancelTimer(responseTimer);
        scheduler.cancelTimer(reRegisterTimer);
        scheduler.cancelTimer(locationUpdateTimer);
        scheduler.cancelTimer(autoRetryTimer);

        // reset connections
        socketA.reset();
        socketB.reset();
        networkInterface.cancelResolveHostname(null);

        // reset registration variables
        reRegisterPending = false;
        servicePending = false;
        reRequestRequired = false;
        switchPending = false;
        requireServerCert = false;
        registrationLifetime = 0;
        serverAuthenticated = false;
        challengeSequence = -1;
        degradedState.retryCount = 0;
        degradedState.timestampPending = true;
        if (!needsReport) {
            needsReport = true;
            initNetworkFailureReport();
            listener.onRegistrationEnd();
        }

        packetBuilder.resetSession(platformInfo);
    }

    /**
     * Closes the current reporting period while staying connected: a failure report is opened,
     * onRegistrationEnd is called and a re-register is triggered. During secondary setup the
     * re-register waits in reRequestRequired; in IDLE, DEGRADED or SECONDARY_ONLY it runs at once.
     * Does nothing while needsReport is already true.
     */
    public void onRegistrationResume() {
        if (!needsReport) {
            needsReport = true;
            initNetworkFailureReport();
            RegistrationPhase currentPhase = currentState.getPhase();
            switch (currentPhase) {
                case CONNECTING_S:
                case REGISTERING_S:
                    reRequestRequired = true;
                    break;
                case IDLE:
                case DEGRADED:
                case SECONDARY_ONLY:
                    // Cancelled first so the scheduled re-register does not fire again right after
                    // this one.
                    scheduler.cancelTimer(reRegisterTimer);
                    currentState.onReRegisterTimeout();
                    break;
            }
            listener.onRegistrationEnd();
        }
    }

    /**
     * Marks the network down on both connections and records why in a failure report: reason 1 is
     * stored as 3, 2 as 4, anything else as 2. An existing report is kept, so a second outage only
     * overwrites count. No phase changes here; scheduleAutoRetry sets no timer until
     * onLowerLayerUp.
     */
    public void onLowerLayerDown(int reason) {
        DebugLog.debug3(8, "RP: lowerLayerDown state=", getPhase(), ", reason=", reason);
        lowerLayerUp = false;
        primarySocket.lowerLayerDown();
        secondarySocket.lowerLayerDown();
        int reportReason = 2;
        if (reason == 1) {
            reportReason = 3;
        } else if (reason == 2) {
            reportReason = 4;
        }
        initNetworkFailureReport();
        networkFailureReport.count = reportReason;
    }

    /**
     * Phases that wait on retries get an immediate AutoRetryAction, since scheduleAutoRetry set no
     * timer while the layer was down; IDLE re-registers through forceReRegister; phases
     * mid-exchange are left to their own response timers.
     */
    public void onLowerLayerUp() {
        boolean shouldRetry = true;
        lowerLayerUp = true;
        primarySocket.lowerLayerUp();
        secondarySocket.lowerLayerUp();
        switch (currentState.getPhase()) {
            case UNREGISTERED:
            case DEGRADED:
            case SECONDARY_ONLY:
                shouldRetry = true;
                break;
            case IDLE:
                shouldRetry = false;
                forceReRegister();
                break;
            default:
                shouldRetry = false;
                break;
        }

        if (shouldRetry) {
            taskQueue.post(new AutoRetryAction());
        }
    }

    /**
     * A registered primary is reconnected to the same server and the secondary dropped; if the
     * primary was not registered or the connect is refused, registration restarts from
     * UNREGISTERED with an immediate retry. Ignored while STOPPED.
     */
    public void onNetworkChanged() {
        boolean reconnect = primarySocket.isRegistered();
        DebugLog.debug3(8, "RP: networkChanged state=", getPhase(), ", primaryReady=", reconnect ? "Yes" : "No");
        if (getPhase() != RegistrationPhase.STOPPED) {
            if (reconnect) {
                reconnect = primarySocket.connect(primaryServerName, configuration.serverPort);
            }
            if (reconnect) {
                secondarySocket.reset();
            } else {
                setState(RegistrationPhase.UNREGISTERED);
                taskQueue.post(new AutoRetryAction());
            }
        }
    }

    /**
     * Read by every register or invite built afterwards.
     */
    public void setRegisterFlag(boolean val) {
        registerFlag = val;
    }

    /**
     * Returns 21 label and value rows for a debug view; rows with a null value are section
     * headings. Both the role view and the physical socketA and socketB view are listed because
     * roles swap; addresses print as hex or "null".
     */
    public String[][] getDebugInfo() {
        String[][] ret = new String[21][2];
        byte[] ip;
        ret[0][0] = "RegisterProc";
        ret[0][1] = null;
        ret[1][0] = "lowerLayerUp";
        ret[1][1] = String.valueOf(lowerLayerUp);
        ret[2][0] = "redundancyType";
        ret[2][1] = String.valueOf(redundancyType);
        ret[3][0] = "Primary Server";
        ret[3][1] = null;
        ret[4][0] = "Name";
        ret[4][1] = String.valueOf(primaryServerName);
        ip = primarySocket.getIpAddress();
        ret[5][0] = "IP:Port";
        ret[5][1] = (ip != null ? Helpers.toHexString(ip) : "null") + ":" + String.valueOf(primarySocket.getPort());
        ret[6][0] = "State";
        ret[6][1] = String.valueOf(primarySocket.getState());
        ret[7][0] = "Last Use";
        ret[7][1] = String.valueOf(primarySocket.getLastActivity());
        ret[8][0] = "Secondary Server";
        ret[8][1] = null;
        ret[9][0] = "Name";
        ret[9][1] = String.valueOf(secondaryServerName);
        ip = secondarySocket.getIpAddress();
        ret[10][0] = "IP:Port";
        ret[10][1] = (ip != null ? Helpers.toHexString(ip) : "null") + ":" + String.valueOf(secondarySocket.getPort());
        ret[11][0] = "State";
        ret[11][1] = String.valueOf(secondarySocket.getState());
        ret[12][0] = "Last Use";
        ret[12][1] = String.valueOf(secondarySocket.getLastActivity());
        ret[13][0] = "sigConnA";
        ret[13][1] = null;
        ip = socketA.getIpAddress();
        ret[14][0] = "IP:Port";
        ret[14][1] = (ip != null ? Helpers.toHexString(ip) : "null") + ":" + String.valueOf(socketA.getPort());
        ret[15][0] = "State";
        ret[15][1] = String.valueOf(socketA.getState());
        ret[16][0] = "Last Use";
        ret[16][1] = String.valueOf(socketA.getLastActivity());
        ret[17][0] = "sigConnB";
        ret[17][1] = null;
        ip = socketB.getIpAddress();
        ret[18][0] = "IP:Port";
        ret[18][1] = (ip != null ? Helpers.toHexString(ip) : "null") + ":" + String.valueOf(socketB.getPort());
        ret[19][0] = "State";
        ret[19][1] = String.valueOf(socketB.getState());
        ret[20][0] = "Last Use";
        ret[20][1] = String.valueOf(socketB.getLastActivity());
        return ret;
    }

    // <editor-fold defaultstate="collapsed" desc="protocol helpers">
    private void setState(RegistrationPhase newPhase) {
        RegistrationPhase oldPhase = currentState.getPhase();
        DebugLog.debug3(4, "RP: StateChange: ", oldPhase, "->", newPhase);
        if (oldPhase == newPhase) {
            DebugLog.debug1(8, "RP: Same state in setState: ", oldPhase);
            return;
        }

        // A failover phase falling back to a full restart starts backoff again at 1000 ms, saving
        // the old counters into any pending failure report.
        if ((oldPhase == RegistrationPhase.DEGRADED || oldPhase == RegistrationPhase.SECONDARY_ONLY)
                && newPhase == RegistrationPhase.UNREGISTERED) {
            resetAutoRetry();
        }
        // degradedSince is stamped only on the first DEGRADED entry since timestampPending was
        // last set by IDLE, AUTHENTICATING, KEY_AGREEMENT or a reset, so DEGRADED to CONNECTING_S
        // to DEGRADED cycles share one ten-minute retry window.
        if (newPhase == RegistrationPhase.DEGRADED && degradedState.timestampPending) {
            degradedState.timestampPending = false;
            degradedState.degradedSince = scheduler.currentTimeMillis();
        }
        scheduler.cancelTimer(responseTimer);

        switch (newPhase) {
            case UNREGISTERED:
                currentState = unregisteredState;
                // resetState runs after the handler swap; scheduleAutoRetry then sees a phase
                // other than DEGRADED and uses autoRetryCount.
                resetState();
                scheduleAutoRetry();
                break;
            case STOPPED:
                currentState = stoppedState;
                resetState();
                break;
            case CONNECTING:
                currentState = connectingState;
                break;
            case REGISTERING:
                currentState = registeringState;
                reRequestRequired = false;
                servicePending = false;
                startResponseTimer();
                break;
            case AUTHENTICATING:
                currentState = authenticatingState;
                degradedState.timestampPending = true;
                startResponseTimer();
                break;
            case KEY_AGREEMENT:
                currentState = keyAgreementState;
                degradedState.timestampPending = true;
                startResponseTimer();
                break;
            case DEREGISTER:
                currentState = deregisterState;
                startResponseTimer();
                break;
            case CONNECTING_S:
                currentState = connectingSecondaryState;
                break;
            case REGISTERING_S:
                currentState = registeringSecondaryState;
                startResponseTimer();
                break;
            case IDLE:
                currentState = idleState;
                degradedState.timestampPending = true;
                degradedState.retryCount = 0;
                resetAutoRetry();
                break;
            case DEGRADED:
                // Set before scheduleAutoRetry so it takes the degraded branch with its own
                // counter and time limit.
                currentState = degradedState;
                scheduleAutoRetry();
                break;
            case SECONDARY_ONLY:
                currentState = secondaryOnlyState;
                scheduleAutoRetry();
                break;
        }

        listener.onStateChanged(newPhase);
        // A reported session ends here when registration falls back to UNREGISTERED or
        // SECONDARY_ONLY.
        if (!needsReport && (newPhase == RegistrationPhase.UNREGISTERED || newPhase == RegistrationPhase.SECONDARY_ONLY)) {
            needsReport = true;
            initNetworkFailureReport();
            listener.onRegistrationEnd();
        } else if (newPhase == RegistrationPhase.CONNECTING_S || newPhase == RegistrationPhase.IDLE
                || newPhase == RegistrationPhase.DEGRADED) {
            sendNetworkFailureReport();
            if (needsReport) {
                needsReport = false;
                listener.onRedundancyConfigured(redundancyType, primarySocket, secondarySocket);
            }
        }
        // A replayed requestReRegister sends a fresh register; it takes precedence over
        // reRequestRequired in the same transition.
        if (servicePending && (newPhase == RegistrationPhase.IDLE || newPhase == RegistrationPhase.DEGRADED)) {
            DebugLog.debug0(8, "RP: serviceStateChangePending");
            currentState.requestReRegister();
        } else if (reRequestRequired && (newPhase == RegistrationPhase.IDLE || newPhase == RegistrationPhase.DEGRADED
                || newPhase == RegistrationPhase.SECONDARY_ONLY)) {
            DebugLog.debug0(8, "RP: reReqRequired");
            // Cleared for SECONDARY_ONLY because its re-register leads to REGISTERING_S and then
            // IDLE or DEGRADED, which would fire it again; from IDLE or DEGRADED the re-register
            // enters REGISTERING, whose setState clears the flag.
            if (newPhase == RegistrationPhase.SECONDARY_ONLY) {
                reRequestRequired = false;
            }
            scheduler.cancelTimer(reRegisterTimer);
            currentState.onReRegisterTimeout();
        }
        if (switchPending && (newPhase == RegistrationPhase.IDLE || newPhase == RegistrationPhase.DEGRADED
                || newPhase == RegistrationPhase.CONNECTING_S || newPhase == RegistrationPhase.REGISTERING_S)) {
            switchPending = false;
            listener.onSocketsChanged(primarySocket, secondarySocket);
        }
    }

    /**
     * Sends a register, present true, or a deregister, present false, on destSocket. Returns false
     * after moving to UNREGISTERED or STOPPED when the server key check or packet build fails; on
     * success the response timer starts.
     */
    private boolean sendRegister(boolean present, SignalingConnection destSocket) {
        // Incremented before anything can fail, so a failed attempt still uses a number; 255 wraps
        // to 0.
        sequenceNumber = (sequenceNumber + 1) % 256;

        if (requireServerCert) {
            int ret = cryptoProvider.isServerPublicKeyValid(configuration.serverName);
            if (ret != 0) {
                DebugLog.debug1(1, "RP: Server public key untrusted, serverName=", configuration.serverName);
                setState(RegistrationPhase.UNREGISTERED);
                listener.onError(RegistrationError.SERVER_CERTIFICATE_NAME_MISMATCH,
                        "Server public key invalid, error=" + ret);
                return false;
            }
            DebugLog.debug1(8, "RP: Server trusted, serverName=", configuration.serverName);
        }

        // report the state of the other connection
        ConnectionStatus status = new ConnectionStatus();
        SignalingConnection sc = (destSocket == primarySocket) ? secondarySocket : primarySocket;
        status.enabled = sc.isRegistered();
        // Code is 0 when the other connection is registered, else autoRetryCount, e.g. 4 after
        // four retries.
        status.code = status.enabled ? 0 : autoRetryCount;
        status.timestamp = new Date(sc.getLastActivity());
        Packet pkt;
        // The register form is used when both codec and configured versions are below 12;
        // otherwise an invite carrying userId instead of username.
        if (packetBuilder.getProtocolVersion() < 12 && (configuration == null || configuration.protocolVersion < 12)) {
            pkt = packetBuilder.buildRegister(sequenceNumber, configuration.username, present,
                    configuration.globalToken, configuration.userToken, serviceStates, registerFlag, listener.getServiceIds(), status);
        } else {
            pkt = packetBuilder.buildInvite(sequenceNumber, configuration.userId, present,
                    configuration.globalToken, configuration.userToken, serviceStates, registerFlag, listener.getServiceIds(), status);
        }
        if (pkt == null) {
            listener.onError(RegistrationError.FATAL, "null packet");
            setState(RegistrationPhase.STOPPED);
            return false;
        }
        destSocket.sendPacket(pkt);
        // The packet goes back to networkInterface straight after sending.
        networkInterface.freePacket(pkt);
        startResponseTimer();
        return true;
    }

    /**
     * Handles a register ack from srcSocket. True only for status 0 with every check passed,
     * leaving the caller to choose the next phase. Other outcomes return false, having set STOPPED
     * or UNREGISTERED, or changed nothing for a stale sequence or unknown status.
     */
    private boolean handleRegisterAck(SignalingConnection srcSocket, int sequence, int userId, int optionalFlags,
            boolean ackResetLists, int status, int lifetime, int redundancyCode, boolean areWeActive, boolean isAckRequired) {
        DebugLog.debug3(8, "RP: registerAck: ", Integer.toString(status), ": ", Integer.toString(lifetime));
        // An ack from an earlier attempt is ignored with no phase change.
        if (sequence != sequenceNumber) {
            DebugLog.debug3(8, "RP: Sequence Mismatch in RegisterAck: ", Integer.toString(sequence), " != ", Integer.toString(sequenceNumber));
            return false;
        }

        // When signing is in force or a certificate is configured and isAckRequired is false, the
        // ack is refused either way; the key check only chooses between
        // SERVER_CERTIFICATE_NAME_MISMATCH and SERVER_UNTRUSTED.
        if ((requireServerCert || configuration.certificate != null) && !isAckRequired) {
            final int ret = cryptoProvider.isServerPublicKeyValid(configuration.serverName);
            if (ret != 0) {
                DebugLog.debug3(1, "RP: Server public key untrusted, vpRet=", ret, ", serverName=", configuration.serverName);
                setState(RegistrationPhase.STOPPED);
                listener.onError(RegistrationError.SERVER_CERTIFICATE_NAME_MISMATCH, "register ack signature failed");
                return false;
            } else {
                DebugLog.debug1(8, "RP: Server trusted but signature on register ack failed, serverName=", configuration.serverName);
                setState(RegistrationPhase.STOPPED);
                listener.onError(RegistrationError.SERVER_UNTRUSTED, "register ack signature failed");
                return false;
            }
        }

        // The previous uid is saved before optionalFlags overwrites it, since status 1 decides
        // between retrying and stopping from it.
        int oldId = packetBuilder.getUid();
        packetBuilder.setUid(optionalFlags);
        if (status == 0) {
            // A nonzero lifetime with a codec version below 11 stops registration and reports the
            // version.
            if (lifetime > 0 && packetBuilder.getProtocolVersion() < 11) {
                DebugLog.debug1(2, "RP: No longer support protocol < 11, version=", packetBuilder.getProtocolVersion());
                listener.onServerVersion(packetBuilder.getProtocolVersion());
                setState(RegistrationPhase.STOPPED);
                return false;
            }
            // False means onRedundancyStatus has already changed phase, so the ack is not applied.
            if (!onRedundancyStatus(redundancyCode, areWeActive, srcSocket)) {
                DebugLog.debug0(2, "RP: Redundancy status check failed");
                return false;
            }
            // Lifetime arrives in minutes: 10 gives an expiry of now plus 600000 ms. The raw value
            // is used here even when the re-register lifetime below is raised.
            srcSocket.setRegistered(true, scheduler.currentTimeMillis() + lifetime * 60 * 1000); // min to ms
            // Only the primary's first successful ack sends the pending report and the
            // configuration.
            if (needsReport && srcSocket == primarySocket) {
                needsReport = false;
                sendNetworkFailureReport();
                listener.onRedundancyConfigured(redundancyCode, primarySocket, secondarySocket);
            }
            listener.onRegistered();
            if (ackResetLists) {
                DebugLog.debug0(8, "RP: ListReset");
                listener.onListReset();
            }
            registrationLifetime = lifetime;
            // Only the primary drives the re-register timer, and a lifetime of 0 schedules none.
            // Lifetime 2 is raised to 3, giving a 55000 ms delay.
            if (srcSocket == primarySocket && lifetime > 0) {
                // check lower bound
                if (lifetime < 3) {
                    DebugLog.debug1(1, "RP: lifetime is invalid: ", Integer.toString(lifetime));
                    registrationLifetime = 3;
                }
                scheduleReRegister();
            }
            if (reRegisterPending) {
                reRegisterPending = false;
                listener.onRegisterPending();
            }
            return true;
        } else if (status == 1) {
            // With a previous uid other than 65535, backoff restarts and an immediate retry is
            // queued from UNREGISTERED; with 65535 registration stops with REGISTER_FAILURE_AUTH.
            if (oldId != 65535) {
                DebugLog.debug0(8, "RP: Session was lost. Trying again.");
                resetAutoRetry();
                setState(RegistrationPhase.UNREGISTERED);
                taskQueue.post(new AutoRetryAction());
            } else {
                setState(RegistrationPhase.STOPPED);
                listener.onError(RegistrationError.REGISTER_FAILURE_AUTH, null);
            }
            return false;
        } else if (status == 2) {
            setState(RegistrationPhase.STOPPED);
            listener.onError(RegistrationError.REGISTER_FAILURE_BUSY, null);
            return false;
        } else if (status == 3) {
            // The retry timer that UNREGISTERED just scheduled is cancelled, so reconnecting after
            // REGISTER_CONFIG_UPDATE waits for a later trigger such as forceReRegister.
            setState(RegistrationPhase.UNREGISTERED);
            scheduler.cancelTimer(autoRetryTimer);
            listener.onError(RegistrationError.REGISTER_CONFIG_UPDATE, null);
            return false;
        } else if (status == 4) {
            setState(RegistrationPhase.STOPPED);
            listener.onError(RegistrationError.SOFTWARE_INVALID, null);
            return false;
        } else if (status == 5) {
            setState(RegistrationPhase.STOPPED);
            listener.onError(RegistrationError.UNTRUSTED, null);
            return false;
        } else if (status == 6) {
            setState(RegistrationPhase.STOPPED);
            listener.onError(RegistrationError.KEY_AGREE_FAILED, null);
            return false;
        } else if (status == 7) {
            setState(RegistrationPhase.STOPPED);
            listener.onError(RegistrationError.VP_REQUIRED, null);
            return false;
        } else if (status == 10) {
            DebugLog.debug0(1, "RP: Got REGSITER_STATUS_STANDBY");
            // If the redundancy check accepts the report the attempt restarts from UNREGISTERED;
            // if not, the check has already changed phase.
            if (onRedundancyStatus(redundancyCode, areWeActive, srcSocket)) {
                setState(RegistrationPhase.UNREGISTERED);
            }
            return false;
        }
        // No phase change; the response timer started by sendRegister keeps running.
        DebugLog.debug1(2, "RP: Unknown status code in RegisterAck: ", Integer.toString(status));
        return false;
    }

    /**
     * Answers an auth challenge with the response the listener computes, always on the primary
     * connection. False on a stale sequence, or after STOPPED and FATAL when no packet can be
     * built.
     */
    private boolean handleAuthChallenge(int sequence, int keyVersion, byte[] nonce) {
        if (sequence != sequenceNumber) {
            DebugLog.debug3(8, "RP: Sequence mismatch in AuthChallenge: ", Integer.toString(sequence), " != ", Integer.toString(sequenceNumber));
            return false;
        }

        byte[] response = listener.computeChallengeResponse(sequence, keyVersion, nonce);
        Packet pkt = packetBuilder.buildChallenge(sequence, keyVersion, response);
        if (pkt == null) {
            listener.onError(RegistrationError.FATAL, "null packet");
            setState(RegistrationPhase.STOPPED);
            return false;
        }
        primarySocket.sendPacket(pkt);
        networkInterface.freePacket(pkt);
        return true;
    }

    /**
     * Signs the server nonce into two 48-byte buffers and sends a key exchange that also carries
     * the handset's own challenge. False on a stale sequence or signing failure without a phase
     * change.
     */
    private boolean sendAuthenticate(int sequence, int keyVersion, byte[] nonce) {
        if (sequence != sequenceNumber) {
            DebugLog.debug3(8, "RP: Sequence mismatch in Authenticate: ", Integer.toString(sequence), " != ", Integer.toString(sequenceNumber));
            return false;
        }

        byte[] dataR = new byte[48];
        byte[] dataS = new byte[48];
        if (!cryptoProvider.ecdsaSignData(nonce, dataR, dataS)) {
            DebugLog.debug0(8, "RP: Failed to generate ECDSA Challenge Response");
            return false;
        }

        // Made once per register sequence; a repeated request with the same sequence resends the
        // same bytes, so the server's answer still matches challengeBytes.
        if (challengeSequence != sequence) {
            challengeBytes = cryptoProvider.generateChallenge();
            challengeSequence = sequence;
        }
        Packet pkt = packetBuilder.buildKeyExchange(sequence, keyVersion, challengeBytes, dataR, dataS);
        if (pkt == null) {
            listener.onError(RegistrationError.FATAL, "null packet");
            setState(RegistrationPhase.STOPPED);
            return false;
        }
        primarySocket.sendPacket(pkt);
        networkInterface.freePacket(pkt);
        return true;
    }

    /**
     * Completes key agreement with the server's key, salt and signature, then sends the handset's
     * ECDH public key signed as r and s. Accepted only after the server was authenticated and with
     * the current sequence. Crypto failures and CoreException return false with no phase change;
     * only a null packet moves to UNREGISTERED.
     */
    private boolean handleKeyAgreement(int sequence, int keyVersion, byte[] remotePublicKey, byte[] asymSalt,
            byte[] signature) {
        if (!serverAuthenticated) {
            DebugLog.debug0(2, "RP: Server not authenticated. Dropping KeyAgreement message");
            return false;
        }
        if (sequence != sequenceNumber) {
            DebugLog.debug3(2, "RP: Sequence mismatch in KeyAgreement: ", Integer.toString(sequence), " != ", Integer.toString(sequenceNumber));
            return false;
        }
        byte[] handsetPublicKey;
        byte[] r = new byte[48];
        byte[] s = new byte[48];
        try {
            handsetPublicKey = cryptoProvider.getEcDhPublicKey();
            // The last argument tells keyAgreement whether physical socketA currently holds the
            // primary role.
            if (!cryptoProvider.keyAgreement(remotePublicKey, asymSalt, signature, keyVersion, socketA == primarySocket)) {
                DebugLog.debug0(2, "RP: Failed key agreement");
                return false;
            }
            if (!cryptoProvider.ecdsaSignData(handsetPublicKey, r, s)) {
                DebugLog.debug0(2, "RP: Failed to sign handset public key");
                return false;
            }
        } catch (CoreException e) {
            DebugLog.debug1(2, "RP: Fail keyAgreement: " + "KeyInvalidException: ", e.toString());
            DebugLog.exception(e);
            return false;
        }

        Packet pkt = packetBuilder.buildKeyAgreement(sequence, keyVersion, handsetPublicKey, r, s);
        if (pkt == null) {
            listener.onError(RegistrationError.FATAL, "null packet");
            setState(RegistrationPhase.UNREGISTERED);
            return false;
        }
        primarySocket.sendPacket(pkt);
        networkInterface.freePacket(pkt);
        return true;
    }

    /**
     * Verifies the server's answer to challengeBytes; outside AUTHENTICATING it only logs and goes
     * on. challengeSequence is cleared so the next key exchange makes a fresh challenge.
     */
    private void handleChallengeResponse(byte[] r, byte[] s) {
        if (getPhase() != RegistrationPhase.AUTHENTICATING) {
            DebugLog.debug1(2, "RP: ChallengeResponse in wrong state ", getPhase());
        }

        serverAuthenticated = false;
        challengeSequence = -1;
        try {
            if (!cryptoProvider.verifyChallengeResponse(challengeBytes, r, s)) {
                DebugLog.debug0(1, "RP: Server ChallengeResponse failed");
            } else {
                serverAuthenticated = true;
            }
        } catch (CoreException e) {
            DebugLog.exception(e);
        } finally {
            // Runs after both a false result and a CoreException. The error is
            // SERVER_CERTIFICATE_NAME_MISMATCH when the server key no longer validates, otherwise
            // CHALLENGE_RESPONSE_FAILURE.
            if (!serverAuthenticated) {
                setState(RegistrationPhase.UNREGISTERED);
                int ret = cryptoProvider.isServerPublicKeyValid(configuration.serverName);
                if (ret == 0) {
                    listener.onError(RegistrationError.CHALLENGE_RESPONSE_FAILURE, null);
                } else {
                    listener.onError(RegistrationError.SERVER_CERTIFICATE_NAME_MISMATCH, "vplib error=" + ret);
                }
            }
        }
    }

    /**
     * Every phase awaiting a server reply shares this one 6000 ms timer, and setState cancels it
     * on each phase change.
     */
    private void startResponseTimer() {
        final long timeout = 6000L;
        scheduler.scheduleTimer(responseTimer, timeout);
    }

    /**
     * Re-registers 2 minutes plus 5 seconds before the lifetime ends and asks for a location
     * update 20 s earlier still. Lifetime 10 gives 475000 ms and 455000 ms; the minimum of 3 gives
     * 55000 ms and 35000 ms.
     */
    private void scheduleReRegister() {
        int delay = (registrationLifetime - 2) * 60 * 1000 - 5000;
        scheduler.scheduleTimer(reRegisterTimer, delay);
        if (connectionMonitor != null) {
            delay -= 20000;
            scheduler.scheduleTimer(locationUpdateTimer, delay);
        }
    }

    /**
     * DEGRADED counts with retryCount and stops 10 minutes after degradedSince; other phases count
     * with autoRetryCount. Counts 0 to 20 wait 1000 ms. From 21 the current timeout is used, then
     * doubled: 1000, 2000, 4000, 8000, 16000, 32000, then 60000 ms for each later try.
     */
    private void scheduleAutoRetry() {
        int val;
        if (!lowerLayerUp) {
            DebugLog.debug0(2, "RP: not starting auto retry timer because lowerLayerDown");
            return;
        } else if (currentState.getPhase() == RegistrationPhase.DEGRADED) {
            // Counted before the time check, so calls after the window still raise retryCount.
            val = degradedState.retryCount++;
            if (scheduler.currentTimeMillis() - degradedState.degradedSince > 10 * 60 * 1000) {
                DebugLog.debug0(2, "RP: not starting auto retry timer in degraded state because ten minutes has elapsed");
                return;
            }
        } else {
            val = autoRetryCount++;
        }
        if (val > 20) {
            // exponential backoff, capped at 60s
            DebugLog.debug3(8, "RP: Start AutoRetryTimer count=", val, ", timeout=", autoRetryTimeout);
            scheduler.scheduleTimer(autoRetryTimer, autoRetryTimeout);
            autoRetryTimeout *= 2;
            int networkType = networkInterface.getNetworkType();
            if (networkType == 1 || networkType == 18) {
                if (autoRetryTimeout > 60 * 1000) {
                    autoRetryTimeout = 60 * 1000;
                }
            } else if (autoRetryTimeout > 60 * 1000) {
                autoRetryTimeout = 60 * 1000;
            }
        } else {
            int networkType = networkInterface.getNetworkType();
            if (networkType == 1 || networkType == 18) {
                autoRetryTimeout = 1000;
            } else {
                autoRetryTimeout = 1000;
            }
            DebugLog.debug3(8, "RP: Start AutoRetryTimer count=", val, ", timeout=", autoRetryTimeout);
            scheduler.scheduleTimer(autoRetryTimer, autoRetryTimeout);
        }
    }

    /**
     * Copies the count and timeout into a pending failure report as limit and window, then sets
     * backoff back to 1000 ms and a count of zero.
     */
    private void resetAutoRetry() {
        int networkType = networkInterface.getNetworkType();
        if (networkFailureReport != null) {
            networkFailureReport.limit = autoRetryCount;
            networkFailureReport.window = autoRetryTimeout;
        }
        if (networkType == 1 || networkType == 18) {
            autoRetryTimeout = 1000;
        } else {
            autoRetryTimeout = 1000;
        }
        autoRetryCount = 0;
    }

    /**
     * Opens a report only when none is pending, stamping the time in seconds, network type, signal
     * strength and, with a connection monitor, the location; later calls keep the first report's
     * data.
     */
    private void initNetworkFailureReport() {
        if (networkFailureReport == null) {
            DebugLog.debug0(8, "RP: initNetworkFailureReport");
            networkFailureReport = new RetryPolicy();
            networkFailureReport.timestamp = (int) (scheduler.currentTimeMillis() / 1000);
            networkFailureReport.networkType = networkInterface.getNetworkType();
            networkFailureReport.signalStrength = networkInterface.getSignalStrength();
            if (connectionMonitor != null) {
                networkFailureReport.locationInfo = connectionMonitor.getCurrentLocation(false);
            }
        }
    }

    /**
     * Delivers and clears the pending report, so each failure period is reported once. limit and
     * window come from the live counters only if resetAutoRetry has not set them. delay is seconds
     * since the report opened: opened at 1000 s and sent at 1045 s gives 45.
     */
    private void sendNetworkFailureReport() {
        if (networkFailureReport != null) {
            if (networkFailureReport.limit == 0) {
                networkFailureReport.limit = autoRetryCount;
                networkFailureReport.window = autoRetryTimeout;
            }
            networkFailureReport.delay = (int) ((scheduler.currentTimeMillis() / 1000) - networkFailureReport.timestamp);
            DebugLog.debug5(8, "RP: doNetworkFailureReport: fc=", networkFailureReport.limit, ", btm=", networkFailureReport.window, ", dt=", networkFailureReport.delay);
            listener.onNetworkFailureReport(networkFailureReport);
            networkFailureReport = null;
        }
    }
    // </editor-fold>

    public interface RegistrationListener {
        /**
         * Supplies the service ids placed in every register or invite.
         */
        int[] getServiceIds();

        void onRegistered();

        void onListReset();

        /**
         * Called whenever needsReport returns to true after a reported registration.
         */
        void onRegistrationEnd();

        void onSoftwareUpgrade(int ver);

        void onRegisterPending();

        void onIdleAck(int sequence, int status);

        void onLocationUpdateDue();

        /**
         * Told the new primary after roles or server names swap.
         */
        void onRedundancyStatus(int type, boolean areWeActive, SignalingConnection socket);

        void onRedundancyConfigured(int type, SignalingConnection primarySocket, SignalingConnection secondarySocket);

        void onNetworkFailureReport(RetryPolicy networkFailureReport);

        void onSocketsChanged(SignalingConnection primarySocket, SignalingConnection secondarySocket);

        void onError(RegistrationError errorCode, String errorInfo);

        void onStateChanged(RegistrationPhase newPhase);

        void onPrimaryDisconnected();

        void onConfigUpdate(String msg);

        /**
         * Still called by handleAuthChallenge for every auth challenge answered.
         */
        @Deprecated
        byte[] computeChallengeResponse(int sequence, int aiVersion, byte[] ai);

        void onSessionReset();

        void onFeatureSupported(int featureType);

        void onServerVersion(int protocolVersion);

        /**
         * Kinds passed to onError; the detail text is null for errors taken from an ack status
         * code.
         */
        enum RegistrationError {
            FATAL,
            REGISTER_FAILURE_AUTH,
            REGISTER_FAILURE_BUSY,
            REGISTER_CONFIG_UPDATE,
            SOFTWARE_INVALID,
            UNTRUSTED,
            SERVER_UNTRUSTED,
            CHALLENGE_RESPONSE_FAILURE,
            KEY_AGREE_FAILED,
            VP_REQUIRED,
            DNS_LOOKUP_FAILED,
            SERVER_CERTIFICATE_NAME_MISMATCH
        }
    }

    /**
     * Registration phases; the two ending in _S are about the secondary connection.
     */
    public enum RegistrationPhase {
        STOPPED,
        UNREGISTERED,
        CONNECTING,
        REGISTERING,
        AUTHENTICATING,
        KEY_AGREEMENT,
        CONNECTING_S,
        REGISTERING_S,
        IDLE,
        DEGRADED,
        DEREGISTER,
        SECONDARY_ONLY
    }

    /**
     * Per-phase behaviour. Defaults: start refused, stop and deregister go to STOPPED,
     * forceReRegister refused, requestReRegister deferred through servicePending, protocol
     * messages ignored, socket and timer events only logged.
     */
    private abstract class PhaseHandler {
        public abstract RegistrationPhase getPhase();

        public boolean start(Configuration config, PlatformInfo pi, ServiceStates states) {
            return false;
        }

        public void stop() {
            DebugLog.debug0(8, "RP: stop");
            if (getPhase() != RegistrationPhase.STOPPED) {
                setState(RegistrationPhase.STOPPED);
            }
        }

        public boolean forceReRegister() {
            return false;
        }

        public boolean requestReRegister() {
            servicePending = true;
            return true;
        }

        public boolean deregister() {
            setState(RegistrationPhase.STOPPED);
            return true;
        }

        public void onAuthConfig(int sequence, int userId, int optionalFlags, boolean ackResetLists, int status,
                                 int lifetime, int redundancyCode, boolean areWeActive, boolean isAckRequired) {
        }

        public void onAuthChallenge(int sequence, int aiVersion, byte[] data) {
        }

        public void onAuthRequest(int sequence, int aiVersion, byte[] ai) {
        }

        public void onKeyAgreementStart(int sequence, int keyVersion, byte[] remotePublicKey, byte[] asymSalt,
                                        byte[] signature) {
        }

        public void onConnected(SignalingConnection socket) {
            DebugLog.debug2(2, "RP: Unexpected ", getPhase(), ".connected");
        }

        public void onDisconnected(SignalingConnection socket) {
            DebugLog.debug2(2, "RP: Unexpected ", getPhase(), ".disconnected");
        }

        public void onResponseTimeout() {
            DebugLog.debug2(2, "RP: Unexpected ", getPhase(), ".responseTimerExpired");
        }

        public void onReRegisterTimeout() {
            DebugLog.debug2(2, "RP: Unexpected ", getPhase(), ".reRegTimerExpired");
        }

        public void onAutoRetryTimeout() {
            DebugLog.debug2(2, "RP: Unexpected ", getPhase(), ".autoRetryTimerExpired");
        }
    }

    /// Handle timeouts /////////////////////////////////////////////////////////////////////////////////////////////////
    private final class AutoRetryAction extends EventQueue.Event {
        @Override
        public void execute() {
            // Cancelling first keeps a retry already on the timer from making a second attempt
            // after this queued one.
            scheduler.cancelTimer(autoRetryTimer);
            currentState.onAutoRetryTimeout();
        }
    }

    private final class ReRegisterAction extends EventQueue.Event {
        @Override
        public void execute() {
            // Cancelled first for the same reason, so the queued re-register is not followed by
            // the timer's.
            scheduler.cancelTimer(reRegisterTimer);
            currentState.onReRegisterTimeout();
        }
    }

    private final class ResponseTimer extends TimerScheduler.TimerCallback {
        ResponseTimer() {
            name = "RpResponseTimer";
        }

        @Override
        public void expired() {
            currentState.onResponseTimeout();
        }
    }

    private final class ReRegisterTimer extends TimerScheduler.TimerCallback {
        ReRegisterTimer() {
            name = "ReRegTimer";
        }

        @Override
        public void expired() {
            currentState.onReRegisterTimeout();
        }
    }

    private final class LocationUpdateTimer extends TimerScheduler.TimerCallback {
        LocationUpdateTimer() {
            name = "RpLocUpTimer";
        }

        @Override
        public void expired() {
            // Goes straight to the listener, whatever the phase.
            listener.onLocationUpdateDue();
        }
    }

    private final class AutoRetryTimerTask extends TimerScheduler.TimerCallback {
        AutoRetryTimerTask() {
            name = "AutoRetryTimer";
        }

        @Override
        public void expired() {
            currentState.onAutoRetryTimeout();
        }
    }

    /**
     * Forwards one physical connection's callbacks together with that connection, so phases can
     * compare it with the current primary and secondary roles.
     */
    private final class SocketListener implements SignalingConnection.ConnectionListener {
        private SignalingConnection socket;

        SocketListener(SignalingConnection socket) {
            this.socket = socket;
        }

        @Override
        public void onStateChanged(SignalingConnection.ConnectionState newState, boolean changePending) {
            // With changePending the event does not reach the phase: for the current primary a
            // connect sets switchPending and a disconnect only tells the listener. The compound
            // test holds exactly when this socket is the current primary.
            if (newState == SignalingConnection.ConnectionState.CONNECTED) {
                if (changePending) {
                    if ((this.socket == socketA && primarySocket == socketA)
                            || (this.socket == socketB && primarySocket == socketB)) {
                        switchPending = true;
                    }
                } else {
                    currentState.onConnected(socket);
                }
            } else if (newState == SignalingConnection.ConnectionState.DISCONNECTED) {
                if (changePending) {
                    if ((this.socket == socketA && primarySocket == socketA)
                            || (this.socket == socketB && primarySocket == socketB)) {
                        listener.onPrimaryDisconnected();
                    }
                } else {
                    currentState.onDisconnected(socket);
                }
            }
        }

        @Override
        public void onPacketReceived(Packet pkt) {
            // Decoded messages come back through ServiceEventHandler.
            packetBuilder.decode(pkt, socket);
        }

        @Override
        public void onReady() {
            // On the primary during REGISTERING, AUTHENTICATING or KEY_AGREEMENT, a queued signal
            // with id 58 (protocol 12 and later) or 1 just marks the socket registered with expiry
            // -1; otherwise a new register goes out. In other phases this acts as a re-register
            // timeout; the secondary's ready is ignored.
            if (socket == primarySocket) {
                RegistrationPhase phase = currentState.getPhase();
                if (phase == RegistrationPhase.REGISTERING || phase == RegistrationPhase.AUTHENTICATING
                        || phase == RegistrationPhase.KEY_AGREEMENT) {
                    int id = packetBuilder.getProtocolVersion() >= 12 ? 58 : 1;
                    if (socket.hasQueuedSignal(id)) {
                        DebugLog.debug0(2, "RP: Hit the case, register already queued. Go!");
                        socket.setRegistered(true, -1L);
                    } else if (sendRegister(true, primarySocket)) {
                        DebugLog.debug0(2, "RP: Hit the case, need to send new register.");
                        // From REGISTERING this setState returns early, but sendRegister has
                        // already restarted the response timer.
                        setState(RegistrationPhase.REGISTERING);
                    } else {
                        DebugLog.debug0(2, "RP: Failed to send register in sendRegsiterReq. Reset.");
                        // A failed sendRegister has already set STOPPED or UNREGISTERED; the
                        // listener is also told the session was reset.
                        listener.onSessionReset();
                    }
                } else {
                    currentState.onReRegisterTimeout();
                }
            } else {
                DebugLog.debug0(8, "RP: sendRegisterReq on secondary. ignore");
            }
        }
    }

    // <editor-fold defaultstate="collapsed" desc="states">
    /// Stopped ////////////////////////////////////////////////////////////////////////////////////////////////
    private final class StoppedState extends PhaseHandler {

        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.STOPPED;
        }

        /**
         * The only way out of STOPPED. Null arguments are refused with false and nothing stored.
         * Posting AutoRetryAction after entering UNREGISTERED makes the first connect run at once
         * instead of after the 1000 ms timer setState schedules.
         */
        @Override
        public boolean start(Configuration config, PlatformInfo platformInfo, ServiceStates serviceStates) {
            DebugLog.debug0(8, "RP: start");
            if (config == null || platformInfo == null || serviceStates == null) {
                return false;
            }

            configuration = config;
            RedundancyRegistrar.this.platformInfo = platformInfo;
            RedundancyRegistrar.this.serviceStates = serviceStates;
            primaryServerName = config.serverName;
            // An empty second name counts as none, keeping redundancyType at -1 so failover
            // branches keyed on it are skipped.
            if (config.serverNameB != null && config.serverNameB.length() > 0) {
                secondaryServerName = config.serverNameB;
            } else {
                secondaryServerName = null;
            }
            DebugLog.debug3(8, "RP: start to primary=", primaryServerName, ", secondary=", secondaryServerName);
            if (secondaryServerName != null) {
                redundancyType = 0;
            } else {
                redundancyType = -1;
            }
            // Starts this run's backoff at 1000 ms with a count of zero.
            resetAutoRetry();
            setState(RegistrationPhase.UNREGISTERED);
            taskQueue.post(new AutoRetryAction());
            return true;
        }
    }

    private final class UnregisteredState extends PhaseHandler {
        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.UNREGISTERED;
        }

        @Override
        public boolean forceReRegister() {
            // Tries a connect now instead of waiting for the retry timer.
            taskQueue.post(new AutoRetryAction());
            return true;
        }

        @Override
        public void onAutoRetryTimeout() {
            DebugLog.debug2(2, "RP: ", getPhase(), ".autoRetryTimerExpired");
            // If the layer was seen down it is polled again; a refused connect or a still-down
            // layer falls through to scheduleAutoRetry, which sets no timer while the layer is
            // down.
            if (!lowerLayerUp) {
                lowerLayerUp = networkInterface.isLowerLayerUp(true);
            }
            if (lowerLayerUp) {
                primarySocket = socketA; // reset socket picks
                secondarySocket = socketB;
                DebugLog.debug1(8, "RP: connect to primary=", primaryServerName);
                if (primarySocket.connect(primaryServerName, configuration.serverPort)) {
                    setState(RegistrationPhase.CONNECTING);
                    return;
                }
            }
            scheduleAutoRetry();
        }
    }

    private final class ConnectingState extends PhaseHandler {

        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.CONNECTING;
        }

        @Override
        public void onConnected(SignalingConnection socket) {
            if (socket == primarySocket) {
                // Signing follows requireServerCert before the first register is sent; if sending
                // fails, a registered secondary keeps SECONDARY_ONLY, else registration restarts.
                socket.setSigning(requireServerCert);
                if (sendRegister(true, primarySocket)) {
                    setState(RegistrationPhase.REGISTERING);
                } else if (secondarySocket.isRegistered()) {
                    setState(RegistrationPhase.SECONDARY_ONLY);
                } else {
                    setState(RegistrationPhase.UNREGISTERED);
                }
            } else {
                DebugLog.debug0(2, "RP: Unexpected connection source in ConnectingState.connected");
            }
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            // Only the primary's loss matters. A registered secondary carries on alone; otherwise,
            // with a backup configured, server names swap so the next attempt targets the other
            // server.
            if (socket == primarySocket) {
                if (secondarySocket.isRegistered()) {
                    setState(RegistrationPhase.SECONDARY_ONLY);
                } else if (redundancyType >= 0) {
                    DebugLog.debug0(4, "RP: Connecting.disconnected, swap server names");
                    String tempName = primaryServerName;
                    primaryServerName = secondaryServerName;
                    secondaryServerName = tempName;
                    listener.onRedundancyStatus(redundancyType, true, primarySocket);
                    setState(RegistrationPhase.UNREGISTERED);
                } else {
                    setState(RegistrationPhase.UNREGISTERED);
                }
            }
        }

        @Override
        public boolean forceReRegister() {
            // Accepted with no action; a register follows the connect anyway.
            return true;
        }
    }

    private final class RegisteringState extends PhaseHandler {

        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.REGISTERING;
        }

        @Override
        public boolean forceReRegister() {
            return true;
        }

        @Override
        public void onAuthConfig(int sequence, int userId, int optionalFlags, boolean ackResetLists, int status,
                                 int lifetime, int redundancyCode, boolean areWeActive, boolean isAckRequired) {
            // A successful primary ack resets backoff; with redundancy it refreshes an already
            // registered secondary, else connects it, else settles in DEGRADED; without redundancy
            // it goes to IDLE.
            if (handleRegisterAck(primarySocket, sequence, userId, optionalFlags, ackResetLists, status, lifetime,
                    redundancyCode, areWeActive, isAckRequired)) {
                resetAutoRetry();
                if (redundancyType >= 0) {
                    if (secondarySocket.isRegistered() && sendRegister(true, secondarySocket)) {
                        setState(RegistrationPhase.REGISTERING_S);
                    } else if (secondarySocket.connect(secondaryServerName, configuration.serverPort)) {
                        setState(RegistrationPhase.CONNECTING_S);
                    } else {
                        setState(RegistrationPhase.DEGRADED);
                    }
                } else {
                    setState(RegistrationPhase.IDLE);
                }
            }
        }

        @Override
        public void onAuthChallenge(int sequence, int type, byte[] challenge) {
            // Moves to AUTHENTICATING only when a reply was actually sent.
            if (handleAuthChallenge(sequence, type, challenge)) {
                setState(RegistrationPhase.AUTHENTICATING);
            }
        }

        @Override
        public void onAuthRequest(int sequence, int type, byte[] challenge) {
            if (sendAuthenticate(sequence, type, challenge)) {
                setState(RegistrationPhase.AUTHENTICATING);
            }
        }

        @Override
        public void onKeyAgreementStart(int sequence, int keyVersion, byte[] remotePublicKey, byte[] asymSalt,
                                        byte[] signature) {
            if (handleKeyAgreement(sequence, keyVersion, remotePublicKey, asymSalt, signature)) {
                setState(RegistrationPhase.KEY_AGREEMENT);
            }
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            // With a registered secondary and fewer than 20 retries the handset switches to
            // SECONDARY_ONLY and re-registers there at once; at 20 or more it starts over.
            if (socket == primarySocket) {
                if (secondarySocket.isRegistered()) {
                    if (autoRetryCount < 20) {
                        setState(RegistrationPhase.SECONDARY_ONLY);
                        currentState.onReRegisterTimeout();
                    } else {
                        DebugLog.debug0(2, "RP: primary socket disconnect while secondary registered. Starting over");
                        setState(RegistrationPhase.UNREGISTERED);
                    }
                } else if (redundancyType >= 0) {
                    DebugLog.debug0(4, "RP: Registering.disconnected, swap server names");
                    String tempName = primaryServerName;
                    primaryServerName = secondaryServerName;
                    secondaryServerName = tempName;
                    listener.onRedundancyStatus(redundancyType, true, primarySocket);
                    setState(RegistrationPhase.UNREGISTERED);
                } else {
                    setState(RegistrationPhase.UNREGISTERED);
                }
            }
        }

        @Override
        public void onResponseTimeout() {
            // No reply is treated as losing the primary, after resetting it.
            primarySocket.reset();
            onDisconnected(primarySocket);
        }
    }

    /**
     * Acks and disconnects work as in REGISTERING, except that a lost primary never checks the
     * retry count; repeated challenges and auth requests are answered without a phase change.
     */
    private final class AuthenticatingState extends PhaseHandler {
        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.AUTHENTICATING;
        }

        @Override
        public boolean forceReRegister() {
            return true;
        }

        @Override
        public void onAuthConfig(int sequence, int userId, int optionalFlags, boolean ackResetLists, int status,
                                 int lifetime, int redundancyCode, boolean areWeActive, boolean isAckRequired) {
            if (handleRegisterAck(primarySocket, sequence, userId, optionalFlags, ackResetLists, status, lifetime,
                    redundancyCode, areWeActive, isAckRequired)) {
                resetAutoRetry();
                if (redundancyType >= 0) {
                    if (secondarySocket.isRegistered() && sendRegister(true, secondarySocket)) {
                        setState(RegistrationPhase.REGISTERING_S);
                    } else if (secondarySocket.connect(secondaryServerName, configuration.serverPort)) {
                        setState(RegistrationPhase.CONNECTING_S);
                    } else {
                        setState(RegistrationPhase.DEGRADED);
                    }
                } else {
                    setState(RegistrationPhase.IDLE);
                }
            }
        }

        @Override
        public void onAuthChallenge(int sequence, int type, byte[] challenge) {
            handleAuthChallenge(sequence, type, challenge);
        }

        @Override
        public void onAuthRequest(int sequence, int type, byte[] challenge) {
            sendAuthenticate(sequence, type, challenge);
        }

        @Override
        public void onKeyAgreementStart(int sequence, int keyVersion, byte[] remotePublicKey, byte[] asymSalt,
                                        byte[] signature) {
            if (handleKeyAgreement(sequence, keyVersion, remotePublicKey, asymSalt, signature)) {
                setState(RegistrationPhase.KEY_AGREEMENT);
            }
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            if (socket == primarySocket) {
                if (secondarySocket.isRegistered()) {
                    setState(RegistrationPhase.SECONDARY_ONLY);
                } else if (redundancyType >= 0) {
                    DebugLog.debug0(4, "RP: Authenticating.disconnected, swap server names");
                    String tempName = primaryServerName;
                    primaryServerName = secondaryServerName;
                    secondaryServerName = tempName;
                    listener.onRedundancyStatus(redundancyType, true, primarySocket);
                    setState(RegistrationPhase.UNREGISTERED);
                } else {
                    setState(RegistrationPhase.UNREGISTERED);
                }
            }
        }

        @Override
        public void onResponseTimeout() {
            primarySocket.reset();
            onDisconnected(primarySocket);
        }
    }

    /**
     * Waits for the final ack after the handset key was sent; a further key agreement message that
     * fails ends the attempt with UNREGISTERED and KEY_AGREE_FAILED.
     */
    private final class KeyAgreementState extends PhaseHandler {
        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.KEY_AGREEMENT;
        }

        @Override
        public boolean forceReRegister() {
            return true;
        }

        @Override
        public void onAuthConfig(int sequence, int userId, int optionalFlags, boolean ackResetLists, int status,
                                 int lifetime, int redundancyCode, boolean areWeActive, boolean isAckRequired) {
            if (handleRegisterAck(primarySocket, sequence, userId, optionalFlags, ackResetLists, status, lifetime,
                    redundancyCode, areWeActive, isAckRequired)) {
                resetAutoRetry();
                if (redundancyType >= 0) {
                    if (secondarySocket.isRegistered() && sendRegister(true, secondarySocket)) {
                        setState(RegistrationPhase.REGISTERING_S);
                    } else if (secondarySocket.connect(secondaryServerName, configuration.serverPort)) {
                        setState(RegistrationPhase.CONNECTING_S);
                    } else {
                        setState(RegistrationPhase.DEGRADED);
                    }
                } else {
                    setState(RegistrationPhase.IDLE);
                }
            }
        }

        @Override
        public void onKeyAgreementStart(int sequence, int keyVersion, byte[] remotePublicKey, byte[] asymSalt,
                                        byte[] signature) {
            if (!handleKeyAgreement(sequence, keyVersion, remotePublicKey, asymSalt, signature)) {
                setState(RegistrationPhase.UNREGISTERED);
                listener.onError(RegistrationError.KEY_AGREE_FAILED, null);
            }
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            if (socket == primarySocket) {
                if (secondarySocket.isRegistered()) {
                    setState(RegistrationPhase.SECONDARY_ONLY);
                } else if (redundancyType >= 0) {
                    DebugLog.debug0(4, "RP: KeyAgreement.disconnected, swap server names");
                    String tempName = primaryServerName;
                    primaryServerName = secondaryServerName;
                    secondaryServerName = tempName;
                    listener.onRedundancyStatus(redundancyType, true, primarySocket);
                    setState(RegistrationPhase.UNREGISTERED);
                } else {
                    setState(RegistrationPhase.UNREGISTERED);
                }
            }
        }

        @Override
        public void onResponseTimeout() {
            primarySocket.reset();
            onDisconnected(primarySocket);
        }
    }

    /**
     * The primary is registered and the secondary is being connected. forceReRegister and
     * re-register timeouts only set reRequestRequired, which setState replays on reaching IDLE,
     * DEGRADED or SECONDARY_ONLY.
     */
    private final class ConnectingSecondaryState extends PhaseHandler {
        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.CONNECTING_S;
        }

        @Override
        public boolean forceReRegister() {
            reRequestRequired = true;
            return true;
        }

        @Override
        public boolean deregister() {
            // The secondary is dropped and the deregister goes out on the primary; if it cannot be
            // sent, STOPPED directly.
            secondarySocket.reset();
            if (sendRegister(false, primarySocket)) {
                setState(RegistrationPhase.DEREGISTER);
                return true;
            }
            setState(RegistrationPhase.STOPPED);
            return false;
        }

        @Override
        public void onConnected(SignalingConnection socket) {
            if (socket == secondarySocket) {
                socket.setSigning(requireServerCert);
                if (sendRegister(true, secondarySocket)) {
                    setState(RegistrationPhase.REGISTERING_S);
                } else {
                    setState(RegistrationPhase.DEGRADED);
                }
            } else {
                DebugLog.debug0(2,
                        "RP: Unexpected connection source in ConnectingSecondaryState.connected");
            }
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            // Losing the secondary leaves a primary-only DEGRADED registration while the primary
            // is registered; losing any other socket restarts.
            if (socket == secondarySocket) {
                if (primarySocket.isRegistered()) {
                    setState(RegistrationPhase.DEGRADED);
                } else {
                    setState(RegistrationPhase.UNREGISTERED);
                }
            } else {
                setState(RegistrationPhase.UNREGISTERED);
            }
        }

        @Override
        public void onReRegisterTimeout() {
            DebugLog.debug2(2, "RP: ", getPhase(), ".reRegTimerExpired");
            reRequestRequired = true;
        }
    }

    private final class RegisteringSecondaryState extends PhaseHandler {
        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.REGISTERING_S;
        }

        @Override
        public boolean forceReRegister() {
            reRequestRequired = true;
            return true;
        }

        @Override
        public boolean deregister() {
            secondarySocket.reset();
            if (sendRegister(false, primarySocket)) {
                setState(RegistrationPhase.DEREGISTER);
                return true;
            }
            setState(RegistrationPhase.STOPPED);
            return false;
        }

        @Override
        public void onAuthConfig(int sequence, int userId, int optionalFlags, boolean ackResetLists, int status,
                                 int lifetime, int redundancyCode, boolean areWeActive, boolean isAckRequired) {
            // The ack is checked against the secondary; IDLE needs the primary still registered,
            // otherwise the handset stays SECONDARY_ONLY.
            if (handleRegisterAck(secondarySocket, sequence, userId, optionalFlags, ackResetLists, status, lifetime,
                    redundancyCode, areWeActive, isAckRequired)) {
                if (primarySocket.isRegistered()) {
                    setState(RegistrationPhase.IDLE);
                } else {
                    setState(RegistrationPhase.SECONDARY_ONLY);
                }
            }
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            if (socket == secondarySocket) {
                if (primarySocket.isRegistered()) {
                    setState(RegistrationPhase.DEGRADED);
                } else {
                    setState(RegistrationPhase.UNREGISTERED);
                }
            } else {
                setState(RegistrationPhase.UNREGISTERED);
            }
        }

        @Override
        public void onResponseTimeout() {
            // No reply from the secondary: it is reset and the primary carries on alone.
            secondarySocket.reset();
            setState(RegistrationPhase.DEGRADED);
        }

        @Override
        public void onReRegisterTimeout() {
            DebugLog.debug2(2, "RP: ", getPhase(), ".reRegTimerExpired");
            reRequestRequired = true;
        }
    }

    /**
     * Registered on the primary and, with redundancy, the secondary. When a fresh register on the
     * primary cannot be sent, type 1 swaps roles, type 0 falls back to the secondary, and anything
     * else restarts.
     */
    private final class IdleState extends PhaseHandler {
        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.IDLE;
        }

        @Override
        public boolean forceReRegister() {
            DebugLog.debug0(8, "RP: forceReRegister");
            taskQueue.post(new ReRegisterAction());
            return true;
        }

        @Override
        public boolean requestReRegister() {
            // Makes the next successful ack call onRegisterPending.
            reRegisterPending = true;
            if (sendRegister(true, primarySocket)) {
                setState(RegistrationPhase.REGISTERING);
                return true;
            }
            if (redundancyType == 1) { // swap sockets and fail over to new primary
                DebugLog.debug0(4, "RP: updateServiceStates, swap sockets");

                SignalingConnection temp = primarySocket;
                primarySocket = secondarySocket;
                secondarySocket = temp;
                // The former primary is reset; the new primary is used only if it is already
                // registered.
                secondarySocket.reset();
                listener.onRedundancyStatus(redundancyType, true, primarySocket);
                if (primarySocket.isRegistered() && sendRegister(true, primarySocket)) {
                    setState(RegistrationPhase.REGISTERING);
                } else {
                    setState(RegistrationPhase.UNREGISTERED);
                }
                return true;
            } else if (redundancyType == 0) {
                // Enters SECONDARY_ONLY and re-registers on the secondary at once through that
                // phase's handler.
                setState(RegistrationPhase.SECONDARY_ONLY);
                currentState.onReRegisterTimeout();
                return true;
            }
            setState(RegistrationPhase.UNREGISTERED);
            return false;
        }

        @Override
        public boolean deregister() {
            if (sendRegister(false, primarySocket)) {
                setState(RegistrationPhase.DEREGISTER);
                return true;
            }
            setState(RegistrationPhase.STOPPED);
            return false;
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            // Type 1 swaps roles without resetting the lost connection and continues DEGRADED;
            // other types fall back to the secondary; a secondary loss leaves DEGRADED; without
            // redundancy any loss restarts.
            if (redundancyType >= 0) {
                if (socket == primarySocket) {
                    if (redundancyType == 1) { // swap sockets and fail over to new primary
                        DebugLog.debug0(4, "RP: primary disconnected, swap sockets");

                        SignalingConnection temp = primarySocket;
                        primarySocket = secondarySocket;
                        secondarySocket = temp;
                        listener.onRedundancyStatus(redundancyType, true, primarySocket);
                        setState(RegistrationPhase.DEGRADED);
                    } else {
                        DebugLog.debug0(4, "RP: primary disconnected, check-in with secondary");
                        setState(RegistrationPhase.SECONDARY_ONLY);
                        currentState.onReRegisterTimeout();
                    }
                } else {
                    DebugLog.debug0(4, "RP: secondary disconnected");
                    setState(RegistrationPhase.DEGRADED);
                }

            } else {
                setState(RegistrationPhase.UNREGISTERED);
            }
        }

        @Override
        public void onReRegisterTimeout() {
            DebugLog.debug2(2, "RP: ", getPhase(), ".reRegTimerExpired");
            if (sendRegister(true, primarySocket)) {
                setState(RegistrationPhase.REGISTERING);
            } else if (redundancyType == 1) { // swap sockets
                DebugLog.debug0(4, "RP: reRegTimerExpired, register failed, swap sockets");

                SignalingConnection temp = primarySocket;
                primarySocket = secondarySocket;
                secondarySocket = temp;
                secondarySocket.reset();
                listener.onRedundancyStatus(redundancyType, true, primarySocket);
                if (primarySocket.isRegistered() && sendRegister(true, primarySocket)) {
                    setState(RegistrationPhase.REGISTERING);
                } else {
                    setState(RegistrationPhase.UNREGISTERED);
                }
            } else if (redundancyType == 0) {
                setState(RegistrationPhase.SECONDARY_ONLY);
                currentState.onReRegisterTimeout();
            } else {
                setState(RegistrationPhase.UNREGISTERED);
            }
        }
    }

    /**
     * Registered on the primary only. Auto retries reconnect the secondary until ten minutes after
     * degradedSince; after that no retry is scheduled.
     */
    private final class DegradedState extends PhaseHandler {
        /**
         * Read by scheduleAutoRetry and setState; all three are cleared by resetState, and
         * entering IDLE clears retryCount and timestampPending.
         */
        int retryCount = 0;
        long degradedSince = 0;
        boolean timestampPending = true;

        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.DEGRADED;
        }

        @Override
        public boolean forceReRegister() {
            DebugLog.debug0(8, "RP: forceReRegister");
            taskQueue.post(new ReRegisterAction());
            return true;
        }

        @Override
        public boolean requestReRegister() {
            reRegisterPending = true;
            if (sendRegister(true, primarySocket)) {
                setState(RegistrationPhase.REGISTERING);
                return true;
            }
            setState(RegistrationPhase.UNREGISTERED);
            return false;
        }

        @Override
        public boolean deregister() {
            if (sendRegister(false, primarySocket)) {
                setState(RegistrationPhase.DEREGISTER);
                return true;
            }
            setState(RegistrationPhase.STOPPED);
            return false;
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            // Only the primary's loss changes phase.
            if (socket == primarySocket) {
                setState(RegistrationPhase.UNREGISTERED);
            }
        }

        @Override
        public void onReRegisterTimeout() {
            DebugLog.debug2(2, "RP: ", getPhase(), ".reRegTimerExpired");
            if (sendRegister(true, primarySocket)) {
                setState(RegistrationPhase.REGISTERING);
            } else {
                setState(RegistrationPhase.UNREGISTERED);
            }
        }

        @Override
        public void onAutoRetryTimeout() {
            DebugLog.debug2(2, "RP: ", getPhase(), ".autoRetryTimerExpired");
            // With degradedSince at 0 ms, a timer at 599999 ms still tries; at 600000 ms nothing
            // more is scheduled.
            if ((scheduler.currentTimeMillis() - degradedSince) < 10 * 60 * 1000) {
                if (secondarySocket.connect(secondaryServerName, configuration.serverPort)) {
                    setState(RegistrationPhase.CONNECTING_S);
                } else {
                    scheduleAutoRetry();
                }
            } else {
                DebugLog.debug0(2,
                        "RP: Not doing auto retry connect in degraded state because ten minutes has elapsed");
            }
        }
    }

    /**
     * Waits for the server to answer a deregister; any ack, disconnect or missing reply ends in
     * STOPPED, and further deregister or forceReRegister calls are accepted as no-ops.
     */
    private final class DeregisterState extends PhaseHandler {
        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.DEREGISTER;
        }

        @Override
        public void onAuthConfig(int sequence, int userId, int optionalFlags, boolean ackResetLists, int status,
                                 int lifetime, int redundancyCode, boolean areWeActive, boolean isAckRequired) {
            setState(RegistrationPhase.STOPPED);
        }

        @Override
        public void onAuthChallenge(int sequence, int type, byte[] challenge) {
            // A challenge arriving mid-deregister is still answered.
            handleAuthChallenge(sequence, type, challenge);
        }

        @Override
        public boolean forceReRegister() {
            return true;
        }

        @Override
        public boolean deregister() {
            return true;
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            setState(RegistrationPhase.STOPPED);
        }

        @Override
        public void onResponseTimeout() {
            setState(RegistrationPhase.STOPPED);
        }
    }

    /**
     * Registered only through the secondary role. Auto retries try to reconnect the primary server
     * and enter CONNECTING on success; re-register timeouts refresh the secondary through
     * REGISTERING_S.
     */
    private final class SecondaryOnlyState extends PhaseHandler {
        @Override
        public RegistrationPhase getPhase() {
            return RegistrationPhase.SECONDARY_ONLY;
        }

        @Override
        public boolean forceReRegister() {
            DebugLog.debug0(8, "RP: forceReRegister");
            taskQueue.post(new AutoRetryAction());
            return true;
        }

        @Override
        public void onDisconnected(SignalingConnection socket) {
            // Disconnects from the primary role are ignored here; only the secondary's loss
            // restarts.
            if (socket == secondarySocket) {
                setState(RegistrationPhase.UNREGISTERED);
            }
        }

        @Override
        public void onAutoRetryTimeout() {
            DebugLog.debug2(2, "RP: ", getPhase(), ".autoRetryTimerExpired");
            if (primarySocket.connect(primaryServerName, configuration.serverPort)) {
                setState(RegistrationPhase.CONNECTING);
            } else {
                scheduleAutoRetry();
            }
        }

        @Override
        public void onReRegisterTimeout() {
            DebugLog.debug2(2, "RP: ", getPhase(), ".reRegTimerExpired");
            if (sendRegister(true, secondarySocket)) {
                setState(RegistrationPhase.REGISTERING_S);
            } else {
                setState(RegistrationPhase.UNREGISTERED);
            }
        }
    }
    // </editor-fold>

    private final class ServiceEventHandler implements ProtocolCodec.AuthListener {
        @Override
        public void onSoftwareUpgrade(int protocolVersion) {
            listener.onSoftwareUpgrade(protocolVersion);
        }

        @Override
        public void onIdleAck(int aspMask, int aspData) {
            listener.onIdleAck(aspMask, aspData);
        }

        @Override
        public void onRegisterAck(int sequence, int userId, int optionalFlags, boolean ackResetLists, int status,
                                 int lifetime, int redundancyCode, boolean areWeActive, boolean isAckRequired) {
            // Register acks reach the current phase as onAuthConfig, so each phase decides what an
            // ack means.
            currentState.onAuthConfig(sequence, userId, optionalFlags, ackResetLists, status, lifetime, redundancyCode,
                    areWeActive, isAckRequired);
        }

        @Override
        public void onServerVersion(int protocolVersion) {
            listener.onServerVersion(protocolVersion);
        }

        @Override
        public void onChallengeResponse(byte[] r, byte[] s) {
            // Goes straight to handleChallengeResponse rather than through the phase, which only
            // logs when not AUTHENTICATING.
            RedundancyRegistrar.this.handleChallengeResponse(r, s);
        }

        @Override
        public void onKeyAgreementStart(int sequence, int keyVersion, byte[] remotePublicKey, byte[] asymSalt,
                                        byte[] signature) {
            currentState.onKeyAgreementStart(sequence, keyVersion, remotePublicKey, asymSalt, signature);
        }

        /**
         * From here on sendRegister checks the server key first and acks face the signature gate
         * in handleRegisterAck; resetState clears requireServerCert again.
         */
        @Override
        public void onIdleEncryptionStarted() {
            // enable signing on both connections
            requireServerCert = true;
            socketA.setSigning(true);
            socketB.setSigning(true);
        }

        @Override
        public void onAuthRequest(int sequence, int keyVersion, byte[] nonce) {
            currentState.onAuthRequest(sequence, keyVersion, nonce);
        }

        @Override
        public void onAuthChallenge(int sequence, int keyVersion, byte[] salt) {
            currentState.onAuthChallenge(sequence, keyVersion, salt);
        }

        @Override
        public void onSessionReset() {
            listener.onSessionReset();
        }

        @Override
        public void onPageMessage(String text) {
            DebugLog.debug0(2, "RP: Got configUpdateInd");
            // A page message is passed on as configuration update text.
            listener.onConfigUpdate(text);
        }

        @Override
        public void onFeatureSupported(int featureType) {
            listener.onFeatureSupported(featureType);
        }
    }
}
