/*
 * Captures 16 kHz mono 16-bit PCM from the Android microphone on a separate urgent-audio thread
 * and passes each full vocoder-sized block to the session's record observer. startRecord creates
 * the AudioRecord, initializes the encoder under the vocoder lock, sets STARTING and starts the
 * loop thread if it is not running. run waits while IDLE, moves STARTING to RECORDING, and reads
 * until stopRecord, a read failure or release changes the state. Each pass ends in cleanup, which
 * frees the encoder and recorder, returns to IDLE and replays a startRecord that arrived during
 * STOPPING. encodePcmData shares the vocoder lock and encoder flag.
 */
package com.milalia.eptt.android.common.audio.recorder;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.milalia.eptt.codec.Codec;
import com.milalia.eptt.jcommon.recording.RecordedCallPlayerInterface.Voice;
import com.milalia.eptt.jcommon.Debugger;

import java.io.FileOutputStream;
import java.io.IOException;

class VoiceRecorder extends Thread
{
    /**
     * Shared between caller threads and the loop thread; volatile because the inner read loop
     * tests it without holding the lock.
     */
    private volatile RecorderState m_recorderState = RecorderState.IDLE;

    private AudioRecord m_recorder;
    private FileOutputStream m_fileOutput;

    /**
     * Size in bytes, raised to at least one vocoder block in bytes; AudioRecord is given twice
     * this value.
     */
    private int m_inBufSize;
    /**
     * Counts short reads since the last startRecord; more than 10 ends recording with error 3.
     */
    private int m_droppedReads = 0;

    private final Codec m_vocoder;
    private final RadioVoice m_rSession;

    /**
     * Read and written under the m_vocoder lock so that initEncoder and cleanupEncoder stay paired
     * and encodePcmData refuses to encode after cleanup.
     */
    private boolean m_bEncoderInitialized = false;
    /**
     * Volatile; the loop thread keeps running while this is true, and release or an exception in
     * run clears it.
     */
    private volatile boolean m_bRun;
    /**
     * Set when startRecord arrives while the loop thread is still stopping; cleanup consumes it
     * and restarts recording.
     */
    private boolean m_bRestartPending = false;

    private RecorderListener m_listener;

    // whether recorded audio is delivered to the recorder observer
    private boolean m_isRecorderEnabled = true;
    private int m_source = MediaRecorder.AudioSource.DEFAULT;

    private final boolean m_bEnableRecordToFile = false;

    enum RecorderState {
        IDLE, STARTING, RECORDING, STOPPING
    }

