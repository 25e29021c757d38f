/*
 * Queues decoded-later audio and silence as blobs in a shared Vector and drains them on a
 * background PlaybackThread into a streaming AudioTrack at 16000 Hz, mono, 16-bit PCM, so 320
 * bytes is 160 samples or 10 ms. Producers call queueBlob, playBeep, appendSilence, prependSilence
 * or writeBeepBuffer from any thread, while startPlayback launches the thread and stopPlayer lets
 * it finish the queue and exit. Every 20 ms the thread writes all queued blobs, and when the queue
 * is empty and the track runs low or stalls it writes silence, counting underruns. Silence
 * inserted this way is recorded so that later silence blobs can be dropped to keep latency level.
 * The expectData flag decides whether the decoder is live and whether queued data is played or
 * only silence is kept flowing.
 */
package com.milalia.eptt.android.common.audio.playback;

import android.media.AudioFormat;
import android.media.AudioTrack;

import com.milalia.eptt.android.common.AudioSettings;
import com.milalia.eptt.codec.Codec;
import com.milalia.eptt.core.audio.AudioBuffers.EncodedBuffer;
import com.milalia.eptt.jcommon.Debugger;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Plays jitter-buffered audio.
 * Instances of this class can be accessed from multiple threads.
 * Shared resources:<ul>
 * <li>{@link #decoder}
 * <li>{@link #settings}
 * </ul>
 */
class JitterBufferPlayer {
    /**
     * Shared queue between producers and the playback thread; structural changes and the
     * threadRunning update are done under its monitor, and silence blobs in it are distinguished
     * by their silence flag.
     */
    private final Vector<AudioBlob> blobs = new Vector<>();
    private int channelId;
    private final Codec decoder;
    /**
     * Guarded by the decoder monitor; set by initDecoder paths and cleared by cleanupDecoder paths
     * so each init is paired with at most one cleanup.
     */
    private boolean decoderInitialized = false;
    private PlayerListener listener;
    private Boolean playing = false;
    /**
     * True while a PlaybackThread is alive or about to start; recomputed by keepRunning under the
     * blobs lock, which lets startPlayback reuse a thread that is still draining.
     */
    private boolean threadRunning = false;
    private int playedBlobCount = 0;
    private int underrunCount = 0;
    private int pendingSilence = 0;  // silence frames inserted on underrun, offset by dropping later silence blobs
    /**
     * Total bytes handed to the track since the thread started; subtracting the playback head in
     * bytes gives how much audio is still buffered.
     */
    private long bytesWritten = 0;
    /**
     * Head position and remaining bytes from the previous doFrame; if both are unchanged on the
     * next call the track is treated as stalled.
     */
    private long lastPlaybackPosition = 0L;
    private long lastBytesRemain = 0;
    /**
     * Every silence blob points into this one zero-filled array and never writes to it, so blobs
     * of up to 5120 bytes (16 frames of 320 bytes) can share it.
     */
    private byte[] silenceBuffer = new byte[5120];
    private int streamType = 0;
    private boolean continuousPlayback = false;
    /**
     * When false the decoder is released and doFrame only keeps the track fed with silence;
     * queueBlob and playBeep turn it back on while playing.
     */
    private boolean expectData = true;
    private int volumeBoost = 0;
    private int minBufferSize;
    private AudioSettings settings;

    // TODO even though there are thread safe handling of shared resources they are not really
    // leveraged at the moment -> make sure things are really thread safe (look for timing issues);
    // maybe time to understand how to organize stuff...
    JitterBufferPlayer(int channelId, Codec decoder, AudioSettings settings) {
        this.channelId = channelId;
        this.decoder = decoder;
        this.settings = settings;
        for (int i = 0; i < silenceBuffer.length; i++) {
            silenceBuffer[i] = 0x00;
        }
        // Minimum track buffer in bytes for the same format the track is built with; priming and
        // playBeep pad the queue up to this size.
        minBufferSize = AudioTrack.getMinBufferSize(
                16000,
                AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        Debugger.i(TAG, "[" + this.channelId + "]: MinBufferSize = " + minBufferSize);
    }

    void setListener(PlayerListener listener) {
        this.listener = listener;
    }

    boolean isPlaying() {
        return playing;
    }

    void setContinuousPlayback(boolean enableContinuous) {
        Debugger.i(TAG, "[" + channelId + "]: setModeContinuousPlayback=" + enableContinuous);
        continuousPlayback = enableContinuous;
        // ensure data is expected again when leaving continuous play mode
        if (!continuousPlayback && !expectData) {
            setExpectData(true);
        }
    }

    /**
     * This method MUST be called once after creation and before any other method other than
     * setListener, as it is responsible for initializing the stream and volume
     * boost values.
     */
    void startPlayback(int streamType, int volumeBoost) {
        // These values are read later by the PlaybackThread when it creates the track and
        // initializes the decoder, so they must be set before the thread starts.
        this.streamType = streamType;
        this.volumeBoost = volumeBoost;
        underrunCount = 0;

        boolean unsetPlaying = false;
        synchronized (playing) {
            // Only the call that changes playing from false to true while no thread is still
            // draining starts a PlaybackThread; otherwise the draining thread carries on.
            if (!playing) {
                synchronized (blobs) {
                    // If the previous thread has not yet seen keepRunning return false, it is
                    // still alive and simply continues now that playing is true, so no second
                    // thread is created.
                    unsetPlaying = !threadRunning;
                    threadRunning = true;
                    playing = true;
                }
            }
        }

        // Race condition: Must be set to playing before starting the thread
        if (unsetPlaying) {
            Debugger.i(TAG, "[" + this.channelId + "]: AUDIO PLAYER START");
            PlaybackThread playbackThread = new PlaybackThread();
            playbackThread.start();
        } else {
            Debugger.i(TAG, "[" + this.channelId + "]: Audio player already started");
        }
    }

    void addJitterBuffer(int silenceSize) {
        Debugger.i(TAG, "[" + channelId + "]: Add jitter buffer, frames=" + silenceSize);
        appendSilence(silenceSize);
    }

    /**
     * Returns 5 when the buffer has no data or the decoder reports no frames in it, and 0
     * otherwise, including when the blob is dropped.
     */
    int queueBlob(EncodedBuffer blob, boolean allowSilence) {
        if (blob.data == null || decoder.getFrameCount(blob.data, blob.length) <= 0) {
            Debugger.w(TAG, "[" + channelId + "]: Invalid blob");
            return 5;
        }
        // The first byte is read as a frame count; if enough underrun silence is pending it
        // cancels this blob instead of queuing it, e.g. pendingSilence 6 and first byte 4 drops
        // the blob and leaves 2.
        if (allowSilence && blob.data[0] > 0 && (pendingSilence >= (int) blob.data[0])) {
            Debugger.w(TAG, "[" + channelId + "]: Dropping silence blob because " + pendingSilence + " >= " + (int) blob.data[0]);
            pendingSilence -= (int) blob.data[0];
            return 0;
        }
        // Real data arriving after continuous mode went idle re-enables the decoder before the
        // blob is queued.
        if (playing && !expectData) {
            setExpectData(true);
        }
        // The blob keeps a reference to the caller's array and is marked for decoding.
        AudioBlob audioBlob = new AudioBlob(blob);
        synchronized (blobs) {
            blobs.addElement(audioBlob);
        }
        return 0;
    }

    void prependSilence(int sizeInFrames) {
        synchronized (blobs) {
            // Each insert goes to the front, ahead of queued audio; all pieces are silence so
            // their order among themselves does not matter. 20 frames gives one 5120-byte blob and
            // one 1280-byte blob.
            while (sizeInFrames > 16) {
                AudioBlob audioBlob = new AudioBlob(silenceBuffer, 5120, true);
                blobs.insertElementAt(audioBlob, 0);
                sizeInFrames -= 16;
            }
            if (sizeInFrames > 0) {
                // Remainder of at most 16 frames, so at most 5120 bytes, which fits the shared
                // silence array.
                AudioBlob audioBlob = new AudioBlob(silenceBuffer, sizeInFrames * 320, true);
                blobs.insertElementAt(audioBlob, 0);
            }
        }
    }

    void writeBeepBuffer() {
        Debugger.i(TAG, "[" + channelId + "]: write beep buffer");
        // The size is passed straight through as a byte count, not a frame count.
        enqueueSilence(settings.beepBufferSize);
    }

    /**
     * Splits the request into full 16-frame blobs plus one remainder blob at the tail; e.g. 40
     * frames gives 5120, 5120 and 2560 bytes. Exactly 16 frames takes the remainder branch as one
     * 5120-byte blob.
     */
    void appendSilence(int sizeInFrames) {
        int blobFrames = 16;
        while (sizeInFrames > blobFrames) {
            Debugger.i(TAG, "[" + channelId + "]: write min playout buffer");
            enqueueSilence(5120);
            sizeInFrames -= blobFrames;
        }
        if (sizeInFrames > 0) {
            int bytes = sizeInFrames * 320;
            Debugger.i(TAG, "[" + channelId + "]: write " + bytes + " byte buffer");
            synchronized (blobs) {
                blobs.addElement(new AudioBlob(silenceBuffer, bytes, true));
            }
        }
    }

    void playBeep(byte[] buffer, int tone) {
        if (playing && !expectData) {
            setExpectData(true);
        }

        // Tones of 100 or more queue the buffer unchanged; lower tones get a scaled copy so the
        // caller's array is not modified.
        if (tone < 100) {
            // Amplitude of the signal is linear (ranges between 0 and 32768)
            // and loudnessDb = 20 * log10(amplitude) (db = decibel conversion)

            Debugger.i(TAG, "[" + channelId + "]: gain is " + tone);

            byte[] newBuffer = new byte[buffer.length];
            // Scale each 16-bit little-endian sample by 2^((tone + 1) / 10) / 1024
            for (int i = 0; i < (buffer.length / 2); i++) {
                // Reassembles a little-endian 16-bit sample into an int with the high byte in bits
                // 8 to 15.
                int value = (((buffer[(i * 2) + 1] << 8) & 0xFF00) + (buffer[i * 2] & 0x00FF));

                // Sign-extends the sample so negative values scale correctly.
                if ((value & 0x8000) == 0x8000) {
                    value |= 0xFFFF0000;
                }

                if (tone > 0) {
                    // Since tone is below 100 the factor is at most 2^10/1024 = 1, so the result
                    // cannot overflow 16 bits; tone 89 halves the amplitude, tone 79 quarters it.
                    // Tones of zero or below take the silence branch.
                    int adjusted = (int) (value * Math.pow(2, (tone + 1) / 10.0) / 1024);
                    newBuffer[(i * 2) + 1] = (byte) ((adjusted >> 8) & 0x00FF);
                    newBuffer[i * 2] = (byte) (adjusted & 0x00FF);
                } else {
                    // A tone of 0 is written as silence.
                    newBuffer[(i * 2) + 1] = 0x0000;
                    newBuffer[i * 2] = 0x0000;
                }
            }
            buffer = newBuffer;
        }

        Debugger.i(TAG, "[" + channelId + "]: PlayBeep[" + blobs.size() + "]: " + buffer.length);
        synchronized (blobs) {
            blobs.addElement(new AudioBlob(buffer));
        }

        // Pad with silence until the queue holds at least the track's minimum buffer size
        int curBufSize = 0;
        // Sums lengths of everything queued, decoded or not, so encoded blobs count by their
        // compressed size.
        synchronized (blobs) {
            for (AudioBlob b : blobs) {
                curBufSize += b.length;
            }
        }
        // Each padding blob uses beepBufferSize bytes, or 4 bytes when that setting is zero or
        // negative.
        int silence = settings.beepBufferSize > 0 ? settings.beepBufferSize : 4;
        // For example with a minimum of 2048 bytes, 1500 queued and 4-byte padding, 137 silence
        // blobs are added to reach 2048.
        while (curBufSize < minBufferSize) {
            Debugger.i(TAG, "[" + channelId + "]: Ensure minBufSize is met " + curBufSize + " < " + minBufferSize);
            enqueueSilence(silence);
            curBufSize += silence;
        }
    }

    /**
     * Only clears the flag; the playback thread keeps writing until the queue is empty, then
     * releases the track and notifies the listener.
     */
    void stopPlayer() {
        Debugger.i(TAG, "[" + channelId + "]: stopping player");
        synchronized (playing) {
            playing = false;
        }
    }

    private boolean keepRunning() {
        synchronized (blobs) {
            // The thread continues while playing or while anything is still queued, and this same
            // value tells startPlayback whether a thread is alive.
            threadRunning = playing || (blobs.size() > 0);
            return threadRunning;
        }
    }

    /**
     * Appends size bytes of silence from the shared array.
     */
    private void enqueueSilence(int size) {
        AudioBlob audioBlob = new AudioBlob(silenceBuffer, size, true);
        synchronized (blobs) {
            blobs.addElement(audioBlob);
        }
    }

    /**
     * Initializes or cleans up the decoder depending on whether data is expected.
     */
    private void setExpectData(boolean state) {
        Debugger.i(TAG, "[" + channelId + "]: setExpectData: " + state);
        // Repeated calls with the same state do nothing but log.
        if (expectData != state) {
            expectData = state;

            // Leaving idle resets the underrun streak and pending silence so old compensation does
            // not drop new data; the decoder is only set up while playing, since the thread's
            // finally block is what releases it after stop.
            if (expectData) {
                underrunCount = 0;
                pendingSilence = 0;
                synchronized (decoder) {  // TODO make 1 sync obj for codec
                    if (playing && !decoderInitialized) {
                        Debugger.i(TAG, "[" + channelId + "]: init decoder");
                        decoder.initDecoder();
                        if (volumeBoost > 0) {
                            Debugger.i(TAG, "[" + channelId + "]: set volume boost to " + volumeBoost);
                            decoder.setDecoderGain(volumeBoost);
                        }
                        decoderInitialized = true;
                    }
                }
            } else {
                // Releases the decoder while idle; in continuous mode the thread then feeds
                // silence only.
                synchronized (decoder) {
                    if (decoderInitialized) {
                        Debugger.i(TAG, "[" + channelId + "]: cleanup decoder");
                        decoder.cleanupDecoder();
                        decoderInitialized = false;
                    }
                }
            }
        }
        Debugger.i(TAG, "[" + channelId + "]: exit setExpectData");
    }

    private final class PlaybackThread extends Thread {
        AudioTrack track;

        @Override
        public void run() {
            Debugger.i(TAG, "[" + channelId + "]: started audio thread id=" + getId());
            // Raises the thread to audio priority so 20 ms wakeups and track writes are not
            // delayed.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            // Counters describe this thread's track, so they restart from zero with each new
            // thread.
            bytesWritten = 0L;
            lastPlaybackPosition = 0L;
            lastBytesRemain = 0;

            try {
                track = new AudioTrack(
                        streamType,
                        16000,
                        AudioFormat.CHANNEL_OUT_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        minBufferSize,
                        AudioTrack.MODE_STREAM);

                // The decoder may already be initialized by setExpectData; the flag check prevents
                // a second init.
                if (expectData) {
                    synchronized (decoder) {
                        if (!decoderInitialized) {
                            Debugger.i(TAG, "[" + channelId + "]: init decoder");
                            decoder.initDecoder();
                            if (volumeBoost > 0) {
                                Debugger.i(TAG, "[" + channelId + "]: set volume boost to " + volumeBoost);
                                decoder.setDecoderGain(volumeBoost);
                            }
                            decoderInitialized = true;
                        }
                    }
                    pendingSilence = 0;
                }

                // Guarantees the queue is not empty before priming.
                if (blobs.size() == 0) {
                    Debugger.w(TAG, "[" + channelId + "]: Add jitter buffer, MAX. This should not happen");
                    enqueueSilence(16);
                }

                // Fills the track before play() so playback starts with a full minimum buffer.
                primeTrack();
                if (track != null) {
                    Debugger.i(TAG, "[" + channelId + "]: start player");
                    track.play();
                }

                Debugger.i(TAG, "[" + channelId + "]: start main loop, playing=" + playing + ", qs=" + blobs.size());
                // Loop exits once stopPlayer has cleared playing and doFrame has emptied the
                // queue.
                while (keepRunning()) {
                    // Do playback stuff
                    doFrame();

                    // Performance sync value... 20ms seems reasonable
                    try {
                        // Each pass handles about 20 ms, which is also why UNDERRUN_LIMIT of 25
                        // passes corresponds to 500 ms.
                        sleep(20L);
                    } catch (Exception ignored) {}  // suppressed
                }
            } catch (Exception e) {
                Debugger.e(TAG, "[" + channelId + "]: player exceptioned: ", e);
                // Clearing both flags under the blobs lock lets the next startPlayback launch a
                // fresh thread.
                synchronized (blobs) {
                    playing = false;
                    threadRunning = false;
                }
            } finally {
                Debugger.i(TAG, "[" + channelId + "]: cleanup player");

                // Anything left unplayed is discarded on exit.
                synchronized (blobs) {
                    blobs.clear();
                }

                if (track != null) {
                    Debugger.i(TAG, "[" + channelId + "]: cleanup audioTrack");

                    // After calling stop, you're forbidden to call any write methods
                    try {
                        // Flush drops buffered audio before stop so the track halts without
                        // playing it out; the track is then released and must not be reused.
                        track.flush();
                        track.stop();
                        track.release();
                        track = null;
                    } catch (Exception e) {  // IllegalStateException
                        Debugger.e(TAG, "[" + channelId + "]: stop", e);
                    }
                }

                // When expectData is false the decoder was already released by setExpectData.
                if (expectData) {
                    synchronized (decoder) {
                        if (decoderInitialized) {
                            Debugger.i(TAG, "[" + channelId + "]: cleanup decoder");
                            decoder.cleanupDecoder();
                            decoderInitialized = false;
                        }
                    }
                }

                Debugger.i(TAG, "[" + channelId + "]: done cleanup player");
                // In continuous mode the listener may already have been told of a stop from
                // doFrame, so it can receive this callback again here.
                if (listener != null) {
                    listener.onPlayerStopped(JitterBufferPlayer.this);
                }
            }
        }

        /**
         * Primes the audio track with the leading silence blobs of the queue and tops it off
         * with silence up to the minimum buffer size.
         */
        private void primeTrack() {
            // Bytes written to the track during priming, compared against minBufferSize.
            int trackWrite = 0;
            boolean hitNonSilence = false;
            // Only leading silence blobs are consumed; the first data blob stops priming so it is
            // decoded in doFrame. Whole blobs are written, so trackWrite can pass minBufferSize,
            // e.g. a 5120-byte blob with a 1280-byte minimum.
            while (trackWrite < minBufferSize && blobs.size() > 0 && !hitNonSilence) {
                synchronized (blobs) {
                    AudioBlob audioBlob = blobs.firstElement();
                    if (audioBlob.silence) {
                        blobs.removeElement(audioBlob);
                        try {
                            // A failed write is ignored, but the bytes are still counted in
                            // bytesWritten.
                            track.write(audioBlob.data, 0, audioBlob.length);
                        } catch (IllegalStateException e) {}  // suppressed
                        trackWrite += audioBlob.length;
                        bytesWritten += audioBlob.length;
                    } else {
                        // Actually break out of the while loop right above
                        Debugger.i(TAG, "[" + channelId + "]: Hit non-silence blob during priming. "
                                + blobs.size() + " blobs left");
                        hitNonSilence = true;
                    }
                }
            }

            // Top off whatever else we need to get to minimum buffer size
            int diff = minBufferSize - trackWrite;
            // For example with no leading silence and a 1280-byte minimum, four 320-byte writes
            // follow; a minimum that is not a multiple of 320 rounds up to the next multiple.
            if (diff > 0) {
                Debugger.i(TAG, "[" + channelId + "]: Need to prime with " + diff + " more silence bytes for min "
                        + minBufferSize);
                while (trackWrite < minBufferSize) {
                    try {
                        track.write(silenceBuffer, 0, 320);
                    } catch (IllegalStateException e) {}  // suppressed
                    trackWrite += 320;
                    bytesWritten += 320;
                }
            }
        }

        private void doFrame() {
            if (track == null) {
                Debugger.w(TAG, "[" + channelId + "]: doFrame: audioTrack null");
                return;
            }

            // getPlaybackHeadPosition is in frames; with mono 16-bit PCM each frame is 2 bytes, so
            // this is comparable to bytesWritten. It is read once before writing this pass.
            long curTrackPos = (long) track.getPlaybackHeadPosition() * 2;
            if (expectData) {
                boolean possibleUnderrun = true;  // assume underrun and turn off if conditions are met

                // Drains the whole queue in one pass rather than one blob per wakeup.
                while (!blobs.isEmpty()) {
                    AudioBlob audioBlob = null;
                    byte[] source = null;
                    int samples = 0;

                    synchronized (blobs) {
                        try {
                            // blobs.firstElement() documentation states throwing a
                            // NoSuchElementException if this vector is empty.
                            audioBlob = blobs.firstElement();
                        } catch (NoSuchElementException e) {}

                        if (audioBlob == null) {
                            // TODO show UI?
                            Debugger.w(TAG, "[" + channelId + "]: doFrame: NoSuchElementException");
                            return;
                        }

                        // Removed under the lock so a concurrent prependSilence cannot insert
                        // between reading and removing the head.
                        blobs.removeElement(audioBlob);
                    } // synchronized

                    short[] sourceShort = null;  // TODO EncodingType enum
                    if (audioBlob.encoding == 1) {
                        synchronized (decoder) {
                            // If the decoder is not initialized the blob yields no audio but is
                            // still removed and counted below.
                            if (decoderInitialized) {
                                sourceShort = decoder.decode(audioBlob.data);
                            }
                        }

                        // Converts decoded samples to little-endian bytes, the byte order the
                        // track expects for 16-bit PCM.
                        if (sourceShort != null) {
                            source = new byte[sourceShort.length * 2];
                            for (int i = 0; i < sourceShort.length; i++) {
                                // Split each sample into two bytes, low byte first
                                source[i * 2] = (byte) (sourceShort[i] & 0xFF);
                                source[i * 2 + 1] = (byte) (sourceShort[i] >> 8);
                            }

                            // Despite its name this is a byte count, twice the number of decoded
                            // samples.
                            samples = source.length;
                        }
                    } else {
                        source = audioBlob.data;
                        samples = audioBlob.length;
                    }

                    if (source != null) {
                        if (track != null) {
                            try {
                                track.write(source, 0, samples);
                            } catch (IllegalStateException e) {}  // suppressed
                            bytesWritten += samples;
                        }
                        Debugger.i(TAG, "[" + channelId + "]: PlayedPcmOut[" + playedBlobCount + "] = " + samples);
                    }

                    ++playedBlobCount;

                    // Not really a possible underrun
                    underrunCount = 0;
                    // Any blob taken from the queue, even one that produced no audio, ends the
                    // underrun streak for this pass.
                    possibleUnderrun = false;
                } // blobs not empty

                // Includes bytes written earlier in this pass, since curTrackPos was read before
                // the writes.
                long bytesRemain = bytesWritten - curTrackPos;
                Debugger.i(TAG, "[" + channelId + "]: bytesRemain=" + bytesRemain + ", lastBufferPosition="
                        + bytesWritten + ", pos=" + curTrackPos);

                // Underrun checks only run when the queue was empty for the whole pass.
                if (possibleUnderrun) {
                    int underrunSize = settings.underrunFrames * 320;  // TODO add'l frames?
                    // For example with underrunFrames 4 the threshold is 1280 bytes; bytesWritten
                    // 64000 and position 63000 leave 1000, which is an underflow. An unchanged
                    // position and remainder since the last pass counts as a stall.
                    if (bytesRemain < underrunSize
                            || (curTrackPos == lastPlaybackPosition && bytesRemain == lastBytesRemain)) {
                        Debugger.w(TAG, "[" + channelId + "]: " + (bytesRemain < underrunSize ? "UNDERFLOW! " : "STALL! ")
                                + bytesWritten + " - " + curTrackPos + " = " + bytesRemain
                                + " < " + underrunSize);
                        ++underrunCount;
                        // Recorded in frames so queueBlob can later drop an equal amount of
                        // silence from the incoming stream.
                        pendingSilence += settings.underrunFrames;
                        if (track != null) {
                            try {
                                track.write(silenceBuffer, 0, underrunSize);
                            } catch (IllegalStateException e) {}  // suppressed
                            bytesWritten += underrunSize;
                        }
                        // Reports the consecutive underrun count; it resets when a blob is played
                        // or data is expected again.
                        listener.onUnderrun(JitterBufferPlayer.this, underrunCount);
                    }
                }

                lastPlaybackPosition = curTrackPos;
                lastBytesRemain = bytesRemain;

                // Reached after stopPlayer, or after 25 consecutive empty passes with underruns.
                if (!playing || underrunCount >= JitterBufferPlayer.UNDERRUN_LIMIT) {
                    // Continuous mode keeps the thread and track alive but releases the decoder
                    // and reports the stop.
                    if (continuousPlayback) {
                        setExpectData(false);
                        if (listener != null) {
                            listener.onPlayerStopped(JitterBufferPlayer.this);
                        }
                    } else {
                        // Normal mode clears playing so keepRunning ends the loop once the queue
                        // is empty.
                        stopPlayer();
                    }
                }
            } else {  // !expectData
                int underrunSize = settings.underrunFrames * 320;  // TODO add'l frames?
                long bytesRemain = bytesWritten - curTrackPos;
                // Same low-buffer or stall test as above, but silence is written without counting
                // an underrun or adding pending silence, keeping the track running while idle.
                if (bytesRemain < underrunSize
                        || (curTrackPos == lastPlaybackPosition && bytesRemain == lastBytesRemain)) {
                    if (track != null) {
                        try {
                            track.write(silenceBuffer, 0, underrunSize);
                        } catch (IllegalStateException e) {}  // suppressed
                        bytesWritten += underrunSize;
                    }
                }
                // Kept up to date so stall detection is accurate when data resumes.
                lastPlaybackPosition = curTrackPos;
                lastBytesRemain = bytesRemain;
            }
        } // doFrame

    } // PlaybackThread

    interface PlayerListener {
        /**
         * Called when playback ends on the thread, and in continuous mode also when the player
         * goes idle.
         */
        void onPlayerStopped(JitterBufferPlayer instance);
        /**
         * streakCount is the number of consecutive underrun passes, starting at 1.
         */
        void onUnderrun(JitterBufferPlayer instance, int streakCount);
    }

    private class AudioBlob {
        public byte[] data = null;
        public int length = 0;
        public int encoding = 1;  // 1: encoded data to be decoded, 2: raw PCM
        /**
         * Set only for silence blobs; primeTrack uses it to decide which leading blobs it may
         * write before playback starts.
         */
        boolean silence = false;

        AudioBlob(EncodedBuffer blob) {
            data = blob.data;
            // Takes the whole array length as the blob length and leaves encoding at 1 so doFrame
            // decodes it.
            length = data.length;
        }

        AudioBlob(byte[] buffer, int length) {
            data = buffer;
            this.length = length;
            encoding = 2;
        }
        AudioBlob(byte[] buffer, int length, boolean isSilence) {
            data = buffer;
            this.length = length;
            encoding = 2;
            silence = isSilence;
        }

        /**
         * Used by playBeep; the full buffer is queued as raw PCM.
         */
        AudioBlob(byte[] buffer) {
            this(buffer, buffer.length);
        }
    }

    private static final String TAG = "RVP";

    // When this number of consecutive underruns occurs, playback stops
    // (or, in continuous mode, setExpectData(false) is called).
    private static final int UNDERRUN_LIMIT = 25;  // 500ms
}
