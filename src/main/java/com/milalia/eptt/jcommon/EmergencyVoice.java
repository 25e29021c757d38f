/*
 * Buffers recorded voice and hands it to a registered RecordObserver in timed bursts of about one
 * second of audio. Acting as a RecordObserver itself, it queues encoded blobs, or encodes raw PCM
 * first, in blobQueue. startVoiceDelivery() sends the first burst, and each burst passes copies of
 * queued blobs to the observer while keeping the originals in sentBlobQueue. A TimerScheduler
 * callback triggers the following burst. Delivery ends once the queue is empty and recording has
 * stopped; the originals are then freed and both listener and observer are notified.
 */
package com.milalia.eptt.jcommon;

import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.TimerScheduler;

import java.util.Vector;

public class EmergencyVoice implements AudioBuffers.RecordObserver {
	private final static String TAG = "EV";
	
	/**
	 * A burst covers 1000 ms of audio, and the next one is scheduled 50 ms early.
	 */
	private final static int BURST_PERIOD = 1000;
	private final static int BURST_PERIOD_ADVANCE_TIMEOUT = 50;

	private AudioBuffers voice;
	private TimerScheduler util;
	private Vector<AudioBuffers.EncodedBuffer> blobQueue = new Vector<AudioBuffers.EncodedBuffer>();
	private AudioBuffers.RecordObserver observer;
	private Vector<AudioBuffers.EncodedBuffer> sentBlobQueue = new Vector<AudioBuffers.EncodedBuffer>();
	private boolean running = false;
	private boolean recording = false;
	private long lastSendTime = 0;
	/**
	 * Each start increments this counter, and a timer fires its burst only if the counter has not
	 * changed since it was scheduled.
	 */
	private int burstGeneration = 0;
	private Listener listener;

	public interface Listener {
		// notification for when all blobs in burst queue have been sent
		void voiceDeliveryComplete();

		// notification for when recording completes
		void voiceRecordComplete();

		// notification for when recording fails
		void voiceRecordError(int code);
	}

	public EmergencyVoice(AudioBuffers v, TimerScheduler u) {
		Debugger.i(TAG, "EmergencyVoice: "+v);
		voice = v;
		util = u;
	}

	public void registerListener(Listener listener) {
		Debugger.i(TAG, "registerListener: "+listener);
		this.listener = listener;
	}

	public void registerObserver(AudioBuffers.RecordObserver observer) {
		Debugger.i(TAG, "registerObserver: "+observer);
		this.observer = observer;
	}

	public void quit() {
		Debugger.i(TAG, "quit: "+running);
		// Returns every held blob, sent or unsent, to the AudioBuffers pool and then clears
		// running.
		synchronized (sentBlobQueue) {
			while (!sentBlobQueue.isEmpty()) {
				AudioBuffers.EncodedBuffer ts = (AudioBuffers.EncodedBuffer) sentBlobQueue.elementAt(0);
				sentBlobQueue.removeElementAt(0);
				voice.freeBlob(ts);
			}
		}
		synchronized (blobQueue) {
			while (!blobQueue.isEmpty()) {
				AudioBuffers.EncodedBuffer qb = (AudioBuffers.EncodedBuffer) blobQueue.elementAt(0);
				blobQueue.removeElementAt(0);
				voice.freeBlob(qb);
			}
		}
		running = false;
	}

	public void startRecord() {
		Debugger.i(TAG, "startRecord: "+recording);
		recording = true;
	}

	public void stopRecord() {
		Debugger.i(TAG, "stopRecord: "+recording);
		recording = false;
	}

	public boolean isRecording() {
		return recording;
	}

	public boolean needsDelivery() {
		return !blobQueue.isEmpty();
	}

	public int startVoiceDelivery() {
		Debugger.i(TAG, "startVoiceDelivery");
		// A second start while running only logs an error, and 0 is returned either way.
		if (!running) {
			running = true;
			burstGeneration++;
			lastSendTime = util.currentTimeMillis();
			sendNextBurst();
		} else {
			Debugger.e(TAG, "already running");
		}
		return 0;
	}

	public int stopVoiceDelivery() {
		Debugger.i(TAG, "stopVoiceDelivery");
		// Only the flag is cleared. A pending timer still fires and, finding running false, either
		// finishes delivery or puts the sent blobs back in blobQueue.
		running = false;
		return 0;
	}

	@Override
	public void recordedVoiceBlob(AudioBuffers.EncodedBuffer b) {
		synchronized (blobQueue) {
			blobQueue.add(b);
		}
	}

	@Override
	public void voiceBlobBurstComplete() {
	}

