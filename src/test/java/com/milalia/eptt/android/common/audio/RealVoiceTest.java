/*
 * Runs the real voice pipeline under Robolectric against a synthetic microphone and captures every
 * AudioTrack write. events is the one time-ordered log: [track, bytes] pairs come from the track
 * listener, and "mic<n>" strings come from the record observer. Audio threads append to it while
 * the test polls, so every read and write holds its lock. The helpers then look for known byte
 * patterns in it, such as beep files, 640-byte silent blocks and decoded voice blocks, and check
 * their order and count.
 */
package com.milalia.eptt.android.common.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.internal.AudioBuffers;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class RealVoiceTest {

    /** Each write into an AudioTrack (track, bytes), and "mic" where the recorder delivers a block. */
    private final List<Object> events = new ArrayList<>();
    /**
     * The bytes are cloned so the record cannot change if the writer reuses its buffer after the
     * callback.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener trackListener = (track, data, format) -> record(new Object[] {track, data.clone()});
    private RealVoice voice;

    @Before
    public void setUp() {
        // The microphone: a 440 Hz tone, delivered in real time.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            // t persists across reads, so consecutive blocks continue one unbroken sine wave.
            private int t;

            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++, t++) {
                    // The sample is a 440 Hz sine at a 16000 Hz sample rate with amplitude 8000,
                    // well inside the short range.
                    audioData[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 16000));
                }
                // At 16 kHz a millisecond holds 16 samples, so a 320-sample read sleeps 20 ms and
                // the source delivers in real time.
                sleep(size / 16);
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(trackListener);
        voice = AudioFactory.create(RuntimeEnvironment.getApplication(), null, new RealVoice.VoiceStateListener() {
            public void onStateChanged(boolean active, int speakerUs) {
            }

            public int onQuery(boolean active, int speakerUs) {
                // The query hands back the speaker time it was given.
                return speakerUs;
            }
        }, null, 1);
        voice.stopCall();   // waits for the voice to initialize
        voice.configure(new Configuration(), null);
    }

    @After
    public void tearDown() {
        // The channel is released before the whole voice. The static shadow listener and source
        // are then removed so the next test starts with neither.
        voice.releaseChannel(0);
        voice.release();
        ShadowAudioTrack.removeAudioDataListener(trackListener);
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void recordsAfterGrantSilenceThenRoundTripsBlobsThroughJitterBuffer() throws Exception {
        List<AudioBuffers.EncodedBuffer> blobs = new ArrayList<>();
        CountDownLatch complete = new CountDownLatch(1);
        voice.registerObserver(0, new AudioBuffers.RecordObserver() {
            public void recordedVoiceBlob(AudioBuffers.EncodedBuffer b) {
            }

            public void recordedVoiceData(short[] pcm) {
                // as the engine's data plane does with what the microphone delivers
                AudioBuffers.EncodedBuffer blob = voice.encodePcmData(pcm);
                synchronized (events) {
                    events.add("mic" + pcm.length);
                    blobs.add(blob);
                }
            }

            public void voiceBlobBurstComplete() {
            }

            public void error(int errClass, String errMsg) {
            }

            public void recordComplete() {
                complete.countDown();
            }
        });
        // setVolume(0) starts the call on channel 0, as the comment beside it notes.
        voice.setVolume(0);         // call start on channel 0
        voice.startVoiceRecord(0);  // floor granted: grant tone, then the recorder
        waitFor(() -> count("mic") >= 5);
        voice.stopVoiceRecord(0);
        // stopVoiceRecord must lead to recordComplete within five seconds, or the test fails.
        assertTrue(complete.await(5, TimeUnit.SECONDS));

        // Each frame is 320 samples, or 20 ms at 16 kHz, and one sample takes two bytes. With 3
        // frames, for example, a microphone block is 960 samples and a decoded write is 1920
        // bytes.
        int frames = voice.getQualityFrames();
        synchronized (events) {
            // The grant tone, then at least five underruns padded with 20 ms of silence, then the microphone.
            int tone = indexOf(AudioFactory.loadBeep("floor-grant.pcm"));
            // This is the first microphone block of the full quality length; the check requires it
            // to come after the grant tone.
            int mic = events.indexOf("mic" + frames * 320);
            assertTrue(tone >= 0 && mic > tone);
            // Between the tone and the microphone, the tone's track must have received at least
            // five 640-byte all-zero writes, each 20 ms of silence.
            assertTrue(silentWrites(tone, mic, 640) >= 5);
        }

        // The first five blobs are copied into their own list, so the loop does not hold a view of
        // the list the observer appends to.
        List<AudioBuffers.EncodedBuffer> sent = new ArrayList<>(blobs.subList(0, 5));
        // Writes before this index belong to recording, so the playback check counts only from
        // here.
        int mark = events.size();
        voice.startVoicePlayback(0);
        for (AudioBuffers.EncodedBuffer blob : sent) {
            assertEquals(frames, voice.getBlobFrameCount(blob, true));
            assertEquals(0, voice.playBlob(0, blob));
        }
        // Five blobs in, five decoded blocks of the same length out, then silence as the buffer runs dry.
        waitFor(() -> voiceWrites(mark, frames * 640) == 5 && silentWrites(lastVoiceWrite(), events.size(), 640) >= 2);
    }

    @Test
    public void playsToneAndChannelPrompt() {
        voice.setVolume(0);
        voice.setAudioMode(0);      // floor deny tone on channel 0
        voice.setGain(7, -1);       // "channel", "seven" on the default player
        byte[] deny = AudioFactory.loadBeep("floor-deny.pcm");
        byte[] word = AudioFactory.loadChannelBeep("word_channel.pcm", "en");
        byte[] seven = AudioFactory.loadChannelBeep("seven.pcm", "en");
        // The deny beep file must hold exactly 4800 bytes.
        assertEquals(4800, deny.length);
        // indexOf(word) must be non-negative, because a missing word returns -1 and seven's index
        // would then pass the ordering check on its own.
        waitFor(() -> indexOf(deny) >= 0 && indexOf(seven) > indexOf(word) && indexOf(word) >= 0);
    }

    private void record(Object event) {
        synchronized (events) {
            events.add(event);
        }
    }

    private int count(String prefix) {
        synchronized (events) {
            return (int) events.stream().filter(e -> e instanceof String && ((String) e).startsWith(prefix)).count();
        }
    }

    private int indexOf(byte[] data) {
        synchronized (events) {
            for (int i = 0; i < events.size(); i++) {
                // data(i) is null for "mic" strings, so only track writes are compared, byte for
                // byte.
                if (data(i) != null && java.util.Arrays.equals(data(i), data)) {
                    return i;
                }
            }
            return -1;
        }
    }

    /** Silent writes of the given length between from and to, on the track written at from. */
    private int silentWrites(int from, int to, int length) {
        int n = 0;
        synchronized (events) {
            // Both ends are exclusive, and writes on other tracks are ignored, so a tone track's
            // own silence is not mixed with another track's.
            for (int i = from + 1; i < to; i++) {
                if (data(i) != null && track(i) == track(from) && data(i).length == length && isSilent(data(i))) {
                    n++;
                }
            }
        }
        return n;
    }

    private int voiceWrites(int from, int length) {
        int n = 0;
        synchronized (events) {
            // The start is inclusive and the track is ignored; only the length and a non-zero byte
            // decide what counts as a voice write.
            for (int i = from; i < events.size(); i++) {
                if (data(i) != null && data(i).length == length && !isSilent(data(i))) {
                    n++;
                }
            }
        }
        return n;
    }

    private int lastVoiceWrite() {
        synchronized (events) {
            for (int i = events.size() - 1; i >= 0; i--) {
                if (data(i) != null && !isSilent(data(i))) {
                    return i;
                }
            }
            // When no voice write exists the result is 0, so the following silence count starts
            // after the first event.
            return 0;
        }
    }

    private byte[] data(int i) {
        // Each track write is stored as an Object[] of track and bytes; anything else is a "mic"
        // marker.
        return events.get(i) instanceof Object[] ? (byte[]) ((Object[]) events.get(i))[1] : null;
    }

    private Object track(int i) {
        return events.get(i) instanceof Object[] ? ((Object[]) events.get(i))[0] : null;
    }

    private static boolean isSilent(byte[] data) {
        for (byte b : data) {
            if (b != 0) {
                return false;
            }
        }
        return true;
    }

    private static void waitFor(BooleanSupplier condition) {
        // The condition is polled every 20 ms for up to 10 seconds before the test fails with
        // "timed out".
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // The InterruptedException is rethrown unchecked, so the audio source and the poll
            // loop need not declare it.
            throw new RuntimeException(e);
        }
    }
}
