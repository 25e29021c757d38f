/*
 * Plays a 16 kHz mono 16-bit voice stream through an Android AudioTrack in streaming mode.
 * Producers call queueBlob, playBeep and the silence helpers, which append or prepend AudioBlobs
 * to the shared blobs queue. startPlayer launches one PlayerThread, which primes the track, then
 * calls doFrame every 20 ms to decode and write whatever is queued. Each frame it compares bytes
 * written with the playback head to detect underflow and pad with silence. Access to blobs, and
 * the playing and threadRunning transitions, are guarded by locking the queue; the decoder object
 * is locked around init, decode and cleanup.
 */
package com.milalia.eptt.android.common.audio.recorder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import com.milalia.eptt.codec.Codec;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.jcommon.Debugger;

import java.util.NoSuchElementException;
import java.util.Vector;

/*package*/ class VoicePlayer {
    private static final String LT_VOICE_PLAYER = "RVP";
    private static final int FROYO_16K = 16000;
    /**
     * 5120 bytes is 2560 16-bit samples, or 160 ms at 16 kHz mono; it also sizes the shared
     * silence array, so no silent blob may be longer than this.
     */
    private static final int AUDIO_TRACK_BUFFER_SIZE = 5120;
    /**
     * Length of the lead-in silence blob in bytes (160 ms); quarter and half of it give the 40 ms
     * and 80 ms padding used elsewhere.
     */
    private static final int NEW_QUEUE_JITTER = 5120;
    private static final int DEFAULT_FRAMES_PER_BUFFER = 2;
    /**
     * Number of consecutive underflowing frames, with no blob drained in between, after which
     * doFrame ends decoding or playback.
     */
    private static final int UNDERFLOW_THRESHOLD = 25;
    /**
     * Passed to Process.setThreadPriority; on Android, lower values mean a more favourable
     * scheduling priority.
     */
    private static final int VOICE_PLAYER_THREAD_PRIORITY = -19;
    /**
     * Sleep in milliseconds between doFrame calls on the player thread.
     */
    private static final long PLAYER_THREAD_FRAME_TIME = 20L;
    private static final int AUDIO_TYPE_ENCODED = 1;
    private static final int AUDIO_TYPE_PCM = 2;

    /**
     * FIFO of pending audio, consumed from the head by the player thread; all structural changes
     * are made while holding its monitor.
     */
    private final Vector<AudioBlob> blobs = new Vector<>();
    /**
     * Both callbacks run on the player thread, so implementations must not block it for long.
     */
    interface PlayerListener {
        void onUnderflow(VoicePlayer player, int underflowCount);
        void onPlayerStopped(VoicePlayer player);
    }

    private PlayerListener listener;
    /**
     * True between decoder.initDecoder and decoder.cleanupDecoder; read and written under the
     * decoder lock so init and cleanup each happen once.
     */
    private boolean decoderReady = false;
    private Boolean playing = false;
    /**
     * True from the start call that spawns a thread until keepRunning reports false; startPlayer
     * checks it so that at most one thread drains the queue.
     */
    private boolean threadRunning = false;
    private int playedBlobs = 0;

    private final Codec decoder;
    /**
     * Minimum AudioTrack buffer for this format, used as the track size and as the priming and
     * padding target in playBeep and bufferWasStarved.
     */
    private final int minBufferSize = AudioTrack.getMinBufferSize(FROYO_16K, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);


    //for underflow detection.
    private int underflowCount = 0;
    /**
     * Frames' worth of silence inserted by underflow padding; queueBlob spends it to drop silence
     * blobs so latency added during underruns is recovered.
     */
    private int silenceCredit = 0;
    /**
     * Running byte totals, compared with the playback head in bytes to estimate how much audio is
     * still buffered in the track.
     */
    private long bytesWritten = 0;
    private long lastPlaybackPosition = 0;
    private long lastBytesRemaining = 0;
    /**
     * Shared source for every silent blob and padding write; it is never modified after
     * construction.
     */
    private final byte[] silence = new byte[AUDIO_TRACK_BUFFER_SIZE];
    private int streamType = AudioManager.STREAM_VOICE_CALL;
    private boolean continuousPlayback = false;
    /**
     * When false, the player thread ignores the queue and only keeps the track fed with silence,
     * and the decoder is released.
     */
    private boolean expectData = true;
    private int framesPerBuffer = DEFAULT_FRAMES_PER_BUFFER;
    /**
     * Underflow threshold and padding size in bytes; each frame is 320 bytes, or 10 ms, so the
     * default of 2 frames gives 640 bytes.
     */
    private int bufferBytes = framesPerBuffer * 320;
    /**
     * Applied through decoder.setDecoderGain only when positive, each time the decoder is
     * initialised.
     */
    private int volumeBoost = 0;
    private int instanceId;

    VoicePlayer(int id, Codec codec)
    {
        instanceId = id;
        this.decoder = codec;

        for (int i = 0 ; i < silence.length ; i++) {
            silence[i] = 0;
        }
        Debugger.i(LT_VOICE_PLAYER, "[" + id + "]: MinBufferSize = " + minBufferSize);
    }

    void setListener(PlayerListener listener) {
        this.listener = listener;
    }


    boolean isPlaying() {
        return playing;
    }


    /**
     *   If playing continuously, the expectData flag is managed while blobs are queued
     *   and drained.
     */
    void setContinuousPlayback(boolean mode)
    {
        Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: setModeContinuousPlayback=" + mode);
        continuousPlayback = mode;
        // Leaving continuous mode while decoding is paused switches it back on, so the next thread
        // or frame decodes queued data again.
        if(continuousPlayback == false && expectData == false) {
            setExpectData(true);
        }
    }

    void setFramesPerBuffer(int framesPerBuffer)
    {
        this.framesPerBuffer = framesPerBuffer;
        // Kept in step with framesPerBuffer; for example 4 frames gives 1280 bytes, or 40 ms.
        this.bufferBytes = framesPerBuffer * 320;
    }

    void startPlayer(int streamType, int volumeBoost)
    {
        this.streamType = streamType;
        this.volumeBoost = volumeBoost;
        underflowCount = 0;
        boolean bStart = false;

        // Only the call that finds playing false and no thread still draining starts a thread;
        // otherwise the draining thread carries on. A repeat call still updates the
        // stream type, boost and underflow count, but the new stream type only takes effect when a
        // new track is built.
        synchronized(playing) {
            if(!playing) {
                synchronized (blobs) {
                    bStart = !threadRunning;
                    threadRunning = true;
                    playing = true;
                }
            }
        }
        if (bStart) {
            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: AUDIO PLAYER START");
            new PlayerThread().start();
        } else {
            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: Audio player already started");
        }
    }

    void addJitterBuffer()
    {
        Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: Add jitter buffer");
        addSilence(NEW_QUEUE_JITTER);
    }

    /**
     * Returns 5 when the data is null or the codec reports no frames, and 0 when the blob was
     * queued or dropped as silence.
     */
    int queueBlob(AudioBuffers.EncodedBuffer buffer, boolean silenceRemoval)
    {
        if (buffer.data == null || decoder.getFrameCount(buffer.data, buffer.length) <= 0) {
            Debugger.w(LT_VOICE_PLAYER, "[" + instanceId + "]: Invalid blob");
            return 5;
        }
        // Before creating an AudioBlob for this data, check for silence packets
        // w/ silence packet removal enabled. If there is enough 'credit' built
        // up from dropping data segments for buffer underrun events then drop
        // the silence packet.
        if (silenceRemoval && buffer.data[0] > 0 && silenceCredit >= buffer.data[0]) {
            Debugger.w(LT_VOICE_PLAYER, "[" + instanceId + "]: Dropping silence blob because " + silenceCredit + " >= " + buffer.data[0]);
            silenceCredit -= buffer.data[0];
            return 0;
        }

        // New data while playing re-enables decoding, which also reinitialises the decoder if a
        // continuous-mode pause had released it.
        if (playing) {
            if (!expectData) {
                setExpectData(true);
            }
        }
        // The blob keeps a reference to buffer.data, and its length is the full array length
        // rather than buffer.length.
        AudioBlob blob = new AudioBlob(buffer);
        synchronized (blobs) {
            blobs.addElement(blob);
        }
        return 0;
    }

    /**
     * Queues raw PCM, scaled by volume when it is below 100, then pads the queue so the total
     * queued bytes reach minBufferSize.
     */
    void playBeep(byte[] buffer, int volume) {
        if (playing) {
            if (!expectData) {
                setExpectData(true);
            }
        }
        byte[] newBuffer = buffer;
        if(volume < 100) {
            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: gain is " + volume);
            newBuffer = new byte[buffer.length];
            //TODO: unit test this
            for (int i=0;i<newBuffer.length/2;i++) {
               // Rebuilds a little-endian 16-bit sample, then sign-extends it when bit 15 is set,
               // so 0xFFFF becomes -1.
               int value = ((buffer[i*2+1] << 8) & 0xFF00) + (buffer[i*2] & 0xFF);
               if ((value & 0x8000) == 0x8000) {
                   value |= 0xFFFF0000;
               }
               if (volume > 0) {
                   // Gain is 2^((1+volume)/10)/1024: volume 99 gives exactly 1, and volume 89
                   // gives 0.5, so a sample of 1000 becomes 500; volume 0 or less writes silence.
                   int result = (int)((double)value * ((double)Math.pow(2,(double)(1+volume)/10)/1024));
                   newBuffer[i*2+1] = (byte)((result >> 8) & 0xFF);
                   newBuffer[i*2] = (byte)(result & 0xFF);
               } else {
                    newBuffer[i*2+1] = 0;
                    newBuffer[i*2] = 0;
               }
            }
        }

        Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: PlayBeep[" + blobs.size() + "]: " + newBuffer.length);
        AudioBlob blob = new AudioBlob(newBuffer);
        synchronized (blobs) {
            blobs.addElement(blob);
        }
        // calc data size, but ensure minBufSize criteria will be met before we return
        int bufferedBytes = 0;
        synchronized (blobs) {
            for (AudioBlob b : blobs) {
                bufferedBytes += b.length;
            }
        }
        // if bufferedBytes < minBufSize then append silence until it is met
        while (bufferedBytes < minBufferSize) {
            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: Ensure minBufSize is met " + bufferedBytes + " < " + minBufferSize);
            addSilence(NEW_QUEUE_JITTER / 4);
            bufferedBytes += NEW_QUEUE_JITTER / 4;
        }
    }

    /**
     * Appends silence only: 2560 bytes (80 ms) when hard, otherwise 1280 bytes (40 ms).
     */
    void writeBeep(boolean hard)
    {
        if(hard) {
            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: write long beep buffer");
            addSilence(NEW_QUEUE_JITTER / 2);
        } else {
            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: write short beep buffer");
            addSilence(NEW_QUEUE_JITTER / 4);
        }

    }

    /**
     * Splits the requested frames into 16-frame (5120-byte) blobs at the tail and puts the
     * remainder at the head; for example, 40 frames appends two 5120-byte blobs, then inserts 2560
     * bytes in front.
     */
    void writeSilence(int maxFramesPerBuffer)
    {
        int playoutBufferFrames = maxFramesPerBuffer;
        while (playoutBufferFrames > 16) {
            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: write min playout buffer");
            addSilence(NEW_QUEUE_JITTER);
            playoutBufferFrames -= 16;
        }

        if (playoutBufferFrames > 0) {
            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: write " + playoutBufferFrames * 320 + " byte buffer");
            // Inserted at the head so this part plays before anything already queued.
            AudioBlob blob = new AudioBlob(silence, playoutBufferFrames * 320, true);
            synchronized (blobs) {
                blobs.insertElementAt(blob, 0);
            }
        }
    }

    /**
     * Only clears the flag; the player thread keeps draining until the queue is empty, then cleans
     * up.
     */
    void stopPlayer()
    {
        Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: stopping player");
        synchronized (playing) {
            playing = false;
        }
    }

    /**
     * Updates threadRunning under the same lock startPlayer uses, so a start that races the
     * thread's exit check either keeps this thread alive or sees it gone and spawns a new one.
     */
    private boolean keepRunning()
    {
        synchronized (blobs) {
            threadRunning = playing || blobs.size() > 0;
            return threadRunning;
        }
    }

    /**
     * Each blob is 2560 bytes (80 ms) and goes to the head, ahead of any queued audio.
     */
    void insertSilenceBlobs(int count) {
        for (int i = 0 ; i < count ; i++) {
            AudioBlob blob = new AudioBlob(silence, AUDIO_TRACK_BUFFER_SIZE/2, true);
            synchronized (blobs) {
                blobs.insertElementAt(blob, 0);
            }
        }
    }

    /**
     * buffSizeBytes must not exceed the 5120-byte silence array, because the track write reads
     * that many bytes from it.
     */
    private void addSilence(int buffSizeBytes)
    {
        AudioBlob blob = new AudioBlob(silence, buffSizeBytes, true);
        synchronized (blobs) {
            blobs.addElement(blob);
        }
    }

    /**
     * Enabling resets underflow and credit counters and initialises the decoder; disabling
     * releases it; a call with the current mode changes nothing.
     */
    private void setExpectData(boolean mode)
    {
        Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: setExpectData: " + mode);
        if (expectData != mode) {
            expectData = mode;
            if (expectData) {
                underflowCount = 0;
                silenceCredit = 0;
                synchronized (decoder) {

                    // The decoder is only initialised while playing; otherwise the player thread
                    // initialises it when it starts.
                    if (playing && !decoderReady) {
                        Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: init decoder");
                        decoder.initDecoder();
                        if (volumeBoost > 0) {
                            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: set volume boost to " + volumeBoost);
                            decoder.setDecoderGain(volumeBoost);
                        }
                        decoderReady = true;
                    }
                }
            } else {
                synchronized (decoder) {
                    if (decoderReady) {
                        Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: cleanup decoder");
                        decoder.cleanupDecoder();
                        decoderReady = false;
                    }
                }
            }
        }
        Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: exit setExpectData");
    }

    /**
     * A queued unit: encoded data to be decoded, or PCM written as is; silent marks the shared
     * silence buffer so priming can write it directly.
     */
    private class AudioBlob
    {

        byte[] data = null;
        int length = 0;
        int type = AUDIO_TYPE_ENCODED;
        boolean silent = false;

        AudioBlob(AudioBuffers.EncodedBuffer buffer)
        {
            data = buffer.data;
            length = data.length;
        }

        AudioBlob(byte[] buffer, int len)
        {
            data = buffer;
            length = len;
            type = AUDIO_TYPE_PCM;
        }
        AudioBlob(byte[] buffer, int len, boolean silence)
        {
            data = buffer;
            length = len;
            type = AUDIO_TYPE_PCM;
            this.silent = silence;
        }

        AudioBlob(byte[] buffer) {
            this(buffer, buffer.length);
        }
    }

    /**
     * One instance is started per play session; it owns the AudioTrack and releases it, the queue
     * and the decoder when it ends.
     */
    private final class PlayerThread extends Thread
    {
        AudioTrack audioTrack;

        @Override
        public void run()
        {
            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: started audio thread id=" + getId());
            android.os.Process.setThreadPriority(VOICE_PLAYER_THREAD_PRIORITY);
            // Counters restart for each new track, since its playback head starts at zero.
            bytesWritten = 0;
            lastPlaybackPosition = 0;
            lastBytesRemaining = 0;
            try {
                // Uses the stream type set by the startPlayer call that launched this thread.
                audioTrack = new AudioTrack(streamType, FROYO_16K, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, minBufferSize, AudioTrack.MODE_STREAM);
                if (expectData) {
                    synchronized (decoder) {
                        if (!decoderReady) {
                            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: init decoder");
                            decoder.initDecoder();
                            if (volumeBoost > 0) {
                                Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: set volume boost to " + volumeBoost);
                                decoder.setDecoderGain(volumeBoost);
                            }
                            decoderReady = true;
                        }
                    }
                    silenceCredit = 0;
                }

                // ensure the first bit of audio is ok
                if (blobs.size() == 0) {
                    Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: Add jitter buffer");
                    addSilence(NEW_QUEUE_JITTER);
                }
                // Writes the leading silence before play() so the track starts with at least
                // minBufferSize bytes buffered.
                bufferWasStarved();

                if (null != audioTrack) {
                    Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: start player");
                    audioTrack.play();
                }

                Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: start main loop, playing=" + playing + ", qs=" + blobs.size());
                // Exits once playing is false and the queue is empty; in decoding mode doFrame
                // empties the queue every frame.
                while (keepRunning()) {
                    doFrame();
                    try {
                        Thread.sleep(PLAYER_THREAD_FRAME_TIME);
                    } catch (Exception ignore) {
                    }
                }
            }
            catch(Exception e)
            {
                // Clearing both flags lets a later startPlayer spawn a fresh thread.
                Debugger.e(LT_VOICE_PLAYER, "[" + instanceId + "]: player exceptioned: ", e);
                synchronized (blobs) {
                    playing = false;
                    threadRunning = false;
                }
            }
            finally
            {
                // Clean up the queue, track and decoder on every exit path,
                // including after an exception.
                Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: cleanup player");
                // Discards anything still queued, so audio left after an exception is never played
                // later.
                synchronized(blobs) { blobs.clear(); }

                if(audioTrack != null)
                {
                    Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: cleanup audioTrack");
                    try{
                        audioTrack.flush();
                        audioTrack.stop();
                        audioTrack.release();
                        audioTrack = null;
                    }catch(Exception e){
                        Debugger.e(LT_VOICE_PLAYER, "[" + instanceId + "]: stop", e);
                    }
                }
                // When expectData is false the decoder was already released by setExpectData.
                if (expectData) {
                    synchronized (decoder) {
                        if (decoderReady) {
                            Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: cleanup decoder");
                            decoder.cleanupDecoder();
                            decoderReady = false;
                        }
                    }
                }
                Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: done cleanup player");
                // Notifies after the track and decoder are released.
                if (listener != null) {
                    listener.onPlayerStopped(VoicePlayer.this);
                }
            }   // finally
        }   // run()

        // Prime the track with queued silence blobs, then pad with silence up to the minimum buffer size.
        private void bufferWasStarved()
        {
            int bufferedBytes = 0;
            boolean ended = false;

            // Only leading silent blobs are written directly; the first encoded or non-silent blob
            // stops priming so it goes through doFrame.
            while (bufferedBytes < minBufferSize && blobs.size() > 0 && !ended) {
                synchronized (blobs) {
                    AudioBlob blob = blobs.firstElement();
                    if (blob.silent) {
                        blobs.removeElement(blob);
                        try {
                            audioTrack.write(blob.data, 0, blob.length);
                        } catch (IllegalStateException ignore) {
                        }
                        bufferedBytes += blob.length;
                        bytesWritten += blob.length;
                    } else {
                        Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: Hit non-silence blob during priming. " + blobs.size() + " blobs left");
                        ended = true;
                    }
                }
            }
            if (bufferedBytes < minBufferSize) {
                Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: Need to prime with " + (minBufferSize - bufferedBytes) + " more silence bytes for min " + minBufferSize);
                // Pads in 320-byte steps, so it can overshoot by up to 318 bytes; for example, 640
                // bytes primed with a 1000-byte minimum adds 320 twice, ending at 1280.
                while (bufferedBytes < (minBufferSize)) {
                    try {
                        audioTrack.write(silence, 0, 320);
                    } catch (IllegalStateException ignore) {
                    }
                    bufferedBytes += 320;
                    bytesWritten += 320;
                }
            }
        }

        private void doFrame()
        {
            if (audioTrack == null) {
                Debugger.w(LT_VOICE_PLAYER, "[" + instanceId + "]: doFrame: audioTrack null");
                return;
            }
            // The head position is in sample frames; with mono 16-bit audio each frame is 2 bytes.
            long position = (long) audioTrack.getPlaybackHeadPosition() * 2;

            if(expectData) {
                boolean firstPlayed = true;
                AudioBlob blob;
                byte[] pcm;
                int pcmLength;
                // Drains every queued blob in one call, so producers can queue faster than one per
                // 20 ms without building a backlog.
                while (!blobs.isEmpty()) {
                    pcm = null;
                    pcmLength = 0;
                    synchronized (blobs) {
                        blob = null;
                        try {
                            blob = blobs.firstElement();
                        } catch(NoSuchElementException ignore) {
                        }
                        if(null == blob) {

                            Debugger.w(LT_VOICE_PLAYER, "[" + instanceId + "]: doFrame: NoSuchElementException");
                            return;
                        } else {
                            blobs.removeElement(blob);
                        }
                    }
                    if (blob.type == AUDIO_TYPE_ENCODED) {
                        short[] audioData = null;
                        synchronized (decoder) {
                            if (decoderReady) {
                                audioData = decoder.decode(blob.data);
                            }
                        }
                        if (audioData != null) {
                            // Converts decoded samples to little-endian bytes, the byte order a
                            // PCM_16BIT byte write expects.
                            pcm = new byte[audioData.length * 2];
                            for (int i = 0; i < audioData.length; i++) {
                                pcm[i * 2] = (byte) (audioData[i] & 0xff);
                                pcm[i * 2 + 1] = (byte) (audioData[i] >> 8);
                            }
                            pcmLength = pcm.length;
                        }
                    } else {
                        pcm = blob.data;
                        pcmLength = blob.length;
                    }

                    if (pcm != null) {
                        // Ensure that the track has not been released by cleanup.
                        if (null != audioTrack) {
                            try {
                                audioTrack.write(pcm, 0, pcmLength);
                            } catch (IllegalStateException ignore) {
                            }
                            bytesWritten += pcmLength;
                        }
                        Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: PlayedPcmOut[" + playedBlobs + "] = " + pcmLength);
                    }

                    // Marks that at least one blob was drained this frame, which suppresses
                    // underflow handling below.
                    firstPlayed = false;
                    playedBlobs++;
                    underflowCount = 0; // reset the underflow counter so we don't get an immediate underflow next doFrame()
                }

                // Bytes queued in the track but not yet played; for example, 16000 written and
                // head at 15600 leaves 400, below the default 640, so the frame is counted as an
                // underflow.
                long bytesRemain = bytesWritten - position;
                Debugger.i(LT_VOICE_PLAYER, "[" + instanceId + "]: bytesRemain=" + bytesRemain + ", lastBufferPosition=" + bytesWritten + ", pos=" + position);
                // last two conditions implement pause detection
                if (firstPlayed && (bytesRemain < bufferBytes
                        || (position == lastPlaybackPosition && bytesRemain == lastBytesRemaining))) {
                    Debugger.w(LT_VOICE_PLAYER, "[" + instanceId + "]: " + (bytesRemain < bufferBytes ? "UNDERFLOW! " : "STALL! ") + bytesWritten + " - " + position + " = " + bytesRemain + " < " + bufferBytes);
                    underflowCount++;
                    // Records the frames of silence about to be written so queueBlob can later
                    // drop an equal amount of silence.
                    silenceCredit += framesPerBuffer;
                    // pad the track with a buffer of silence
                    if (audioTrack != null) {
                        try {
                            audioTrack.write(silence, 0, bufferBytes);
                        } catch (IllegalStateException ignore) {
                        }
                        bytesWritten += bufferBytes;
                    }
                    if (listener != null) {
                        listener.onUnderflow(VoicePlayer.this, underflowCount);
                    }
                }

                lastPlaybackPosition = position;
                lastBytesRemaining = bytesRemain;

                // Triggered by stopPlayer or by 25 consecutive frames with no data.
                if (!playing || underflowCount >= UNDERFLOW_THRESHOLD) {
                    if (continuousPlayback) {
                        // Only the decoder is released; the player thread keeps running.
                        setExpectData(false);
                        if (listener != null) {
                            listener.onPlayerStopped(VoicePlayer.this);
                        }
                    } else {
                        // Ends the playback loop once the queue is drained.
                        stopPlayer();
                    }

                }
            } else {
                long bytesRemain = bytesWritten - position;
                // With decoding paused, the track is kept running on silence only, using the same
                // low-buffer and stall checks but without counting underflows.
                if (bytesRemain < bufferBytes ||
                        (position == lastPlaybackPosition && bytesRemain == lastBytesRemaining)) {
                    if (null != audioTrack) {
                        try {
                            audioTrack.write(silence, 0, bufferBytes);
                        } catch (IllegalStateException ignore) {
                        }
                        bytesWritten += bufferBytes;
                    }
                }
                lastPlaybackPosition = position;
                lastBytesRemaining = bytesRemain;
            }
        }
    }



}
