/*
 * Builds outgoing push-to-talk signaling messages into packets taken from the ConnectionManager
 * pool, and parses incoming ones into calls on the auth, group, call and list listeners. Both
 * directions use one element layout. A length byte counts the element id plus its payload, then
 * come the id and the payload; id 8 marks a big element whose 16-bit length follows. Session state
 * shared by the builders and decode (uid, protocolVersion, sub-protocol versions, encrypted) picks
 * the wire layout and whether incoming messages need a verified signature. resetSession must
 * supply PlatformInfo before device info is built, and buildKeyAgreement switches the session to
 * encrypted until the next resetSession.
 */
package com.milalia.eptt.core.protocol;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.TimerScheduler;

/**
 * Every build method returns null when allocatePacket yields null; otherwise it returns the packet
 * it filled. buildLocationUpdate and buildLocationReport also free the packet and return null when
 * location encryption fails. decode, by contrast, hands its input packet back to the pool before
 * returning.
 */
public final class ProtocolCodec {
    /** Protocol message types */
    private static final int MSG_REGISTER =         0x01;
    private static final int MSG_REGISTER_ACK =     0x02;
    private static final int MSG_TRYING =           0x04;
    private static final int MSG_CANCEL =           0x0A;
    private static final int MSG_CANCEL_ACK =       0x0B;
    private static final int MSG_UPDATE_PRESENCE =  0x10;
    private static final int MSG_LIST_ROW_ACK =     0x14;
    private static final int MSG_LIST_COMPLETE =    0x15;
    private static final int MSG_LIST_COMP_ACK =    0x16;
    private static final int MSG_AUTH_CHALLENGE =   0x28;
    private static final int MSG_AUTH_RESPONSE =    0x29;
    private static final int MSG_CONFIG_UPDATE =    0x2A;
    private static final int MSG_CONFIG_ACK =       0x2B;
    private static final int MSG_PING =             0x2C;
    private static final int MSG_PING_ACK =         0x2D;
    private static final int MSG_IDLE_UPDATE =      0x31;
    private static final int MSG_IDLE_UPDATE_ACK =  0x32;
    private static final int MSG_INVITE_EX =        0x33;
    private static final int MSG_LIST_ROW_BUNDLEX = 0x34;
    private static final int MSG_IDLE_AUTH =        0x35;
    private static final int MSG_IDLE_KEY_AGREE =   0x36;
    private static final int MSG_GROUP_STATE_REQX = 0x38;
    private static final int MSG_GROUP_STATE_ACKX = 0x39;
    private static final int MSG_REGISTERX =        0x3A;

    /** Information element ids */
    private static final byte IE_SOFTWARE_UPGRADE =        (byte) 0x02;
    private static final byte IE_SESSION_RESET =           (byte) 0x03;
    private static final byte IE_BIG_IE =                  (byte) 0x08;
    private static final byte IE_TTL =                     (byte) 0x09;
    private static final byte IE_PAGE_MESSAGE =            (byte) 0x0B;
    private static final byte IE_HMAC_SIGNATURE =          (byte) 0x0C;
    private static final byte IE_DSA_SIGNATURE =           (byte) 0x0D;
    private static final byte IE_AUTH_CHALLANGE_RESPONSE = (byte) 0x0F;
    private static final byte IE_V9_IDLE_SEC_NONCE =       (byte) 0x10;
    private static final byte IE_FEATURE_SUPPORTED =       (byte) 0x15;
    private static final byte IE_MESSAGE_NOTIFY =          (byte) 0x16;
    private static final byte IE_SUBSCRIPTION_TIMEOUT41 =  (byte) 0x17;
    private static final byte IE_CONTACTS =                (byte) 0x1B;
    private static final byte IE_V12_TRACK_CONFIG =        (byte) 0x1F;
    private static final byte IE_CALL_TIMERS =             (byte) 0x21;
    private static final byte IE_DATA_DESC =               (byte) 0x22;
    private static final byte IE_MESSAGE_STATE_NOTIFY =    (byte) 0x2E;
    private static final byte IE_LIST_VERSION =            (byte) 0x34;
    private static final byte IE_GROUP_CALL_V11 =          (byte) 0x36;
    private static final byte IE_REDUNDANCY_STATUS =       (byte) 0x37;
    private static final byte IE_REQUEST_TO_TALK =         (byte) 0x3F;
    private static final byte IE_TEXT_MESSAGE =            (byte) 0x40;
    private static final byte IE_ORIGINATOR =              (byte) 0x42;
    private static final byte IE_ORIGINATOR_V12 =          (byte) 0x4A;

    /** Big IE ids */
    private static final byte BIE_LIST_ROW_BUNDLE =      (byte) 0x0A;
    private static final byte BIE_PRESENCE_CONTACTS_V11 =(byte) 0x35;

    /** debug log levels */
    private static final int LOG_CRITICAL = 1;
    private static final int LOG_ERROR =    2;
    private static final int LOG_INFO =     4;
    private static final int LOG_FLOW =     8;

    /**
     * Charset name passed to the Packet string helpers for the register endpoint, device-info
     * strings, list-row names and several text fields. The device-info length fields assume one
     * byte per character, since they are computed from String.length().
     */
    private static final String STRING_ENCODING = "iso-latin-1";
    /**
     * Sentinel for "no uid assigned yet". It is the all-ones value of the two-byte uid slot in
     * message headers, and each uid comparison in decode skips the check while the local uid still
     * holds it.
     */
    private static final int INVALID_UID = 0xFFFF;
    /**
     * Checked only by appendCallInfo and appendCallInfoEx, against p.len, before they append; the
     * other builders write without checking any limit.
     */
    private static final int MESSAGE_MAX_SIZE = 1500;
    /**
     * Size of subProtocolVersions. A protocol-version element from the server with more
     * sub-version bytes than this is clamped to this many.
     */
    private static final int MAX_SUB_PROTOCOLS = 6;
    /**
     * protocolVersion starts at 10 and changes only when the server sends element 51. Values of 11
     * or more select the V11 register and location layouts, and 12 or more lets appendCallInfo add
     * its elements; the client always advertises 12.
     */
    private static final int DEFAULT_PROTOCOL_VERSION = 10;
    private static final int PROTOCOL_VERSION_11 = 11;
    private static final int CLIENT_PROTOCOL_VERSION = 12;

    /** display strings for messages */
    private static String[] messageNames = {
        "ERROR",
        "Register",
        "RegisterAck",
        "Invite",
        "Trying",
        "TryingAck-ERROR",
        "Ringing-ERROR",
        "RingingAck-ERROR",
        "OK-ERROR",
        "Ack-ERROR",
        "Cancel",
        "CancelAck",
        "Bye-ERROR",
        "ByeAck-ERROR",
        "Notify-ERROR",
        "NotifyAck-ERROR",
        "UpdatePresence",
        "Presence",
        "PresenceAck",
        "ListRequest",
        "ListRowAck",
        "ListComplete",
        "ListCompleteAck",
        "FloorRequest-ERROR",
        "FloorGrant-ERROR",
        "FloorGrantAck-ERROR",
        "FloorTaken-ERROR",
        "FloorTakenAck-ERROR",
        "FloorRelease-ERROR",
        "FloorIdle-ERROR",
        "FloorIdleAck-ERROR",
        "FloorDeny-ERROR",
        "FloorDenyAck-ERROR",
        "FloorRevoke-ERROR",
        "FloorRevokeAck-ERROR",
        "ListRowBundle",
        "FloorTakenPing-ERROR",
        "NetStartPing",
        "GroupPresenceReq",
        "GroupPresenceAck",
        "AuthChallenge",
        "AuthResponse",
        "ConfigUpdate",
        "ConfigUpdateAck",
        "Ping",
        "PingAck",
        "Debug",
        "DebugAck",
        "FloorTakenName",
        "IdleUpdate",
        "IdleUpdateAck",
        "InviteEx",
        "ListRowBundleEx",
        "Authenticate",
        "KeyAgreement",
        "PagingHello",
        "GroupPresenceReqV9",
        "GroupPresenceAckV9",
        "RegisterV12"
    };

    /**
     * Maps a message id to its index in messageNames. For example 0x3A (58) gives "RegisterV12"
     * and 0x28 (40) gives "AuthChallenge". Zero, negative values and anything from 59 upward fall
     * back to "MID-" plus the number, so index 0 of the array is never returned.
     */
    static String getMessageName(int mid) {
        if (mid > 0 && mid < messageNames.length) {
            return messageNames[mid];
        }

        return "MID-"+mid;
    }

    /** used to build protocol packets */
    private ConnectionManager packetPool;
    /**
     * packetPool both allocates and frees packets and supplies the network-type byte. clock gives
     * wall time for TTL checks and location reports. idleCipher encrypts location elements and
     * decrypts row bundles once encrypted, and whether it is null alone decides if register acks
     * get signature verification. vocoderConfig supplies frames per packet for the codec element.
     */
    private TimerScheduler clock;
    private IdleCipher idleCipher;
    private AudioBuffers vocoderConfig;

    /** protocol state data */
    private AuthListener authListener;
    /**
     * groupListener is dereferenced without null checks: by buildRegister (flag bitmaps under
     * protocol below 11), by decode, and by several decodeOptionalIes branches even when another
     * listener was passed in. It must therefore be set before registering or decoding.
     */
    private GroupListener groupListener;
    private CallListener callListener;
    /**
     * Still used by decode, without a null check, for list-complete messages, adhoc list syncs
     * inside invites and row-bundle messages, so it must be set before those can arrive.
     */
    @Deprecated
    private ListListener listListener;
    /**
     * Null until resetSession. buildRegister and buildInvite read make, model, os, osVer, brand,
     * platformId and softwareVersion from it whenever device info is requested.
     */
    private PlatformInfo platformInfo;

    /**
     * Written as 16 bits in most message headers and as 32 bits inside element 57. It is compared
     * with the gid of incoming register acks, challenges, authenticate and key-agreement messages,
     * but decode never stores the gid it receives.
     */
    private int uid;
    /**
     * Holds only the low five bits of the frames-per-packet value, refreshed by each register or
     * invite that includes device info.
     */
    private int vocoderFormat;
    /**
     * Becomes true only in buildKeyAgreement and false only in the constructor and resetSession.
     * While it is true, location elements are padded and encrypted, row bundles are decrypted,
     * auth challenges are dropped, and most incoming message types must pass conn.verifySignature.
     */
    private boolean encrypted;
    private int clientType;

    /**
     * Follows the server. decodeOptionalIes overwrites it from element 51, and from then on the
     * builders and appendCallInfo choose their layouts from the new value.
     */
    private int protocolVersion;
    /**
     * Six slots. The constructor leaves them zero, resetSession seeds fixed defaults, and element
     * 51 overwrites the first ieLen-2 slots. No builder reads them; the version element they send
     * uses its own fixed bytes.
     */
    private int[] subProtocolVersions;

    /**
     * Leaves uid invalid, platformInfo null and all listeners null. resetSession, setUid and the
     * listener setters must therefore run before building device-info messages or decoding.
     */
    public ProtocolCodec(ConnectionManager pp,
                         TimerScheduler ti, IdleCipher ic, AudioBuffers vc, int clientType) {
        authListener = null;
        groupListener = null;
        callListener = null;
        listListener = null;
        platformInfo = null;
        uid = INVALID_UID;
        vocoderFormat = 0;
        encrypted = false;
        this.clientType = 1;
        this.protocolVersion = DEFAULT_PROTOCOL_VERSION;
        subProtocolVersions = new int[MAX_SUB_PROTOCOLS];
        packetPool = pp;
        clock = ti;
        idleCipher = ic;
        vocoderConfig = vc;
        this.clientType = clientType;
    }

    /**
     * Returns the codec to an unauthenticated, unencrypted state: no uid, protocol 10 and the
     * default sub-protocol table. It also installs the platform description used by device-info
     * elements. Listeners and vocoderFormat are kept.
     */
    public void resetSession(PlatformInfo info) {
        uid = INVALID_UID;
        platformInfo = info;
        encrypted = false;
        protocolVersion = DEFAULT_PROTOCOL_VERSION;
        subProtocolVersions[0] = 2;
        subProtocolVersions[1] = 2;
        subProtocolVersions[2] = 1;
        subProtocolVersions[3] = 1;
        subProtocolVersions[4] = 1;
        subProtocolVersions[5] = 1;
    }

