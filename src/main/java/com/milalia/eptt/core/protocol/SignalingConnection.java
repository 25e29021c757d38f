/*
 * Maintains one TCP signaling link to a host for a numbered connection. It resolves the hostname,
 * opens and reopens the socket, and sends packets, HMAC-signing them when signing is enabled.
 * Packets sent while registered but not yet connected are queued. SocketListener reposts socket
 * callbacks as events to the EventQueue, and the event classes update the state and call the
 * ConnectionListener; each event is dropped if its socket has since been replaced. After a socket
 * error while registered, RetryTimer reopens the socket with a growing delay until the
 * registration expiry passes or the lower layer goes down.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.ConnectionManager.TcpSocket;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.TimerScheduler;

import java.util.Vector;

public class SignalingConnection {

    /**
     * Receives state changes and incoming packets from the signaling connection
     */

    public interface ConnectionListener {
        /**
         * Called when the socket reports connected while registered; the queue is not flushed at
         * that point.
         */
        void onReady();
        /**
         * Receives the new state together with the current registration flag; reset changes state
         * without calling it.
         */
        void onStateChanged(ConnectionState newState, boolean isRegistered);
        /**
         * Ownership of each accepted incoming packet passes here; rejected packets are freed by
         * PacketEvent instead.
         */
        void onPacketReceived(Packet packet);
    }

    /**
     * Connection socket states
     */
    public enum ConnectionState {
        DISCONNECTED,
        DNS_LOOKUP,
        CONNECTING,
        CONNECTED
    }

    /**
     * Null when no socket is open; every event compares its captured socket against this field to
     * drop callbacks from a replaced socket.
     */
    private TcpSocket tcpSocket = null;
    private SocketListener socketListener = new SocketListener();
    private ConnectionListener connectionListener = null;
    private boolean signingEnabled = false;
    /**
     * Set from timerService.currentTimeMillis after each successful direct send and each accepted
     * incoming packet.
     */
    private long lastActivity = 0;
    private EventQueue eventQueue;
    private ConnectionManager socketFactory;
    private TimerScheduler timerService;
    private IdleCipher securityService;
    private int connectionId;
    private String hostname = null;
    private int port;
    private String addressHex = null;
    /**
     * Cached result of the last lookup, reused by openSocket(true) to reconnect without DNS;
     * cleared before every new lookup.
     */
    private byte[] ipAddress;
    private int addressType;
    private int tos = 0;  // IP type of service, applied only for values 1 .. 255
    private boolean registered = false;
    /**
     * Absolute time on timerService's clock after which retrying gives up and resets; it stays 0
     * until setRegistered gets a positive expiry, so before that any retry resets at once.
     */
    private long registrationExpiry = 0;
    private ConnectionState state = ConnectionState.DISCONNECTED;

    /**
     * Autoretry
     */
    private int retryCount = 0;
    /**
     * Holds packets sent while registered but not connected; each carries a use taken in
     * sendPacket, which is dropped after it is sent or on reset.
     */
    private final Vector<Packet> pendingPackets = new Vector<Packet>(2);
    private RetryTimer retryTimerTask = new RetryTimer();
    /**
     * Delay used for retries after the 21st; scheduleRetry doubles it after each use, up to 60000
     * ms.
     */
    private int retryTimeout = 1000;

    /**
     * Constructor
     */
    public SignalingConnection(int connectionId, EventQueue eventQueue, ConnectionManager socketFactory, TimerScheduler timerService, IdleCipher securityService) {
        this.eventQueue = eventQueue;
        this.socketFactory = socketFactory;
        this.timerService = timerService;
        this.securityService = securityService;
        this.connectionId = connectionId;
    }

    public void setListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    public void setSigning(boolean isSigningEnabled) {
        signingEnabled = isSigningEnabled;
    }

    /**
     * A positive expiry replaces registrationExpiry, while 0 keeps the old value. When queued
     * packets exist, it flushes them if connected. If disconnected, it reopens the socket and
     * tries the cached address first; openSocket reports the state itself, hence the early return.
     */
    public void setRegistered(boolean isRegistered, long expiryTime) {
        DebugLog.debug7(8, "SC[", connectionId, "]: setRegistered=", isRegistered?"Yes":"No", ", expiresAt=", expiryTime, ", state=", state);
        ConnectionState oldState = state;

        registered = isRegistered;
        if (isRegistered) {
            if (expiryTime > 0) {
                registrationExpiry = expiryTime;
            }
            if (pendingPackets.size()>0) {
                if (state==ConnectionState.CONNECTED) {
                    processQueuedPackets();
                } else if (state==ConnectionState.DISCONNECTED) {
                    openSocket(true);
                    return;
                }
            }
        }
        if (oldState != state) connectionListener.onStateChanged(state, registered);
    }

    /**
     * While true, scheduleRetry and RetryTimer skip reconnecting; an already open socket is not
     * closed by this flag.
     */
    private boolean lowerLayerDown = false;

    public void lowerLayerDown() {
        lowerLayerDown = true;
        timerService.cancelTimer(retryTimerTask);
    }

    /**
     * Restarts the retry sequence from count 0 (a 10 ms first attempt), but only when the link
     * dropped while still registered.
     */
    public void lowerLayerUp() {
        lowerLayerDown = false;
        if (state == ConnectionState.DISCONNECTED && registered) {
            resetRetry();
            scheduleRetry();
        }
    }

    public ConnectionState getState() {
        return state;
    }

    public boolean isRegistered() {
        return registered;
    }

    public long getLastActivity() {
        return lastActivity;
    }

    public void setTos(int tos) {
        this.tos = tos;
    }

    public boolean hasQueuedSignal(int msgType) {
        synchronized (pendingPackets) {
            for (Packet packet : pendingPackets) {
                // Reads the first byte as a signed value, so types above 127 compare as negative
                // numbers.
                int bufferType = packet.data[0];
                if (bufferType == msgType) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Completes the lookup started in openSocket. A null address, or a connect that returns false,
     * closes and frees the socket and reports DISCONNECTED. A started connect reports CONNECTING
     * and then waits for a StatusEvent.
     */
    public void onAddressResolved(String hostname, int type, byte[] address) {
        if (address != null) {
            // now connect socket
            addressType = type;
            ipAddress = address;
            // Kept only for the log tags.
            addressHex = Helpers.toHexString(ipAddress);
            DebugLog.debug4(8, "SC[", connectionId, "-"+addressHex+"]: Got address for host ", hostname, ". Connect.");
            state = ConnectionState.CONNECTING;
            if (tcpSocket.connect(addressType, ipAddress, port, 6)) {
                connectionListener.onStateChanged(state, registered);
                return;
            }
        } else {
            DebugLog.debug4(2, "SC[", connectionId, "]: Failed to get address for host ", hostname, ". Disconnect.");
        }
        state = ConnectionState.DISCONNECTED;
        tcpSocket.close();
        socketFactory.freeTcpSocket(tcpSocket);
        tcpSocket = null;
        connectionListener.onStateChanged(state, registered);
    }

    public boolean isTcpSocket(TcpSocket sock) {
        return tcpSocket == sock;
    }

    /**
     * Resets the retry counters and always performs a fresh DNS lookup; returns false if no socket
     * can be created or the lookup cannot start.
     */
    public boolean connect(String hostname, int port) {
        resetRetry();
        this.hostname = hostname;
        this.port = port;
        return openSocket(false);
    }

    /**
     * Each call replaces any existing socket, so events still queued for the old one are dropped
     * by the mismatch checks. With skipDns and a cached address it connects directly. Otherwise,
     * or if that connect returns false, it starts a hostname lookup whose answer arrives in
     * onAddressResolved.
     */
    private boolean openSocket(boolean skipDns) {
        boolean success = false;

        state = ConnectionState.DISCONNECTED;

        if (tcpSocket != null) {
            DebugLog.debug2(1, "SC[", connectionId, "]: Old TCP socket still around. Cleaning up");
            tcpSocket.close();
            socketFactory.freeTcpSocket(tcpSocket);
        }
        tcpSocket = socketFactory.createTcpSocket();
        // Returns without a listener call; the state is already DISCONNECTED.
        if (tcpSocket == null) return false;
        tcpSocket.registerListener(socketListener);
        if (tos > 0 && tos < 256) {
            tcpSocket.setTos(tos);
        }
        if (skipDns && ipAddress != null) {
            DebugLog.debug2(8, "SC[", connectionId, "-"+addressHex+"]: Try connect without DNS lookup");
            state = ConnectionState.CONNECTING;
            if (tcpSocket.connect(addressType, ipAddress, port, 6)) {
                connectionListener.onStateChanged(state, registered);
                return true;
            }
        }
        // Clearing the cache stops a later skipDns call from reusing an address until
        // onAddressResolved stores a new one.
        ipAddress = null;
        // resolve hostname
        state = ConnectionState.DNS_LOOKUP;
        DebugLog.debug3(8, "SC[", connectionId, "]: Resolve hostname ", hostname);
        success = socketFactory.resolveHostname(tcpSocket, hostname);
        if (!success) {
            state = ConnectionState.DISCONNECTED;
            tcpSocket.close();
            socketFactory.freeTcpSocket(tcpSocket);
            tcpSocket = null;
        }
        // Reports DNS_LOOKUP when the lookup started, or DISCONNECTED when it did not.
        connectionListener.onStateChanged(state, registered);
        return(success);
    }

    /**
     * Stops retries, clears registration and signing, and frees the socket and every queued
     * packet.
     */
    public void reset() {
        state = ConnectionState.DISCONNECTED;
        registered = false;
        timerService.cancelTimer(retryTimerTask);   // stop autoretry
        signingEnabled = false;
        if (tcpSocket != null) {
            tcpSocket.close();
            socketFactory.freeTcpSocket(tcpSocket);
            tcpSocket = null;
        }
        synchronized (pendingPackets) {
            for (Packet packet : pendingPackets) {
                socketFactory.freePacket(packet);
            }
            pendingPackets.clear();
        }
    }

    public boolean sendPacket(Packet packet) {
        boolean success = false;
        // Byte 0 holds the message type and byte 1 the sequence, both read unsigned for logging.
        int sigType = packet.data[0] & 0xff;
        int sigSeq = packet.data[1] & 0xff;
        String name = ProtocolCodec.getMessageName(sigType);

        // While registered but not yet connected, the packet is queued and success means queued.
        // In every other case it is sent directly, which fails when there is no socket.
        if (registered && (state==ConnectionState.DISCONNECTED || state==ConnectionState.DNS_LOOKUP || state==ConnectionState.CONNECTING)) {
            DebugLog.debug9(4, "SC[", connectionId, "-"+addressHex+"]: QUEUE SIG ", name, "(", sigType, ") len=", packet.len, ", seq=", sigSeq);
            // Takes a use on the packet so it survives the caller's own free; processQueuedPackets
            // or reset later releases this use.
            packet.use();
            synchronized (pendingPackets) {
                pendingPackets.add(packet);
            }
            if (state==ConnectionState.DISCONNECTED) {
                // Whether the lookup could start decides success here, not the send.
                success = openSocket(false);
            } else {
                success = true;
            }
        } else {
            if (signingEnabled) {
                signPacket(packet);
            }
            DebugLog.debug9(4, "SC[", connectionId, "-"+addressHex+"]: TX SIG ", name, "(", sigType, ") len=", packet.len, ", seq=", sigSeq);
            if ((tcpSocket != null) && tcpSocket.sendPacket(packet)) {
                success = true;
                lastActivity = timerService.currentTimeMillis();
            }
        }
        return success;
    }

    public byte[] getIpAddress() {
        if (tcpSocket != null) {
            return tcpSocket.getIpAddress();
        }
        return null;
    }

    public int getPort() {
        if (tcpSocket != null) {
            return tcpSocket.getPort();
        }
        return 0;
    }

    /**
     * Walks the information elements from the current read position and restores that position
     * afterwards. Each element is a length byte, a type byte, then length-1 more bytes. The result
     * is that of the last signature element found. Running past the end keeps whatever result had
     * been reached so far.
     */
    public boolean verifySignature(Packet packet) {
        int savedNdx = packet.loc;
        boolean success = false;

        try {
            while (packet.room()) {
                int length = packet.unpack8();
                // A zero length would move the cursor back one byte in the default branch and loop
                // forever, so it is rejected outright.
                if (length == 0) {
                    DebugLog.debug2(2, "SC[", connectionId, "]: Invalid IE length 0");
                    return false;
                }
                int type = packet.unpack8();
                // Offset of this element's length byte; the verifiers receive it as the start of
                // the signature element.
                int ndx = packet.loc - 2;
                switch (type) {
                    case 8: // big IE: 16-bit length and inner type follow
                        int bigLen = packet.unpack16();
                        int bigType = packet.unpack8();
                        DebugLog.debug3(8, "SC[", connectionId, "]: Skip Big IE ", Integer.toString(bigType));
                        // The inner type byte is counted in bigLen, so only bigLen-1 bytes remain
                        // to skip.
                        packet.loc += bigLen - 1;
                        break;
                    case 12:
                        DebugLog.debug2(8, "SC[", connectionId, "]: Found HMAC Sig");
                        int sentSequence = packet.unpack32();
                        // A 4-byte sequence plus a 24-byte digest; together with the length and
                        // type bytes the element spans 30 bytes.
                        byte[] sentDigest = packet.unpackData(24);
                        success = securityService.verifySignalingHmacSignature(connectionId, packet, ndx, sentSequence, sentDigest);
                        break;
                    case 13:
                        DebugLog.debug2(8, "SC[", connectionId, "]: Found DSA Sig");
                        byte[] pState = packet.unpackData(16);
                        byte[] pR = packet.unpackData(48);
                        byte[] pS = packet.unpackData(48);
                        success = securityService.verifyDsaSignature(packet, ndx, pState, pR, pS);
                        break;
                    default:
                        // Example: length 5 leaves 4 bytes after the type byte, so the element
                        // takes 6 bytes in total.
                        packet.loc += length - 1;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            DebugLog.exception(e);
        }
        packet.loc = savedNdx;

        if (!success) {
            DebugLog.debug2(2, "SC[", connectionId, "-"+addressHex+"]: Signature failed");
        }
        return success;
    }

    private void signPacket(Packet packet) {
        DebugLog.debug3(8, "SC[", connectionId, "]: Sign packet ", packet.pktNum);

        // A packet signed before has its last 30 bytes trimmed first, the same size as the HMAC
        // element verifySignature parses, before it is signed again.
        if (packet.signed) {
            DebugLog.debug2(8, "SC[", connectionId, "]: Re-signing");
            packet.len -= 30;
        }

        securityService.signSignalingPacketHmac(connectionId, packet);

        packet.signed = true;
    }

    /**
     * Does no work beyond reposting, so all state changes happen in the events' execute methods.
     * Each event captures tcpSocket as it stands when the event is posted.
     */
    final private class SocketListener implements ConnectionManager.SocketCallbacks.SocketEventListener {

        public SocketListener() {
        }

        @Override
        public void onStateChange(int status) {
            eventQueue.post(new StatusEvent(tcpSocket, status));
        }

        @Override
        public void onSocketError(int error, String errorString) {
            eventQueue.post(new ErrorEvent(tcpSocket, error, errorString));
        }

        @Override
        public void onPacketReceived(Packet packet) {
            eventQueue.post(new PacketEvent(tcpSocket, packet));
        }
    }

    /**
     * Only status 0 has an effect: it resets the retry counters, marks CONNECTED and calls onReady
     * when registered. Other codes are ignored.
     */
    final private class StatusEvent extends EventQueue.Event {

        private TcpSocket socket;
        private int statusCode;

        StatusEvent(TcpSocket sock, int status) {
            socket = sock;
            statusCode = status;
        }

        @Override
        public void execute() {
            // Drops events posted for a socket that has since been closed or replaced.
            if (tcpSocket != socket) {
                DebugLog.debug2(8, "SC[", connectionId, "]: TCP Socket mismatch. Drop status event.");
                return;
            }
            // status 0: socket connected
            if (statusCode == 0) {
                DebugLog.debug2(8, "SC[", connectionId, "-"+addressHex+"]: TCP Socket Connected");
                resetRetry();
                state = ConnectionState.CONNECTED;
                connectionListener.onStateChanged(state, registered);
                if (registered) connectionListener.onReady();
            }
        }
    }

    final private class PacketEvent extends EventQueue.Event {

        private TcpSocket socket;
        private Packet packet;

        PacketEvent(TcpSocket sock, Packet pack) {
            socket = sock;
            packet = pack;
        }

        @Override
        public void execute() {
            if (tcpSocket != socket) {
                DebugLog.debug2(8, "SC[", connectionId, "]: TCP Socket mismatch. Drop packet event.");
                return;
            }
            // Accepts packets while connected, and also while registered in DNS_LOOKUP or
            // CONNECTING; dropped packets are freed here.
            if ((state != ConnectionState.CONNECTED) &&
               !(registered && ((state==ConnectionState.DNS_LOOKUP) || (state==ConnectionState.CONNECTING)))) {
                DebugLog.debug3(2, "SC[", connectionId, "-"+addressHex+"]: Drop packet in state=", state);
                socketFactory.freePacket(packet);
            } else {
                int sigType = packet.data[0];
                int sigSeq = packet.data[1];
                String name = "UNKNOWN";
                // The type is the signed first byte; only 1 to 58 are looked up by name, and the
                // rest log as UNKNOWN.
                if ((sigType > 0) && (sigType < 59)) {
                    name = ProtocolCodec.getMessageName(sigType);
                }
                DebugLog.debug9(4, "SC[", connectionId, "-"+addressHex+"] RX SIG: ", name, "(", Integer.toString(sigType), "): ", Integer.toString(sigSeq), ": ", Integer.toString(packet.pktNum));
                lastActivity = timerService.currentTimeMillis();
                connectionListener.onPacketReceived(packet);
            }
        }
    }

    final private class ErrorEvent extends EventQueue.Event {

        private TcpSocket socket;
        private String errorText;
        private int errorCode;

        ErrorEvent(TcpSocket sock, int error, String errorString) {
            socket = sock;
            errorCode = error;
            errorText = errorString;
        }

        @Override
        public void execute() {
            if (tcpSocket != socket) {
                DebugLog.debug2(8, "SC[", connectionId, "]: TCP Socket mismatch. Drop error event.");
                return;
            }
            DebugLog.debug7(1, "SC[", connectionId, "-"+addressHex+"]: TCP socket error: ", Integer.toString(errorCode), ": ", errorText, ", state=", state);
            // Every error marks DISCONNECTED and notifies the listener. When registered, the
            // socket is freed and a retry is scheduled. Otherwise signing is switched off, and the
            // socket stays in place until the next openSocket or reset frees it.
            state = ConnectionState.DISCONNECTED;
            connectionListener.onStateChanged(state, registered);
            if (registered) {
                if (tcpSocket != null) {
                    tcpSocket.close();
                    socketFactory.freeTcpSocket(tcpSocket);
                    tcpSocket = null;
                }
                scheduleRetry();
            } else {
                signingEnabled = false;
            }
        }
    }

    /**
     * Runs only when registered and connected, so each sendPacket call takes the direct path
     * rather than queuing again. Each packet is freed after its send, releasing the queued use,
     * whether or not the send succeeded.
     */
    private void processQueuedPackets() {
        if ((pendingPackets.size()>0) && registered && (state==ConnectionState.CONNECTED)) {
            DebugLog.debug2(4, "SC[", connectionId, "-"+addressHex+"]: process queued packets");
            while (pendingPackets.size() > 0) {
                Packet packet;
                synchronized (pendingPackets) {
                    packet = pendingPackets.firstElement();
                    pendingPackets.remove(packet);
                }
                sendPacket(packet);
                socketFactory.freePacket(packet);
            }
        }
    }

    /**
     * Resets once the registration has expired, and does nothing while the lower layer is down.
     * The delay depends on retryCount before it is incremented: 0 gives 10 ms, 1 to 20 give 1000
     * ms. After that the stored retryTimeout is used and then doubled, capped at 60000, giving
     * 1000, 2000, 4000 up to 32000, then 60000 each time.
     */
    private void scheduleRetry() {
        if (timerService.currentTimeMillis() > registrationExpiry) {
            DebugLog.debug2(2, "SC[", connectionId, "]: not auto reconnecting socket because upper layer registration expired");
            reset();
            return;
        }
        if (lowerLayerDown) {
            DebugLog.debug2(2, "SC[", connectionId, "]: not auto reconnecting socket because lowerLayerDown");
            return;
        }
        switch (retryCount++) {
            case 0:
                DebugLog.debug2(8, "SC[", connectionId, "]: initial retry");
                timerService.scheduleTimer(retryTimerTask, 10);
                break;
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20: {
                // network types 1 and 18 currently use the same timeouts as the others
                int type = socketFactory.getNetworkType();
                if ((type == 1) || (type == 18)) {
                    retryTimeout = 1000;
                } else {
                    retryTimeout = 1000;
                }
                DebugLog.debug5(8, "SC[", connectionId, "]: Start AutoRetryTimer count=", retryCount - 1, ", timeout=", retryTimeout);
                timerService.scheduleTimer(retryTimerTask, retryTimeout);
                break;
            }
            default: {
                DebugLog.debug5(8, "SC[", connectionId, "]: Start AutoRetryTimer count=", retryCount - 1, ", timeout=", retryTimeout);
                timerService.scheduleTimer(retryTimerTask, retryTimeout);
                retryTimeout *= 2;
                int type = socketFactory.getNetworkType();
                if ((type == 1) || (type == 18)) {
                    if (retryTimeout > 60000) retryTimeout = 60000;
                } else {
                    if (retryTimeout > 60000) retryTimeout = 60000;
                }
                break;
            }
        }
    }

    /**
     * Called on connect, on lowerLayerUp and when a socket connects, so the next failure starts
     * again from the 10 ms attempt.
     */
    private void resetRetry() {
        int type = socketFactory.getNetworkType();
        if ((type == 1) || (type == 18)) {
            retryTimeout = 1000;
        } else {
            retryTimeout = 1000;
        }
        retryCount = 0;
    }

    /**
     * Checks lowerLayerDown and the expiry again on firing, since either may have changed during
     * the wait, then reopens with a fresh DNS lookup. A failed openSocket here schedules no
     * further retry.
     */
    private final class RetryTimer extends TimerScheduler.TimerCallback {
        @Override
        public void expired() {
            if (lowerLayerDown) {
                DebugLog.debug2(2, "SC[", connectionId, "]: not auto reconnecting socket because lowerLayerDown");
                return;
            }
            if (timerService.currentTimeMillis() > registrationExpiry) {
                DebugLog.debug2(2, "SC[", connectionId, "]: not auto reconnecting socket because upper layer registration expired");
                reset();
            } else {
                openSocket(false);
            }
        }
    }
}