    VoiceRecorder(RadioVoice rSession, Codec vocoder) {
        Debugger.i("RVR", "new");
        m_vocoder = vocoder;
        m_rSession = rSession;
        m_bRun = false;

        m_inBufSize = AudioRecord.getMinBufferSize(16000,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

        m_recorder = null;
    }

    void setListener(RecorderListener listener)
    {
        m_listener = listener;
    }

    void setAudioSource(int source)
    {
        m_source = source;
    }

    /**
     * Wakes the loop thread from its IDLE wait so it sees m_bRun false and exits; delivery is
     * turned back on for any later use.
     */
    synchronized void release() {
        Debugger.i("RVR", "quit");
        if (m_recorderState != RecorderState.IDLE) {
            stopRecord();
        }
        m_bRun = false;
        setDeliverAudio(true);
        notifyAll();
    }

    RecorderState currentState(){
        return m_recorderState;
    }

    synchronized void setDeliverAudio(boolean isEnabled){
        Debugger.w("RVR", "setDeliverAudio=" + isEnabled);
        m_isRecorderEnabled = isEnabled;
    }

    synchronized void startRecord() {
        Debugger.w("RVR", "startRecord, deliverAudio=" + m_isRecorderEnabled);
        m_droppedReads = 0;
        // The recorder is still owned by the stopping pass, so creating a new one here would race
        // with cleanup.
        if( m_bRun && m_recorderState == RecorderState.STOPPING ) {
            // The recorder thread starts recording again once its cleanup is done.
            m_bRestartPending = true;
            return;
        }
        if(m_recorder == null) {
			try {
				Debugger.i("RVR", "inBufSize: " + m_inBufSize
						+ ", Vocoder.getPcmInLen(): " + m_vocoder.getPcmInLen());
				// getPcmInLen counts samples of 2 bytes each; for example, with 320 samples and a
				// minimum of 1280 bytes, 640 is smaller, so the size stays 1280 and AudioRecord
				// gets 2560 bytes.
				if (m_vocoder.getPcmInLen() * 2 > m_inBufSize) {
					m_inBufSize = m_vocoder.getPcmInLen() * 2;
				}
				m_recorder = new AudioRecord(m_source,
						16000,
						AudioFormat.CHANNEL_IN_MONO,
						AudioFormat.ENCODING_PCM_16BIT, m_inBufSize * 2);

				Debugger.i("RVR",
						"AudioRecorder created, state="
								+ m_recorder.getState());
				// The encoder flag lives under the vocoder lock so this cannot interleave with
				// cleanup or encodePcmData.
				synchronized (m_vocoder) {
					if (!m_bEncoderInitialized) {
						m_vocoder.initEncoder();
					}
					m_bEncoderInitialized = true;
				}
				Debugger.i("RVR", "AudioRecorder vocoder initialized");
				// On failure the listener is told, but the state still becomes STARTING, so the
				// loop thread keeps re-creating the recorder every 100 ms.
				if( m_recorder.getState() == AudioRecord.STATE_INITIALIZED )
				{
					m_recorder.startRecording();
				}
				else{
					if (m_listener != null) {
						m_listener.onRecorderInitFailed();
					}
				}
				Debugger.i("RVR", "AudioRecorder started, recorderState="
						+ m_recorder.getState());

			} catch (Exception e) {
				Debugger.e("RVR", "AudioRecord exception: " + e.getMessage(), e);
			}
            // Only set when a new recorder was made; a call while a recorder already exists leaves
            // the state as it is.
            m_recorderState = RecorderState.STARTING;
        }
        // Only the first call, or one after the thread has exited, spawns a thread; later calls
        // just notify the waiting one.
        if( !m_bRun ) {
            Debugger.e("RVR", "Record thread not running, starting new thread");
            m_bRun = true;
            new Thread(this,"VoiceRecorder").start();
        }
        notify();
    }

    /**
     * Only marks STOPPING; the AudioRecord is stopped and released on the loop thread by cleanup
     * after the current read returns.
     */
    synchronized void stopRecord() {
        Debugger.i("RVR", "stopRecord");

        m_recorderState = RecorderState.STOPPING;
        m_bRestartPending = false;
        if( m_fileOutput != null )
        {
            try { m_fileOutput.close(); } catch(IOException ex) { Debugger.e("RVR", "FileOutputStream exception: " + ex.getMessage(), ex); }
            m_fileOutput = null;
        }
        notifyAll();
    }

    @Override
    public void run()
    {
        Debugger.i("RVR", "start recorder run loop, thread id=" + getId());
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        while( m_bRun )
        {
            try
            {
                synchronized( this )
                {
                    // Blocks until startRecord leaves IDLE or release clears m_bRun.
                    while( m_bRun && m_recorderState == RecorderState.IDLE )
                    {
                        try { Debugger.i("RVR", "Recorder.wait()"); wait(); Debugger.i("RVR","Recorder woke up"); } catch(Exception e) { Debugger.e("RVR","wait",e); }
                    }
                }

                Debugger.i("RVR", "Enter recorder loop, running=" + m_bRun + ", state=" + m_recorderState );
                synchronized( this )
                {
                    // Only STARTING advances; if stopRecord already set STOPPING, the read loop is
                    // skipped and finally cleans up.
                    if( m_recorderState == RecorderState.STARTING )
                        m_recorderState = RecorderState.RECORDING;
                }

                while( m_bRun && m_recorderState == RecorderState.RECORDING )
                {
                    // A new array each pass, so a block handed to the observer is not overwritten
                    // by the next read.
                    short[] pcmData = new short[ m_vocoder.getPcmInLen() ];
                    // Recovery path: sleeps, releases any old recorder and builds a new one, then
                    // retests the state so stopRecord can still end the loop.
                    if(m_recorder == null || m_recorder.getState()!= AudioRecord.STATE_INITIALIZED)
                    {
                        Debugger.i("RVR", "Recorder not initialized, waiting 100ms");
                        sleep( 100 );

                        // try to re-create recorder
                        Debugger.i("RVR", "Try to re-create recoder");
                        // The recorder is stopped before release.
                        if( m_recorder != null && m_recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING )
                            m_recorder.stop();
                        if( m_recorder != null )
                            m_recorder.release();
                        m_recorder = new AudioRecord(m_source,
                                16000,
                                AudioFormat.CHANNEL_IN_MONO,
                                AudioFormat.ENCODING_PCM_16BIT, m_inBufSize*2);

                        if( m_recorder.getState() == AudioRecord.STATE_UNINITIALIZED ) {
                            if (m_listener != null) {
                                m_listener.onRecorderInitFailed();
                            }
                        }

                        continue;
                    }

                    if( m_recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING ) {
                        Debugger.i("RVR", "Starting Recorder");
                        m_recorder.startRecording();
                    }

                    if( m_recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING )
                    {
                        // For a short array the returned count is in samples, or negative on
                        // error.
                        int bytesRead = m_recorder.read(pcmData, 0, m_vocoder.getPcmInLen());
                        // A negative result reports error 2 and sets STOPPING, which ends the loop
                        // after this pass.
                        if (bytesRead < 0) {
                        	Debugger.i("RVR", "No data");
                           Voice.RecordObserver ri = m_rSession.getRecorderObserver();
                           if(ri!=null){
                              ri.error(2, "No Data");
                           }
                           m_recorderState = RecorderState.STOPPING;
                        }

                        // With delivery off the microphone is still read, but the data is
                        // discarded.
                        if( m_isRecorderEnabled ) {
                            if (m_fileOutput != null) {
                                byte[] data = new byte[bytesRead * 2];
                                for (int i = 0; i < bytesRead; i++) {
                                    // Each sample is written high byte first.
                                    data[i * 2] = (byte) ((pcmData[i] >> 8) & 0xff);
                                    data[i * 2 + 1] = (byte) (pcmData[i] & 0xff);
                                }
                                try {
                                    m_fileOutput.write(data);
                                } catch (IOException e) {
                                }
                            }
                            // Only complete blocks reach the observer; for example, with 320
                            // samples expected, a read of 200 is dropped and counted.
                            if (bytesRead == m_vocoder.getPcmInLen()) {
                                Voice.RecordObserver ri = m_rSession.getRecorderObserver();
                                if (ri != null) {
                                    ri.recordedVoiceData(pcmData);
                                    ri.voiceBlobBurstComplete();
                                } else {
                                    Debugger.e("RVR", "no recorder observer");
                                }
                            } else {
                                Debugger.w("RVR", "DROPPING BYTES: " + bytesRead);
                                m_droppedReads++;
                                // The eleventh short read since startRecord triggers this.
                                if (m_droppedReads > 10) {
                                    Debugger.e("RVR", "Read Failure Count Exceeded");
                                    Voice.RecordObserver ri = m_rSession.getRecorderObserver();
                                    if (ri != null) {
                                        ri.error(3, "READ_FAILURE");
                                    }
                                    m_recorderState = RecorderState.STOPPING;
                                }
                            }
                        }

                    }
                    else { sleep( 100 ); }


                }
            }
            catch(Exception ex) { Debugger.e("RVR","run", ex ); ex.printStackTrace(); m_bRun = false;}
            finally{
                Debugger.i("RVR","finally");
                // Runs after every recording pass, normal or not: the observer, then the listener,
                // then cleanup, which may restart recording.
                Voice.RecordObserver ri = m_rSession.getRecorderObserver();
                if(ri!=null){
                    ri.recordComplete();
                }
                if(m_listener!=null) {
                	m_listener.onRecordComplete();
                }
                cleanup();
            }
        }
        // A repeated cleanup does little here, because the encoder flag is false and the recorder
        // is null, and no restart happens with m_bRun false.
        m_bRun = false;
        cleanup();
        Debugger.w("RVR", "Exiting voice recorder");
    }

    /**
     * Takes this object's lock and then the vocoder lock, the same order as startRecord, so the
     * two cannot deadlock each other.
     */
    private synchronized void cleanup() {
        Debugger.i("RVR", "cleanup");
        synchronized( m_vocoder ){

            if( m_bEncoderInitialized ) {
                m_bEncoderInitialized = false;
                m_vocoder.cleanupEncoder();
            }
        }

        if( m_recorder != null ) {
            Debugger.i("RVR", "cleanup audioRecord");
           if( m_recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING ) {
              m_recorder.stop();
           }
            m_recorder.release();
            m_recorder = null;
        }
        m_recorderState = RecorderState.IDLE;
        // startRecord runs under the lock already held, creates a fresh recorder and sets
        // STARTING, so the outer loop goes on without waiting.
        boolean restart = m_bRestartPending && m_bRun;
        m_bRestartPending = false;
        if( restart ) {
            startRecord();
        }
    }

    /**
     * Returns null when the encoder is not initialized or the encoded bytes do not fit the
     * session's buffer.
     */
    Voice.EncodedBuffer encodePcmData( short[] pcmData ) {
        byte[] vocoderData;
        int numFrames;
        synchronized( m_vocoder ) {
            if (!m_bEncoderInitialized) {
                Debugger.e("RVR", "Vocoder not initialized in encodePcmData");
                return null;
            }
            // The frame count is passed on in the buffer's status field.
            numFrames = m_vocoder.getNumFrames();
            vocoderData = m_vocoder.encode(numFrames, pcmData);
        }
        Debugger.i("RVR", "encode "+numFrames +" frames, " + pcmData.length +" pcmLen, " + m_vocoder.getPcmInLen() + " pcmInLen, " + vocoderData.length + " bytes");
        Voice.EncodedBuffer buf = m_rSession.createEncodedBuffer();
        try {
            System.arraycopy( vocoderData, 0, buf.data, 0, vocoderData.length );
            buf.length = vocoderData.length;
            buf.status = numFrames;
        }
        catch( IndexOutOfBoundsException e ) {
            Debugger.e("RVR", "DROPPING ENCODED BYTES: " + m_vocoder.getPcmInLen() + ", " + m_vocoder.getNumFrames() + ", " + vocoderData.length, e);
            return null;
        }
        return buf;
    }

    /**
     * onRecordComplete is called on the loop thread; onRecorderInitFailed comes from startRecord's
     * caller or from the loop thread.
     */
    interface RecorderListener {
    	void onRecordComplete();
    	void onRecorderInitFailed();
    }
}