    /**
     * Callers must pass the uid the server assigned, since decode only compares against this value
     * and never updates it.
     */
    public void setUid(int v) {
        uid = v;
    }

    public int getUid() {
        return uid;
    }

    public int getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * Masks with 0x1F, so 33 is stored as 1 and 31 stays 31. The builders then send 128 plus this
     * value, a byte in the range 128 to 159.
     */
    public void setVocoderFormat(int v) {
        vocoderFormat = v & 0x1F;
    }

    public boolean isEncrypted() {
        return encrypted;
    }

    /**
     * Returns a fixed three-row table of name and value pairs: a header row whose value is null,
     * then uid and vocoder format as decimal strings. An unassigned uid shows as 65535.
     */
    public String[][] getDiagnostics() {
        String[][] ret = new String[3][2];
        ret[0][0] = "EpttProtocol";
        ret[0][1] = null;
        ret[1][0] = "UID";
        ret[1][1] = Integer.toString(uid);
        ret[2][0] = "VocoderFormat";
        ret[2][1] = Integer.toString(vocoderFormat);
        return ret;
    }

    public void setAuthListener(AuthListener l) {
        authListener = l;
    }

    public void setGroupListener(GroupListener l) {
        groupListener = l;
    }

    public void setCallListener(CallListener l) {
        callListener = l;
    }

    @Deprecated
    public void setListListener(ListListener l) {
        listListener = l;
    }

    /**
     * Callbacks common to auth and group listeners. decodeOptionalIes delivers the 16-bit
     * software-upgrade value and session resets to whichever SessionListener it was handed.
     */
    static interface SessionListener {
        void onSessionReset();

        void onSoftwareUpgrade(int version);
    }

    /**
     * decodeOptionalIes calls several of these through the groupListener field rather than its
     * listener argument. They can therefore fire while a register ack is being decoded on behalf
     * of the auth listener.
     */
    public static interface GroupListener extends SessionListener {
        void onRedundancy(int state, boolean isPrimary, SignalingConnection conn);

        void onAckReceived(SignalingConnection conn, int seq);

        void onOtherAck(SignalingConnection conn, int seq);

        void onTextMessage(SignalingConnection conn, int seq, String msg);

        void onRequestToTalk(boolean t, String requester);

        void onProtocolMismatch(int seq);

        /**
         * Called once per group state ack, with the 4-bit states unpacked from it. The fifth
         * argument holds the version from a list-version element of type 1 and the sixth from any
         * other type; each is -1 when no such element came.
         */
        void onListVersion(int seq, int v1, int count, int[] v3, int v4, int v5);

        /**
         * Called for each list-version element among the optional elements, with its type byte,
         * 32-bit id and 16-bit version.
         */
        void onListVersion(int v1, int v2, int v3);

        /**
         * Receives the two 16-bit values of a message-notify element, in wire order.
         */
        void onGroupState(int v1, int v2);

        /**
         * Receives the count and the 4-bit values unpacked by decodeContacts.
         */
        void onContactStates(int count, int[] v2);

        void onStateNotify();

        /**
         * Receives one 0 or 1 per group, unpacked from element 35.
         */
        void onGroupPresence(int v1, int[] v2);

        /**
         * Read only by buildRegister for a known uid under protocol below 11. A null array from
         * either getter leaves out that bitmap.
         */
        @Deprecated
        boolean[] getActiveFlags();

        @Deprecated
        boolean[] getInactiveFlags();
    }

    public static interface AuthListener extends SessionListener {
        /**
         * Called once per server sub-protocol, with the slot index and the version byte just
         * stored there.
         */
        void onIdleAck(int v1, int v2);

        /**
         * uidChanged is uid != gid, so it is also true while the local uid is still INVALID_UID
         * and the server returns any other value. verified is always false when no idleCipher was
         * given. state is the upper seven bits of the service-flags byte.
         */
        void onRegisterAck(int seq, int flags, int gid, boolean uidChanged, int state, int ssid,
                           int redundancyType, boolean isPrimary, boolean verified);

        /**
         * challenge is the 24 bytes following the 16-bit gid of an auth-challenge message.
         */
        void onAuthChallenge(int seq, int gid, byte[] challenge);

        /**
         * pk is 97 bytes and idleNonce and sig are 48 bytes each, all taken from one 194-length
         * element 17.
         */
        void onKeyAgreementStart(int seq, int gid, byte[] pk, byte[] idleNonce, byte[] sig);

        /**
         * Receives the string read by unpackString from a page-message element. It is always
         * delivered to the auth listener, whichever listener decodeOptionalIes was given.
         */
        void onPageMessage(String msg);

        /**
         * Gets the first 48 bytes of a 97-length challenge-response element as its first argument
         * and the next 48 as its second.
         */
        void onChallengeResponse(byte[] seq, byte[] nonce);

        /**
         * Called from buildKeyAgreement right after encrypted has been set, before the packet is
         * returned to the caller.
         */
        void onIdleEncryptionStarted();

        /**
         * Receives the raw version byte from element 51, which has already been stored in
         * protocolVersion by the time this runs.
         */
        void onServerVersion(int serverVersion);

        /**
         * nonce is the 48 bytes of the single element (length 49, id 14) an authenticate message
         * must carry.
         */
        void onAuthRequest(int seq, int gid, byte[] challenge);

        /**
         * Receives the single payload byte of a feature-supported element.
         */
        void onFeatureSupported(int v1);
    }

    /**
     * Still needed by decode despite being deprecated: it receives list-complete acks, adhoc list
     * syncs from invites and row bundles.
     */
    @Deprecated
    public static interface ListListener {
        void onListRowAck(int seq, int rm);

        void onListRowBundle(int seq, ListListener.ListRow[] rows);

        void onAdhocListSync(ListListener.ListRow[] rows);

        /**
         * type is 0 for row types 0, 39 and 70 and 1 for row types 1 and 40. name stays null and
         * timestamp stays 0 unless the row type carries them.
         */
        public static final class ListRow {
            public int type;
            public int id;
            public int status;
            public String name;
            public int timestamp;
        }
    }

    public static interface CallListener {
        void onCallAck(int seq, int callId);

        /**
         * Fired for a trying message only when it carries a data descriptor or call timers; either
         * may still be null. originatorId is -1 unless an originator-V12 element of length 5 came.
         */
        void onCallSetup(int seq, int rid, SessionKey dataDesc, TimerConfig timers, boolean isEmergency, int gid);

        /**
         * Fired for an invite that carries both an adhoc element and a data descriptor. timers and
         * originator may be null, and listVersion is -1 without a list-version element.
         */
        void onGroupInvite(int seq, int gid, boolean expired, boolean reinvite, int callMessageType,
                           SessionKey dataDesc, TimerConfig timers, int originatorId, String originator,
                           int listVersion, int memberCount, int[] members);

        /**
         * Fired for an invite with a group-call element and a data descriptor but no adhoc
         * element. groupId is the 32-bit value from that element.
         */
        void onInviteEx(int seq, int gid, boolean expired, boolean override, boolean reinvite,
                        boolean emergency, boolean displayMissed, SessionKey dataDesc, TimerConfig timers,
                        int originatorId, String originator, int groupId);

        /**
         * Receives a cancel message's 16-bit id as rid and its one-byte result.
         */
        void onPacketAck(SignalingConnection conn, int seq, int rid, int result);
    }

