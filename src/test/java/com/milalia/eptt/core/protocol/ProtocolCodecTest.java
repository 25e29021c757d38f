package com.milalia.eptt.core.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.EngineFakes;
import com.milalia.eptt.core.common.Packet;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.internal.AudioBuffers;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ProtocolCodecTest {
    private final List<Object[]> calls = new ArrayList<>();
    private final ProtocolCodec codec = new ProtocolCodec(EngineFakes.network(null, null), new EngineFakes.Clock(), null,
            EngineFakes.fake(AudioBuffers.class, (p, m, a) -> m.getName().equals("getFramesPerPacket") ? 3 : null), 1);

    private static PlatformInfo platform() {
        PlatformInfo info = new PlatformInfo();
        info.platformId = 7;
        info.softwareVersion = 271;
        info.make = "Make";
        info.model = "M1";
        info.os = "Android";
        info.osVer = "15";
        info.brand = "Brand";
        return info;
    }

    @Test
    public void registerCarriesHeaderDeviceInfoAndStates() {
        codec.resetSession(platform());
        ServiceStates states = new ServiceStates();
        states.dnd = 1;
        Packet p = codec.buildInvite(9, 0x01020304, true, 0, 2, states, false, null, null);

        // RegisterV12: id 0x3A, seq, client protocol 12, device info flag, ssid, uid (none yet)
        p.reset();
        assertArrayEquals(new int[] {0x3A, 9, 12, 1}, new int[] {p.unpack8(), p.unpack8(), p.unpack8(), p.unpack8()});
        assertEquals(0x01020304, p.unpack32());
        assertEquals(0xFFFF, p.unpack16());
        p.unpack16();
        assertEquals(2, p.unpack16());
        // the device info IE 60 holds the length-prefixed strings; the vocoder IE 4 the frames
        String text = new String(p.data, 0, p.len, java.nio.charset.StandardCharsets.ISO_8859_1);
        assertTrue(text.contains("\u0004Make\u0002M1\u0007Android\u000215\u0005Brand"));
        int vocoder = text.indexOf("\u0002\u0004");
        assertEquals(128 + 3, p.data[vocoder + 2] & 0xff);
        // DnD goes out in the service states IE 41 (type 2)
        assertTrue(text.contains("\u0003\u0029\u0002\u0001"));
    }

    @Test
    public void registerAckReachesTheListenersWithItsListVersions() {
        codec.resetSession(platform());
        codec.setAuthListener(EngineFakes.recorder(ProtocolCodec.AuthListener.class, calls));
        codec.setGroupListener(EngineFakes.recorder(ProtocolCodec.GroupListener.class, calls));

        Packet ack = new Packet();
        ack.pack8(0x02);
        ack.pack8(9);
        ack.pack8(0);         // flags
        ack.pack16(101);      // uid
        ack.pack8(0 << 1);    // status 0: registered
        ack.pack16(0x0304);   // ssid
        ack.pack8(8);         // IE list version: groups, id 0, version 7
        ack.pack8(0x34);
        ack.pack8(1);
        ack.pack32(0);
        ack.pack16(7);

        assertTrue(codec.decode(ack, null));
        Object[] listVersion = calls.get(0);
        assertArrayEquals(new Object[] {"onListVersion", 1, 0, 7}, listVersion);
        Object[] registered = calls.get(1);
        assertArrayEquals(new Object[] {"onRegisterAck", 9, 0, 101, true, 0, 0x0304, 0, false, false}, registered);
    }

    @Test
    public void registerAckForAnotherUserIsRejected() {
        codec.resetSession(platform());
        codec.setUid(101);
        codec.setAuthListener(EngineFakes.recorder(ProtocolCodec.AuthListener.class, calls));
        Packet ack = new Packet();
        ack.pack8(0x02);
        ack.pack8(1);
        ack.pack8(0);
        ack.pack16(102);
        ack.pack8(0);
        ack.pack16(0);

        assertEquals(false, codec.decode(ack, null));
        assertTrue(calls.isEmpty());
    }
}
