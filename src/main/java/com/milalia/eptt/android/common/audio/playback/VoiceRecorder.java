/*
 * Captures 16 kHz mono 16-bit microphone audio on a background thread and passes each full
 * vocoder-sized block of samples to the record observer that VoiceAudioManager supplies. Callers
 * move a state machine through startRecord and stopRecord. The run loop waits on this object's
 * monitor while IDLE, reads blocks while RECORDING, then reports completion, and cleanup releases
 * the AudioRecord and the encoder and returns to IDLE. The encoder is also used by encodePcmData
 * from other threads, which is why it is guarded by the vocoder lock and the encoderReady flag,
 * and quit ends the loop for good.
 */
package com.milalia.eptt.android.common.audio.playback;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.os.Process;

import com.milalia.eptt.codec.Codec;
import com.milalia.eptt.core.audio.AudioBuffers;
import com.milalia.eptt.jcommon.Debugger;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Although it extends Thread, startRecord runs it by wrapping it in a new Thread, so this object
 * acts as the Runnable and as the monitor for every wait and notify.
 */
class VoiceRecorder extends Thread {

    private static final String TAG = "RVR";

    // General attributes.
    private final Codec vocoder;
    /**
     * May be null; told when a run pass ends and when an AudioRecord fails to initialise.
     */
    private RecordListener listener;
    /**
     * The record observer is fetched from here at each use, so it may be null or change between
     * blocks; encodePcmData also takes its output blobs from here.
     */
    private VoiceAudioManager observers;
    /**
     * In bytes, from getMinBufferSize; startRecord raises it to getPcmInLen() * 2, the byte size
     * of one block of 16-bit samples, and the AudioRecord is built with twice this value.
     */
    private int bufferSize;

    // Optional raw PCM output stream.
    private FileOutputStream pcmOutput;

    // Thread related attributes.
    private volatile boolean running;
    /**
     * True between initEncoder and cleanupEncoder; read and written only under the vocoder lock,
     * so encodePcmData never encodes after the encoder is torn down.
     */
    private boolean encoderReady = false;
    /**
     * Volatile because the recording loop and getRecorderState read it without the lock, so a
     * stopRecord from another thread is seen at the next block.
     */
    private volatile RecorderState state;
    /**
     * Counts short reads since the last startRecord; good reads do not reset it.
     */
    private int failureCount;
    /**
     * When false, blocks are still read from the microphone but thrown away.
     */
    private boolean deliverAudio;
    /**
     * Set when startRecord arrives while a session is stopping; consumed in run's finally block
     * after cleanup, and cleared by stopRecord.
     */
    private boolean restartPending;

    // Android Recorder attributes.
    private int audioSource;
    private AudioRecord ar;

    /**
     * Because the check is strictly greater-than, the 11th short read since startRecord stops
     * recording.
     */
    private static final int maxFailureTolerance = 10;
    private static final int sampleRate = 16000;

    interface RecordListener {
        void onFinished();
        void onStartFailed();
    }

    enum RecorderState {
        IDLE,
        STARTING,
        RECORDING,
        STOPPING,
    }

    /**
     * Leaves the recorder IDLE with no AudioRecord and no thread; set the audio source before
     * startRecord, which builds the AudioRecord from the current value.
     */
    VoiceRecorder(VoiceAudioManager observers, Codec pVocoder) {
        state = RecorderState.IDLE;
        Debugger.i(TAG, "new");
        deliverAudio = true;
        failureCount = 0;
        vocoder = pVocoder;
        this.observers = observers;
        running = false;

        // Minimum buffer size for 16 kHz mono 16-bit input.
        bufferSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        ar = null;
    }

    void setListener(RecordListener listener) {
        this.listener = listener;
    }

    void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    /**
     * The nested stopRecord call re-enters this monitor. notifyAll wakes the run loop from its
     * idle wait so it sees running as false and exits after its current pass.
     */
    synchronized void quit() {
        Debugger.i(TAG, "quit");
        // Stop the record thread.
        if (state != RecorderState.IDLE) {
            stopRecord();
        }
        // Notify the thread to quit.
        running = false;
        setDeliverAudio(true);
        this.notifyAll();
    }

    RecorderState getRecorderState() {
        return state;
    }

    synchronized void setDeliverAudio(boolean b) {
        Debugger.w(TAG, "setDeliverAudio=" + b);
        deliverAudio = b;
    }

