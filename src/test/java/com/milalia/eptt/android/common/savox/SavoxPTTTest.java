/*
 * Feeds ASCII frames into the PTT object's private message handler, as its serial link would, and
 * records what the PTT, emergency and channel-key listeners receive. The read helper reaches the
 * handler by reflection and calls handleMessage directly, so no looper or connection is involved
 * and each frame is handled before the next one is sent.
 */
package com.milalia.eptt.android.common.savox;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.milalia.eptt.android.common.ConnectionMonitor;
import com.milalia.eptt.android.common.GenericPttButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SavoxPTTTest {
    private final List<String> events = new ArrayList<>();

    /** A frame as the serial link hands it to the PTT handler. */
    private static void read(SavoxPTT ptt, String frame) throws Exception {
        // mHandler is private and reached only by reflection, so renaming that field breaks this
        // helper at run time, not at compile time.
        Field f = SavoxPTT.class.getDeclaredField("mHandler");
        f.setAccessible(true);
        Handler handler = (Handler) f.get(ptt);
        Message msg = handler.obtainMessage(SavoxPTT.MESSAGE_READ);
        Bundle data = new Bundle();
        // The frame travels as US-ASCII bytes in a bundle under the data key, the same shape as a
        // read from the link.
        data.putByteArray(SavoxPTT.MESSAGE_DATA, frame.getBytes(StandardCharsets.US_ASCII));
        msg.setData(data);
        handler.handleMessage(msg);
    }

    @Test
    public void framesReachPttEmergencyAndChannelListeners() throws Exception {
        SavoxPTT ptt = new SavoxPTT();
        ptt.registerPttListener(new GenericPttButton.PttListener() {
            public void buttonPress() { events.add("press"); }
            public void buttonRelease() { events.add("release"); }
        });
        ptt.registerEmergencyListener(new GenericPttButton.EmergencyListener() {
            public void emergencyButtonPress() { events.add("sos"); }
            public void emergencyButtonRelease() { events.add("sos-end"); }
        });
        // The channel key source wraps the PTT object and reports key B1 as onDisconnected and key
        // B2 as onConnected.
        new SavoxChannelKeySource(ptt).setListener(new ConnectionMonitor.ConnectionListener() {
            public void onConnected() { events.add("B2"); }
            public void onDisconnected() { events.add("B1"); }
            public void onStatus(int status) { }
        });
        // repeated frames of a held key give one press; both PTT layouts count
        read(ptt, "#AT+=P..");
        read(ptt, "#AT+S.P.");
        read(ptt, "#AT+S.R.");
        read(ptt, "#AT+E.P.");
        read(ptt, "#AT+E.R.");
        read(ptt, "#AT+B1.P");
        read(ptt, "#AT+B2.P");
        read(ptt, "#AT+B2.R");
        // Trace: the two PTT press frames give one press, S.R releases, E.P and E.R give sos and
        // sos-end, B1 pressed gives B1, B2 pressed gives B2, and the B2 release adds nothing.
        assertEquals(List.of("press", "release", "sos", "sos-end", "B1", "B2"), events);
    }
}
