/*
 * Drives both softphone phone-state receivers with hand-built intents and checks, through a
 * callback that logs each report as a string, which state changes reach the listener and in what
 * order.
 */
package com.milalia.eptt.android.zebra;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.milalia.eptt.android.common.AbstractListenerReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Softphone states reach the service's phone-state callback (ready = idle, message = ringing, failure = active). */
@RunWith(RobolectricTestRunner.class)
public class PhoneStateReceiversTest {
    /**
     * Log of reports in arrival order; JUnit builds a fresh test instance per test, so each test
     * starts with it empty.
     */
    private final List<String> states = new ArrayList<>();

    private AbstractListenerReceiver.Callback callback() {
        return new AbstractListenerReceiver.Callback() {
            public void onReady() { states.add("idle"); }
            public void onMessage(String m) { states.add("ringing " + m); }
            public void onFailure(String s) { states.add("active " + s); }
        };
    }

    /**
     * Every intent carries number 555, so each report that takes an argument ends in " 555".
     */
    private static Intent zebra(String state) {
        return new Intent("wfc.voice.PHONE_STATE").putExtra("state", state).putExtra("number", "555");
    }

    @Test
    public void zebraSoftphoneStatesAreReportedOnChangeOnly() {
        ZebraPhoneStateReceiver rec = new ZebraPhoneStateReceiver();
        rec.setListener(callback());
        // Four intents give three reports: the second RINGING repeats the current state and is
        // dropped, leaving one ringing entry before active and idle.
        for (String s : new String[] {"RINGING", "RINGING", "ACTIVE", "IDLE"}) {
            rec.onReceive(RuntimeEnvironment.getApplication(), zebra(s));
        }
        assertEquals(List.of("ringing 555", "active 555", "idle"), states);
    }

    @Test
    public void ipBlueBusyFlagOverridesTheStateAndRingingIsSilent() {
        IpBluePhoneStateReceiver rec = new IpBluePhoneStateReceiver();
        rec.setListener(callback());
        // Three intents, the last under another action with the busy extra set false, produce only
        // two reports; none carries a number extra, so the active report's argument concatenates
        // as "active null".
        rec.onReceive(RuntimeEnvironment.getApplication(), new Intent("ipb.softphone.PHONE_STATE").putExtra("state", 3));
        rec.onReceive(RuntimeEnvironment.getApplication(), new Intent("ipb.softphone.PHONE_STATE").putExtra("state", 4));
        rec.onReceive(RuntimeEnvironment.getApplication(), new Intent("com.ipblue.PHONE_STATE")
                .putExtra("com.ipblue.PHONE_BUSY", false).putExtra("state", 5));
        assertEquals(List.of("active null", "idle"), states);
    }
}
