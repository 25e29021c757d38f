package com.milalia.eptt.core.main;

import static com.milalia.eptt.android.service.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.common.TimedCallHistEntry;
import com.milalia.eptt.android.service.ServiceHost;
import com.milalia.eptt.android.ui.AppHost;
import com.milalia.eptt.android.ui.RecordingActivity;
import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.opus.Opus;
import com.milalia.eptt.standin.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** J12 from the service's start: a call received from another user is recorded, listed on the recordings screen and played back. */
@RunWith(RobolectricTestRunner.class)
public class RecordingsAgainstServerTest {
    /**
     * Synchronized because audio writes arrive on playback threads while the test thread reads it;
     * voiceWrites also holds its lock, as streaming a synchronized list requires.
     */
    private final List<byte[]> speaker = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps a copy of each buffer, so later changes to the passed array cannot alter what
     * voiceWrites inspects.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener writes = (track, data, format) -> speaker.add(data.clone());
    private StandInServer server;
    private ServiceHost host;

    @After
    public void stop() throws Exception {
        // Removed first, because the listener is registered on ShadowAudioTrack itself and would
        // keep filling this instance's list after the test.
        ShadowAudioTrack.removeAudioDataListener(writes);
        // The host goes down before the server it is signed in to.
        host.close();
        server.close();
    }

    /** Three 20 ms frames of a 440 Hz tone, Opus-encoded as a phone's recorder sends them. */
    private static byte[] tone() {
        Opus opus = new Opus();
        opus.init();
        opus.initEncoder();
        // At the 16000 Hz rate used in the sine below, 320 samples are 20 ms, so 960 samples make
        // 60 ms.
        short[] pcm = new short[3 * 320];
        for (int i = 0; i < pcm.length; i++) {
            // Peak 8000 clears isTone's 4000 loudness bar, and the largest step between neighbours
            // is about 2π·440/16000·8000 ≈ 1382, under its 3000 jump limit.
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000));
        }
        // The frame count comes first; 3 matches the frames per blob that TestClient's audio fake
        // reports.
        return opus.encode(3, pcm);
    }

    /** Writes of one blob's 60 ms of the tone: 16-bit samples, low byte first, loud and without jumps. */
    private int voiceWrites() {
        synchronized (speaker) {
            // A decoded blob of 960 samples at two bytes each fills 1920 bytes; writes of any
            // other length, or writes that fail isTone, are not counted.
            return (int) speaker.stream().filter(w -> w.length == 1920 && isTone(w)).count();
        }
    }

    /**
     * Reads little-endian 16-bit samples, rejects the buffer at the first step between neighbours
     * above 3000, and otherwise requires a peak above 4000.
     */
    private static boolean isTone(byte[] pcm) {
        int loudest = 0;
        int previous = 0;
        for (int i = 0; i < pcm.length; i += 2) {
            // Only the low byte is masked; the high byte keeps its sign. For the bytes 0x18, 0xFC:
            // 0x18 | 0xFFFFFC00 = 0xFFFFFC18, which is -1000.
            int sample = (short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8));
            if (i > 0 && Math.abs(sample - previous) > 3000) {
                return false;
            }
            previous = sample;
            loudest = Math.max(loudest, Math.abs(sample));
        }
        return loudest > 4000;
    }

    @Test
    public void aReceivedCallIsRecordedListedAndPlayedBack() throws Exception {
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
        host = new ServiceHost(server).signIn("1001");
        ShadowAudioTrack.addAudioDataListener(writes);
        TestClient bob = new TestClient();
        bob.voice = tone();
        bob.activate(server.provisioningUrl(), "1002");

        // bob talks to Team A (alice and bob); alice's phone takes the call and records it
        bob.session.getCallManager().setGroupSelected(((GroupList) bob.lists.get(1)).getEntryByGid(202), false);
        // await returns {name, args...}, so element 1 is the callback's first argument, the new
        // Call.
        Call call = (Call) bob.await("onCallCreated")[1];
        // bob talks only once the host has the call with both participants listed.
        waitFor(() -> host.service.getCallManager().hasActiveCalls()
                && host.service.getCallManager().getActiveCalls().get(0).getParticipants() != null
                && host.service.getCallManager().getActiveCalls().get(0).getParticipants().length == 2);
        // unhold asks for the floor; the onCallEnded that follows is taken as the grant, after
        // which bob's microphone sends the tone blob every 20 ms.
        call.unhold();
        bob.await("onCallEnded");
        // Five tone writes on the host's speaker show the burst arrived and was played live.
        waitFor(() -> voiceWrites() >= 5);
        call.mute();
        bob.await("onMuteChanged");
        // After the mute is confirmed the call's state is changed, and the test waits until the
        // host's history holds the call's record.
        call.setState(2);
        waitFor(() -> host.binder.getHistoryStore().getLatestRecord() != null);
        TimedCallHistEntry entry = host.binder.getHistoryStore().getLatestRecord();

        // Cleared so that the playback check below counts only writes made from the recordings
        // screen, not from the live call.
        speaker.clear();
        // The extra carries the history entry's id, which chooses the call whose recordings the
        // screen lists.
        RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class, new Intent(host.app, RecordingActivity.class)
                .putExtra("com.milalia.eptt.android.GROUP_CALL", entry.id)).setup().get();
        ListView list = screen.findViewById(R.id.recordings_listview);
        // One burst, so one row.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertTrue(AppHost.visibleTexts(screen).containsAll(List.of("bob (Team A)", "bob")));
        // played: the recorded frames come out of the speaker, decoded
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The recording must reach the same five-write bar as the live burst did.
        waitFor(() -> voiceWrites() >= 5);
        // deleted from the screen's menu, confirmed: the call's history entry goes too
        shadowOf(screen).clickMenuItem(10);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The store had only this record, so no latest record means it is gone.
        waitFor(() -> host.binder.getHistoryStore().getLatestRecord() == null);
    }

    /**
     * Each burst names its talker: alice talks twice to Dispatch, the first time from the call's start, so that carol's
     * phone joins while she talks, before it has Dispatch's members.
     */
    @Test
    public void eachRecordedBurstNamesItsTalker() throws Exception {
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
        host = new ServiceHost(server).signIn("1003");
        TestClient alice = new TestClient();
        alice.voice = tone();
        alice.activate(server.provisioningUrl(), "1001");
        alice.session.getCallManager().setGroupSelected(((GroupList) alice.lists.get(1)).getEntryByGid(201), false);
        Call call = (Call) alice.await("onCallCreated")[1];
        // Each pass asks for the floor, waits for the grant, sends tone for a second, then gives
        // the floor back.
        for (int burst = 0; burst < 2; burst++) {
            call.unhold();
            alice.await("onCallEnded");    // the floor granted
            // At one blob per 20 ms, a second gives roughly fifty blobs per burst.
            Thread.sleep(1000);
            call.mute();
            alice.await("onMuteChanged");
        }
        call.setState(2);
        waitFor(() -> host.binder.getHistoryStore().getLatestRecord() != null);
        RecordingActivity screen = Robolectric.buildActivity(RecordingActivity.class, new Intent(host.app, RecordingActivity.class)
                .putExtra("com.milalia.eptt.android.GROUP_CALL", host.binder.getHistoryStore().getLatestRecord().id)).setup().get();
        ListView list = screen.findViewById(R.id.recordings_listview);
        // Two bursts make two rows.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        // alice appears once per row, the first burst included.
        assertEquals(2, Collections.frequency(AppHost.visibleTexts(screen), "alice"));
        // stop closes only host and server, so alice's session is released here.
        alice.session.release();
    }
}
