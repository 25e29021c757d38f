/*
 * Captures 16 kHz mono 16-bit PCM from an AudioRecord on a dedicated thread and hands each full
 * codec-sized block to the host's recorder observer. startRecord creates the AudioRecord,
 * initializes the encoder, sets STARTING and wakes or spawns the thread. The run loop moves
 * STARTING to RECORDING and reads blocks until stopRecord, quit or a read failure changes the
 * state. Each pass of the outer loop ends in cleanup, which releases the recorder and encoder,
 * returns to IDLE, and restarts if startRecord arrived while STOPPING. encodePcmData uses the same
 * codec under its monitor to fill a host-supplied buffer.
 */
package com.milalia.eptt.android.common.audio.bluetooth;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Process;

import com.milalia.eptt.codec.Codec;
import com.milalia.eptt.core.audio.AudioBuffers.EncodedBuffer;
import com.milalia.eptt.core.audio.AudioBuffers.RecorderObserver;
import com.milalia.eptt.jcommon.Debugger;

import java.io.FileOutputStream;
import java.io.IOException;

class VoiceRecorder extends Thread {
	private AudioRecord audioRecord;	
	private FileOutputStream os;
	/**
	 * Read by the run thread in both loops; quit clears it so the thread leaves them and exits.
	 */
	private volatile boolean isRunning;
	/**
	 * Guarded by the vocoder monitor so initEncoder and cleanupEncoder run once per session.
	 */
	private boolean vocoderReady = false;
	private RecordListener listener;
	/**
	 * Starts at the platform minimum in bytes and is raised in startRecord to at least two bytes
	 * per codec input sample.
	 */
	private int inBufSize;
	private final Codec vocoder;	
	/**
	 * Moves IDLE to STARTING in startRecord, to RECORDING in run, to STOPPING in stopRecord or on
	 * a read failure, and back to IDLE in cleanup.
	 */
	private volatile State recState = State.IDLE;
	/**
	 * Set when startRecord is called before cleanup of the previous session has finished; cleanup
	 * then starts the new session.
	 */
	private boolean restartPending = false;
	/**
	 * Counts incomplete reads since the last startRecord; more than 10 ends the session.
	 */
	private int badReads = 0;
	private boolean deliverAudio = true;
	private int audioSource = MediaRecorder.AudioSource.DEFAULT;
	private final RecorderHost observers;
	private final boolean closing = false;
	
	public static enum State {
		IDLE, STARTING, RECORDING, STOPPING
	}
	
	/**
	 * interface to register a RecordListener.<br>
	 * The RecordListener must implement the onFinished method.
	 */
	public interface RecordListener {
		/** Method that needs to be implemented by registered objects. */
		void onFinished();
	}
	
	VoiceRecorder(final RecorderHost host, final Codec v, final Context context) {
		Debugger.i("RVR", "new");						
		vocoder = v;
		this.observers = host;
		isRunning = false;
		inBufSize = AudioRecord.getMinBufferSize(16000,
				AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		audioRecord = null;
	}

	/**
	 * Sets the {@link RecordListener} to be notified when the record process is
	 * finished.
	 * @param r
	 *             the {@link RecordListener} that will be notified when the record
	 *             process is finished.
	 */
	public void setListener(final RecordListener r) {
		listener = r;
	}

	public void setAudioSource(final int source) {
		audioSource = source;
	}

	/**
	 * Clearing isRunning and calling notifyAll lets a thread waiting in IDLE wake up, see the flag
	 * and exit.
	 */
	public synchronized void quit() {
		Debugger.i("RVR", "quit");
		if (recState != State.IDLE) {
			stopRecord();
		}
		isRunning = false;
		setDeliverAudio(true);
		notifyAll();
	}

	public State getRecorderState() {
	    return this.recState;
	}
	
	public synchronized void setDeliverAudio(final boolean deliver) {
		Debugger.i("RVR", "setDeliverAudio=" + deliver);
		deliverAudio = deliver;
	}

	public synchronized void startRecord() {
		Debugger.i("RVR", "startRecord, deliverAudio=" + deliverAudio);
		badReads = 0;
		if (audioRecord == null) {
		    try {
		        Debugger.i("RVR", "inBufSize: " + inBufSize + ", Vocoder.getPcmInLen(): " 
		                + vocoder.getPcmInLen());
		        // Example: a codec input of 320 samples needs 640 bytes; with a 1280-byte minimum
		        // the size stays 1280 and AudioRecord gets 2560 bytes.
		        if (vocoder.getPcmInLen() * 2 > inBufSize) {
		            inBufSize = vocoder.getPcmInLen() * 2;
		        }
		        audioRecord = new AudioRecord(audioSource, 
		                16000,
		                AudioFormat.CHANNEL_IN_MONO, 
		                AudioFormat.ENCODING_PCM_16BIT, 
		                inBufSize * 2);
		        Debugger.i("RVR", "AudioRecorder created, state=" + audioRecord.getState());

		        synchronized(vocoder){
		            if (!vocoderReady) {
		                vocoder.initEncoder();	            
		            }
		            vocoderReady = true;
		        }

		        Debugger.i("RVR", "AudioRecorder vocoder initialized");
		        // If the recorder did not initialize, recording is not started here; the run loop
		        // then retries every 100 ms.
		        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
		            audioRecord.startRecording();
		        }
		        Debugger.i("RVR", "AudioRecorder started, recorderState=" + audioRecord.getState());
		    } catch (Exception e) {
		        Debugger.e("RVR", "AudioRecord exception: "+ e.getMessage(), e);
		    }
		    // STARTING is set even when creation threw, so the run loop polls until the session is
		    // stopped.
		    recState = State.STARTING;
		} else if (recState == State.STOPPING) {
		    // The run thread has not cleaned up yet; cleanup starts the next session.
		    restartPending = true;
		}
		
		// Start record thread if not running
		if (!isRunning) {
			Debugger.e("RVR", "Record thread not running, starting new thread");
			// Set before starting the thread so a second startRecord does not spawn another one.
			isRunning = true;
			Thread recorderThread = new Thread(this, "VoiceRecorder");
			recorderThread.start();
		}
		// Wakes the run thread if it is waiting while IDLE.
		notify(); // this will make the thread un-wait.
	}