    /**
     * Without an AudioRecord it builds one, initialises the encoder once, starts capture and sets
     * STARTING, which the run loop promotes to RECORDING. If building throws, the error is only
     * logged and state still becomes STARTING with ar null, so the run loop's re-create branch
     * retries. notify wakes the idle loop.
     */
    synchronized void startRecord() {
        Debugger.w(TAG, "startRecord, deliverAudio=" + deliverAudio);
        failureCount = 0;

        // Configure the audio record object, if necessary.
        if (ar == null) {
            try {
                Debugger.i(TAG, "inBufSize: " + bufferSize + ", Vocoder.getPcmInLen(): " + vocoder.getPcmInLen());
                // The buffer must hold at least two vocoder input blocks.
                if ((vocoder.getPcmInLen() * 2) > bufferSize) {
                    bufferSize = vocoder.getPcmInLen() * 2;
                }
                ar = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (bufferSize * 2));
                Debugger.i(TAG, "AudioRecorder created, state=" + ar.getState());
                synchronized (vocoder) {
                    if (!encoderReady) {
                        vocoder.initEncoder();
                    }
                    encoderReady = true;
                }
                Debugger.i(TAG, "AudioRecorder vocoder initialized");
                // An uninitialised recorder reports onStartFailed, yet state still becomes
                // STARTING, leaving recovery to the run loop.
                if (ar.getState() == AudioRecord.STATE_INITIALIZED) {
                    ar.startRecording();
                } else {
                    if (listener != null) {
                        listener.onStartFailed();
                    }
                }
                Debugger.i(TAG, "AudioRecorder started, recorderState=" + ar.getState());
            } catch (Exception e) {
                Debugger.e(TAG, "AudioRecord exception: " + e.getMessage(), e);
            }
            state = RecorderState.STARTING;
        } else if (state == RecorderState.STOPPING) {
            // The previous session is still winding down; start again once cleanup() has run.
            restartPending = true;
        }

