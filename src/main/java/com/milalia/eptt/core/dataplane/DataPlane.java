/*
 * Carries one channel's push-to-talk media over a UDP socket: it sends recorded voice blobs,
 * receives, reorders and plays incoming voice packets, and builds and parses the small signaling
 * elements that travel in the same packets. A state machine (IDLE, RECORD, WAITTOSEND,
 * RECORDANDSEND, SEND, PLAY) decides whether blobs are queued, flushed or dropped and whether
 * received audio is played. Recorder and socket callbacks never act directly; they post events to
 * the EventQueue handler, and those events drive state changes, flushing and packet handling. Some
 * acks can wait in a pool of SigPacket slots and ride on the next voice packet instead of going
 * out alone, and the IdleCipher applies optional HMAC signing and encryption.
 */
package com.milalia.eptt.core.dataplane;

import com.milalia.eptt.core.common.EmergencyState;
import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.error.CoreException;
import com.milalia.eptt.core.events.EventQueue;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.CallController;
import com.milalia.eptt.core.protocol.SessionKey;

import java.util.UUID;
import java.util.Vector;

/**
 * Only the record, play and send transition methods take the instance lock; the other public
 * methods and the posted events read and write the same fields without it.
 */
public final class DataPlane {

    /**
     * Normal send path: IDLE to RECORD, then RECORDANDSEND if sending starts while still recording
     * or WAITTOSEND if recording ends first, then SEND, then IDLE once the blob queue is empty.
     * Receive path: IDLE to PLAY and back.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_RECORD = 1;
    public static final int STATE_WAITTOSEND = 2;
    public static final int STATE_RECORDANDSEND = 3;
    public static final int STATE_SEND = 4;
    public static final int STATE_PLAY = 5;

    /**
     * Signaling type of the location element; the same value appears as the literal 30 in
     * sendFloorGrantAck and is the index of LocationV9 in SIGNAME_TABLE.
     */
    private static final int MSG_SIG_LOCATION = 30;

    /**
     * Indexed by the signaling type byte, for log output only; the receive loop uses an entry only
     * for types 1 to length-1 and logs Unknown otherwise.
     */
    private static final String[] SIGNAME_TABLE = {
            "Unknown", "Notify", "FloorDeny", "Hello", "FloorTaken",
            "NotifyAck", "TryingAck", "Ack", "FloorGrantAck", "FloorTakenName",
            "HelloAck", "HmacSignature", "FloorTakenPing", "FloorRequest", "FloorGrant",
            "FloorTakenAck", "FloorRelease", "FloorIdle", "FloorIdleAck", "FloorDenyAck",
            "FloorRevoke", "FloorRevokeAck", "Cancel", "CancelAck", "Bye",
            "ByeAck", "Ok", "Location", "Ringing", "RingingAck",
            "LocationV9", "NotifyV11", "FIXME", "FIXME", "FIXME",
            "FIXME", "FIXME", "EmergencyState", "EmergencyStateAck",
    };
    /**
     * sigPool holds free 8-byte SigPacket slots, 16 of them made in the constructor; sigQueue
     * holds filled slots waiting to be appended to the next outgoing voice packet.
     * releaseSigPacket throws if a slot is returned to the pool twice.
     */
    private final Vector<SigPacket> sigPool = new Vector<>(), sigQueue = new Vector<>();
    /**
     * Encoded voice blobs waiting to be sent, oldest first; the recorder events fill it and
     * sendQueuedData, dropQueuedBlobs and stop drain it. Every blob taken out must go back through
     * voiceBlobs.freeBlob.
     */
    private final Vector<AudioBuffers.EncodedBuffer> blobQueue = new Vector<>();
    private EventQueue handler = null;
    /**
     * Set by start and cleared by stop; reconnects and incoming packet and socket events check it.
     */
    private boolean running = false;
    private int state = STATE_IDLE;
    /**
     * txSeq and rxSeq are 8-bit voice sequence numbers that wrap with % 256, so 255 is followed by
     * 0. callId stays 0xffff until start sets it; it goes into every outgoing packet and must
     * equal the 16-bit id of each incoming one. locationSeq counts location elements sent and is
     * also their encryption sequence.
     */
    private int txSeq = 0, rxSeq = 0, callId = 0xffff, locationSeq = 0;
    /**
     * False until the first voice packet after start, which seeds rxSeq with its own sequence
     * instead of the receiver expecting 0.
     */
    private boolean rxStarted = false;
    /**
     * Connection parameters: keyBytes, index and version are handed to socket.connect;
     * connectSocket refuses to connect while this or its keyBytes is null.
     */
    private SessionKey descriptor = null;
    /**
     * Lets the first socket state 0 after start pass without a Hello; each later state 0 report,
     * for example after a reconnect, sends one.
     */
    private boolean skipFirstStatus = true;
    /**
     * Type-of-service byte; a new socket gets it only when it is in 1..255, so 0 leaves the
     * socket's default.
     */
    private int tosValue = 0;
    private AudioBuffers voiceBlobs = null;
    private IdleCipher crypto = null;
    /**
     * encrypted switches on voice padding and encryption and the 32-byte encrypted location form;
     * signed adds an HMAC signature element to signaling; nonceEnabled adds the quality element
     * (type 41) and allows the statistics elements.
     */
    private boolean encrypted = false, signed = false, nonceEnabled = false;
    private ConnectionManager transport = null;
    private ConnectionManager.UdpSocket socket = null;
    private SocketListener socketListener = null;
    /**
     * At most one received voice packet that arrived ahead of sequence, held until the gap is
     * closed or given up; it is a transport packet that must be freed.
     */
    private Packet pendingPacket = null;
    private DataPlaneListener listener = null;
    /**
     * Optional recorder of the voice stream; used only when both it and callUuid are set.
     */
    private CallController voiceSink = null;
    private UUID callUuid = null;
    private int channelId;

    /**
     * Registers a RecorderListener for this channel with voiceBlobs at once, so recorder callbacks
     * can arrive before start; they are only posted as events, and each event checks the state
     * when it runs.
     */
    public DataPlane(
            int channelId,
            EventQueue handler,
            ConnectionManager transport,
            AudioBuffers voiceBlobs,
            IdleCipher crypto) {
        this.channelId = channelId;
        this.handler = handler;
        this.transport = transport;
        this.voiceBlobs = voiceBlobs;
        voiceBlobs.registerObserver(this.channelId, new RecorderListener());
        this.crypto = crypto;
        socketListener = new SocketListener();
        // Fills the pool with 16 slots; once all are queued takeSigPacket returns null and the ack
        // senders fall back to a standalone packet.
        for (int i = 0; i < 16; ++i) {
            sigPool.addElement(new SigPacket());
        }
    }

    public void setListener(DataPlaneListener listener) {
        this.listener = listener;
    }

    public void setVoiceSink(CallController voiceSink) {
        this.voiceSink = voiceSink;
    }

    /**
     * Resets the per-call counters and flags and connects the socket. A second call while running
     * changes nothing and returns true. The result is running, which is true here even when
     * connectSocket fails; onLowerLayerUp, a socket error event or a failed send later tries the
     * connection again.
     */
    public boolean start(SessionKey descriptor, int callid, boolean useHMAC, boolean useNonce, int tos, UUID callUuid) {
        if (running) {
            DebugLog.debug2(8, "DP[", channelId, "]: Already started");
            return true;
        }
        txSeq = 0;
        rxSeq = 0;
        callId = callid;
        signed = useHMAC;
        nonceEnabled = useNonce;
        locationSeq = 0;
        rxStarted = false;
        this.descriptor = descriptor;
        // Re-armed for each call so the first state 0 report of the new socket sends no Hello.
        skipFirstStatus = true;
        tosValue = tos;
        running = true;
        this.callUuid = callUuid;
        connectSocket();
        return running;
    }

    /**
     * Reconnects only when the new descriptor does not match the current one: the old socket is
     * closed and returned to the transport, then a socket is connected with the new parameters.
     * Ignored while not running.
     */
    public void updateDescriptor(SessionKey descriptor) {
        if (!running) {
            DebugLog.debug2(8, "DP[", channelId, "]: not running in update desc");
            return;
        }
        if (!descriptor.matches(this.descriptor)) {
            DebugLog.debug2(2, "DP[", channelId, "]: desc changed. re-connect socket");
            if (socket != null) {
                socket.close();
                transport.freeUdpSocket(socket);
                socket = null;
            }
            this.descriptor = descriptor;
            connectSocket();
        }
    }

    /**
     * Tears down in order: setState(IDLE) drops queued blobs and ends a voice burst in the sink,
     * then queued signaling slots go back to the pool, leftover blobs and the held out-of-order
     * packet are freed, the socket is closed and returned, and the channel is released in
     * voiceBlobs. listener must already be set, since onPlaybackDropped is called without a null
     * check.
     */
    public void stop() {
        DebugLog.debug2(8, "DP[", channelId, "]: Stop");
        int drops = 0;
        setState(STATE_IDLE);
        // Cleared after the state change; PacketEvents and SocketErrorEvents that run later see
        // false and drop their work.
        running = false;
        encrypted = false;
        descriptor = null;
        for (SigPacket p = dequeueSigPacket(); p != null; p = dequeueSigPacket()) {
            releaseSigPacket(p);
        }
        AudioBuffers.EncodedBuffer blob = dequeueBlob();
        while (blob != null) {
            voiceBlobs.freeBlob(blob);
            blob = dequeueBlob();
            ++drops;
        }
        listener.onPlaybackDropped(drops);
        if (pendingPacket != null) {
            transport.freePacket(pendingPacket);
            pendingPacket = null;
        }
        if (socket != null) {
            socket.close();
            transport.freeUdpSocket(socket);
            socket = null;
        }
        voiceBlobs.releaseChannel(channelId);
    }