	@Override
	public void recordedVoiceData(short[] data) {
		AudioBuffers.EncodedBuffer b = voice.encodePcmData(data);
		// status holds the value returned by getBlobFrameCount for the freshly encoded blob.
		b.status = voice.getBlobFrameCount(b, false);
		synchronized (blobQueue) {
			blobQueue.add(b);
		}
	}

	@Override
	public void recordComplete() {
		// A listener must be registered before recording completes or fails, since it is called
		// without a null check.
		listener.voiceRecordComplete();
	}

	@Override
	public void error(int code, String s) {
		Debugger.e(TAG, "recorder error "+code);
		listener.voiceRecordError(code);
	}

	private void sendNextBurst() {
		long taskDelay = util.currentTimeMillis() - lastSendTime;
		// each frame is 20 ms
		final int delay_per_blob = voice.getFramesPerPacket() * 20;
		// The burst size rounds up. With 3 frames per packet, each blob covers 60 ms, so 1000/60 =
		// 16 plus 1 for the remainder of 40 gives 17 blobs.
		final int blobs_per_burst = (BURST_PERIOD / delay_per_blob) + ((BURST_PERIOD % delay_per_blob) > 0 ? 1 : 0);
		Debugger.i(TAG, "sendNextBurst: " + blobs_per_burst + " blobs per burst");
		int count = 0;
		// Stops when delivery is stopped, the queue is empty, or the burst is full.
		while(running && blobQueue.size() > 0 && (count < blobs_per_burst)) {
			AudioBuffers.EncodedBuffer qBlob;
			synchronized (blobQueue) {
				qBlob = blobQueue.elementAt(0);
				blobQueue.removeElementAt(0);
			}
			// The original is kept so it can be freed on completion or replayed after a stop,
			// while the observer gets a separate copy.
			sentBlobQueue.add(qBlob);

			AudioBuffers.EncodedBuffer b = voice.createEncodedBuffer();
			b.serial = qBlob.serial;
			b.length = qBlob.length;
			b.flags = qBlob.flags;
			b.status = qBlob.status;
			// Copies the first length + flags elements of the blob's data.
			for (int i = 0; i < (qBlob.length + qBlob.flags); i++) {
				b.data[i] = qBlob.data[i];
			}
			observer.recordedVoiceBlob(b);
			count++;
		}

		if (count > 0) {
			observer.voiceBlobBurstComplete();
		}

		// This end branch also runs after a stop, if everything was already sent and recording is
		// over.
		if (blobQueue.isEmpty() && !isRecording()) {
			Debugger.i(TAG, "done sending blobs. dump them.");
			running = false;
			while (!sentBlobQueue.isEmpty()) {
				AudioBuffers.EncodedBuffer b = sentBlobQueue.elementAt(0);
				sentBlobQueue.removeElementAt(0);
				voice.freeBlob(b);
			}
			listener.voiceDeliveryComplete();
			observer.recordComplete();
		} else if (!running) {
			// Builds one list of sent blobs followed by still-queued ones, then moves it back into
			// blobQueue. Example: sent [a,b] and queued [c] give blobQueue [a,b,c], so a later
			// start replays from the beginning in order.
			synchronized (blobQueue) {
				int requeued = 0;
				while (!blobQueue.isEmpty()) {
					AudioBuffers.EncodedBuffer b = blobQueue.elementAt(0);
					blobQueue.removeElementAt(0);
					sentBlobQueue.add(b);
					requeued++;
				}
				Debugger.i(TAG, "did not finish sending blobs. re-queue "+requeued+" blobs");
				while (!sentBlobQueue.isEmpty()) {
					AudioBuffers.EncodedBuffer b = sentBlobQueue.elementAt(0);
					sentBlobQueue.removeElementAt(0);
					blobQueue.add(b);
				}
			}
		} else {
			// The wait is normally 950 ms, and any lateness beyond 1000 ms is taken off. Example:
			// taskDelay 1120 gives 950 − 120 = 830 ms.
			long wait_time = BURST_PERIOD - BURST_PERIOD_ADVANCE_TIMEOUT;

			if (taskDelay > BURST_PERIOD) {
				wait_time -= (taskDelay - BURST_PERIOD);
			}
			Debugger.i(TAG, "schedule burst timer for " + wait_time);
			final int generation = burstGeneration;
			util.scheduleTimer(new TimerScheduler.TimerCallback() {
				@Override
				public void expired() {
					// Ignores timers left from a run that was stopped and restarted.
					if (generation == burstGeneration) {
						sendNextBurst();
					}
				}
			}, wait_time);
			// The next call's taskDelay measures from this point, which is when the timer was
			// scheduled.
			lastSendTime = util.currentTimeMillis();
		}
	}
}