    /**
     * Writes message id 0x01, the sequence, the advertised version 12 and the endpoint as a
     * 17-byte fixed string, then a flags byte, a 16-bit zero, uid, ssid and cid. When
     * includeDeviceInfo is false the message ends there; otherwise a chain of elements follows
     * whose content depends on uid and protocolVersion.
     */
    public Packet buildRegister(int seq, String endpoint, boolean includeDeviceInfo, int ssid,
                                int cid, ServiceStates settings, boolean hasAdhoc, int[] adhoc,
                                ConnectionStatus otherConnection) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_REGISTER);
        p.pack8(seq);
        p.pack8(CLIENT_PROTOCOL_VERSION);
        p.packFixedString(endpoint, 17, STRING_ENCODING);

        int flags;

        // Flags: bit 0 for dnd equal to 1, bit 4 for silent equal to 1, bit 2 for device info,
        // with bits 1 and 3 always set. For example dnd 1, silent 0 and device info give 0x0F; any
        // dnd value other than 1 leaves bit 0 clear.
        if (settings.dnd == 1) {
            DebugLog.debug0(LOG_FLOW, "EP: DnD mode is on");
            flags = 0x01;
        } else {
            flags = 0;
        }

        flags |= 0x02;

        if (includeDeviceInfo) {
            flags |= 0x04;
        }

        flags |= 0x08;

        if (settings.silent == 1) {
            DebugLog.debug0(LOG_FLOW, "EP: Silent mode is on");
            flags |= 0x10;
        }

        p.pack8(flags);
        p.pack16(0);
        p.pack16(uid);
        p.pack16(ssid);
        p.pack16(cid);

        if (includeDeviceInfo) {
            // Full device info goes out while no uid is assigned, or whenever the server speaks
            // version 11 or later. A registered client under an older server instead sends the
            // group flag bitmaps from the else branch.
            if (uid == INVALID_UID || protocolVersion >= PROTOCOL_VERSION_11) {
                // Element of length 7: id 1, a 32-bit platform id and a 16-bit software version (1
                // + 4 + 2).
                p.pack8(7);
                p.pack8(1);
                p.pack32(platformInfo.platformId);
                p.pack16(platformInfo.softwareVersion);
                // Big element: an outer length of 1 covers only the id 8, and the 16-bit length
                // that follows counts the big id 60 and everything after it.
                p.pack8(1);
                p.pack8(8);
                // device info length: fixed fields plus five length-prefixed strings
                p.pack16(platformInfo.make.length()+
                        platformInfo.model.length()+
                        platformInfo.os.length()+
                        platformInfo.osVer.length()+
                        platformInfo.brand.length()+
                        10);
                // The constant 10 in that length is this id byte, two 16-bit fields and five
                // one-byte string lengths. For example make, model, os, osVer and brand totalling
                // 30 characters give a big length of 40.
                p.pack8(60);
                p.pack16(platformInfo.softwareVersion);
                p.pack16(1250);
                // Each string is prefixed by its char count and written as exactly that many
                // bytes.
                p.pack8(platformInfo.make.length());
                p.packFixedString(platformInfo.make, platformInfo.make.length(), STRING_ENCODING);
                p.pack8(platformInfo.model.length());
                p.packFixedString(platformInfo.model, platformInfo.model.length(), STRING_ENCODING);
                p.pack8(platformInfo.os.length());
                p.packFixedString(platformInfo.os, platformInfo.os.length(), STRING_ENCODING);
                p.pack8(platformInfo.osVer.length());
                p.packFixedString(platformInfo.osVer, platformInfo.osVer.length(), STRING_ENCODING);
                p.pack8(platformInfo.brand.length());
                p.packFixedString(platformInfo.brand, platformInfo.brand.length(), STRING_ENCODING);

                // Only below protocol 11: an element of length 3 with id 7, whose last byte is 2
                // when an idleCipher exists and 0 otherwise.
                if (protocolVersion < PROTOCOL_VERSION_11) {
                    p.pack8(3);
                    p.pack8(7);
                    p.pack8(2);
                    if (idleCipher != null) {
                        p.pack8(2);
                    } else {
                        p.pack8(0);
                    }
                }
            } else if (protocolVersion < PROTOCOL_VERSION_11) {
                // A registered uid under protocol below 11 sends the group listener's active and
                // inactive flag bitmaps, each tagged with list version 0.
                boolean[] active = groupListener.getActiveFlags();
                boolean[] inactive = groupListener.getInactiveFlags();

                if (active != null) {
                    encodeBitmap(p, active, 0);
                }

                if (inactive != null) {
                    encodeInverseBitmap(p, inactive, 0);
                }
            }

            // Refreshes vocoderFormat from the current frames per packet so that the id-4 element
            // below carries it with the top bit set.
            setVocoderFormat(vocoderConfig.getFramesPerPacket());
            p.pack8(2);
            p.pack8(4);
            p.pack8(128 + vocoderFormat);
            p.pack8(2);
            p.pack8(30);
            p.pack8(packetPool.getNetworkType());
            // Two elements share id 41 and are told apart by a sub-type byte: 0 carries location
            // and 1 carries duty mode. buildInvite adds sub-types 2 and 3 for dnd and silent.
            p.pack8(3);
            p.pack8(41);
            p.pack8(0);
            p.pack8(settings.location);
            p.pack8(3);
            p.pack8(41);
            p.pack8(1);
            p.pack8(settings.dutyMode);
            p.pack8(2);
            p.pack8(48);
            p.pack8(clientType);
            // protocol version IE: client version followed by the sub protocol versions
            p.pack8(8);
            p.pack8(51);
            p.pack8(CLIENT_PROTOCOL_VERSION);
            // Six fixed bytes follow the version byte, matching the declared length 8 (id,
            // version, six bytes). They are constants, not the contents of subProtocolVersions.
            p.pack8(5);
            p.pack8(3);
            p.pack8(2);
            p.pack8(2);
            p.pack8(2);
            p.pack8(1);

            // From version 11 every adhoc id is listed: the length is 2 plus 2 per id, covering
            // the element id, the count byte and the 16-bit ids. For example {5, 9} gives length
            // 6. An empty or null array omits the element.
            if (protocolVersion >= PROTOCOL_VERSION_11) {
                if (hasAdhoc && adhoc != null && adhoc.length > 0) {
                    p.pack8(2 + adhoc.length * 2);
                    p.pack8(49);
                    p.pack8(adhoc.length);

                    for (int a : adhoc) {
                        p.pack16(a);
                    }
                }
            } else {
                // Below version 11 only the first adhoc id is sent, in a length-3 element with id
                // 47; any further ids are dropped.
                if (hasAdhoc && adhoc != null && adhoc.length > 0) {
                    p.pack8(3); // length
                    p.pack8(47);
                    p.pack16(adhoc[0]);
                }
            }

            // Length 8 covers the id, the enabled byte, the 16-bit code and 32-bit seconds. The
            // seconds are getTime() divided by 1000 and cast to int, or 0 when no timestamp is
            // present.
            if (otherConnection != null) {
                p.pack8(8); // length
                p.pack8(56);
                p.pack8(otherConnection.enabled ? 1 : 0);
                p.pack16(otherConnection.code);
                if (otherConnection.timestamp != null) {
                    p.pack32((int)(otherConnection.timestamp.getTime() / 1000L));
                } else {
                    p.pack32(0);
                }
            }
        }

        return p;
    }

    /**
     * Writes message id 0x3A. Compared with buildRegister, a 0/1 device-info byte replaces the
     * flags byte, ssid takes 32 bits and a 16-bit mode is added. Device info is sent whenever
     * requested, whatever the uid or protocol version.
     */
    public Packet buildInvite(int seq, int ssid, boolean includeDeviceInfo, int cid,
                              int mode, ServiceStates settings, boolean hasAdhoc,
                              int[] adhoc, ConnectionStatus otherConnection) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_REGISTERX);
        p.pack8(seq);
        p.pack8(CLIENT_PROTOCOL_VERSION);
        p.pack8(includeDeviceInfo ? 1 : 0);
        p.pack32(ssid);
        p.pack16(uid);
        p.pack16(cid);
        p.pack16(mode);

        if (includeDeviceInfo) {
            // The same big device-info element as in buildRegister, but without the preceding id-1
            // platform element.
            p.pack8(1);
            p.pack8(8);
            // device info length: fixed fields plus five length-prefixed strings
            p.pack16(platformInfo.make.length()+
                    platformInfo.model.length()+
                    platformInfo.os.length()+
                    platformInfo.osVer.length()+
                    platformInfo.brand.length()+
                    10);
            p.pack8(60);
            p.pack16(platformInfo.softwareVersion);
            p.pack16(1250);
            p.pack8(platformInfo.make.length());
            p.packFixedString(platformInfo.make, platformInfo.make.length(), STRING_ENCODING);
            p.pack8(platformInfo.model.length());
            p.packFixedString(platformInfo.model, platformInfo.model.length(), STRING_ENCODING);
            p.pack8(platformInfo.os.length());
            p.packFixedString(platformInfo.os, platformInfo.os.length(), STRING_ENCODING);
            p.pack8(platformInfo.osVer.length());
            p.packFixedString(platformInfo.osVer, platformInfo.osVer.length(), STRING_ENCODING);
            p.pack8(platformInfo.brand.length());
            p.packFixedString(platformInfo.brand, platformInfo.brand.length(), STRING_ENCODING);

            setVocoderFormat(vocoderConfig.getFramesPerPacket());
            p.pack8(2);
            p.pack8(4);
            p.pack8(128 + vocoderFormat);
            p.pack8(2);
            p.pack8(30);
            p.pack8(packetPool.getNetworkType());
            p.pack8(3);
            p.pack8(41);
            // dnd and silent travel here as id-41 sub-types 2 and 3 carrying their raw values,
            // whereas buildRegister folds them into flag bits only when they equal 1.
            p.pack8(2);
            p.pack8(settings.dnd);
            p.pack8(3);
            p.pack8(41);
            p.pack8(3);
            p.pack8(settings.silent);
            p.pack8(3);
            p.pack8(41);
            p.pack8(0);
            p.pack8(settings.location);
            p.pack8(3);
            p.pack8(41);
            p.pack8(1);
            p.pack8(settings.dutyMode);
            p.pack8(2);
            p.pack8(48);
            p.pack8(clientType);
            // protocol version IE: client version followed by the sub protocol versions
            p.pack8(8);
            p.pack8(51);
            p.pack8(CLIENT_PROTOCOL_VERSION);
            p.pack8(5);
            p.pack8(3);
            p.pack8(2);
            p.pack8(2);
            p.pack8(2);
            p.pack8(1);

            // Always uses the counted-list form of the adhoc element, whatever the protocol
            // version.
            if (hasAdhoc && adhoc != null && adhoc.length > 0) {
                p.pack8(2 + adhoc.length * 2);
                p.pack8(49);
                p.pack8(adhoc.length);

                for (int a : adhoc) {
                    p.pack16(a);
                }
            }

            if (otherConnection != null) {
                p.pack8(8); // length
                p.pack8(56);
                p.pack8(otherConnection.enabled ? 1 : 0);
                p.pack16(otherConnection.code);
                if (otherConnection.timestamp != null) {
                    p.pack32((int)(otherConnection.timestamp.getTime() / 1000L));
                } else {
                    p.pack32(0);
                }
            }
        }

        return p;
    }

    /**
     * Writes message id 0x29 with the gid as 16 bits and exactly the first 20 bytes of
     * signedChallenge, with no element framing around them.
     */
    public Packet buildChallenge(int seq, int gid, byte[] signedChallenge) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_AUTH_RESPONSE);
        p.pack8(seq);
        p.pack16(gid);
        p.packData(signedChallenge, 0, 20);

        return p;
    }

    /**
     * Writes message id 0x33 with uid, then a list-version element of type 0 carrying
     * customStatusVersion, a packed list of 10-bit status values, and a closing element id 38
     * holding prefs.
     */
    public Packet buildPresenceUpdate(int seq, int prefs, int customStatusVersion, int[] customStatuses) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_INVITE_EX);
        p.pack8(seq);
        p.pack16(uid);
        // List version IE
        p.pack8(8);
        p.pack8(IE_LIST_VERSION);
        p.pack8(0x00); // type
        p.pack32(0x00000000); // id
        p.pack16(customStatusVersion); // version
        // Status list: 10 bits per entry, packed most significant bit first
        p.pack8((customStatuses.length * 10 + 7) / 8 + 2);
        // Length worked through: 4 statuses make 40 bits, which is 5 bytes; adding the id byte and
        // the count byte gives 7. One status makes 2 data bytes and length 4.
        p.pack8(6);
        p.pack8(customStatuses.length);

        int bitIndex = 0;
        int buffer = 0;
        // Each status is split across bytes at a 2-bit phase. Phase 0 writes its top 8 bits and
        // keeps the low 2 as the top of the next byte; phase 6 completes a byte and writes the low
        // 8 bits whole. For example a single 0x3FF writes 0xFF and then flushes 0xC0. Four
        // statuses end back at phase 0 after exactly 5 bytes, so nothing is flushed.
        for (int r : customStatuses) {
            if (bitIndex == 0) {
                p.pack8((r >> 2) & 0xFF);
                buffer = (r << 6) & 0xC0;
            } else if (bitIndex == 2) {
                p.pack8(buffer | ((r >> 4) & 0x3F));
                buffer = (r << 4) & 0xF0;
            } else if (bitIndex == 4) {
                p.pack8(buffer | ((r >> 6) & 0x0F));
                buffer = (r << 2) & 0xFC;
            } else {
                buffer |= (r >> 8) & 0x03;
                p.pack8(buffer);
                p.pack8(r & 0xFF);
            }

            bitIndex += 2;
            bitIndex %= 8;
        }

        // flush a partially filled byte
        if (bitIndex != 0) {
            p.pack8(buffer);
        }

        // Closing element: length 2 for id 38 and the single prefs byte.
        p.pack8(2);
        p.pack8(38);
        p.pack8(prefs);

        return p;
    }

    /**
     * Same message id as buildPresenceUpdate, but carrying a length-5 element id 71 with a 32-bit
     * status version (the update sends a 16-bit one), followed by the id-38 element holding type.
     */
    public Packet buildPresenceQuery(int seq, int type, int custom_status_version) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_INVITE_EX);
        p.pack8(seq);
        p.pack16(uid);
        p.pack8(5);
        p.pack8(71);
        p.pack32(custom_status_version);
        p.pack8(2);
        p.pack8(38);
        p.pack8(type);

        return p;
    }

    /**
     * Length 7 covers element id 0x36, the 32-bit presenceId and two zero bytes. Subscribing
     * appends a length-1 element, id 61, with no payload.
     */
    public Packet buildPresenceSubscribe(int seq, int presenceId, boolean subscribe) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_INVITE_EX);
        p.pack8(seq);
        p.pack16(uid);
        p.pack8(7);
        p.pack8(IE_GROUP_CALL_V11);
        p.pack32(presenceId);
        p.pack8(0);
        p.pack8(0);

        if (subscribe) {
            p.pack8(1);
            p.pack8(61);
        }

        return p;
    }

    /**
     * The length byte holds 1 plus the byte count from Helpers.stringToByteArray, so the encoded
     * text must stay under 255 bytes for the length to fit in one byte.
     */
    public Packet buildPresenceText(int seq, int location, String text) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_INVITE_EX);
        p.pack8(seq);
        p.pack16(uid);

        byte[] utf8Data = Helpers.stringToByteArray(text);
        p.pack8(1+utf8Data.length);
        p.pack8(42);
        p.packData(utf8Data, 0, utf8Data.length);

        p.pack8(2);
        p.pack8(38);
        p.pack8(location);

        return p;
    }

    /**
     * After the gid and flag byte, element 57 carries uid widened to 32 bits, with length 5 for id
     * plus value. buildFloorGrant uses the same element without the flag byte.
     */
    public Packet buildFloorRequest(int seq, int gid, int flag) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_CANCEL);
        p.pack8(seq);
        p.pack16(gid);
        p.pack8(flag);
        p.pack8(5); // Length
        p.pack8(57);
        p.pack32(uid);

        return p;
    }

    public Packet buildFloorGrant(int seq, int gid) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_CANCEL_ACK);
        p.pack8(seq);
        p.pack16(gid);
        p.pack8(5);
        p.pack8(57);
        p.pack32(uid);

        return p;
    }

    /**
     * Header-only message: id 0x10, sequence and 16-bit uid. buildIdle, buildListRequest and
     * buildPing build the same three fields with ids 0x14, 0x2B and 0x2D.
     */
    public Packet buildFloorIdle(int seq) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_UPDATE_PRESENCE);
        p.pack8(seq);
        p.pack16(uid);

        return p;
    }

    /**
     * After uid and a 16-bit reason, a list-version element of type 1 and id 0 carries cid in its
     * 16-bit version slot.
     */
    public Packet buildCancel(int seq, int cid, int reason) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_GROUP_STATE_REQX);
        p.pack8(seq);
        p.pack16(uid);
        p.pack16(reason);
        p.pack8(8);
        p.pack8(IE_LIST_VERSION);
        p.pack8(1);
        p.pack32(0);
        p.pack16(cid);

        return p;
    }

    public Packet buildIdle(int seq) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_LIST_ROW_ACK);
        p.pack8(seq);
        p.pack16(uid);

        return p;
    }

    /**
     * After uid and a 16-bit type, each non-null flag array adds a bitmap element plus its own
     * list-version element, active first.
     */
    public Packet buildList(int seq, int type, boolean[] active, int activeVersion,
                                  boolean[] inactive, int inactiveVersion) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_LIST_COMP_ACK);
        p.pack8(seq);
        p.pack16(uid);
        p.pack16(type);

        if (active != null) {
            encodeBitmap(p, active, activeVersion);
        }

        if (inactive != null) {
            encodeInverseBitmap(p, inactive, inactiveVersion);
        }

        return p;
    }

    public Packet buildListRequest(int seq) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_CONFIG_ACK);
        p.pack8(seq);
        p.pack16(uid);

        return p;
    }

    public Packet buildPing(int seq) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_PING_ACK);
        p.pack8(seq);
        p.pack16(uid);

        return p;
    }

    /**
     * Appends one location element. It uses the V11 layout (id 50, with a 32-bit timestamp) when
     * protocolVersion is 11 or more, else the older layout (id 44, no timestamp). When encrypted,
     * the 32 bytes from the valid flag onward are padded and encrypted in place, keyed with cid.
     * It returns false only when encryption fails, and the bytes already written stay in the
     * packet for the caller to discard or roll back.
     */
    private boolean encodeLocation(Packet p, int cid, LocationInfo li) {
        DebugLog.debug1(LOG_FLOW, "EP: include location ",
                (protocolVersion >= PROTOCOL_VERSION_11 ? "V11" : "V9"));

        // Plain V11 length 26 = id 1 + cid 4 + valid 1 + latitude 4 + longitude 4 + four 16-bit
        // fields 8 + timestamp 4. The encrypted length 37 adds the 11 padding bytes.
        if (protocolVersion >= PROTOCOL_VERSION_11) {
            if (encrypted) {
                p.pack8(37);
            } else {
                p.pack8(26);
            }

            p.pack8(50);
            p.pack32(cid);
            int sigPt = p.len;
            p.pack8(li.valid);
            p.pack32(li.latitude);
            p.pack32(li.longitude);
            p.pack16(li.altitude);
            p.pack16(li.heading);
            p.pack16(li.speed);
            p.pack16(li.accuracy);
            p.pack32(li.timestamp);

            if (encrypted) {
                // pad to the cipher block size
                for (int i = 0; i < 11; i++) {
                    p.pack8(0x00);
                }

                // The region handed to the cipher starts at sigPt: 21 bytes of location fields
                // plus 11 zero bytes make exactly 32.
                if (!idleCipher.encryptIdleMessage(p, sigPt, 32, cid)) {
                    DebugLog.debug0(LOG_CRITICAL, "EP: failed to encrypt location ie");
                    return false;
                }
            }

            return true;
        }

        // Older layout, plain length 22: the same fields without the timestamp. Encrypted, 15
        // padding bytes bring it to 37 as well.
        if (encrypted) {
            p.pack8(37);
        } else {
            p.pack8(22);
        }

        p.pack8(44);
        p.pack32(cid);
        int sigPt = p.len;
        p.pack8(li.valid);
        p.pack32(li.latitude);
        p.pack32(li.longitude);
        p.pack16(li.altitude);
        p.pack16(li.heading);
        p.pack16(li.speed);
        p.pack16(li.accuracy);

        if (encrypted) {
            // pad to the cipher block size
            for (int i = 0; i < 15; i++) {
                p.pack8(0x00);
            }

            // Here 17 bytes of fields plus 15 zero bytes form the 32 encrypted bytes.
            if (!idleCipher.encryptIdleMessage(p, sigPt, 32, cid)) {
                DebugLog.debug0(LOG_CRITICAL, "EP: failed to encrypt location ie");
                return false;
            }
        }

        return true;
    }


    /**
     * Writes element 36 with a 16-bit entry count and one bit per entry, most significant bit
     * first, then a list-version element of type 0. The length is 3 plus the bitmap bytes: 10
     * entries need (10 + 7) / 8 = 2 bytes, giving length 5.
     */
    private void encodeBitmap(Packet p, boolean[] b, int version) {
        p.pack8(3+((b.length+7)/8));
        p.pack8(36);
        p.pack16(b.length);

        int bit = 7;
        int bm = 0;
        // For example {true, false, true} sets bits 7 and 5, giving 0xA0. bit ends at 4, so the
        // final check writes that partial byte. Exactly 8 entries end with bit reset to 7, so no
        // extra byte is written.
        for (boolean v : b) {
            if (v) {
                bm |= 1 << bit;
            }

            if (bit == 0) {
                p.pack8(bm);
                bit = 7;
                bm = 0;
            } else {
                bit--;
            }
        }

        if (bit != 0x07) { // we wrote a partial value
            p.pack8(bm);
        }

        // Length 8 covers the id, the type byte, a 32-bit zero id and the 16-bit version.
        p.pack8(8);
        p.pack8(IE_LIST_VERSION);
        p.pack8(0);
        p.pack32(0);
        p.pack16(version);
    }

    /**
     * Packs bits exactly as encodeBitmap does, set entries becoming 1 bits. It differs only in
     * element id 37 and list-version type 1.
     */
    private void encodeInverseBitmap(Packet p, boolean[] b, int version) {
        p.pack8(3+((b.length+7)/8));
        p.pack8(37);
        p.pack16(b.length);

        int bit = 7;
        int bm = 0;
        for (boolean v : b) {
            if (v) {
                bm |= 1 << bit;
            }

            if (bit == 0) {
                p.pack8(bm);
                bm = 0;
                bit = 7;
            } else {
                bit--;
            }
        }

        if (bit != 0x07) { // we wrote a partial value
            p.pack8(bm);
        }

        p.pack8(8);
        p.pack8(IE_LIST_VERSION);
        p.pack8(1);
        p.pack32(0);
        p.pack16(version);
    }

    /**
     * Writes message id 0x31 with the uid inside element 57 (32 bits) instead of a 16-bit header
     * field. Then come the optional location and the optional bitmaps. If location encryption
     * fails the packet goes back to the pool and null is returned.
     */
    public Packet buildLocationUpdate(int seq, int cid, LocationInfo li,
                                      boolean[] active, int activeVersion,
                                      boolean[] inactive, int inactiveVersion) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_IDLE_UPDATE);
        p.pack8(seq);
        p.pack8(5);
        p.pack8(57);
        p.pack32(uid);
        if (li != null && !encodeLocation(p, cid, li)) {
            packetPool.freePacket(p);
            return null;
        }

        if (active != null) {
            encodeBitmap(p, active, activeVersion);
        }

        if (inactive != null) {
            encodeInverseBitmap(p, inactive, inactiveVersion);
        }

        return p;
    }

    /**
     * Same header as buildLocationUpdate. The text element's length is 2 plus the text bytes,
     * covering the id 0x40 and the 0/1 mode byte. buildSecondaryText differs only in element id
     * 65.
     */
    public Packet buildTextMessage(int seq, boolean smsMode, String text) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_IDLE_UPDATE);
        p.pack8(seq);
        p.pack8(5);
        p.pack8(57);
        p.pack32(uid);
        byte[] utf8Data = Helpers.stringToByteArray(text);
        p.pack8(2+utf8Data.length);
        p.pack8(IE_TEXT_MESSAGE);
        p.pack8((smsMode ? 1 : 0));
        p.packData(utf8Data, 0, utf8Data.length);

        return p;
    }

    /**
     * Element 72 of length 6: id, the 0/1 mode byte and the 32-bit value. buildSecondaryInt uses
     * element 73.
     */
    public Packet buildStatusInt(int seq, boolean customMode, int custom) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_IDLE_UPDATE);
        p.pack8(seq);
        p.pack8(5);
        p.pack8(57);
        p.pack32(uid);
        p.pack8(6);
        p.pack8(72);
        p.pack8((customMode ? 1 : 0));
        p.pack32(custom);

        return p;
    }

    public Packet buildSecondaryText(int seq, boolean sms, String text) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_IDLE_UPDATE);
        p.pack8(seq);
        p.pack8(5);
        p.pack8(57);
        p.pack32(uid);
        byte[] utf8Data = Helpers.stringToByteArray(text);
        p.pack8(2 + utf8Data.length);
        p.pack8(65);
        p.pack8((sms ? 1 : 0));
        p.packData(utf8Data, 0, utf8Data.length);

        return p;
    }

    public Packet buildSecondaryInt(int seq, boolean customMode, int custom) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_IDLE_UPDATE);
        p.pack8(seq);
        p.pack8(5);
        p.pack8(57);
        p.pack32(uid);
        p.pack8(6);
        p.pack8(73);
        p.pack8((customMode ? 1 : 0));
        p.pack32(custom);

        return p;
    }

    /**
     * Writes message id 0x32 with a 16-bit uid, the optional location, then a length-5 element id
     * 32 holding the clock's current seconds cast to int.
     */
    public Packet buildLocationReport(int seq, int cid, LocationInfo li) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_IDLE_UPDATE_ACK);
        p.pack8(seq);
        p.pack16(uid);
        if (li != null && !encodeLocation(p, cid, li)) {
            packetPool.freePacket(p);
            return null;
        }

        p.pack8(5);
        p.pack8(32);
        p.pack32((int)(clock.currentTimeMillis()/1000L));

        return p;
    }

    /**
     * Writes message id 0x35 with cid, a length-49 element id 14 carrying 48 nonce bytes, and a
     * length-97 challenge-response element carrying 48 bytes each of pk and sig. Each array must
     * supply at least 48 bytes.
     */
    public Packet buildKeyExchange(int seq, int cid, byte[] nonce,
                                   byte[] pk, byte[] sig) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_IDLE_AUTH);
        p.pack8(seq);
        p.pack16(cid);
        p.pack8(49); // length
        p.pack8(14);
        p.packData(nonce, 0, 48);
        p.pack8(97); // length
        p.pack8(IE_AUTH_CHALLANGE_RESPONSE);
        p.packData(pk, 0, 48);
        p.packData(sig, 0, 48);

        return p;
    }

    /**
     * Length 194 = id + 97 nonce bytes + 48 pk bytes + 48 sig bytes. Building this message is what
     * turns encryption on: from here on location elements are encrypted and most incoming messages
     * must verify, until resetSession.
     */
    public Packet buildKeyAgreement(int seq, int cid, byte[] nonce,
            byte[] pk, byte[] sig) {
        Packet p = packetPool.allocatePacket();
        if (p == null) {
            return null;
        }

        p.pack8(MSG_IDLE_KEY_AGREE);
        p.pack8(seq);
        p.pack16(cid);
        p.pack8(194);
        p.pack8(17);
        p.packData(nonce, 0, 97);
        p.packData(pk, 0, 48);
        p.packData(sig, 0, 48);

        encrypted = true;
        authListener.onIdleEncryptionStarted();

        return p;
    }

    /**
     * Adds nothing and reports success while the server version is below 12. Otherwise it refuses,
     * returning false with the packet untouched, if the element and any location would push the
     * packet past MESSAGE_MAX_SIZE. The seq argument is passed to encodeLocation as its cid.
     */
    public boolean appendCallInfo(Packet p, CounterBase integers, int seq) {
        if (protocolVersion < CLIENT_PROTOCOL_VERSION) {
            return true;
        }

        int bytesLeft = MESSAGE_MAX_SIZE - p.len;
        // 11 is the length byte plus the length-10 element (id, zero byte, 32-bit timestamp,
        // network type, 16-bit signal strength, value). 27 and 38 are the largest plain and
        // encrypted location elements counting their length byte. So a packet already at 1460
        // bytes with encrypted location needs 49 and is refused.
        int requiredSize = integers.locationInfo != null ? 11 + (encrypted ? 38 : 27) : 11;

        if (bytesLeft < requiredSize) {
            return false;
        }

        p.pack8(10);
        p.pack8(69);
        p.pack8(0x00);
        p.pack32(integers.timestamp);
        p.pack8(integers.networkType);
        p.pack16(integers.signalStrength);
        p.pack8(integers.value);

        if (integers.locationInfo != null) {
            // If location encryption fails, p.len is restored so the half-written location bytes
            // are dropped while the call-info element stays, and the call still returns true.
            int len = p.len;
            if (!encodeLocation(p, seq, integers.locationInfo)) {
                p.len = len; // reset length if encode fails
            }
        }

        return true;
    }

    /**
     * Works like appendCallInfo with a larger element: 20 is the length byte plus 19 (id, zero
     * byte, 32-bit timestamp, network type, 16-bit signal, count, limit, 32-bit window, 32-bit
     * delay).
     */
    public boolean appendCallInfoEx(Packet p, RetryPolicy integersex, int seq) {
        if (protocolVersion < CLIENT_PROTOCOL_VERSION) {
            return true;
        }

        int bytesLeft = MESSAGE_MAX_SIZE - p.len;
        int requiredSize = integersex.locationInfo != null ? 20 + (encrypted ? 38 : 27) : 20;

        if (bytesLeft < requiredSize) {
            return false;
        }

        p.pack8(19);
        p.pack8(68);
        p.pack8(0x00);
        p.pack32(integersex.timestamp);
        p.pack8(integersex.networkType);
        p.pack16(integersex.signalStrength);
        p.pack8(integersex.count);
        p.pack8(integersex.limit);
        p.pack32(integersex.window);
        p.pack32(integersex.delay);

        if (integersex.locationInfo != null) {
            int len = p.len;
            if (!encodeLocation(p, seq, integersex.locationInfo)) {
                p.len = len; // reset length if encode fails
            }
        }

        return true;
    }

    /**
     * Reads the message id and sequence, parses the rest by message type and hands the values to a
     * listener. It returns true when the message was consumed, including some that were ignored.
     * It returns false for unknown ids, uid mismatches, failed signature checks, malformed
     * elements and read errors. The caller must not touch p afterwards, because the finally block
     * returns it to the pool.
     */
    public boolean decode(Packet p, SignalingConnection conn) {
        try {
            int msgid = p.unpack8();
            int seq = p.unpack8();

            switch (msgid) {
                case MSG_REGISTER_ACK: {
                    int flags = p.unpack8();
                    int gid = p.unpack16();

                    // The check is skipped while either side holds INVALID_UID; otherwise a
                    // different gid rejects the whole ack before any callback.
                    if (uid != INVALID_UID && gid != INVALID_UID && uid != gid) {
                        DebugLog.debug3(LOG_ERROR,
                                "EP: uid mismatch: ",
                                Integer.toString(uid),
                                " != ",
                                Integer.toString(gid));
                        return false;
                    }

                    int serviceFlags = p.unpack8();
                    int ssid = p.unpack16();
                    // Shift then mask, so the upper seven bits of the service-flags byte; for
                    // example 0x85 gives state 0x42.
                    int state = serviceFlags >> 1 & 0x7F;
                    // Signature verification runs only when an idleCipher exists, and its result
                    // is only reported, never used to drop the ack.
                    boolean verified = idleCipher != null ? conn.verifySignature(p) : false;

                    // IE bytes start here
                    int curIEIndex = p.loc;
                    int redundancy_state = 0;
                    boolean redundancy_primary = false;

                    // first pass only looks for the redundancy status
                    while (p.room()) {
                        int ieLen = p.unpack8();

                        if (ieLen == 0) {
                            DebugLog.debug0(LOG_ERROR, "EP: Invalid IE length 0");
                            return false;
                        }

                        // If the length byte is the last byte of the packet, ieid becomes -1 and
                        // the default branch skips ieLen-1 bytes.
                        int ieid = p.room() ? p.unpack8() : -1;

                        switch (ieid) {
                            default:
                                p.loc += (ieLen-1);
                                break;

                            // bigLen counts the big id just read, so bigLen-1 more bytes finish
                            // the element; for example bigLen 10 skips 9 further bytes.
                            case IE_BIG_IE: {
                                int bigLen = p.unpack16();
                                p.unpack8();
                                p.loc += bigLen - 1;
                                break;
                            }

                            // The two payload bytes are read even when the length disagrees; the
                            // mismatch is only logged.
                            case IE_REDUNDANCY_STATUS:
                                if (ieLen != 3) {
                                    DebugLog.debug2(LOG_ERROR,
                                            "EP: IE RedundancyStatus length mistmatch: ",
                                            Integer.toString(ieLen),
                                            " != 3");
                                }

                                redundancy_state = p.unpack8();

                                if (p.unpack8() == 1) {
                                    redundancy_primary = true;
                                } else {
                                    redundancy_primary = false;
                                }

                                DebugLog.debug3(LOG_FLOW,
                                        "EP: Got RedundancyStatus type=",
                                        redundancy_state,
                                        ", isPrimary=",
                                        redundancy_primary ? "Yes" : "No");

                                break;
                        }
                    }

                    // Rewinds to the first element so decodeOptionalIes sees all of them,
                    // including the redundancy status already read. Those optional callbacks
                    // therefore run before onRegisterAck.
                    p.loc = curIEIndex;
                    decodeOptionalIes(p, conn, authListener);
                    authListener.onRegisterAck(seq, flags, gid, uid != gid, state, ssid,
                            redundancy_state, redundancy_primary, verified);
                    return true;
                }

                case MSG_TRYING: {
                    int gid = p.unpack16();

                    // When encrypted, verification happens after the gid is read and before any
                    // element is parsed; a failure drops the message without callbacks.
                    if (encrypted && !conn.verifySignature(p)) {
                        return false;
                    }

                    TimerConfig timerArgs = null;
                    SessionKey dataDesc = null;
                    boolean isEmergency = false;
                    int originatorId = -1;

                    while (p.room()) {
                        int ieLen = p.unpack8();

                        if (ieLen == 0) {
                            DebugLog.debug1(LOG_ERROR,
                                    "EP: Invalid IE length 0. Dropping msgid ",
                                    Integer.toString(msgid));
                            return false;
                        }

                        int ieid = p.unpack8();

                        switch (ieid) {
                            default:
                                DebugLog.debug3(LOG_ERROR,
                                        "EP: Unknown IE TRYING: ",
                                        Integer.toString(ieid),
                                        ":",
                                        Integer.toString(ieLen));
                                p.loc += (ieLen-1);
                                break;

                            case IE_BIG_IE: {
                                int bigLen = p.unpack16();
                                // Skips bigLen bytes without reading the big id, which ends at the
                                // same position as reading the id and skipping bigLen-1.
                                p.loc += bigLen;
                                break;
                            }

                            case IE_HMAC_SIGNATURE:
                                p.loc += (ieLen-1);
                                break;

                            // Element 61 carries no payload; its presence alone marks the call as
                            // an emergency.
                            case 61:
                                if (ieLen != 1) {
                                    DebugLog.debug2(LOG_ERROR,
                                            "EP: IE EmergencyCall length mismatch: ",
                                            Integer.toString(ieLen),
                                            " != 1");
                                }

                                isEmergency = true;
                                break;

                            case IE_ORIGINATOR_V12:
                                if (ieLen != 5) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: IE OriginatorV12 length mismatch: ",
                                            Integer.toString(ieLen));
                                } else {
                                    originatorId = p.unpack32();
                                    DebugLog.debug1(LOG_FLOW, "EP: Got originatorV12: ", originatorId);
                                }
                                break;

                            case IE_CALL_TIMERS:
                                DebugLog.debug0(LOG_FLOW, "EP: Got Call Timer IE");

                                // Length 16 = id + resend, floor resend, 32-bit supervision,
                                // floor-taken ping and hello resend timers (2+2+4+2+2) + three
                                // one-byte limits.
                                if (ieLen != 16) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: IE CallTimers length mismatch: ",
                                            Integer.toString(ieLen));
                                    return false;
                                }

                                timerArgs = new TimerConfig();
                                timerArgs.resendTimer = p.unpack16();
                                timerArgs.floorResendTimer = p.unpack16();
                                timerArgs.supervisionTimer = p.unpack32();
                                timerArgs.floorTakenPingTimer = p.unpack16();
                                timerArgs.helloResendTimer = p.unpack16();
                                timerArgs.maxResends = p.unpack8();
                                timerArgs.maxHelloResends = p.unpack8();
                                timerArgs.maxFloorResends = p.unpack8();

                                break;

                            case IE_DATA_DESC:
                                DebugLog.debug0(LOG_FLOW, "EP: Got Data Desc IE");

                                // Length 21 = id + version + 16 key bytes + 16-bit index + kind.
                                // Length 62 adds 9 extra key bytes and 32 session bytes (21 + 9 +
                                // 32). Any other length drops the message.
                                if (ieLen != 21 && ieLen != 62) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: IE Data Desc length mismatch: ",
                                            Integer.toString(ieLen));
                                    return false;
                                }

                                dataDesc = new SessionKey();
                                dataDesc.version = p.unpack8();
                                dataDesc.keyBytes = p.unpackData(16);
                                dataDesc.index = p.unpack16();
                                dataDesc.kind = p.unpack8();

                                DebugLog.debug2(LOG_FLOW,
                                        "EP: Got IPv", dataDesc.version == 0 ? "4" : "6", " server address");

                                if (dataDesc.version == 0) {
                                    // only return IPv4 addr
                                    byte[] fourBytes = new byte[4];
                                    // keyBytes always arrives as 16 bytes. Version 0 keeps only
                                    // the first four; every other version keeps all 16.
                                    System.arraycopy(dataDesc.keyBytes, 0, fourBytes, 0, 4);
                                    dataDesc.keyBytes = fourBytes;
                                }

                                if (ieLen == 62) {
                                    dataDesc.extraKeyBytes = p.unpackData(9);
                                    dataDesc.sessionBytes = p.unpackData(32);
                                } else {
                                    dataDesc.extraKeyBytes = null;
                                    dataDesc.sessionBytes = null;
                                }

                                break;
                        }
                    }

                    // A trying message with neither a data descriptor nor timers is accepted
                    // silently, without calling the call listener.
                    if (dataDesc == null && timerArgs == null) {
                        return true;
                    }

                    callListener.onCallSetup(seq, gid, dataDesc, timerArgs, isEmergency, originatorId);
                    return true;
                }

                // The 16-bit field and the result byte are read before verification; onPacketAck
                // receives the field as rid together with the connection.
                case MSG_CANCEL: {
                    int gid = p.unpack16();
                    int result = p.unpack8();

                    if (encrypted && !conn.verifySignature(p)) {
                        return false;
                    }

                    callListener.onPacketAck(conn, seq, gid, result);
                    return true;
                }

                case MSG_CANCEL_ACK: {
                    int gid = p.unpack16();

                    if (encrypted && !conn.verifySignature(p)) {
                        return false;
                    }

                    callListener.onCallAck(seq, gid);
                    return true;
                }

                // Forwards the 16-bit field to the list listener's onListRowAck as its second
                // argument.
                case MSG_LIST_COMPLETE: {
                    int gid = p.unpack16();

                    if (encrypted && !conn.verifySignature(p)) {
                        return false;
                    }

                    listListener.onListRowAck(seq, gid);
                    return true;
                }

                // Challenges are refused once encrypted. Otherwise the gid must match any assigned
                // uid, and exactly 24 challenge bytes follow.
                case MSG_AUTH_CHALLENGE: {
                    if (encrypted) {
                        DebugLog.debug0(LOG_ERROR, "EP: Drop invalid Challenge message");
                        return false;
                    }

                    int gid = p.unpack16();

                    if (uid != INVALID_UID && uid != gid) {
                        DebugLog.debug3(LOG_ERROR,
                                "EP: uid mismatch: ",
                                Integer.toString(uid),
                                " != ",
                                Integer.toString(gid));
                        return false;
                    }

                    byte[] challenge = p.unpackData(24);
                    authListener.onAuthChallenge(seq, gid, challenge);
                    return true;
                }

                // The string is read before verification, so the signature check starts after the
                // text.
                case MSG_CONFIG_UPDATE: {
                    String text = p.unpackString(STRING_ENCODING);

                    if (encrypted && !conn.verifySignature(p)) {
                        return false;
                    }

                    groupListener.onTextMessage(conn, seq, text);
                    return true;
                }

                // The only handled type that never checks a signature and reads nothing past the
                // sequence.
                case MSG_PING:
                    groupListener.onOtherAck(conn, seq);
                    return true;

                case MSG_IDLE_UPDATE:
                    if (encrypted && !conn.verifySignature(p)) {
                        return false;
                    }

                    // The ack callback fires before the optional elements are parsed, so their
                    // callbacks arrive after it.
                    groupListener.onAckReceived(conn, seq);
                    decodeOptionalIes(p, conn, groupListener);
                    return true;

                case MSG_IDLE_UPDATE_ACK:
                    if (encrypted && !conn.verifySignature(p)) {
                        return false;
                    }

                    groupListener.onProtocolMismatch(seq);
                    decodeOptionalIes(p, conn, groupListener);
                    return true;

                // Collects every element into locals first and makes at most one call-listener
                // callback at the end; elements may come in any order, and a later duplicate
                // overwrites an earlier one.
                case MSG_INVITE_EX: {
                    int gid = p.unpack16();

                    if (encrypted && !conn.verifySignature(p)) {
                        return false;
                    }

                    boolean isAdhoc = false, isGroup = false;
                    boolean expired = false, reinvite = false;
                    int call_type = 0;
                    int adhocCount = 0;
                    boolean override = false, emergency = false;
                    SessionKey invite_dataDesc = null;
                    TimerConfig invite_timers = null;
                    int originatorId = -1;
                    String originator = null;
                    int listVersion = -1;
                    int[] adhocMembers = null;
                    // displayMissed defaults to true and is later set by the group-call element or
                    // cleared by a reinvite element, whichever comes last.
                    boolean displayMissed = true;
                    int groupId = -1;

                    while (p.room()) {
                        int ieLen = p.unpack8();

                        if (ieLen == 0) {
                            DebugLog.debug1(LOG_ERROR,
                                    "EP: Invalid IE length 0. Dropping msgid ",
                                    Integer.toString(msgid));
                            return false;
                        }

                        int ieid = p.unpack8();

                        switch (ieid) {
                            default:
                                DebugLog.debug3(LOG_ERROR,
                                        "EP: Unknown IE INVITE_EX: ",
                                        Integer.toString(ieid),
                                        ":",
                                        Integer.toString(ieLen));
                                DebugLog.debug1(LOG_ERROR,
                                        "EP: ",
                                        DebugLog.hexDump(p.data, 0, p.len));
                                p.loc += (ieLen-1);
                                break;

                            case 6: {
                                DebugLog.debug0(LOG_FLOW, "EP: Got AdhocCall IE");

                                // Lengths below 5 drop the message, so an adhoc element carries at
                                // least three member data bytes.
                                if (ieLen < 5) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: IE Adhoc Call invalid length: ",
                                            Integer.toString(ieLen));
                                    return false;
                                }

                                // ieLen first loses the id byte, then remaining loses the count
                                // byte, leaving the data bytes. For example length 5 leaves 3 data
                                // bytes, which matches a count of 2 because (20 + 7) / 8 = 3.
                                ieLen -= 1;
                                adhocCount = p.unpack8();
                                int remaining = ieLen - 1;

                                // members are 10 bit values packed most significant bit first
                                if (remaining != (adhocCount * 10 + 7) / 8) {
                                    DebugLog.debug3(LOG_ERROR,
                                            "EP: IE Adhoc Call invalid: ",
                                            Integer.toString(remaining),
                                            ": ",
                                            Integer.toString(adhocCount));
                                    return false;
                                }

                                adhocMembers = new int[adhocCount];

                                DebugLog.debug2(LOG_FLOW,
                                        "EP: Got ",
                                        Integer.toString(adhocCount),
                                        " entries");

                                // acc and acc2 form a two-byte window. Each member takes the
                                // not-yet-used low bits of acc and enough high bits of acc2, and
                                // partial_acc_len counts bits of acc2 already consumed (0, 2, 4 or
                                // 6). Tracing bytes 0xFF, 0xC0, 0x10 with count 2: the first
                                // member is 0x3FC | 0x3 = 0x3FF. Then acc becomes 0xC0 and acc2
                                // becomes 0x10 with masks 0x3F0 and 0xF, so the second member is 0
                                // | 1 = 1.
                                int acc = p.unpack8();
                                int acc2 = p.unpack8();
                                remaining -= 2;
                                int partial_acc_len = 0;
                                int mask = 0x03;
                                int mask2 = 0x3FC;

                                for (int i = 0; i < adhocCount; ++i) {
                                    int shift = 2 + partial_acc_len;
                                    adhocMembers[i] = ((acc << shift) & mask2) | ((acc2 >> (6 - partial_acc_len)) & mask);

                                    // After four members (40 bits) the window is fully used, so
                                    // two fresh bytes are loaded and the phase and masks start
                                    // over.
                                    if (partial_acc_len == 6) {
                                        if (p.room() && remaining > 0) {
                                            acc = p.unpack8();
                                            remaining--;
                                        }

                                        if (p.room() && remaining > 0) {
                                            acc2 = p.unpack8();
                                            remaining--;
                                        }

                                        partial_acc_len = 0;
                                    } else {
                                        int accl;

                                        if (p.room() && remaining > 0) {
                                            accl = p.unpack8();
                                            remaining--;
                                        } else {
                                            // Once the data bytes run out, acc2 is reused as a
                                            // placeholder; it is only read if another member
                                            // remains.
                                            accl = acc2;
                                        }

                                        partial_acc_len = shift;
                                        acc = acc2;
                                        acc2 = accl;
                                    }

                                    // As the phase advances by 2, mask2 drops two more low bits
                                    // from acc's part and mask gains two bits for acc2's part. For
                                    // example 0x3FC/0x3 becomes 0x3F0/0xF, then 0x3C0/0x3F.
                                    mask2 = partial_acc_len > 0 ? mask2 & mask2 << 2 : 0x3FC;

                                    if (partial_acc_len > 0) {
                                        mask = mask * 4 + 3;
                                    } else {
                                        mask = 0x03;
                                    }
                                }

                                isAdhoc = true;
                                break;
                            }

                            case IE_BIG_IE: {
                                int big_ie_len = p.unpack16();

                                if (big_ie_len == 0) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: Invalid big IE length 0. Dropping msgid ",
                                            Integer.toString(msgid));
                                    return false;
                                }

                                int big_ie_id = p.unpack8();

                                // An unknown big id skips the remaining big_ie_len - 1 bytes,
                                // since big_ie_len counts the id just read.
                                if (big_ie_id != BIE_LIST_ROW_BUNDLE) {
                                    DebugLog.debug3(LOG_ERROR,
                                            "EP: Unknown BigIE: ",
                                            Integer.toString(big_ie_id),
                                            ":",
                                            Integer.toString(big_ie_len));
                                    big_ie_len -= 1;
                                    p.loc += big_ie_len;
                                    break;
                                }

                                DebugLog.debug0(LOG_FLOW,
                                        "EP: Got ListRowBundle IE");

                                // The 32-bit list version of an adhoc sync is read and discarded.
                                p.unpack32(); // list version
                                int rowCount = p.unpack8();

                                ListListener.ListRow[] rowArray = new ListListener.ListRow[rowCount];

                                for (int i = 0; i < rowCount; ++i) {
                                    rowArray[i] = new ListListener.ListRow();

                                    int rowType = p.unpack8();

                                    // Row types 0 and 39 differ only in id width (8 bits for 0, 16
                                    // for 39). Type 70 adds a 32-bit timestamp. Any other row type
                                    // drops the whole message.
                                    if (rowType == 0 || rowType == 39) {
                                        rowArray[i].type = 0;

                                        if (rowType == 39) {
                                            rowArray[i].id = p.unpack16();
                                        } else {
                                            rowArray[i].id = p.unpack8();
                                        }

                                        rowArray[i].status = p.unpack16();
                                        int nameLen = p.unpack8();
                                        rowArray[i].name = p.unpackFixedString(nameLen, STRING_ENCODING);
                                    } else if (rowType == 70) {
                                        rowArray[i].type = 0;
                                        rowArray[i].id = p.unpack16();
                                        rowArray[i].status = p.unpack16();
                                        rowArray[i].timestamp = p.unpack32();
                                        int nameLen = p.unpack8();
                                        rowArray[i].name = p.unpackFixedString(nameLen);
                                    } else {
                                        DebugLog.debug1(LOG_ERROR,
                                                "EP: Unkown row type in adhoc list sync: ",
                                                Integer.toString(rowType));
                                        return false;
                                    }
                                }

                                listListener.onAdhocListSync(rowArray);
                                break;
                            }

                            // The element must be exactly 3 bytes: id and a 16-bit TTL, compared
                            // with the current time in seconds reduced to 16 bits.
                            case IE_TTL: {
                                DebugLog.debug0(LOG_FLOW, "EP: Got TTL IE");

                                if (ieLen != 3) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: IE TTL length mismatch: ",
                                            Integer.toString(ieLen));
                                    return false;
                                }

                                int ttl = p.unpack16();
                                int currentTime = (int)(clock.currentTimeMillis()/1000L) & 0xFFFF;

                                // 16 bit seconds counter; handle wrap-around near the ends of the range
                                if ((ttl < 8192 && currentTime > 57344 || ttl >= currentTime)
                                        && (ttl <= 57344 || currentTime >= 8192)) {
                                    // Accepts e.g. ttl 2000 at clock 1500, and ttl 100 at clock
                                    // 60000, a TTL that has wrapped past zero. Rejects ttl 900 at
                                    // clock 1000, and ttl 60000 at clock 100, a TTL from before
                                    // the clock wrapped.
                                    break;
                                }

                                DebugLog.debug3(LOG_ERROR,
                                        "EP: InviteEx Expired: ",
                                        Integer.toString(ttl),
                                        " < ",
                                        Integer.toString(currentTime));
                                // An expired invite is not dropped; parsing continues and the flag
                                // reaches the callback.
                                expired = true;
                                break;
                            }

                            case IE_HMAC_SIGNATURE:
                                p.loc += (ieLen-1);
                                break;

                            case IE_CALL_TIMERS:
                                DebugLog.debug0(LOG_FLOW, "EP: Got Call Timer IE");

                                if (ieLen != 16) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: IE CallTimers length mismatch: ",
                                            Integer.toString(ieLen));
                                    return false;
                                }

                                invite_timers = new TimerConfig();
                                invite_timers.resendTimer = p.unpack16();
                                invite_timers.floorResendTimer = p.unpack16();
                                invite_timers.supervisionTimer = p.unpack32();
                                invite_timers.floorTakenPingTimer = p.unpack16();
                                invite_timers.helloResendTimer = p.unpack16();
                                invite_timers.maxResends = p.unpack8();
                                invite_timers.maxHelloResends = p.unpack8();
                                invite_timers.maxFloorResends = p.unpack8();

                                break;

                            case IE_DATA_DESC:
                                DebugLog.debug0(LOG_FLOW, "EP: Got Data Desc IE");

                                if (ieLen != 21 && ieLen != 62) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: IE Data Desc length mismatch: ",
                                            Integer.toString(ieLen));
                                    return false;
                                }

                                invite_dataDesc = new SessionKey();
                                invite_dataDesc.version = p.unpack8();
                                invite_dataDesc.keyBytes = p.unpackData(16);
                                invite_dataDesc.index = p.unpack16();
                                invite_dataDesc.kind = p.unpack8();

                                DebugLog.debug2(LOG_FLOW,
                                        "EP: Got IPv", invite_dataDesc.version == 0 ? "4" : "6", " server address");

                                if (invite_dataDesc.version == 0) {
                                    // only return IPv4 addr
                                    byte[] fourBytes = new byte[4];
                                    System.arraycopy(invite_dataDesc.keyBytes, 0, fourBytes, 0, 4);
                                    invite_dataDesc.keyBytes = fourBytes;
                                }

                                if (ieLen == 62) {
                                    invite_dataDesc.extraKeyBytes = p.unpackData(9);
                                    invite_dataDesc.sessionBytes = p.unpackData(32);
                                } else {
                                    invite_dataDesc.extraKeyBytes = null;
                                    invite_dataDesc.sessionBytes = null;
                                }

                                break;

                            // Exactly 2 bytes: id 38 and the call message type passed to
                            // onGroupInvite.
                            case 38:
                                DebugLog.debug0(LOG_FLOW, "EP: Got Call MessageType IE");

                                if (ieLen != 2) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: IE Call MessageType length mismatch: ",
                                            Integer.toString(ieLen));
                                    return false;
                                }

                                call_type = p.unpack8();

                                break;

                            // Only the 16-bit version is kept, for onGroupInvite; type and id are
                            // read and discarded, and a wrong length is only logged.
                            case IE_LIST_VERSION: {
                                if (ieLen != 8) {
                                    DebugLog.debug2(LOG_ERROR,
                                            "EP: IE ListVersion length mismatch: ",
                                            Integer.toString(ieLen),
                                            " != 8");
                                }

                                p.unpack8(); // type
                                p.unpack32(); // id
                                listVersion = p.unpack16();

                                break;
                            }

                            // Length 7 = id + 32-bit group id + displayMissed byte (1 means true)
                            // + override byte (any non-zero means true).
                            case IE_GROUP_CALL_V11:
                                DebugLog.debug0(LOG_FLOW, "EP: Got GroupCallV11 IE");

                                if (ieLen != 7) {
                                    DebugLog.debug2(LOG_ERROR,
                                            "EP: IE GroupCallV11 length mistmatch: ",
                                            Integer.toString(ieLen),
                                            " != 7");
                                    return false;
                                }

                                groupId = p.unpack32();

                                if (p.unpack8() == 1) {
                                    displayMissed = true;
                                } else {
                                    displayMissed = false;
                                }

                                if (p.unpack8() != 0) {
                                    override = true;
                                } else {
                                    override = false;
                                }

                                DebugLog.debug3(LOG_FLOW, "EP: displayMissed=", displayMissed, ", override=", override ? "true" : "false");

                                isGroup = true;
                                break;

                            case 61:
                                if (ieLen != 1) {
                                    DebugLog.debug2(LOG_ERROR,
                                            "EP: IE EmergencyCall length mismatch: ",
                                            Integer.toString(ieLen),
                                            " != 1");
                                }

                                emergency = true;
                                break;

                            // A reinvite clears displayMissed, but a group-call element that
                            // follows it sets displayMissed again from its own byte.
                            case 62:
                                if (ieLen != 1) {
                                    DebugLog.debug2(LOG_ERROR,
                                            "EP: IE ReInvite length mismatch: ",
                                            Integer.toString(ieLen),
                                            " != 1");
                                }

                                displayMissed = false;
                                reinvite = true;
                                break;

                            // Lengths 2 to 17 give an originator of 1 to 16 bytes; other lengths
                            // are only logged.
                            case IE_ORIGINATOR: {
                                if (ieLen >= 2 && ieLen <= 17) {
                                    ieLen -= 1;
                                    originator = p.unpackFixedString(ieLen);
                                    DebugLog.debug1(LOG_FLOW, "EP: Got originator: ", originator);
                                } else {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: IE Originator length mismatch: ",
                                            Integer.toString(ieLen));
                                }

                                break;
                            }

                            case IE_ORIGINATOR_V12:
                                if (ieLen != 5) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: IE OriginatorV12 length mismatch: ",
                                            Integer.toString(ieLen));
                                } else {
                                    originatorId = p.unpack32();
                                    DebugLog.debug1(LOG_FLOW, "EP: Got originatorV12: ", originatorId);
                                }
                                break;
                        }
                    }

                    // Nothing is delivered without a data descriptor. When both adhoc and group
                    // elements are present, the adhoc callback wins and onInviteEx is not called.
                    if (invite_dataDesc != null && (isAdhoc || isGroup)) {
                        if (isAdhoc) {
                            callListener.onGroupInvite(seq, gid,
                                    expired, reinvite,
                                    call_type, invite_dataDesc, invite_timers,
                                    originatorId, originator, listVersion, adhocCount,
                                    adhocMembers);
                            return true;
                        }

                        if (isGroup) {
                            callListener.onInviteEx(seq, gid,
                                    expired, override, reinvite,
                                    emergency, displayMissed, invite_dataDesc, invite_timers,
                                    originatorId, originator, groupId);
                        }
                    }

                    return true;
                }

                // Expects one big element right after the sequence. A wrong element or big id is
                // logged and still returns true, so the message counts as consumed.
                case MSG_LIST_ROW_BUNDLEX: {
                    if (encrypted && !conn.verifySignature(p)) {
                        return false;
                    }

                    // Skips the outer length byte, which for a big element covers only its id.
                    p.unpack8();

                    if (p.unpack8() != IE_BIG_IE) {
                        DebugLog.debug0(LOG_ERROR, "EP: Invalid ListRowBundleEx");
                        return true;
                    }

                    int big_ie_len = p.unpack16();

                    if (big_ie_len == 0) {
                        DebugLog.debug1(LOG_ERROR,
                                "EP: Invalid big IE length 0. Dropping msgid ",
                                Integer.toString(msgid));
                        return false;
                    }

                    if (p.unpack8() != BIE_LIST_ROW_BUNDLE) {
                        DebugLog.debug0(LOG_ERROR, "EP: Invalid ListRowBundleEx");
                        return true;
                    }

                    int listId = p.unpack32();

                    // big_ie_len counts the big id (1) and list id (4) already read, so big_ie_len
                    // - 5 bytes are decrypted in place, keyed with the list id.
                    if (encrypted && !idleCipher.decryptIdleMessage(p, p.loc, big_ie_len - 5, listId)) {
                        DebugLog.debug0(LOG_ERROR, "EP: Failed to decrypt ListRowBundle IE");
                        return true;
                    }

                    int rowCount = p.unpack8();
                    ListListener.ListRow[] rowArray = new ListListener.ListRow[rowCount];

                    for (int i = 0; i < rowCount; ++i) {
                        rowArray[i] = new ListListener.ListRow();

                        int rowType = p.unpack8();

                        if (rowType == 0 || rowType == 39) {
                            rowArray[i].type = 0;

                            if (rowType == 39) {
                                rowArray[i].id = p.unpack16();
                            } else {
                                rowArray[i].id = p.unpack8();
                            }

                            rowArray[i].status = p.unpack16();
                            int nameLen = p.unpack8();
                            rowArray[i].name = p.unpackFixedString(nameLen, STRING_ENCODING);
                        } else if (rowType == 70) {
                            rowArray[i].type = 0;
                            rowArray[i].id = p.unpack16();
                            rowArray[i].status = p.unpack16();
                            rowArray[i].timestamp = p.unpack32();
                            int nameLen = p.unpack8();
                            rowArray[i].name = p.unpackFixedString(nameLen);
                        } else if (rowType == 1 || rowType == 40) {
                            rowArray[i].type = 1;

                            if (rowType == 40) {
                                rowArray[i].id = p.unpack16();
                            } else {
                                rowArray[i].id = p.unpack8();
                            }

                            rowArray[i].status = p.unpack16();
                        }
                    }

                    listListener.onListRowBundle(seq, rowArray);
                    return true;
                }

                // The gid must match any assigned uid, and the first element must be exactly
                // length 49 with id 14; anything else drops the message.
                case MSG_IDLE_AUTH: {
                    int gid = p.unpack16();

                    if (uid != INVALID_UID && uid != gid) {
                        DebugLog.debug3(LOG_ERROR,
                                "EP: uid mismatch: ",
                                Integer.toString(uid),
                                " != ",
                                Integer.toString(gid));
                        return false;
                    }

                    int ieLen = p.unpack8();
                    int ieid = p.unpack8();

                    if (ieLen == 49 && ieid == 14) {
                        byte[] nonce = p.unpackData(48);
                        authListener.onAuthRequest(seq, gid, nonce);
                        return true;
                    }

                    DebugLog.debug3(LOG_ERROR,
                            "EP: Incorrect IE in Authenticate: ",
                            Integer.toString(ieLen),
                            ": ",
                            Integer.toString(ieid));
                    return false;
                }

                // Collects the elements until the buffer ends. Only element 17 supplies what
                // onKeyAgreementStart needs, while challenge responses are forwarded as soon as
                // they are seen.
                case MSG_IDLE_KEY_AGREE: {
                    int gid = p.unpack16();

                    if (uid != INVALID_UID && uid != gid) {
                        DebugLog.debug3(LOG_ERROR,
                                "EP: uid mismatch: ",
                                Integer.toString(uid),
                                " != ",
                                Integer.toString(gid));
                        return false;
                    }

                    byte[] pubA = null, idleNonce = null, sig = null;

                    while (p.room()) {
                        int ieLen = p.unpack8();

                        if (ieLen == 0) {
                            DebugLog.debug1(LOG_ERROR,
                                    "EP: Invalid IE length 0. Dropping msgid ",
                                    Integer.toString(msgid));
                            return false;
                        }

                        int ieid = p.unpack8();

                        switch (ieid) {
                            default:
                                DebugLog.debug3(LOG_ERROR,
                                        "EP: Unknown IE KEY_AGREE: ",
                                        Integer.toString(ieid),
                                        ":",
                                        Integer.toString(ieLen));
                                p.loc += (ieLen-1);
                                break;

                            case IE_AUTH_CHALLANGE_RESPONSE: {
                                if (ieLen != 97) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: ChallengeResponse IE length mismatch: ",
                                            Integer.toString(ieLen));
                                    return false;
                                }

                                byte[] response = p.unpackData(48);
                                byte[] responseSig = p.unpackData(48);
                                authListener.onChallengeResponse(response, responseSig);
                                break;
                            }

                            // Always reads 12 bytes, whatever ieLen says, and installs them in the
                            // idle cipher.
                            case IE_V9_IDLE_SEC_NONCE: {
                                byte[] nonce = p.unpackData(12);
                                idleCipher.setIdleNonce(nonce);
                                break;
                            }

                            // Length 194 = id + 97-byte public key + 48-byte nonce + 48-byte
                            // signature.
                            case 17:
                                if (ieLen != 194) {
                                    DebugLog.debug1(LOG_ERROR,
                                            "EP: EphemeralPublicKey IE length mismatch: ",
                                            Integer.toString(ieLen));
                                    return false;
                                }

                                pubA = p.unpackData(97);
                                idleNonce = p.unpackData(48);
                                sig = p.unpackData(48);
                                break;
                        }
                    }

                    if (pubA != null && idleNonce != null && sig != null) {
                        authListener.onKeyAgreementStart(seq, gid, pubA, idleNonce, sig);
                        return true;
                    }

                    DebugLog.debug0(LOG_ERROR,
                            "EP: Invalid key agreement msg");
                    return false;
                }

                // Reads the gid, a count and count 4-bit states packed two per byte. Then it skips
                // count one-bit flags, verifies when encrypted, and scans list-version elements
                // before a single onListVersion call.
                case MSG_GROUP_STATE_ACKX: {
                    int gid = p.unpack16();
                    int count = p.unpack8();
                    int[] states = new int[count];

                    // 4 bit states, two per byte, low nibble first
                    int buffer = count > 0 && p.room() ? p.unpack8() : 0;
                    int shift = 4;

                    // For count 3 with bytes 0x21, 0x03: the states are 1 and 2 from the first
                    // byte and 3 from the low nibble of the second, leaving shift at 0.
                    for (int i = 0; i < count; i++) {
                        states[i] = buffer >> (4 - shift) & 0x0F;

                        if (shift == 0) {
                            if (i + 1 < count && p.room()) {
                                buffer = p.unpack8();
                            }
                            shift = 4;
                        } else {
                            shift -= 4;
                        }
                    }

                    // skip the one-bit-per-entry flags that follow
                    int bit;

                    // An even count consumed whole bytes (shift back to 4), so the flags start in
                    // a fresh byte at bit 7. An odd count leaves the high nibble of the last byte,
                    // so the flags start at bit 3 of that same byte.
                    if (shift == 4 && p.room()) {
                        p.unpack8();
                        bit = 7;
                    } else {
                        bit = 3;
                    }

                    for (int i = 0; i < count; i++) {
                        if (bit == 0) {
                            if (i + 1 < count && p.room()) {
                                p.unpack8();
                            }
                            bit = 7;
                        } else {
                            bit--;
                        }
                    }

                    // Verification follows the fixed part and the flag bits, and precedes the
                    // elements.
                    if (encrypted && !conn.verifySignature(p)) {
                        return false;
                    }

                    int otherVersion = -1;
                    int userVersion = -1;

                    while (p.room()) {
                        int ieLen = p.unpack8();

                        if (ieLen == 0) {
                            DebugLog.debug1(LOG_ERROR,
                                    "EP: Invalid IE length 0. Dropping msgid ",
                                    Integer.toString(msgid));
                            return false;
                        }

                        int ieid = p.unpack8();

                        switch (ieid) {
                            default:
                                DebugLog.debug3(LOG_ERROR,
                                        "EP: Unknown IE in GroupPresenceAckV9: ",
                                        Integer.toString(ieid),
                                        ":",
                                        Integer.toString(ieLen));
                                p.loc += ieLen-1;
                                break;

                            case IE_HMAC_SIGNATURE:
                                p.loc += ieLen-1;
                                break;

                            // Type 1 fills userVersion and any other type fills otherVersion, each
                            // remaining -1 when absent.
                            case IE_LIST_VERSION: {
                                if (ieLen != 8) {
                                    DebugLog.debug2(LOG_ERROR,
                                            "EP: IE ListVersion length mismatch: ",
                                            Integer.toString(ieLen),
                                            " != 8");
                                }

                                int type = p.unpack8();
                                p.unpack32();

                                if (type == 1) {
                                    userVersion = p.unpack16();
                                } else {
                                    otherVersion = p.unpack16();
                                }

                                break;
                            }
                        }
                    }

                    groupListener.onListVersion(seq, gid, count, states, userVersion, otherVersion);
                    return true;
                }

                // Unknown message ids are rejected, and the packet is still freed by the finally
                // block.
                default:
                    return false;
            }
        } catch (IndexOutOfBoundsException e) {
            // An IndexOutOfBoundsException raised while parsing is logged with a hex dump and
            // turned into false. Other exceptions propagate, though the packet is still freed.
            DebugLog.debug3(LOG_ERROR,
                    "EP: Got bad packet(",
                    Integer.toString(p.len),
                    "): ",
                    DebugLog.hexDump(p.data, 0, p.len));
            DebugLog.exception(e);

            return false;
        } finally {
            // Runs after every return path, including successful ones, so every listener callback
            // above has already finished before the packet goes back to the pool.
            packetPool.freePacket(p);
        }
    }

    /**
     * Walks the remaining elements to the end of the packet and dispatches each by id. It returns
     * false only for a zero length or a mis-sized challenge response, and callers here ignore that
     * result. The session callbacks and redundancy status go to sessionListener; page,
     * challenge-response, feature and version elements go to authListener; list, contact and group
     * elements go to groupListener.
     */
    private boolean decodeOptionalIes(Packet p, SignalingConnection conn, SessionListener sessionListener) {
        DebugLog.debug0(LOG_FLOW, "EP: Process OptionalIes");

        int ieLen, ieid;

        while (p.room()) {
            ieLen = p.unpack8();

            if (ieLen == 0) {
                DebugLog.debug0(LOG_ERROR, "EP: Invalid IE length 0");
                return false;
            }

            // When the length byte is the packet's last byte, ieid becomes -1 and falls to the
            // default branch.
            ieid = p.room() ? p.unpack8() : -1;

            switch (ieid) {
                default:
                    DebugLog.debug3(LOG_ERROR,
                            "EP: Unknown IE: ",
                            Integer.toString(ieid),
                            ":",
                            Integer.toString(ieLen));

                    if (ieLen > 0) {
                        p.loc += (ieLen-1);
                    }

                    break;

                case IE_SOFTWARE_UPGRADE:
                    if (ieLen != 3) {
                        DebugLog.debug2(LOG_ERROR,
                                "EP: IE Software Upgrade length mistmatch: ",
                                Integer.toString(ieLen),
                                " != 3");
                    }

                    sessionListener.onSoftwareUpgrade(p.unpack16());

                    break;

                case IE_SESSION_RESET:
                    if (ieLen != 1) {
                        DebugLog.debug2(LOG_ERROR,
                                "EP: IE Session Reset length mistmatch: ",
                                Integer.toString(ieLen),
                                " != 1");
                    }

                    sessionListener.onSessionReset();

                    break;

                // Only the presence-contacts big element is parsed; any other big id skips bigLen
                // - 1 bytes after the id.
                case IE_BIG_IE: {
                    int bigLen = p.unpack16();

                    if (bigLen == 0) {
                        DebugLog.debug0(LOG_ERROR, "EP: Invalid big IE length 0.");
                    }

                    int bigId = p.unpack8();

                    if (bigId != BIE_PRESENCE_CONTACTS_V11) {
                        DebugLog.debug3(LOG_ERROR,
                                "EP: Unknown BigIE: ",
                                Integer.toString(bigId),
                                ":",
                                Integer.toString(bigLen));
                        p.loc += (bigLen-1);
                        break;
                    }

                    DebugLog.debug0(LOG_FLOW, "EP: Presence Contacts V11");
                    decodeContacts(p);

                    break;
                }

                case IE_PAGE_MESSAGE:
                    authListener.onPageMessage(p.unpackString(STRING_ENCODING));

                    break;

                case IE_HMAC_SIGNATURE:
                    DebugLog.debug0(LOG_FLOW, "EP: Found HMAC sig. Ignoring");
                    p.loc += (ieLen-1);
                    break;

                case IE_DSA_SIGNATURE:
                    DebugLog.debug0(LOG_FLOW, "EP: Found DSA sig. Ignoring");
                    p.loc += (ieLen-1);
                    break;

                // Must be exactly 97: id plus two 48-byte halves; any other length stops the walk
                // with false.
                case IE_AUTH_CHALLANGE_RESPONSE: {
                    if (ieLen != 97) {
                        DebugLog.debug1(LOG_ERROR,
                                "EP: ChallengeResponse IE length mismatch: ",
                                Integer.toString(ieLen));
                        return false;
                    }

                    byte[] response = p.unpackData(48);
                    byte[] responseSig = p.unpackData(48);
                    authListener.onChallengeResponse(response, responseSig);

                    break;
                }

                case IE_V9_IDLE_SEC_NONCE:
                    DebugLog.debug0(LOG_FLOW, "EP: Found nonce. Ignoring");
                    p.loc += (ieLen-1);
                    break;

                case IE_FEATURE_SUPPORTED:
                    if (ieLen != 2) {
                        DebugLog.debug2(LOG_ERROR,
                                "EP: IE Feature Supported length mistmatch: ",
                                Integer.toString(ieLen),
                                " != 2");
                    }

                    authListener.onFeatureSupported(p.unpack8());

                    break;

                // Java evaluates arguments left to right, so the first 16-bit value read becomes
                // the first argument.
                case IE_MESSAGE_NOTIFY:
                    if (ieLen != 5) {
                        DebugLog.debug2(LOG_ERROR,
                                "EP: IE Message Notify length mistmatch: ",
                                Integer.toString(ieLen),
                                " != 5");
                    }

                    groupListener.onGroupState(p.unpack16(), p.unpack16());

                    break;

                case IE_SUBSCRIPTION_TIMEOUT41:
                    DebugLog.debug0(LOG_ERROR, "EP: IE Subscription Timeout obsolete");
                    p.loc += (ieLen-1);
                    break;

                case IE_CONTACTS:
                    decodeContacts(p);
                    break;

                case IE_V12_TRACK_CONFIG:
                    DebugLog.debug0(LOG_ERROR, "EP: LocationTrackingConfig IE no longer supported");

                    if (ieLen > 0) {
                        p.loc += (ieLen-1);
                    }

                    break;

                // A 16-bit count followed by one bit per group.
                case 35: {
                    int count = p.unpack16();
                    int[] groups = new int[count];

                    DebugLog.debug2(LOG_FLOW, "EP: Unpack ", Integer.toString(count), " groups");

                    // one bit per group, least significant bit first
                    int buffer = count > 0 && p.room() ? p.unpack8() : 0;
                    int bit = 7;

                    for (int i = 0; i < count; ++i) {
                        // Bits are taken least significant first, so byte 0x05 with count 3 yields
                        // 1, 0, 1. A new byte is read only when another group remains.
                        groups[i] = buffer >> (7 - bit) & 1;

                        if (bit == 0) {
                            if (i + 1 < count && p.room()) {
                                buffer = p.unpack8();
                            }
                            bit = 7;
                        } else {
                            bit--;
                        }
                    }

                    groupListener.onGroupPresence(count, groups);

                    break;
                }

                case IE_MESSAGE_STATE_NOTIFY:
                    if (ieLen != 1) {
                        DebugLog.debug2(LOG_ERROR,
                                "EP: IE SentMessageStateNotify length mismatch: ",
                                Integer.toString(ieLen),
                                " != 1");
                    }

                    groupListener.onStateNotify();

                    break;

                case 51:
                    if (ieLen < 2) {
                        DebugLog.debug2(LOG_ERROR,
                                "EP: IE ProtocolVersion length mismatch: ",
                                Integer.toString(ieLen),
                                " != 2");
                    }

                    // Storing the server's version here changes how the builders lay out later
                    // messages, for example the location layout used from version 11.
                    protocolVersion = p.unpack8();
                    DebugLog.debug1(LOG_INFO, "EP: Server Protocol Version ", protocolVersion);
                    authListener.onServerVersion(protocolVersion);

                    ieLen -= 2;

                    // ieLen minus the id and version bytes gives the number of sub-versions; for
                    // example length 8 yields six. Anything above six is clamped so the array is
                    // not overrun.
                    if (ieLen > MAX_SUB_PROTOCOLS) {
                        DebugLog.debug3(LOG_ERROR,
                                "EP: Server sent more sub protocols than we support: ",
                                ieLen,
                                ">",
                                MAX_SUB_PROTOCOLS);

                        ieLen = MAX_SUB_PROTOCOLS;
                    }

                    for (int i = 0; i < ieLen; ++i) {
                        subProtocolVersions[i] = p.unpack8();
                        DebugLog.debug3(LOG_INFO, "EP: Server SubProtocol ", i,
                                ", Version ", subProtocolVersions[i]);
                        authListener.onIdleAck(i, subProtocolVersions[i]);
                    }

                    break;

                case IE_LIST_VERSION: {
                    if (ieLen != 8) {
                        DebugLog.debug2(LOG_ERROR,
                                "EP: IE ListVersion length mismatch: ",
                                Integer.toString(ieLen),
                                " != 8");
                    }

                    int type = p.unpack8();
                    int id = p.unpack32();
                    int version = p.unpack16();

                    DebugLog.debug5(LOG_FLOW,
                            "EP: Got List ", type, ":", id, " Version ", version);

                    groupListener.onListVersion(type, id, version);

                    break;
                }

                case IE_REDUNDANCY_STATUS: {
                    if (ieLen != 3) {
                        DebugLog.debug2(LOG_ERROR,
                                "EP: IE RedundancyStatus length mismatch: ",
                                Integer.toString(ieLen),
                                " != 3");
                    }

                    int redundancy_state = p.unpack8();
                    boolean is_primary = p.unpack8() == 1;

                    DebugLog.debug3(LOG_FLOW,
                            "EP: Got RedundancyStatus type=",
                            redundancy_state,
                            ", isPrimary=",
                            is_primary);

                    // Redundancy reaches a listener only when the one passed in is a
                    // GroupListener; for register acks, the status arrives through onRegisterAck
                    // instead.
                    if (sessionListener instanceof GroupListener) {
                        ((GroupListener)sessionListener).onRedundancy(redundancy_state, is_primary, conn);
                    }

                    break;
                }

                // Element 57, the one the builders use for the 32-bit uid, is skipped without a
                // callback.
                case 57:
                    p.loc += (ieLen-1);
                    break;

                case IE_REQUEST_TO_TALK: {
                    if (ieLen < 3) {
                        DebugLog.debug2(LOG_ERROR,
                                "EP: IE RequestToTalk length mismatch: ",
                                Integer.toString(ieLen),
                                " < 3");
                    }

                    // One presence byte (1 means true), then ieLen - 2 bytes of display name.
                    boolean isPresent = p.unpack8() == 1;
                    ieLen -= 2;
                    String displayName = p.unpackFixedString(ieLen);
                    groupListener.onRequestToTalk(isPresent, displayName);

                    break;
                }
            }
        }

        return true;
    }

    /**
     * Unpacks a 16-bit count and count 4-bit contact states, two per byte with the low nibble
     * first, then reports them to the group listener. No byte is read beyond the last state, and
     * only while the packet has room.
     */
    private void decodeContacts(Packet p) {
        int count = p.unpack16();
        int[] intArray = new int[count];

        DebugLog.debug2(LOG_FLOW,
                "EP: Unpack ",
                Integer.toString(count),
                " contacts");

        // 4 bit states, two per byte, low nibble first
        int buffer = (count > 0 && p.room() ? p.unpack8() : 0);
        int shift = 4;

        for (int i = 0; i < count; ++i) {
            // For count 3 with bytes 0x21, 0x03 the states are 1, 2, 3; the high nibble of the
            // second byte is ignored.
            intArray[i] = (buffer >> (4 - shift)) & 0x0F;

            if (shift == 0) {
                if ((i + 1) < count && p.room()) {
                    buffer = p.unpack8();
                }
                shift = 4;
            } else {
                shift -= 4;
            }
        }

        groupListener.onContactStates(count, intArray);
    }
}