    public void onOnline() {
        DebugLog.debug2(8, "DP[", channelId, "]: online");
    }

    public void onOffline() {
        DebugLog.debug2(8, "DP[", channelId, "]: offline");
    }

    /**
     * Reconnects when the lower layer comes back, but only while running; connectSocket first
     * closes any socket still held.
     */
    public void onLowerLayerUp() {
        DebugLog.debug2(8, "DP[", channelId, "]: lowerLayerUp");
        if (running) {
            connectSocket();
        }
    }

    public void onLowerLayerDown() {
        DebugLog.debug2(8, "DP[", channelId, "]: lowerLayerDown");
    }

    public boolean isRunning() {
        return running;
    }

    public int getState() {
        return state;
    }

    /**
     * Takes effect for the next packet built or parsed; stop clears it, while start leaves it as
     * it was.
     */
    public void setEncrypted(boolean enc) {
        encrypted = enc;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Valid only from IDLE. seq seeds the cipher's sequence start for this channel before the
     * state changes; in any other state the call only logs.
     */
    public synchronized void startRecording(int seq) {
        if (state == STATE_IDLE) {
            if (crypto != null) {
                crypto.setGlobalSequenceStart(channelId, seq);
            }
            setState(STATE_RECORD);
        } else {
            DebugLog.debug4(
                    2,
                    "DP[",
                    channelId,
                    "]: Bad state(",
                    StateNames.stateName(state),
                    ") in startRecording");
        }
    }

    /**
     * Returns to IDLE from any recording or sending state, which drops queued blobs; in IDLE or
     * PLAY it does nothing.
     */
    public synchronized void stopRecording() {
        if (state == STATE_RECORD || state == STATE_RECORDANDSEND || state == STATE_WAITTOSEND
                || state == STATE_SEND) {
            setState(STATE_IDLE);
        }
    }

    /**
     * Valid only from IDLE; seeds the cipher sequence like startRecording, then enters PLAY so
     * PacketEvent starts passing voice to onVoicePacket.
     */
    public synchronized void startPlaying(int seq) {
        if (state == STATE_IDLE) {
            if (crypto != null) {
                crypto.setGlobalSequenceStart(channelId, seq);
            }
            setState(STATE_PLAY);
        } else {
            DebugLog.debug4(
                    2,
                    "DP[",
                    channelId,
                    "]: Bad state(",
                    StateNames.stateName(state),
                    ") in startPlaying");
        }
    }

    /**
     * Plays a packet still held out of order before leaving PLAY; fillHole works only in PLAY, so
     * this has to come before setState(IDLE).
     */
    public synchronized void stopPlaying() {
        if (state == STATE_PLAY) {
            playPendingPacket();
            setState(STATE_IDLE);
        } else {
            DebugLog.debug4(
                    2,
                    "DP[",
                    channelId,
                    "]: Bad state(",
                    StateNames.stateName(state),
                    ") in stopPlaying");
        }
    }

    /**
     * RECORD becomes RECORDANDSEND and WAITTOSEND becomes SEND, each after seeding the cipher
     * sequence. Entering either state flushes the blobs recorded so far; SEND returns to IDLE by
     * itself once the queue is empty.
     */
    public synchronized void startSending(int seq) {
        if (state == STATE_RECORD) {
            if (crypto != null) {
                crypto.setGlobalSequenceStart(channelId, seq);
            }
            setState(STATE_RECORDANDSEND);
        } else if (state == STATE_WAITTOSEND) {
            if (crypto != null) {
                crypto.setGlobalSequenceStart(channelId, seq);
            }
            setState(STATE_SEND);
        } else {
            DebugLog.debug4(
                    2,
                    "DP[",
                    channelId,
                    "]: Bad state(",
                    StateNames.stateName(state),
                    ") in startSending");
        }
    }

    /**
     * Cancels sending only after recording is over (WAITTOSEND or SEND); RECORDANDSEND is ended
     * through stopRecording.
     */
    public synchronized void stopSending() {
        if (state == STATE_WAITTOSEND || state == STATE_SEND) {
            setState(STATE_IDLE);
        }
    }

    /**
     * Restarts both counters at 0 without touching rxStarted, so once receiving has started the
     * next voice packet is compared with 0.
     */
    public void resetSequence() {
        txSeq = 0;
        rxSeq = 0;
    }

    /**
     * Treats exactly one slot at rxSeq as lost and then plays the held packet. Example: rxSeq 10
     * and a held packet 11: slot 10 gets concealment, rxSeq becomes 11, and packet 11 is played.
     */
    private void playPendingPacket() {
        if (pendingPacket != null) {
            Packet p = pendingPacket;
            pendingPacket = null;
            fillHole(rxSeq);
            onVoicePacket(p);
        }
    }

    /**
     * In a sending state the queue is flushed to the socket instead of dropped. Otherwise each
     * blob is freed and the total is reported through onPlaybackDropped, even when it is 0.
     */
    public void dropQueuedBlobs() {
        if (state == STATE_RECORDANDSEND || state == STATE_SEND) {
            sendQueuedData();
            return;
        }
        int drops = 0;
        AudioBuffers.EncodedBuffer blob = dequeueBlob();
        while (blob != null) {
            DebugLog.debug4(
                    8,
                    "DP[",
                    channelId,
                    "]: Drop ",
                    Integer.toString(blob.length),
                    " byte blob");
            voiceBlobs.freeBlob(blob);
            blob = dequeueBlob();
            ++drops;
        }
        listener.onPlaybackDropped(drops);
    }

    /**
     * While voice is going out, the ack is written as a 3-byte element (length 2, type 6
     * TryingAck, low byte of session) into a SigPacket slot and rides on the next voice packet.
     * When not sending, when one of this type is already queued, or when the pool is empty, it
     * goes out in a standalone packet instead.
     */
    public void sendTryingAck(int session) {
        DebugLog.debug2(8, "DP[", channelId, "]: Send SoD TryingAck");
        if ((state == STATE_RECORDANDSEND || state == STATE_SEND) && !hasPendingSig(6)) {
            SigPacket p = takeSigPacket();
            if (p != null) {
                p.data[0] = 2;
                p.data[1] = (byte) 6;
                p.data[2] = (byte) (session & 0xff);
                p.length = 3;
                queueSigPacket(p);
                return;
            }
        }
        // Standalone form: callId, sequence 0 and voice length 0, then the same element;
        // PacketEvent treats an incoming packet with sequence 0 and length 0 as signaling only. If
        // no packet can be allocated, onStatus(3) is reported and nothing is sent.
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);          // seq
        p.pack8(0);          // len
        p.pack8(2);          // sig len
        p.pack8(6);          // sig type
        p.pack8(session);    // session
        // The signature goes on last, after every other element.
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    /**
     * Works like sendTryingAck with type 7 (Ack). Only the standalone form adds the quality
     * element itself; a piggybacked ack gets the one sendQueuedData appends to each voice packet.
     */
    public void sendAck(int session) {
        DebugLog.debug2(8, "DP[", channelId, "]: Send SoD Ack");
        if ((state == STATE_RECORDANDSEND || state == STATE_SEND) && !hasPendingSig(7)) {
            SigPacket p = takeSigPacket();
            if (p != null) {
                p.data[0] = 2;
                p.data[1] = (byte) 7;
                p.data[2] = (byte) (session & 0xff);
                p.length = 3;
                queueSigPacket(p);
                return;
            }
        }
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);          // seq
        p.pack8(0);          // len
        p.pack8(2);          // sig len
        p.pack8(7);          // sig type
        p.pack8(session);    // session
        // Quality element: length 2, type 41, then 128 plus the low 5 bits of the frame count, so
        // the top bit is always set. Example: 37 frames gives 37 & 0x1f = 5 and a byte of 133.
        if (nonceEnabled) {
            p.pack8(2);  // IE len
            p.pack8(41); // IE type
            p.pack8(128 + (voiceBlobs.getQualityFrames() & 0x1f));
        }
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    /**
     * Only a grant ack without location can wait in a SigPacket slot, since a slot carries just
     * the 3-byte element; one with location always goes out alone. The piggybacked form leaves out
     * the floor statistics.
     */
    public void sendFloorGrantAck(int session, LocationInfo info, FloorStats ie) {
        DebugLog.debug2(8, "DP[", channelId, "]: Send SoD FloorGrantAck");
        if (info == null
                && (state == STATE_RECORDANDSEND || state == STATE_SEND)
                && !hasPendingSig(8)) {
            SigPacket p = takeSigPacket();
            if (p != null) {
                p.data[0] = 2;
                p.data[1] = (byte) 8;
                p.data[2] = (byte) (session & 0xff);
                p.length = 3;
                queueSigPacket(p);
                return;
            }
        }
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);          // seq
        p.pack8(0);          // len
        p.pack8(2);          // sig len
        p.pack8(8);          // sig type
        p.pack8(session);    // session
        // Location element: length 20 plain or 35 encrypted, type 30, locationSeq, a zero byte,
        // then 17 data bytes (1+4+4+2+2+2+2). Encrypted, 15 zero bytes pad the data to 32 and
        // those 32 bytes from offset l are encrypted in place: 3 + 32 = 35, 3 + 17 = 20.
        if (info != null) {
            if (encrypted) {
                p.pack8(35);
            } else {
                p.pack8(20);
            }
            p.pack8(30);
            p.pack8(locationSeq);
            p.pack8(0);
            int l = p.len;
            p.pack8(info.valid);
            p.pack32(info.latitude);
            p.pack32(info.longitude);
            p.pack16(info.altitude);
            p.pack16(info.heading);
            p.pack16(info.speed);
            p.pack16(info.accuracy);
            if (encrypted) {
                for (int i = 0; i < 15; ++i) {
                    p.pack8(0);
                }
                // On encryption failure the packet is freed and onStatus(2) reported; locationSeq
                // is not advanced, so the next location element reuses the same sequence.
                if (!crypto.encryptCallData(channelId, locationSeq, 30, p.data, l, 32)) {
                    DebugLog.debug2(
                            1,
                            "DP[", channelId,
                            "]: Encrypt Failure in Location IE");
                    transport.freePacket(p);
                    listener.onStatus(2);
                    return;
                }
            }
            // Advanced once per location element built; the receiver decrypts with the sequence
            // byte carried in the element itself.
            ++locationSeq;
        }
        // Floor statistics element: length 12, type 39, a zero byte, then 1+2+2+4+1 = 10 bytes of
        // counters; added only when nonces are enabled and statistics are given.
        if (nonceEnabled && ie != null) {
            p.pack8(12);
            p.pack8(39);
            p.pack8(0);
            p.pack8(ie.networkType);
            p.pack16(ie.packetCount);
            p.pack16(ie.resendCount);
            p.pack32(ie.delay);
            p.pack8(ie.signalStrength);
        }
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    public void sendNotifyAck(int session) {
        DebugLog.debug2(8, "DP[", channelId, "]: Send SoD NotifyAck");
        if ((state == STATE_RECORDANDSEND || state == STATE_SEND) && !hasPendingSig(5)) {
            SigPacket p = takeSigPacket();
            if (p != null) {
                p.data[0] = 2;
                p.data[1] = (byte) 5;
                p.data[2] = (byte) (session & 0xff);
                p.length = 3;
                queueSigPacket(p);
                return;
            }
        }
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);        // seq
        p.pack8(0);        // len
        p.pack8(2);        // sig len
        p.pack8(5);        // sig type
        p.pack8(session);  // session
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    /**
     * The senders from here on always build the standalone form, whatever the state, and never
     * piggyback.
     */
    public void sendRinging(int session) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);        // seq
        p.pack8(0);        // len
        p.pack8(2);        // sig len
        p.pack8(28);       // sig type
        p.pack8(session);  // session
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    public void sendRingingAck(int session) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);        // seq
        p.pack8(0);        // len
        p.pack8(2);        // sig len
        p.pack8(29);       // sig type
        p.pack8(session);  // session
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    /**
     * Returns the sent packet, or null without reporting a status when none could be allocated.
     * p.use() runs before sendPacket, which frees the packet, and the caller may later pass the
     * returned packet to resendPacket.
     */
    public Packet sendOk(int session) {
        Packet retVal;
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            retVal = null;
        } else {
            p.pack8(callId);
            p.pack8(0);        // seq
            p.pack8(0);        // len
            p.pack8(2);        // sig len
            p.pack8(26);       // sig type
            p.pack8(session);  // session
            if (nonceEnabled) {
                p.pack8(2);  // IE len
                p.pack8(41); // IE type
                p.pack8(128 + (voiceBlobs.getQualityFrames() & 0x1f));
            }
            if (signed) {
                signPacket(p);
            }
            p.use();
            sendPacket(p);
            retVal = p;
        }
        return retVal;
    }

    /**
     * Element of length 3: type 22 (Cancel), session and cause. Returns the packet as sendOk does.
     */
    public Packet sendCancel(int session, int cause) {
        Packet retVal;
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            retVal = null;
        } else {
            p.pack8(callId);
            p.pack8(0);        // seq
            p.pack8(0);        // len
            p.pack8(3);        // sig len
            p.pack8(22);       // sig type
            p.pack8(session);  // session
            p.pack8(cause);
            if (signed) {
                signPacket(p);
            }
            p.use();
            sendPacket(p);
            retVal = p;
        }
        return retVal;
    }

    public void sendCancelAck(int session) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);        // seq
        p.pack8(0);        // len
        p.pack8(2);        // sig len
        p.pack8(23);       // sig type
        p.pack8(session);  // session
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    /**
     * Element of length 3: type 24 (Bye), session and cause. The parser in handleSignaling splits
     * the cause byte, bit 0 as the sender flag and the rest shifted right once.
     */
    public Packet sendBye(int session, int cause) {
        Packet retVal;
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            retVal = null;
        } else {
            p.pack8(callId);
            p.pack8(0);        // seq
            p.pack8(0);        // len
            p.pack8(3);        // sig len
            p.pack8(24);       // sig type
            p.pack8(session);  // session
            p.pack8(cause);    // cause
            if (signed) {
                signPacket(p);
            }
            p.use();
            sendPacket(p);
            retVal = p;
        }
        return retVal;
    }

    public void sendByeAck(int session) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);        // seq
        p.pack8(0);        // len
        p.pack8(2);        // sig len
        p.pack8(25);       // sig type
        p.pack8(session);  // session
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    public void sendFloorRequest(int session) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);         // seq
        p.pack8(0);         // len
        p.pack8(2);         // sig len
        p.pack8(13);        // sig type
        p.pack8(session);   // session
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    /**
     * Adds the floor statistics element, laid out as in sendFloorGrantAck, when nonces are enabled
     * and ie is not null.
     */
    public void sendFloorRelease(int session, FloorStats ie) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);         // seq
        p.pack8(0);         // len
        p.pack8(2);         // sig len
        p.pack8(16);        // sig type
        p.pack8(session);   // session
        if (nonceEnabled && ie != null) {
            p.pack8(12);
            p.pack8(39);
            p.pack8(0);
            p.pack8(ie.networkType);
            p.pack16(ie.packetCount);
            p.pack16(ie.resendCount);
            p.pack32(ie.delay);
            p.pack8(ie.signalStrength);
        }
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    public void sendFloorTakenAck(int session) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);          // seq
        p.pack8(0);          // len
        p.pack8(2);          // sig len
        p.pack8(15);         // sig type
        p.pack8(session);    // session
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    /**
     * QoS element: length 11, type 40, a zero byte, then networkType, two 16-bit counters and four
     * single bytes (1+2+2+1+1+1+1 = 9 bytes); the quality element follows when nonces are enabled.
     */
    public void sendFloorTakenPing(int session, QosStats ie) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);          // seq
        p.pack8(0);          // len
        p.pack8(2);          // sig len
        p.pack8(12);         // sig type
        p.pack8(session);    // session
        if (nonceEnabled && ie != null) {
            p.pack8(11);
            p.pack8(40);
            p.pack8(0);
            p.pack8(ie.networkType);
            p.pack16(ie.voicePackets);
            p.pack16(ie.droppedBlobs);
            p.pack8(ie.delayReported);
            p.pack8(ie.avgVoiceDelay);
            p.pack8(ie.maxVoiceDelay);
            p.pack8(ie.signalStrength);
        }
        if (nonceEnabled) {
            p.pack8(2);  // IE len
            p.pack8(41); // IE type
            p.pack8(128 + (voiceBlobs.getQualityFrames() & 0x1f));
        }
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    /**
     * Appends, in this fixed order, the location element (laid out as in sendFloorGrantAck), the
     * QoS element and the quality element, each optional, before signing.
     */
    public void sendFloorIdleAckRecord(int session, LocationInfo info, QosStats ie) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);          // seq
        p.pack8(0);          // len
        p.pack8(2);          // sig len
        p.pack8(18);         // sig type
        p.pack8(session);    // session
        if (info != null) {
            if (encrypted) {
                p.pack8(35);
            } else {
                p.pack8(20);
            }
            p.pack8(30);
            p.pack8(locationSeq);
            p.pack8(0);
            int l = p.len;
            p.pack8(info.valid);
            p.pack32(info.latitude);
            p.pack32(info.longitude);
            p.pack16(info.altitude);
            p.pack16(info.heading);
            p.pack16(info.speed);
            p.pack16(info.accuracy);
            if (encrypted) {
                for (int i = 0; i < 15; ++i) {
                    p.pack8(0);
                }
                if (!crypto.encryptCallData(channelId, locationSeq, MSG_SIG_LOCATION, p.data, l, 32)) {
                    DebugLog.debug2(
                            1,
                            "DP[", channelId,
                            "]: Encrypt Failure in Location IE");
                    transport.freePacket(p);
                    listener.onStatus(2);
                    return;
                }
            }
            ++locationSeq;
        }
        if (nonceEnabled && ie != null) {
            p.pack8(11);
            p.pack8(40);
            p.pack8(0);
            p.pack8(ie.networkType);
            p.pack16(ie.voicePackets);
            p.pack16(ie.droppedBlobs);
            p.pack8(ie.delayReported);
            p.pack8(ie.avgVoiceDelay);
            p.pack8(ie.maxVoiceDelay);
            p.pack8(ie.signalStrength);
        }
        if (nonceEnabled) {
            p.pack8(2);  // IE len
            p.pack8(41); // IE type
            p.pack8(128 + (voiceBlobs.getQualityFrames() & 0x1f));
        }
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    public void sendFloorDenyAck(int session) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);          // seq
        p.pack8(0);          // len
        p.pack8(2);          // sig len
        p.pack8(19);         // sig type
        p.pack8(session);    // session
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    public void sendFloorRevokeAck(int session) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);          // seq
        p.pack8(0);          // len
        p.pack8(2);          // sig len
        p.pack8(21);         // sig type
        p.pack8(session);    // session
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    /**
     * Smallest element: length 1 with only type 3 (Hello) and no session byte. SocketStatusEvent
     * sends it on each socket state 0 after the first.
     */
    private void sendHello() {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);
        p.pack8(0);
        p.pack8(1);
        p.pack8(3);
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    /**
     * Sends the EmergencyState as its ordinal in one byte; the parser in handleSignaling only
     * compares that byte with the ordinal of EMERGENCY.
     */
    public void sendEmergencyState(int session, EmergencyState state) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);          // seq
        p.pack8(0);          // len
        p.pack8(3);          // sig len
        p.pack8(37);         // sig type
        p.pack8(session);    // session
        p.pack8(state.ordinal());
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    public void sendEmergencyStateAck(int session) {
        Packet p = transport.allocatePacket();
        if (p == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: No more packets");
            listener.onStatus(3);
            return;
        }
        p.pack8(callId);
        p.pack8(0);          // seq
        p.pack8(0);          // len
        p.pack8(2);          // sig len
        p.pack8(38);         // sig type
        p.pack8(session);    // session
        if (signed) {
            signPacket(p);
        }
        sendPacket(p);
    }

    /**
     * Signs a previously signed packet again, so its signature is computed anew over the same
     * contents, then sends it with the same use-then-send pattern as sendOk.
     */
    public void resendPacket(Packet p) {
        if (p == null) {
            DebugLog.debug2(
                    2,
                    "DP[",
                    channelId,
                    "]: packet was null in resendPacket");
            return;
        }
        if (p.signed) {
            signPacket(p);
        }
        p.use();
        sendPacket(p);
    }

    /**
     * Side effects depend on the new state: entering RECORDANDSEND or SEND flushes the blob queue
     * at once; entering IDLE drops any blobs left and, when coming from RECORDANDSEND, SEND or
     * PLAY, ends the voice burst in the sink. Since sendQueuedData calls setState(IDLE) after
     * draining in SEND, this method can re-enter itself once.
     */
    private void setState(int newState) {
        int oldState = state;
        state = newState;
        DebugLog.debug5(
                4,
                "DP[",
                channelId,
                "]: StateChange: ",
                StateNames.stateName(oldState),
                "->",
                StateNames.stateName(newState));
        if (newState == STATE_RECORDANDSEND || newState == STATE_SEND) {
            sendQueuedData();
            return;
        }
        if (newState == STATE_IDLE) {
            // State is already IDLE here, so dropQueuedBlobs frees the blobs instead of sending
            // them.
            dropQueuedBlobs();
            if (oldState == STATE_RECORDANDSEND || oldState == STATE_SEND ||
                    oldState == STATE_PLAY) {
                if (voiceSink != null && callUuid != null) {
                    voiceSink.stopVoiceBurst(callUuid);
                }
            }
        }
    }

    // Plays a concealment blob in place of a missing packet and advances the receive sequence.
    private void fillHole(int seq) {
        // Outside PLAY nothing is played and rxSeq does not move.
        if (state != STATE_PLAY) {
            DebugLog.debug3(
                    2,
                    "DP[",
                    channelId,
                    "]: Incorrect state in fillHole: ",
                    StateNames.stateName(state));
            return;
        }
        AudioBuffers.EncodedBuffer data = voiceBlobs.concealmentBlob(channelId, seq);
        voiceBlobs.playBlob(channelId, data);
        if (voiceSink != null && callUuid != null) {
            // On an encrypted call the sink gets an encrypted copy, the same form onVoicePacket
            // records for real packets; the copy is freed after recording while the plain blob
            // goes to playback.
            if (encrypted) {
                AudioBuffers.EncodedBuffer encryptedBuffer = data.copy();
                crypto.encryptVoiceBlob(channelId, seq, encryptedBuffer);
                voiceSink.recordVoiceBlob(callUuid, seq, encryptedBuffer);
                voiceBlobs.freeBlob(encryptedBuffer);
            } else {
                voiceSink.recordVoiceBlob(callUuid, seq, data);
            }
        }
        // Example: rxSeq 255 becomes 0.
        rxSeq = (rxSeq + 1) % 256;
    }

    /**
     * Reads the 4-byte header again (16-bit call id, sequence, voice length l) and plays the l
     * voice bytes; the packet is freed on every path. A bad length, no free voice buffer, an
     * unreadable body or a bad padding count advance rxSeq, so the slot counts as used; a packet
     * with l of 0 plays nothing.
     */
    private void onVoicePacket(Packet p) {
        listener.onVoiceReceived();
        p.reset();
        p.unpack16();
        int seq = p.unpack8();
        int l = p.unpack8();
        // l counts the voice bytes after the 4 header bytes; a shorter packet is dropped.
        if (p.len < l + 4) {
            DebugLog.debug5(
                    2,
                    "DP[",
                    channelId,
                    "]: dropping invalid frame: ",
                    Integer.toString(p.pktNum),
                    ":",
                    Integer.toString(p.len));
            transport.freePacket(p);
            rxSeq = (rxSeq + 1) % 256;
            return;
        }
        AudioBuffers.EncodedBuffer playBuffer = null;
        if (l > 0) {
            AudioBuffers.EncodedBuffer data = voiceBlobs.createEncodedBuffer();
            if (data == null) {
                DebugLog.debug2(
                        1,
                        "DP[",
                        channelId,
                        "]: out of voice blobs");
                transport.freePacket(p);
                rxSeq = (rxSeq + 1) % 256;
                return;
            }
            if (encrypted) {
                // Encrypted layout: a padding count byte, then l-1 bytes of ciphertext. Example: l
                // 49 leaves 48 ciphertext bytes, and a padding of 11 gives a blob length of 37,
                // matching what sendQueuedData builds.
                try {
                    data.flags = p.unpack8();
                    --l;
                    data.readFrom(p, l);
                    data.length = l - data.flags;
                } catch (IndexOutOfBoundsException e) {
                    DebugLog.debug2(
                            1,
                            "DP[",
                            channelId,
                            "]: voice data packing invalid");
                    DebugLog.exception(e);
                    voiceBlobs.freeBlob(data);
                    transport.freePacket(p);
                    rxSeq = (rxSeq + 1) % 256;
                    return;
                }
                // The padding count must lie in 0..l; a larger one would make data.length
                // negative.
                if (data.flags < 0 || data.flags > l) {
                    DebugLog.debug5(
                            2,
                            "DP[",
                            channelId,
                            "]: invalid voice padding ",
                            Integer.toString(data.flags),
                            " for length ",
                            Integer.toString(l));
                    voiceBlobs.freeBlob(data);
                    transport.freePacket(p);
                    rxSeq = (rxSeq + 1) % 256;
                    return;
                }
                // The copy is taken before decryption so the sink records the ciphertext as
                // received.
                AudioBuffers.EncodedBuffer encryptedBuffer = null;
                if (voiceSink != null && callUuid != null) {
                    encryptedBuffer = data.copy();
                }
                try {
                    crypto.decryptVoiceBlob(channelId, seq, data);
                } catch (CoreException ce) {
                    DebugLog.exception(ce);
                    voiceBlobs.freeBlob(data);
                    if (encryptedBuffer != null) {
                        voiceBlobs.freeBlob(encryptedBuffer);
                    }
                    transport.freePacket(p);
                    listener.onStatus(2);
                    return;
                }
                // After decryption each padding byte past data.length must be zero, or the blob is
                // dropped.
                for (int i = 0; i < data.flags; ++i) {
                    if (data.data[data.length + i] != 0) {
                        DebugLog.debug5(
                                2,
                                "DP[",
                                channelId,
                                "]: pad failure @ ",
                                Integer.toString(i),
                                "=",
                                Integer.toString(data.data[data.length + i]));
                        voiceBlobs.freeBlob(data);
                        if (encryptedBuffer != null) {
                            voiceBlobs.freeBlob(encryptedBuffer);
                        }
                        transport.freePacket(p);
                        return;
                    }
                }
                // The frame count is kept in status, and the recorded ciphertext copy gets the
                // same value.
                data.status = voiceBlobs.getBlobFrameCount(data, true);
                if (voiceSink != null && callUuid != null) {
                    encryptedBuffer.status = data.status;
                    voiceSink.recordVoiceBlob(callUuid, seq, encryptedBuffer);
                    voiceBlobs.freeBlob(encryptedBuffer);
                }
            } else {
                try {
                    data.readFrom(p, l);
                    data.status = voiceBlobs.getBlobFrameCount(data, true);
                } catch (IndexOutOfBoundsException e) {
                    DebugLog.debug2(
                            1,
                            "DP[",
                            channelId,
                            "]: voice data packing invalid");
                    DebugLog.exception(e);
                    voiceBlobs.freeBlob(data);
                    transport.freePacket(p);
                    rxSeq = (rxSeq + 1) % 256;
                    return;
                }
                if (voiceSink != null && callUuid != null) {
                    voiceSink.recordVoiceBlob(callUuid, seq, data);
                }
            }
            playBuffer = data;
        }
        if (playBuffer != null) {
            voiceBlobs.playBlob(channelId, playBuffer);
            rxSeq = (rxSeq + 1) % 256;
        }
        transport.freePacket(p);
    }

    /**
     * Skips the header and the l voice bytes, then walks the signaling elements that follow; each
     * is a length byte, a type byte and length-1 payload bytes. A bad length for a known type
     * stops parsing the rest of the packet, unknown types are skipped by their length, and a read
     * past the end is caught and logged. PacketEvent calls this for every packet from the current
     * socket, whatever the state.
     */
    private void handleSignaling(Packet pkt) {
        try {
            pkt.reset();
            pkt.unpack16();
            pkt.unpack8();
            int l = pkt.unpack8();
            if (pkt.len < l + 4) {
                return;
            }
            // Moves past the voice bytes so the position is at the first element.
            pkt.unpackData(l);
            // With signing on, the signature is checked over the elements first; a packet with no
            // elements is not checked, and a failed check discards all its signaling.
            if (signed && pkt.room() && !verifySignature(pkt)) {
                DebugLog.debug2(
                        2,
                        "DP[",
                        channelId,
                        "]: Signature Failed");
                return;
            }
            // Each pass reads one element; the loop ends when no bytes remain.
            while (pkt.room()) {
                l = pkt.unpack8();
                int sd = pkt.unpack8();
                String name = "Unknown";
                if (sd > 0 && sd < SIGNAME_TABLE.length) {
                    name = SIGNAME_TABLE[sd];
                }
                DebugLog.debug7(
                        4,
                        "DP[",
                        channelId,
                        "]: RX SIG ",
                        name,
                        "(",
                        Integer.toString(sd),
                        ") len=",
                        Integer.toString(l));
                // From here l is the payload length after the type byte.
                --l;
                switch (sd) {
                    case 2:
                        if (l == 1) {
                            int fl = pkt.unpack8();
                            listener.onFloorDeny(fl);
                            break;
                        }
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: invalid floor deny length: ",
                                Integer.toString(l));
                        return;
                    case 17:
                        if (l == 1) {
                            int fl = pkt.unpack8();
                            listener.onFloorIdle(fl);
                            break;
                        }
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: invalid floor idle length: ",
                                Integer.toString(l));
                        return;
                    case 7:
                        if (l == 1) {
                            int len = pkt.unpack8();
                            listener.onAck(len);
                            break;
                        }
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: invalid Ack: ",
                                Integer.toString(l));
                        return;
                    case 37: {
                        DebugLog.debug2(2, "DP[", channelId, "]: Got SoD EmergencyState");
                        // Payload: session, then an optional state byte, then an optional 16-bit
                        // sequence, a count byte and that many bytes; for the short forms seq
                        // stays 0 and data null.
                        int session = pkt.unpack8();
                        EmergencyState state = EmergencyState.NO_EMERGENCY;
                        // a short packet may carry only the session id
                        if (l > 1 && pkt.unpack8() == EmergencyState.EMERGENCY.ordinal()) {
                            state = EmergencyState.EMERGENCY;
                        }
                        // a longer packet also carries a sequence and a data list
                        int seq = 0;
                        int[] data = null;
                        if (l > 2) {
                            seq = pkt.unpack16();
                            data = new int[pkt.unpack8()];
                            for (int i = 0; i < data.length; ++i) {
                                data[i] = pkt.unpack8();
                            }
                        }
                        listener.onEmergencyState(session, state, seq, data);
                        break;
                    }
                    case 38: {
                        DebugLog.debug2(2, "DP[", channelId, "]: Got SoD EmergencyStateAck");
                        if (l != 1) {
                            DebugLog.debug3(
                                    2,
                                    "DP[",
                                    channelId,
                                    "]: invalid emergency state ack: ",
                                    Integer.toString(l));
                            return;
                        }
                        int ack = pkt.unpack8();
                        listener.onEmergencyStateAck(ack);
                        break;
                    }
                    case 1: {
                        DebugLog.debug2(8, "DP[", channelId, "]: Got SoD Notify");
                        // Payload: session, a skipped byte, then 1 to 128 bytes of packed nibbles,
                        // hence l in 3..130.
                        if (l < 3 || l > 130) {
                            DebugLog.debug3(
                                    2,
                                    "DP[",
                                    channelId,
                                    "]: invalid notify length: ",
                                    Integer.toString(l));
                            return;
                        }
                        l -= 2;
                        int ch = pkt.unpack8();
                        pkt.unpack8();
                        // Each byte yields two values, low nibble first: 0xA3 gives 3 then 10, so
                        // n bytes give 2n entries.
                        int[] data2 = new int[l * 2];
                        int val = 0;
                        for (int i = 0; i < data2.length; ++i) {
                            if (i % 2 == 0) {
                                val = pkt.unpack8();
                            }
                            data2[i] = val >> i % 2 * 4 & 0xf;
                        }
                        // Passes -1 as the sequence, since this form carries none.
                        listener.onNotify(ch, -1, data2);
                        break;
                    }
                    case 31: {
                        DebugLog.debug2(8, "DP[", channelId, "]: Got SoD NotifyV11");
                        // Like Notify with a 16-bit sequence after the skipped byte, hence the
                        // limits 5..132 and l -= 4.
                        if (l < 5 || l > 132) {
                            DebugLog.debug3(
                                    2,
                                    "DP[",
                                    channelId,
                                    "]: invalid notify length: ",
                                    Integer.toString(l));
                            return;
                        }
                        l -= 4;
                        int ch = pkt.unpack8();
                        pkt.unpack8();
                        int nseq = pkt.unpack16();
                        int[] data2 = new int[l * 2];
                        int val = 0;
                        for (int i = 0; i < data2.length; ++i) {
                            if (i % 2 == 0) {
                                val = pkt.unpack8();
                            }
                            data2[i] = val >> i % 2 * 4 & 0xf;
                        }
                        listener.onNotify(ch, nseq, data2);
                        break;
                    }
                    case 4:
                        DebugLog.debug2(2, "DP[", channelId, "]: Got SoD Floor Taken");
                        // Payload: two bytes, a 16-bit value and, for length 5, a flag byte,
                        // passed to onFloorTaken in the order read.
                        if (l == 4 || l == 5) {
                            int fl = pkt.unpack8();
                            int fp = pkt.unpack8();
                            int oid = pkt.unpack16();
                            boolean q = false;
                            if (l == 5 && pkt.room()) {
                                q = pkt.unpack8() != 0;
                            }
                            listener.onFloorTaken(fl, fp, oid, q);
                            break;
                        }
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: invalid floor taken length: ",
                                Integer.toString(l));
                        return;
                    case 14:
                        if (l == 3) {
                            int fl = pkt.unpack8();
                            int oid = pkt.unpack16();
                            listener.onFloorGrant(fl, oid);
                            break;
                        }
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: invalid floor grant length: ",
                                Integer.toString(l));
                        return;
                    case 9: {
                        DebugLog.debug2(
                                8,
                                "DP[",
                                channelId,
                                "]: Got SoD Floor Taken Name: "
                                        + Helpers.toHexString(pkt.data, 0, pkt.len));
                        // Seven fixed bytes (byte, 16-bit value, byte, 16-bit port, flag byte)
                        // followed by a name of l-7 bytes, from 1 up to
                        // Helpers.getUsernameBytesMax().
                        if (l < 8 || l > Helpers.getUsernameBytesMax() + 7) {
                            DebugLog.debug3(
                                    2,
                                    "DP[",
                                    channelId,
                                    "]: invalid floor taken named length: ",
                                    Integer.toString(l));
                            return;
                        }
                        int fl = pkt.unpack8();
                        int oid = pkt.unpack16();
                        int fp = pkt.unpack8();
                        int port = pkt.unpack16();
                        boolean q = pkt.unpack8() != 0;
                        String user = pkt.unpackFixedString(l - 7);
                        listener.onFloorTakenName(fl, oid, fp, user, port, q);
                        break;
                    }
                    case 20:
                        if (l == 1) {
                            int fl = pkt.unpack8();
                            listener.onFloorRevoke(fl);
                            break;
                        }
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: invalid floor revoke length: ",
                                Integer.toString(l));
                        return;
                    case 22:
                        if (l == 2) {
                            int ch = pkt.unpack8();
                            int to = pkt.unpack8();
                            listener.onCancel(ch, to);
                            break;
                        }
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: invalid cancel: ",
                                Integer.toString(l));
                        return;
                    case 10:
                        // HelloAck and HmacSignature payloads are skipped; verifySignature has
                        // already dealt with the signature.
                        pkt.loc += l;
                        break;
                    case 11:
                        pkt.loc += l;
                        break;
                    case 23:
                        if (l == 1) {
                            int ch = pkt.unpack8();
                            listener.onCancelAck(ch);
                            break;
                        }
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: invalid cancel ack: ",
                                Integer.toString(l));
                        return;
                    case 24: {
                        if (l != 2) {
                            DebugLog.debug3(
                                    2,
                                    "DP[",
                                    channelId,
                                    "]: invalid bye: ",
                                    Integer.toString(l));
                            return;
                        }
                        int ch = pkt.unpack8();
                        int to = pkt.unpack8();
                        DebugLog.debug3(
                                8,
                                "DP[",
                                channelId,
                                "]: reason=",
                                Integer.toString(to));
                        // Cause byte: bit 0 is the sender flag and the rest is the cause. Example:
                        // 5 gives true and cause 2.
                        listener.onBye(ch, (to & 0x1) == 1, to >> 1);
                        break;
                    }
                    case 25: {
                        if (l != 1) {
                            DebugLog.debug3(
                                    2,
                                    "DP[",
                                    channelId,
                                    "]: invalid bye ack: ",
                                    Integer.toString(l));
                            return;
                        }
                        int ch = pkt.unpack8();
                        listener.onByeAck(ch);
                        break;
                    }
                    case 26: {
                        if (l != 1) {
                            DebugLog.debug3(
                                    2,
                                    "DP[",
                                    channelId,
                                    "]: invalid OK: ",
                                    Integer.toString(l));
                            return;
                        }
                        int ch = pkt.unpack8();
                        listener.onOk(ch);
                        break;
                    }
                    case 28:
                        if (l == 1) {
                            int ch = pkt.unpack8();
                            listener.onRinging(ch);
                            break;
                        }
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: invalid ringing: ",
                                Integer.toString(l));
                        return;
                    case 29:
                        if (l == 1) {
                            int ch = pkt.unpack8();
                            listener.onRingingAck(ch);
                            break;
                        }
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: invalid ringing ack: ",
                                Integer.toString(l));
                        return;
                    case 30: {
                        // Payload: sequence byte, session byte, then 17 data bytes, or 32 padded
                        // bytes when encrypted: 2 + 17 = 19 and 2 + 32 = 34.
                        if (encrypted && l != 34 || !encrypted && l != 19) {
                            DebugLog.debug3(
                                    2,
                                    "DP[",
                                    channelId,
                                    "]: invalid location: ",
                                    Integer.toString(l));
                            return;
                        }
                        int ch = pkt.unpack8();
                        int to = pkt.unpack8();
                        int lloc = pkt.loc;
                        // Decrypts the 32 bytes in place, using the element's own sequence byte
                        // and its type.
                        if (encrypted
                                && !crypto.decryptCallData(channelId, ch, sd, pkt.data, lloc, 32)) {
                            DebugLog.debug2(
                                    1,
                                    "DP[",
                                    channelId,
                                    "]: Decrypt Failure in Location IE");
                            listener.onStatus(2);
                            return;
                        }
                        if (encrypted) {
                            // Bytes 17..31 are the padding written by the sender and must decrypt
                            // to zero.
                            for (int i = 17; i < 32; ++i) {
                                if (pkt.data[lloc + i] != 0) {
                                    DebugLog.debug5(
                                            2,
                                            "DP[",
                                            channelId,
                                            "]: Pad Failure in Location IE @ ",
                                            Integer.toString(i),
                                            " = ",
                                            Byte.toString(pkt.data[lloc + i]));
                                    return;
                                }
                            }
                        }
                        LocationInfo info = new LocationInfo();
                        info.valid = pkt.unpack8();
                        info.latitude = pkt.unpack32();
                        info.longitude = pkt.unpack32();
                        info.altitude = pkt.unpack16();
                        info.heading = pkt.unpack16();
                        info.speed = pkt.unpack16();
                        info.accuracy = pkt.unpack16();
                        if (encrypted) {
                            // Skips the padding so the loop continues at the next element.
                            pkt.unpackData(15);
                        }
                        listener.onLocation(to, info);
                        break;
                    }
                    default:
                        DebugLog.debug5(
                                2,
                                "DP[",
                                channelId,
                                "]: Unknown SoD: ",
                                Integer.toString(sd),
                                ":",
                                Integer.toString(l));
                        // Skips the unknown payload so the next element is read from the right
                        // place.
                        if (l > 0) {
                            pkt.loc += l;
                        }
                        break;
                }
            }
        } catch (IndexOutOfBoundsException e) {
            DebugLog.debug2(1, "DP[", channelId, "]: SoD unpacking exception");
            DebugLog.exception(e);
        }
    }

    /**
     * Sends each queued blob in its own packet with txSeq as the sequence, adding at most one
     * queued signaling slot and, with nonces enabled, the quality element. A packet is signed only
     * when one of those was added, so bare voice packets go out unsigned. When the queue empties
     * in SEND, the channel goes IDLE and listener.onPacketStopped is called.
     */
    private void sendQueuedData() {
        for (AudioBuffers.EncodedBuffer blob = dequeueBlob();
             blob != null;
             blob = dequeueBlob()) {
            Packet p = transport.allocatePacket();
            if (p == null) {
                DebugLog.debug2(
                        1,
                        "DP[",
                        channelId,
                        "]: No more packets");
                // Out of packets: the blob goes back to the head so order is kept, and sending
                // resumes on the next flush (setState to a sending state, a flow-disabled or
                // underflow event, or dropQueuedBlobs).
                blobQueue.insertElementAt(blob, 0);
                return;
            }
            p.pack8(callId);
            p.pack8(txSeq);          // seq
            boolean sent = false;
            if (encrypted) {
                // Pads the blob with zeros to a multiple of 16 bytes. Example: length 37 gives 37
                // % 16 = 5 and 11 padding bytes; length 32 gives 16, which becomes 0. blob.data
                // must have room for the padding.
                blob.flags = 16 - blob.length % 16;
                if (blob.flags == 16) {
                    blob.flags = 0;
                }
                for (int pad = 0; pad < blob.flags; ++pad) {
                    blob.data[blob.length + pad] = 0;
                }
                try {
                    crypto.encryptVoiceBlob(channelId, txSeq, blob);
                } catch (CoreException ce) {
                    DebugLog.exception(ce);
                    voiceBlobs.freeBlob(blob);
                    transport.freePacket(p);
                    listener.onStatus(2);
                    return;
                }
                // The sink gets the blob after encryption, that is the ciphertext.
                if (voiceSink != null && callUuid != null) {
                    voiceSink.recordVoiceBlob(callUuid, txSeq, blob);
                }
                // The length byte also counts the padding count byte: 37 + 11 + 1 = 49.
                p.pack8(blob.length + blob.flags + 1);
                p.pack8(blob.flags);
                p.packData(blob.data, 0, blob.length + blob.flags);
            } else {
                if (voiceSink != null && callUuid != null) {
                    voiceSink.recordVoiceBlob(callUuid, txSeq, blob);
                }
                p.pack8(blob.length);
                p.packData(blob.data, 0, blob.length);
            }
            voiceBlobs.freeBlob(blob);
            // At most one queued signaling slot per voice packet, oldest first; its bytes are
            // copied in and the slot goes back to the pool.
            SigPacket sig = dequeueSigPacket();
            if (sig != null) {
                p.packData(sig.data, 0, sig.length);
                releaseSigPacket(sig);
                sent = true;
            }
            if (nonceEnabled) {
                p.pack8(2);  // IE len
                p.pack8(41); // IE type
                p.pack8(128 + (voiceBlobs.getQualityFrames() & 0x1f));
                sent = true;
            }
            if (signed && sent) {
                signPacket(p);
            }
            DebugLog.debug7(
                    4,
                    "DP[",
                    channelId,
                    "]: TX ",
                    Integer.toString(p.pktNum),
                    " DATA: ",
                    Integer.toString(txSeq),
                    ": ",
                    Integer.toString(p.len));
            // txSeq advances even when the send below fails; a failed packet is not retried, only
            // the socket is reconnected.
            txSeq = (txSeq + 1) % 256;
            if (socket == null || !socket.sendPacket(p)) {
                connectSocket();
            }
            transport.freePacket(p);
            listener.onPacketSent();
        }
        // Reached after the queue is empty or after a send failure; SEND means recording is over,
        // so the burst ends here.
        if (state == STATE_SEND) {
            DebugLog.debug2(
                    8,
                    "DP[",
                    channelId,
                    "]: done sending data");
            setState(STATE_IDLE);
            listener.onPacketStopped();
        }
    }

    /**
     * Takes the first free slot under the pool's lock, or returns null when all 16 are in use.
     */
    private SigPacket takeSigPacket() {
        SigPacket result = null;
        synchronized (sigPool) {
            if (!sigPool.isEmpty()) {
                result = sigPool.firstElement();
                sigPool.removeElement(result);
            } else {
                DebugLog.debug2(
                        2,
                        "DP[",
                        channelId,
                        "]: Fail allocateSigPacket: SigPacket pool drained");
            }
        }
        return result;
    }

    /**
     * Returns a slot to the pool and throws RuntimeException if it is already there.
     */
    private void releaseSigPacket(SigPacket p) throws RuntimeException {
        synchronized (sigPool) {
            if (sigPool.contains(p)) {
                throw new RuntimeException("Double Free SigPacket");
            }
            sigPool.addElement(p);
        }
    }

    /**
     * Appends to the end, so slots are sent in the order queued.
     */
    private void queueSigPacket(SigPacket p) {
        synchronized (sigQueue) {
            sigQueue.addElement(p);
        }
    }

    /**
     * Removes and returns the oldest queued slot, or null when none is waiting.
     */
    private SigPacket dequeueSigPacket() {
        SigPacket result = null;
        synchronized (sigQueue) {
            if (!sigQueue.isEmpty()) {
                result = sigQueue.firstElement();
                sigQueue.removeElement(result);
            }
        }
        return result;
    }

    private void queueBlob(AudioBuffers.EncodedBuffer blob) {
        synchronized (blobQueue) {
            blobQueue.addElement(blob);
        }
    }

    /**
     * Removes and returns the oldest blob, or null when the queue is empty.
     */
    private AudioBuffers.EncodedBuffer dequeueBlob() {
        AudioBuffers.EncodedBuffer result = null;
        synchronized (blobQueue) {
            if (!blobQueue.isEmpty()) {
                result = blobQueue.firstElement();
                blobQueue.removeElement(result);
            }
        }
        return result;
    }

    /**
     * When the packet was signed before, its last 30 bytes are cut first; 30 matches the signature
     * element verifySignature parses: length and type bytes, a 4-byte nonce and a 24-byte HMAC.
     */
    private void signPacket(Packet pkt) {
        if (pkt.signed) {
            pkt.len -= 30;
        }
        crypto.signSodPacketHmac(channelId, pkt);
        pkt.signed = true;
    }

    /**
     * Walks the elements from the current position without consuming them, since loc is restored
     * before returning. A type 11 element holds a 32-bit nonce and a 24-byte HMAC, and its offset
     * (its length byte) goes to the cipher with them; other types are skipped. The result comes
     * from the last type 11 element, and is false when there is none or a read runs past the end.
     */
    private boolean verifySignature(Packet pkt) {
        int start = pkt.loc;
        boolean result = false;
        try {
            while (pkt.room()) {
                int l = pkt.unpack8();
                int m = pkt.unpack8();
                int hmacStart = pkt.loc - 2;
                switch (m) {
                    case 11:
                        int nonce = pkt.unpack32();
                        byte[] hmac = pkt.unpackData(24);
                        result = crypto.verifySodHmacSignature(channelId, pkt, hmacStart, nonce, hmac);
                        break;
                    default:
                        // l-1 because the type byte has already been read.
                        pkt.loc += l - 1;
                        break;
                }
            }
        } catch (IndexOutOfBoundsException ibe) {
            DebugLog.exception(ibe);
        }
        pkt.loc = start;
        if (!result) {
            DebugLog.debug2(2, "DP[", channelId, "]: Signature failed");
        }
        return result;
    }

    /**
     * Compares the type byte of each queued slot with sig.
     */
    private boolean hasPendingSig(int sig) {
        for (SigPacket p : sigQueue) {
            if (p.data[1] == sig) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks up the byte at offset 4 in SIGNAME_TABLE and logs it with the packet length and the
     * byte at offset 5 under the label seq.
     */
    private void logTxSig(Packet p) {
        String name = "Unknown";
        if (p.data[4] > 0 && p.data[4] < 48) {
            name = SIGNAME_TABLE[p.data[4]];
        }
        DebugLog.debug9(
                4,
                "DP[",
                channelId,
                "]: TX SIG ",
                name,
                "(",
                p.data[4],
                ") len=",
                p.len,
                ", seq=",
                p.data[5]);
    }

    /**
     * Discards the current socket first, then needs a descriptor with keyBytes; returns false if
     * there is none, if no socket can be created, or if connect fails, in which case that socket
     * is closed and freed. Every new socket gets the shared SocketListener.
     */
    private boolean connectSocket() {
        if (socket != null) {
            DebugLog.debug2(
                    1,
                    "DP[",
                    channelId,
                    "]: Old socket still around. Cleaning up");
            socket.close();
            transport.freeUdpSocket(socket);
        }
        if (descriptor == null || descriptor.keyBytes == null) {
            DebugLog.debug2(1, "DP[", channelId, "]: desc==null in trySocketConnect");
            return false;
        }
        socket = transport.createUdpSocket();
        if (socket == null) {
            return false;
        }
        socket.registerListener(socketListener);
        // Only values in 1..255 are applied, so 0 keeps the socket's default.
        if (tosValue > 0 && tosValue < 256) {
            socket.setTos(tosValue);
        }
        DebugLog.debug7(
                8,
                "DP[",
                channelId,
                "]: Connect data socket to addr=",
                Helpers.toHexString(descriptor.keyBytes),
                ", port=",
                Integer.toString(descriptor.index),
                ", callid=",
                Integer.toString(callId));
        if (!socket.connect(
                descriptor.version, descriptor.keyBytes, descriptor.index, 5)) {
            socket.close();
            transport.freeUdpSocket(socket);
            socket = null;
            return false;
        }
        return true;
    }

    /**
     * Each sender ends here: the packet is logged, sent, and freed whether or not sending worked;
     * a missing socket or a failed send triggers a reconnect, but the packet is not sent again.
     */
    private void sendPacket(Packet pkt) {
        logTxSig(pkt);
        if (socket == null || !socket.sendPacket(pkt)) {
            connectSocket();
        }
        transport.freePacket(pkt);
    }

    /**
     * Callbacks to the owner. onStatus receives 3 when no packet could be allocated, 2 after a
     * cipher failure, 1 on a player underflow outside sending, and 0 when the socket reports state
     * 0. onPlaybackDropped gets the number of blobs or slots lost, or 255 after a large sequence
     * gap.
     */
    public interface DataPlaneListener {
        void onPacketStopped();

        void onStatus(int status);

        void onEmergencyState(int session, EmergencyState state, int seq, int[] data);

        void onLocation(int session, LocationInfo location);

        void onBye(int session, boolean isSender, int cause);

        void onCancel(int session, int cause);

        void onFloorTakenName(int priority, int id, int grantType, String username, int port, boolean relay);

        void onFloorTaken(int priority, int id, int grantType, boolean released);

        void onNotify(int session, int seq, int[] data);

        void onPacketReceived();

        void onRinging(int session);

        void onFloorGrant(int id, int duration);

        void onVoiceReceived();

        void onRingingAck(int session);

        void onPacketSent();

        void onOk(int session);

        void onAck(int session);

        void onCancelAck(int session);

        void onByeAck(int session);

        void onFloorDeny(int id);

        void onFloorIdle(int id);

        void onFloorRevoke(int id);

        void onEmergencyStateAck(int session);

        void onPlaybackDropped(int drops);

    }

    /**
     * Maps the STATE_ values to log names; the default label sits between the cases but matches
     * only values not listed.
     */
    public static final class StateNames {
        public static String stateName(int state) {
            switch (state) {
                case 3:
                    return "RECORDANDSEND";
                default:
                    return "UNKNOWN";
                case 4:
                    return "SEND";
                case 1:
                    return "RECORD";
                case 2:
                    return "WAITTOSEND";
                case 5:
                    return "PLAY";
                case 0:
                    return "IDLE";
            }
        }
    }

    /**
     * Error from the recorder callbacks, run on the handler: code 0 is only logged, code 2 ends
     * recording by going IDLE and calling onPacketStopped, code 1 flushes the queue while sending
     * and otherwise reports onStatus(1); any other code does nothing.
     */
    private final class PlayerEvent extends EventQueue.Event {
        private int code;
        private String message;

        PlayerEvent(int code, String message) {
            this.code = code;
            this.message = message;
        }

        @Override
        public void execute() {
            if (code == 0) {
                DebugLog.debug3(
                        1,
                        "DP[",
                        channelId,
                        "]: Player stopped error: ",
                        message);
            } else if (code == 2) {
                DebugLog.debug5(
                        1,
                        "DP[",
                        channelId,
                        "]: Recorder stopped error: ",
                        StateNames.stateName(state),
                        ": ",
                        message);
                setState(STATE_IDLE);
                DataPlane.this.listener.onPacketStopped();
            } else if (code == 1) {
                DebugLog.debug2(2, "DP[", channelId, "]: Player Underflow");
                if (state == STATE_RECORDANDSEND || state == STATE_SEND) {
                    sendQueuedData();
                } else {
                    DataPlane.this.listener.onStatus(1);
                }
            }
        }
    }

    /**
     * Recording has finished: RECORDANDSEND moves to SEND, whose setState flushes and then goes
     * IDLE once the queue is empty; RECORD moves to WAITTOSEND to wait for startSending.
     */
    private final class RecordCompleteEvent extends EventQueue.Event {

        @Override
        public void execute() {
            DebugLog.debug3(
                    8,
                    "DP[",
                    channelId,
                    "]: recordComplete in state ",
                    StateNames.stateName(state));
            if (state == STATE_RECORDANDSEND) {
                setState(STATE_SEND);
            } else if (state == STATE_RECORD) {
                setState(STATE_WAITTOSEND);
            } else {
                DebugLog.debug4(
                        2,
                        "DP[",
                        channelId,
                        "]: Bad state(",
                        StateNames.stateName(state),
                        ") in recordComplete");
            }
        }
    }

    /**
     * Posted on voiceBlobBurstComplete; flushes the queue while sending and otherwise only logs.
     */
    private final class FlowDisabledEvent extends EventQueue.Event {

        @Override
        public void execute() {
            if (state == STATE_RECORDANDSEND || state == STATE_SEND) {
                sendQueuedData();
            } else {
                DebugLog.debug2(8, "DP[", channelId, "]: flow disabled");
            }
        }
    }

    /**
     * Encodes raw PCM into a blob and queues it while recording; queueing does not send, so
     * sending waits for the next flush. A null result from encodePcmData is skipped.
     */
    private final class RecordedDataEvent extends EventQueue.Event {
        private short[] samples;

        RecordedDataEvent(short[] s) {
            samples = s;
        }

        @Override
        public void execute() {
            if (state == STATE_RECORD || state == STATE_RECORDANDSEND) {
                AudioBuffers.EncodedBuffer buffer = voiceBlobs.encodePcmData(samples);
                if (buffer != null) {
                    queueBlob(buffer);
                }
            } else {
                DebugLog.debug4(
                        2,
                        "DP[",
                        channelId,
                        "]: Wrong state(",
                        StateNames.stateName(state),
                        ") in recordedVoiceData");
            }
        }
    }

    /**
     * Queues a blob already encoded by the recorder while recording; in any other state the blob
     * is freed at once.
     */
    private final class RecordedBlobEvent extends EventQueue.Event {
        private AudioBuffers.EncodedBuffer blob;

        RecordedBlobEvent(AudioBuffers.EncodedBuffer b) {
            blob = b;
        }

        @Override
        public void execute() {
            if (state == STATE_RECORD || state == STATE_RECORDANDSEND) {
                queueBlob(blob);
            } else {
                DebugLog.debug4(
                        2,
                        "DP[",
                        channelId,
                        "]: Wrong state(",
                        StateNames.stateName(state),
                        ") in recordedVoiceBlob");
                voiceBlobs.freeBlob(blob);
            }
        }
    }

    /**
     * Compares the socket captured when the event was posted with the current one, so errors from
     * a socket that has since been replaced are ignored; for the current socket a running channel
     * reconnects.
     */
    private final class SocketErrorEvent extends EventQueue.Event {
        private ConnectionManager.UdpSocket socket;
        private int code;
        private String message;

        SocketErrorEvent(ConnectionManager.UdpSocket s, int c, String m) {
            socket = s;
            code = c;
            message = m;
        }

        @Override
        public void execute() {
            if (socket != DataPlane.this.socket) {
                DebugLog.debug2(
                        8,
                        "DP[",
                        channelId,
                        "]: UDP Socket mismatch. Drop error event.");
                return;
            }
            DebugLog.debug4(
                    1,
                    "DP[",
                    channelId,
                    "]: Socket error: ",
                    Integer.toString(code) + ": ",
                    message);
            if (running) {
                connectSocket();
            }
        }
    }

    /**
     * Handles one received packet on the handler: checks the socket, running flag, length and call
     * id, processes signaling, and in PLAY passes the voice part through the sequence logic below.
     * Every packet that is not played or held is freed.
     */
    private final class PacketEvent extends EventQueue.Event {
        private ConnectionManager.UdpSocket socket;
        private Packet packet;

        PacketEvent(ConnectionManager.UdpSocket s, Packet p) {
            socket = s;
            packet = p;
        }

        @Override
        public void execute() {
            if (socket != DataPlane.this.socket) {
                DebugLog.debug2(
                        8,
                        "DP[",
                        channelId,
                        "]: UDP Socket mismatch. Drop packet event.");
                transport.freePacket(packet);
                return;
            }
            if (!running) {
                DebugLog.debug2(2, "DP[", channelId, "]: not running in packet event");
                transport.freePacket(packet);
                return;
            }
            // At least the 4-byte header must be present.
            if (packet.len < 4) {
                DebugLog.debug3(
                        2,
                        "DP[",
                        channelId,
                        "]: invalid length packet ",
                        Integer.toString(packet.len));
                transport.freePacket(packet);
                return;
            }
            // Reads the 16-bit id at the start; it must equal the callId set by start.
            int cid = packet.unpack16();
            if (cid != callId) {
                DebugLog.debug5(
                        2,
                        "DP[",
                        channelId,
                        "]: Dropping packet with invalid callid: ",
                        Integer.toString(cid),
                        " != ",
                        Integer.toString(callId));
                transport.freePacket(packet);
                return;
            }
            // Signaling is processed in every state; only the voice part depends on PLAY.
            handleSignaling(packet);
            if (state != STATE_PLAY) {
                DebugLog.debug3(2, "DP[", channelId, "]: Dropping audio packet in state ",
                        StateNames.stateName(state));
                transport.freePacket(packet);
                return;
            }
            packet.reset();
            packet.unpack16();
            int seq = packet.unpack8();
            int l = packet.unpack8();
            // empty data packet, nothing to play
            if (seq == 0 && l == 0) {
                transport.freePacket(packet);
                return;
            }
            // Counted only for packets that carry voice or a nonzero sequence.
            listener.onPacketReceived();
            DebugLog.debug7(
                    4,
                    "DP[",
                    channelId,
                    "]: RX ",
                    Integer.toString(packet.pktNum),
                    " DATA: ",
                    Integer.toString(seq),
                    ": ",
                    Integer.toString(packet.len));
            // The first voice packet after start sets the expected sequence.
            if (!rxStarted) {
                rxStarted = true;
                rxSeq = seq;
            }
            if (rxSeq != seq) {
                // Late packet, including across the wrap: seq is below rxSeq by less than 64, or
                // rxSeq has wrapped. Example: rxSeq 10, seq 250 gives 255 - 250 + 10 = 15 < 64, so
                // the packet is dropped.
                if (seq < rxSeq && rxSeq - seq < 64 || rxSeq < 64 && 255 - seq + rxSeq < 64) {
                    DebugLog.debug2(2, "DP[", channelId, "]: Dropping late packet");
                    transport.freePacket(packet);
                } else if (seq > rxSeq && seq - rxSeq < 64 || seq < 64 && 255 - rxSeq + seq < 64) {
                    // With a packet already held, the gap is closed now: slots before the held one
                    // get concealment, the held one plays at its turn, then this packet. Example:
                    // rxSeq 100, held 103, new 104: slots 100, 101 and 102 are filled (3 drops),
                    // 103 plays and rxSeq reaches 104.
                    if (pendingPacket != null) {
                        pendingPacket.reset();
                        pendingPacket.unpack16();
                        int pseq = pendingPacket.unpack8();
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: Filling hole and playing queued packet, seq=",
                                Integer.toString(pseq));
                        int drops = 0;
                        while (rxSeq != seq) {
                            if (pendingPacket != null && rxSeq == pseq) {
                                DebugLog.debug3(
                                        2,
                                        "DP[",
                                        channelId,
                                        "]: Play queued packet, seq=",
                                        Integer.toString(pseq));
                                onVoicePacket(pendingPacket);
                                pendingPacket = null;
                            } else {
                                fillHole(rxSeq);
                                ++drops;
                            }
                        }
                        listener.onPlaybackDropped(drops);
                        onVoicePacket(packet);
                        // The held packet plays right after this one when its sequence is the next
                        // one.
                        if (pendingPacket != null && rxSeq == pseq) {
                            onVoicePacket(pendingPacket);
                            pendingPacket = null;
                        }
                    } else {
                        DebugLog.debug6(
                                2,
                                "DP[",
                                channelId,
                                "]: Seq gap ",
                                Integer.toString(rxSeq),
                                " != ",
                                Integer.toString(seq),
                                ". Queueing for later");
                        // First gap: this packet is held and the channel waits for the missing
                        // ones.
                        pendingPacket = packet;
                    }
                } else {
                    // Gap of 64 or more either way: reports 255 drops, resynchronises to seq,
                    // plays the packet and discards any held one.
                    DebugLog.debug2(
                            2,
                            "DP[",
                            channelId,
                            "]: Large sequence gap. Fixing...");
                    listener.onPlaybackDropped(255);
                    rxSeq = seq;
                    onVoicePacket(packet);
                    if (pendingPacket != null) {
                        pendingPacket.reset();
                        int ds = pendingPacket.unpack8();
                        DebugLog.debug3(
                                2,
                                "DP[",
                                channelId,
                                "]: drop queued packet: ",
                                Integer.toString(ds));
                        transport.freePacket(pendingPacket);
                        pendingPacket = null;
                    }
                }
            } else {
                // In sequence: play it, then play the held packet if it is now the next one.
                onVoicePacket(packet);
                if (pendingPacket != null) {
                    pendingPacket.reset();
                    pendingPacket.unpack16();
                    if (pendingPacket.unpack8() == rxSeq) {
                        onVoicePacket(pendingPacket);
                        pendingPacket = null;
                    }
                }
            }
        }
    }

    /**
     * Reacts to socket state reports from the current socket; reports from a replaced socket are
     * dropped.
     */
    private final class SocketStatusEvent extends EventQueue.Event {
        private ConnectionManager.UdpSocket socket;
        private int status;

        SocketStatusEvent(ConnectionManager.UdpSocket s, int st) {
            socket = s;
            status = st;
        }

        @Override
        public void execute() {
            if (socket != DataPlane.this.socket) {
                DebugLog.debug2(
                        8,
                        "DP[",
                        channelId,
                        "]: UDP Socket mismatch. Drop status event.");
                return;
            }
            // Only state 0 while running matters; each such report except the first after start
            // sends a Hello before onStatus(0).
            if (running && status == 0) {
                if (skipFirstStatus) {
                    skipFirstStatus = false;
                } else {
                    sendHello();
                }
                DataPlane.this.listener.onStatus(0);
            }
        }
    }

    /**
     * Turns each recorder callback into an event on the handler, so the state checks and queue
     * changes happen when the event runs rather than inside the callback.
     */
    private final class RecorderListener
            implements AudioBuffers.RecordObserver {
        @Override
        public void recordedVoiceBlob(AudioBuffers.EncodedBuffer b) {
            handler.post(new RecordedBlobEvent(b));
        }

        @Override
        public void recordedVoiceData(short[] s) {
            handler.post(new RecordedDataEvent(s));
        }

        @Override
        public void voiceBlobBurstComplete() {
            handler.post(new FlowDisabledEvent());
        }

        @Override
        public void recordComplete() {
            handler.post(new RecordCompleteEvent());
        }

        @Override
        public void error(int code, String message) {
            handler.post(new PlayerEvent(code, message));
        }
    }

    /**
     * Each event captures the socket field as it is at callback time, which lets the event drop
     * its work when that socket has since been replaced.
     */
    private final class SocketListener
            implements ConnectionManager.SocketCallbacks.SocketEventListener {
        @Override
        public void onStateChange(int st) {
            handler.post(new SocketStatusEvent(socket, st));
        }

        @Override
        public void onPacketReceived(Packet p) {
            handler.post(new PacketEvent(socket, p));
        }

        @Override
        public void onSocketError(int c, String s) {
            handler.post(new SocketErrorEvent(socket, c, s));
        }
    }

    /**
     * One piggybacked signaling element: data[0] length, data[1] type, data[2] session; length is
     * the number of bytes copied into the voice packet, 3 for every element queued here.
     */
    private static final class SigPacket {
        public byte[] data = new byte[8];
        public int length = 0;
    }
}