        // running is set here, before the thread starts, so a second call starts no second thread.
        if (!running) {
            Debugger.e(TAG, "Record thread not running, starting new thread");
            running = true;
            Thread t = new Thread(this, "VoiceRecorder");
            t.start();
        }
        this.notify();
    }

    /**
     * Only marks STOPPING; the recording thread notices it at its next block and does the teardown
     * itself in cleanup.
     */
    synchronized void stopRecord() {
        Debugger.i(TAG, "stopRecord");
        state = RecorderState.STOPPING;
        restartPending = false;
        if(pcmOutput != null) {
            try {
                pcmOutput.close();
            } catch (IOException e1) {
                Debugger.e(TAG, "FileOutputStream exception: " + e1.getMessage(), e1);
            }
            pcmOutput = null;
        }
        this.notifyAll();
    }

    @Override
    public void run() {
        Debugger.i(TAG, "start recorder run loop, thread id=" + getId());
        // Applies to the thread executing run, the one started in startRecord.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        // Each pass waits for a start request, records until stopped, then cleans up.
        while (running) {
            try {
                synchronized (this) {
                    // The loop guards against spurious wake-ups and ends when quit clears running.
                    while (running && (state == RecorderState.IDLE)) {
                        try {
                            Debugger.i(TAG, "Recorder.wait()");
                            this.wait();
                            Debugger.i(TAG, "Recorder woke up");
                        } catch (Exception e) {
                            Debugger.e(TAG, "wait", e);
                        }
                    }
                }
                Debugger.i(TAG, "Enter recorder loop, running=" + running + ", state=" + state);

                // Switch from starting to recording.
                synchronized (this) {
                    // Only STARTING is promoted; if a stop came first, the recording loop is
                    // skipped and the pass goes straight to the finally block.
                    if (state == RecorderState.STARTING) {
                        state = RecorderState.RECORDING;
                    }
                }

                // Record until a stop is requested.
                while (running && state == RecorderState.RECORDING) {
                    byte[] bytes;
                    // A fresh array per block, so an array already handed to recordedVoiceData is
                    // never overwritten by a later read.
                    short[] buf = new short[vocoder.getPcmInLen()];

                    if (ar != null && ar.getState() == AudioRecord.STATE_INITIALIZED) {
                        // Restarts capture if the AudioRecord exists but has stopped.
                        if (ar.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                            Debugger.i(TAG, "Starting Recorder");
                            ar.startRecording();
                        }
                        if (ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            // Read the block from the microphone - the data blob should be the size of a burst.
                            int bytesRead = ar.read(buf, 0, vocoder.getPcmInLen());

                            // After an error code the pass still continues below, where the short
                            // read is counted as a failure.
                            if (bytesRead < 0) {
                                Debugger.i(TAG, "No data");
                                final AudioBuffers.RecordObserver recordObserver = observers.getRecorderObserver();
                                if (recordObserver != null) {
                                    recordObserver.error(2, "No Data");
                                }
                                // Ends the recording loop after this pass.
                                state = RecorderState.STOPPING;
                            }

                            // Process the data only while audio delivery is enabled.
                            if (deliverAudio) {
                                if (pcmOutput != null) {
                                    // Write the samples as big-endian 16-bit values.
                                    short sVal = 0;
                                    // Big-endian packing: sample -2 (0xFFFE) becomes bytes 0xFF
                                    // then 0xFE.
                                    bytes = new byte[bytesRead * 2];
                                    for (int j = 0; j < bytesRead; j++) {
                                        sVal = (short) buf[j];
                                        bytes[j * 2] = (byte) ((sVal >> 8) & 0xff);
                                        bytes[j * 2 + 1] = (byte) (sVal & 0xff);
                                    }
                                    try {
                                        pcmOutput.write(bytes);
                                    } catch (IOException ignored) {
                                    }
                                }
                                // Only full blocks reach the observer; with getPcmInLen() of 320,
                                // a read of 200 samples is dropped and counted.
                                if (bytesRead == vocoder.getPcmInLen()) {
                                    final AudioBuffers.RecordObserver recordObserver = observers.getRecorderObserver();
                                    if (recordObserver != null) {
                                        recordObserver.recordedVoiceData(buf);
                                        recordObserver.voiceBlobBurstComplete();
                                    } else {
                                        Debugger.e(TAG, "no recorder observer");
                                    }
                                } else {
                                    Debugger.w(TAG, "DROPPING BYTES: " + bytesRead);

                                    failureCount++;
                                    if (failureCount > maxFailureTolerance) {
                                        Debugger.e(TAG, "Read Failure Count Exceeded");
                                        final AudioBuffers.RecordObserver recordObserver = observers.getRecorderObserver();
                                        if (recordObserver != null) {
                                            recordObserver.error(3, "READ_FAILURE");
                                        }
                                        state = RecorderState.STOPPING;
                                    }
                                }
                            }
                        } else {
                            // Capture did not start; wait and retry on the next pass.
                            Thread.sleep(100, 0);
                        }
                    } else {
                        // Also reached when startRecord failed to build the recorder and left ar
                        // null.
                        Debugger.i(TAG, "Recorder not initialized, waiting 100ms");
                        Thread.sleep(100, 0);

                        Debugger.i(TAG, "Try to re-create recoder");
                        if (ar != null && ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                            ar.stop();
                        }
                        if (ar != null) {
                            ar.release();
                        }
                        // The new recorder is not started here; the next pass starts it if it
                        // initialised.
                        ar = new AudioRecord(audioSource, sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, (bufferSize * 2));

                        if (ar.getState() == AudioRecord.STATE_UNINITIALIZED) {
                            if (listener != null) {
                                listener.onStartFailed();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Any exception, including an interrupted sleep, clears running, so the thread
                // exits after the finally block.
                Debugger.e(TAG, "run", e);
                e.printStackTrace();
                running = false;
            } finally {
                Debugger.i(TAG, "finally");

                // Notify that recording has stopped.
                final AudioBuffers.RecordObserver recordObserver = observers.getRecorderObserver();
                if (recordObserver != null) {
                    recordObserver.recordComplete();
                }
                if (listener != null) {
                    listener.onFinished();
                }
                cleanup();
                synchronized (this) {
                    // After cleanup has nulled ar and set IDLE, the deferred startRecord builds a
                    // fresh recorder and sets STARTING, so the next pass records without waiting;
                    // running is already true, so no second thread starts.
                    if (restartPending) {
                        restartPending = false;
                        if (running) {
                            startRecord();
                        }
                    }
                }
            }
        }
        // A second cleanup is harmless because it checks encoderReady and ar first.
        running = false;
        cleanup();
        Debugger.w(TAG, "Exiting voice recorder");
    }

    /**
     * Takes this lock, then the vocoder lock, the same order startRecord uses.
     */
    private synchronized void cleanup() {
        Debugger.i(TAG, "cleanup");
        synchronized (vocoder) {
            if(encoderReady) {
                encoderReady = false;
                vocoder.cleanupEncoder();
            }
        }
        if (ar != null) {
            Debugger.i(TAG, "cleanup audioRecord");

            // Release the audio record object.
            if (ar.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
                ar.stop();
            }
            ar.release();
            ar = null;
        }
        // Back to IDLE, where the run loop waits for the next startRecord.
        state = RecorderState.IDLE;
    }

    /**
     * Not synchronized on this; only the vocoder lock is held while reading the frame count and
     * encoding, so a concurrent cleanup cannot tear the encoder down mid-encode. Returns null if
     * the encoder is not ready.
     */
    AudioBuffers.EncodedBuffer encodePcmData(short[] shorts) {
        final int frames;
        final byte[] encodeBuf;
        synchronized (vocoder) {
            if (!encoderReady) {
                Debugger.e(TAG, "Vocoder not initialized in encodePcmData");
                return null;
            }
            frames = vocoder.getNumFrames();
            encodeBuf = vocoder.encode(vocoder.getNumFrames(), shorts);
        }
        Debugger.i(TAG, "encode " + vocoder.getNumFrames() + " frames, " + shorts.length + " pcmLen, " + vocoder.getPcmInLen() + " pcmInLen, " + encodeBuf.length + " bytes");
        AudioBuffers.EncodedBuffer eb = observers.newRecordBlob();
        try {
            // Throws when the encoded bytes exceed the blob's data array, which yields null below.
            System.arraycopy(encodeBuf, 0, eb.data, 0, encodeBuf.length);
            eb.length = encodeBuf.length;
            eb.numFrames = frames;
            return eb;
        } catch (IndexOutOfBoundsException e) {
            Debugger.e(TAG, "DROPPING ENCODED BYTES: " + vocoder.getPcmInLen() + ", " + vocoder.getNumFrames() + ", " + encodeBuf.length, e);
            return null;
        }
    }
}