	public synchronized void stopRecord() {
		Debugger.i("RVR", "stopRecord");
		recState = State.STOPPING;
		// A stop cancels any restart queued while the previous session was STOPPING.
		restartPending = false;
		if (os != null) {
			try {
				os.close();
			} catch (IOException e) {
				Debugger.e("RVR", "FileOutputStream exception: "+ e.getMessage(), e);
			}
			os = null;
		}		
		notifyAll();
	}

	// Main loop of record thread
	@Override
	public void run() {
		Debugger.i("RVR", "start recorder run loop, thread id=" + this.getId());
		// Android's urgent-audio priority, so reads keep pace with the capture rate.
		Process.setThreadPriority(-19);
		short[] aBuffer;
		isRunning = true;

		while (isRunning) {
			try {
				// Wait on notify
				synchronized (this) {
					while (isRunning && recState == State.IDLE) {
						try {
							Debugger.i("RVR", "Recorder.wait()");
							wait();
							Debugger.i("RVR", "Recorder woke up");
						} catch (Exception e) {
							Debugger.e("RVR", "wait", e);
						}
					}
				}

				Debugger.i("RVR", "Enter recorder loop, running=" + isRunning
						+ ", state=" + recState );

				// Update state outside of loop in case he changed it
				synchronized (this) {
					// Only STARTING advances; if stopRecord already ran, the recording loop is
					// skipped and the finally block cleans up.
					if (recState == State.STARTING) {
						recState = State.RECORDING;
					}
				}

				// Loop to record continuously
				while (isRunning && recState == State.RECORDING ) {
					// A new array per block, so the array passed to recordedVoiceData is not
					// overwritten by the next read.
					aBuffer = new short[vocoder.getPcmInLen()];
					if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						// record until stop is called
						boolean notStarted = audioRecord.getRecordingState()!=AudioRecord.RECORDSTATE_RECORDING;
						if ( notStarted) {
							Debugger.i("RVR", "Starting Recorder");
							audioRecord.startRecording();
						}

						if (audioRecord
								.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
							int nShorts = audioRecord.read(aBuffer, 0,
									vocoder.getPcmInLen());
														
							// Negative read results are error codes; error 2 is reported and the
							// recording loop ends after this pass.
							if (nShorts < 0) {
								Debugger.i("RVR", "No data");
								RecorderObserver recObs = observers.getRecorderObserver();
								if (recObs != null) {
									recObs.error(2, "No Data");
								}
								recState = State.STOPPING;
							}

							// only deliver voice if enabled
							if (deliverAudio) {
								if (os != null) {
                                    // Samples are written high byte first, so 0x1234 becomes 0x12,
                                    // 0x34.
                                    byte relayBuffer[] = new byte[nShorts * 2];
									for (int i = 0; i < nShorts; i++) {
										relayBuffer[i * 2] = (byte) ((aBuffer[i] >> 8) & 0xff);
										relayBuffer[i * 2 + 1] = (byte) (aBuffer[i] & 0xff);
									}
									
									try {
										os.write(relayBuffer);
									} catch (IOException e) {
										// write errors are ignored
									}
								}

								// Only complete blocks reach the observer; shorter reads are
								// dropped and counted.
								if (nShorts == vocoder.getPcmInLen()) {								    
								    RecorderObserver recObs = observers.getRecorderObserver();
								    if (recObs != null) {
								        recObs.recordedVoiceData(aBuffer);
								        recObs.voiceBlobBurstComplete();
								    } else {
								        Debugger.e("RVR", "no recorder observer");
								    }
								} else {
									Debugger.w("RVR", "DROPPING BYTES: " + nShorts);
									
									badReads++;
									// The eleventh incomplete read reports error 3 and ends the
									// session.
									if (badReads > 10) {
										Debugger.e("RVR",
												"Read Failure Count Exceeded");
										RecorderObserver recObs = observers.getRecorderObserver();
										if (recObs != null) {
											recObs.error(3, "READ_FAILURE");
										}
										recState = State.STOPPING;
									}
								}
							}
						} else {
							// Recording has not begun yet, so the loop waits 100 ms before
							// checking again.
							sleep(100, 0);
						}
					} else {
						Debugger.i("RVR", "Recorder not initialized, waiting 100ms");
						sleep(100, 0);
					}
				}
			} catch (Exception e) {
				Debugger.e("RVR", "run", e);
				e.printStackTrace();
				isRunning = false;
			} finally {
			    Debugger.i("RVR", "finally");
			    // Runs after every pass of the outer loop, including the last one after quit, so
			    // observers get recordComplete and the listener gets onFinished each time a pass
			    // ends.
			    RecorderObserver recObs = observers.getRecorderObserver();
			    if (recObs != null) {
			        recObs.recordComplete();
			    }
			    if (listener != null) {
			        listener.onFinished();
			    }
			    cleanup();
			}
		}
		isRunning = false;		
		// Releases anything left if the loop ended through an exception; otherwise the fields are
		// already cleared.
		cleanup();
		Debugger.w("RVR", "Exiting voice recorder");
		
	}

	/**
	 * clean up recorder and vocoder
	 */
	private synchronized void cleanup() {
		Debugger.i("RVR", "cleanup");
		synchronized (vocoder) {
			if (vocoderReady) {
				vocoderReady = false;
				vocoder.cleanupEncoder();
			}
		}
		if (audioRecord != null) {			
			Debugger.i("RVR", "cleanup audioRecord");
			// Stopping before release ends any capture that is still running.
			if (audioRecord.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
				audioRecord.stop();
			}
			audioRecord.release();
			audioRecord = null;
		}
		recState = State.IDLE;
		// The queued session starts on this thread: isRunning is true, so no new thread is
		// created, and the state is STARTING, so the outer loop skips its wait.
		if (restartPending) {
			restartPending = false;
			if (isRunning) {
				startRecord();
			}
		}
	}

	/**
	 * Returns null if the encoder is not initialized or the encoded bytes do not fit the host's
	 * buffer.
	 */
	public EncodedBuffer encodePcmData(final short[] audioBuffer) {
		byte encodedData[];
		int nFrames;
		synchronized (vocoder) {
			if (!vocoderReady) {
				Debugger.e("RVR", "Vocoder not initialized in encodePcmData");
				return null;
			}
			nFrames = vocoder.getNumFrames();
			encodedData = vocoder.encode(nFrames, audioBuffer);
		}
		Debugger.i("RVR", "encode " + nFrames + " frames, " + audioBuffer.length + " pcmLen, " +
                vocoder.getPcmInLen() + " pcmInLen, " + encodedData.length + " bytes");
		// The host's buffer is filled in place; an ArrayIndexOutOfBoundsException from an
		// undersized data array is caught below.
		EncodedBuffer buffer = observers.getEncodedBuffer();
		try {
			for (int i = 0; i < encodedData.length; i++) {
				buffer.data[i] = encodedData[i];
			}
			buffer.length = encodedData.length;
			buffer.numFrames = nFrames;

		} catch (IndexOutOfBoundsException ae) {
		    Debugger.e("RVR", "DROPPING ENCODED BYTES: " + vocoder.getPcmInLen() + 
		            ", " + vocoder.getNumFrames() + ", " + encodedData.length, ae);
			return null;
		}
		

		return buffer;

	}

}
