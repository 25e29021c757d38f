package com.milalia.eptt.android.common.audio.bluetooth;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.milalia.eptt.codec.Codec;
import com.milalia.eptt.core.audio.AudioBuffers.EncodedBuffer;
import com.milalia.eptt.jcommon.Debugger;

import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * JitterAudioPlayer class is for managing reception and playback of encoded data.
 * It queues encoded blobs, beeps and silence, decodes them and writes them to an
 * AudioTrack, padding with silence on underruns to keep playback smooth.
 */
class JitterAudioPlayer {

	// blob queue
	private final Vector<AudioBlob> blobQueue = new Vector<>();

	// codec
	private final Codec decoder;
	private boolean decoderActive = false;

	// player state and playback variables
	private Boolean playing = false;
	private volatile PlaybackThread playbackThread = null;
	private PlayerListener listener;
	private int pcmOutCount = 0;
	private int stallCount = 0;
	private int silenceDebt = 0;

	// used for validating correct audio playback
	private long bytesWritten = 0;
	private long lastPlaybackPosition = 0;
	private long lastBytesRemaining = 0;
	private final int minBufferSize;

	/**
	 * Shared zero source for every silence blob and underrun pad; all slices of it must stay
	 * within 5120 bytes (160 ms of 16-bit mono at 16 kHz), and it must stay all zero.
	 */
	private final byte[] silenceBuffer = new byte[5120];
	private int streamType = AudioManager.STREAM_VOICE_CALL;

	// when true, the player stops expecting data instead of stopping when playback ends
	private boolean continuousPlayback = false;

	// if we are expecting data
	private boolean expectData = true;

	// the number of 320-byte silence chunks to pad after an underflow
	private int underflowBufferCount = 2;
	/**
	 * Default is 16000 * 2 / 50 = 640 bytes, i.e. 20 ms at 32000 bytes/s; this is both the
	 * underrun trigger level and the pad size written from silenceBuffer.
	 */
	private int underflowThreshold = 16000 * underflowBufferCount / 50;

	private int playerId = -1;
	private int volumeBoost = 0;

	/**
	 * Interface listener for JitterAudioPlayer.
	 */
	public interface PlayerListener {
		/**
		 * player audio underflow
		 *
		 * @param player      player
		 * @param stallNumber number of stalls
		 */
		void onUnderflow(JitterAudioPlayer player, int stallNumber);

		/**
		 * player finished playing state flow
		 *
		 * @param player player
		 */
		void onPlayerFinished(JitterAudioPlayer player);
	}

	// thread for playback
	private final class PlaybackThread extends Thread
	{
		// audio track used for playback
		AudioTrack track;

		// prime the buffer to not go under the minimum buffer size
		private void fillTrack() {
			int numWritten = 0;
			boolean nonSilence = false;
			// while buffer size below min and blobs exist
			while (numWritten < minBufferSize && blobQueue.size() > 0 && !nonSilence) {
				synchronized(blobQueue) {
					AudioBlob blob = blobQueue.firstElement();
					// verify this is silence, then write it.
					if (blob.silent) {
						blobQueue.removeElement(blob);
						try {
							track.write(blob.data, 0, blob.length);
						} catch (IllegalStateException ignored) {}
						numWritten += blob.length;
						bytesWritten += blob.length;
					} else {
						Debugger.i("RVP", "[" + playerId + "]: Hit non-silence blob during priming. " + blobQueue.size() + " blobs left");
						nonSilence = true;
					}
				}
			}

			// just add silence to make the minimum priming buffer happy
			if (numWritten < minBufferSize) {
				Debugger.i("RVP", "[" + playerId + "]: Need to prime with " + (minBufferSize - numWritten) + " more silence bytes for min " + minBufferSize);
				// Pads in 320-byte steps, so the total may go up to 318 bytes past minBufferSize.
				while (numWritten < minBufferSize) {
					try {
						track.write(silenceBuffer, 0, 320);
					} catch (IllegalStateException ignored) {}
					numWritten += 320;
					bytesWritten += 320;
				}
			}
		}

		@Override
		public void run() {

			Debugger.i("RVP", "[" + playerId + "]: started audio thread id=" + getId());
			Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

			bytesWritten = 0;
			lastPlaybackPosition = 0;
			lastBytesRemaining = 0;

			try {
				track = createTrack();

				// initialize decoder if needed and start playback
				if (expectData) {
					synchronized (decoder) {
						if (!decoderActive) {
							Debugger.i("RVP", "[" + playerId + "]: init decoder");
							decoder.initDecoder();
							if(volumeBoost > 0) {
								Debugger.i("RVP", "[" + playerId + "]: set volume boost to " + volumeBoost);
								decoder.setDecoderGain(volumeBoost);
							}
							decoderActive = true;
						}
					}

					silenceDebt = 0;
				}

				// add a jitter buffer at start if blob queue is empty (otherwise assume we already have one)
				if (blobQueue.size() == 0) {
					Debugger.i("RVP", "[" + playerId + "]: Add jitter buffer");
					addSilenceBlob(5120);
				}

				// prime and start the track
				fillTrack();
				if (track != null) {
					Debugger.i("RVP", "[" + playerId + "]: start player");
					track.play();
				}

				Debugger.i("RVP", "[" + playerId + "]: start main loop, playing=" + playing + ", qs=" + blobQueue.size());
				// After stopPlayer the loop keeps running until the queue is drained, while data is
				// expected and no newer playback thread has been started.
				while (playbackThread == this && (playing || (expectData && blobQueue.size() > 0))) {
					doFrame();

					try {
						sleep(20);
					} catch (Exception ignored) {
					}
				}
			} catch (Exception e) {
				Debugger.e("RVP", "[" + playerId + "]: player exceptioned: ", e);
				playing = false;
			} finally {
				Debugger.i("RVP", "[" + playerId + "]: cleanup player");

				// clear blob queue
				synchronized (blobQueue) {
					if (playbackThread == this) {
						blobQueue.clear();
					}
				}

				// cleanup audio track
				if (track != null) {
					Debugger.i("RVP", "[" + playerId + "]: cleanup audioTrack");
					try {
						track.flush();
						track.stop();
						track.release();
						track = null;
					} catch (Exception e) {
						Debugger.e("RVP", "[" + playerId + "]: stop", e);
					}
				}

				// cleanup decoder
				if (expectData) {
					synchronized (decoder) {
						if (decoderActive && playbackThread == this) {
							Debugger.i("RVP", "[" + playerId + "]: cleanup decoder");
							decoder.cleanupDecoder();
							decoderActive = false;
						}
					}
				}

				Debugger.i("RVP", "[" + playerId + "]: done cleanup player");

				if (listener != null && playbackThread == this) {
					listener.onPlayerFinished(JitterAudioPlayer.this);
				}
			}
		}

		private void doFrame() {
			if (track == null) {
				Debugger.w("RVP", "[" + playerId + "]: doFrame: audioTrack null");
				return;
			}
			// The head position counts frames; with mono 16-bit output, times two gives bytes, the
			// same unit as bytesWritten.
			long playbackPosition = (long) track.getPlaybackHeadPosition() * 2; // 16 bit samples

			if (expectData) {
				AudioBlob blob = null;
				byte[] pcmOut = null;
				boolean nothingPlayedThisFrame = true;
				int pcmOutLength = 0;

				// play up to five blobs per frame
				for (int i = 0; !blobQueue.isEmpty() && i < 5; ++i) {
					synchronized (blobQueue) {
						pcmOut = null;
						blob = null;
						try {
							blob = blobQueue.firstElement();
						} catch (NoSuchElementException ignored) {
						}
						if (blob == null) {
							Debugger.w("RVP", "[" + playerId + "]: doFrame: NoSuchElementException");
							// Leaves the frame without the underrun check.
							return;
						}
						blobQueue.removeElement(blob);
					}

					// if is encoded, decode
					if (blob.type == AudioBlob.TYPE_ENCODED) {
						short[] pcmOutShort;
						synchronized (decoder) {
							// Encoded blobs reaching this point while the decoder is inactive
							// produce no output but still count as played.
							pcmOutShort = decoderActive ? decoder.decode(blob.data) : null;
						}
						if (pcmOutShort != null) {
							pcmOut = new byte[pcmOutShort.length * 2];
							for (int shortIndex = 0; shortIndex < pcmOutShort.length; shortIndex++) {
								// Each decoded sample becomes two bytes, low byte at the even
								// index.
								pcmOut[(shortIndex * 2)] = (byte) (pcmOutShort[shortIndex] & 0xFF);
								pcmOut[(shortIndex * 2) + 1] = (byte) ((pcmOutShort[shortIndex] >> 8));
							}
							pcmOutLength = pcmOut.length;
						} else {
							pcmOutLength = 0;
						}
					} else {
						pcmOut = blob.data;
						pcmOutLength = blob.length;
					}

					if (pcmOut != null) {
						if (track != null) {
							try {
								track.write(pcmOut, 0, pcmOutLength);
							} catch (IllegalStateException ignored) {
							}
							bytesWritten += pcmOutLength;
						}
						Debugger.i("RVP", "[" + playerId + "]: PlayedPcmOut[" + pcmOutCount + "] = " + pcmOutLength);
					}
					pcmOutCount += 1;
					// Any dequeued blob resets the stall run, even one that produced no output.
					stallCount = 0;
					nothingPlayedThisFrame = false;
				}

				long bytesRemaining = bytesWritten - playbackPosition;
				Debugger.i("RVP", "bytesRemain=" + (bytesRemaining) + ", lastBufferPosition=" + bytesWritten + ", pos=" + playbackPosition);

				// patch up any underruns...
				if (nothingPlayedThisFrame && (bytesRemaining < underflowThreshold || ((playbackPosition == lastPlaybackPosition) && (bytesRemaining == lastBytesRemaining)))) {
					Debugger.w("RVP", "[" + playerId + "]: " + (bytesRemaining < underflowThreshold ? "UNDERFLOW! " : "STALL! ") + bytesWritten + " - " + playbackPosition + " = " + bytesRemaining + " < " + underflowThreshold);
					stallCount += 1;
					// The debt is kept in chunk units so queueBlob can later drop incoming blobs
					// to win back the latency this pad adds.
					silenceDebt += underflowBufferCount;
					if (track != null) {
						try {
							track.write(silenceBuffer, 0, underflowThreshold);
						} catch (IllegalStateException ignored) {
						}
						bytesWritten += underflowThreshold;
					}
					listener.onUnderflow(JitterAudioPlayer.this, stallCount);
				}

				lastPlaybackPosition = playbackPosition;
				lastBytesRemaining = bytesRemaining;

				// cleanup if we are done playing
				if (!playing || stallCount >= 25) {
					// Continuous mode keeps the track alive on silence and releases only the
					// decoder.
					if (continuousPlayback) {
						setExpectData(false);
						if (listener != null) {
							listener.onPlayerFinished(JitterAudioPlayer.this);
						}
					} else {
						stopPlayer();
					}
				}
			} else {
				// Not expecting data: feeds silence so the track keeps running, with no stall
				// counting or self-stop.
				long bytesRemaining = bytesWritten - playbackPosition;
				if (bytesRemaining < underflowThreshold || ((playbackPosition == lastPlaybackPosition) && (bytesRemaining == lastBytesRemaining))) {
					if (track != null) {
						try {
							track.write(silenceBuffer, 0, underflowThreshold);
						} catch (IllegalStateException ignored) {
						}
						bytesWritten += underflowThreshold;
					}
				}
				lastPlaybackPosition = playbackPosition;
				lastBytesRemaining = bytesRemaining;
			}
		}

		AudioTrack createTrack() {
			// init player
			return new AudioTrack(
					streamType,
					16000,
					AudioFormat.CHANNEL_OUT_MONO,
					AudioFormat.ENCODING_PCM_16BIT,
					minBufferSize,
					1 /* MODE_STREAM */);
		}
	}

	/**
	 * JitterAudioPlayer constructor.
	 *
	 * @param pid  player id
	 * @param codec codec for decoding of data
	 * @param ctx   context
	 */
	JitterAudioPlayer(int pid, Codec codec, Context ctx) {
		playerId = pid;

		decoder = codec;

		// init silence buffer
		for (int i = 0; i < silenceBuffer.length; i++) {
			silenceBuffer[i] = 0;
		}
		
		minBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
		Debugger.i("RVP", "[" + playerId + "]: MinBufferSize = " + minBufferSize);
	}

	/** set player listener */
	public void setListener(PlayerListener l) { listener = l; }
	/** is player playing? */
	boolean isPlaying() { return playing; }

	/**
	 * set the player to continuous playback. by default the JitterAudioPlayer is set to stop
	 * playback when there are no available data blobs in the buffer.
	 * @param mode  true for continuous playback, false for a single blob queue task
	 */
	void setContinuousPlayback(boolean mode) {
		Debugger.i("RVP", "[" + playerId + "]: setModeContinuousPlayback=" + mode);
		continuousPlayback = mode;
		// Leaving continuous mode restores data expectation so the next stall or stop ends
		// playback.
		if (continuousPlayback == false) {
			if (!expectData) {
				setExpectData(true);
			}
		}
	}

	/**
	 * set the number of underrun buffers to pad when playback stalls. default is
	 * two chunks of 320 bytes each.
	 * @param count number to pad on underrun
	 */
	void setUnderflowBufferCount(int count) {
		Debugger.i("RVP", "[" + playerId + "]: setUnderflowBufferCount=" + count);
		underflowBufferCount = count;
		// Same value as the field initializer, 320 bytes per chunk; the count must stay at most 16
		// so the pad fits in the 5120-byte silenceBuffer.
		underflowThreshold = underflowBufferCount * (16000 / 50);
	}

	/**
	 * start the playback thread if it is not already running.
	 *
	 * @param streamType audio stream type
	 * @param volumeBoost audio volume boost
	 */
	public void startPlayer(int streamType, int volumeBoost) {
		this.streamType = streamType;
		this.volumeBoost = volumeBoost;
		stallCount = 0;


		// start the playback thread
		boolean startThread = false;
		// Only the caller that flips playing to true starts a thread; later calls only update
		// stream type and boost for the next start.
		synchronized (playing) {
			if (!playing) {
				playing = true;
				startThread = true;
			}
		}
		if (startThread) {
			Debugger.i("RVP", "[" + playerId + "]: AUDIO PLAYER START");
			playbackThread = new PlaybackThread();
			playbackThread.start();
		} else {
			Debugger.i("RVP", "[" + playerId + "]: Audio player already started");
		}
	}

	public void addJitterBuffer() {
		Debugger.i("RVP", "[" + playerId + "]: Add jitter buffer");
		addSilenceBlob(5120);
	}

	/**
	 * buffer an incoming encoded blob
	 *
	 * @param blob encoded blob
	 * @param cutSilence if true will drop blobs while there is silence debt from underflows
	 * @return result of play cue, 0 is okay, 5 is invalid blob
	 */
	public int queueBlob(EncodedBuffer blob, boolean cutSilence) {
		// verify the blob before incrementing the queue size
		if (blob.data != null && decoder.getFrameCount(blob.data, blob.length) > 0) {
			boolean doPlay = true;

			// if we are cutting silence, drop the blob while the silence debt covers it
			if (cutSilence) {
				// The first data byte is weighed against silenceDebt in the same units that
				// underflows add; a blob is dropped only if the whole amount is covered.
				byte os = blob.data[0];
				if (os > 0 && silenceDebt >= os) {
					Debugger.w("RVP", "[" + playerId + "]: Dropping silence blob because " + silenceDebt + " >= " + os);
					silenceDebt -= os;
					doPlay = false;
				}
			}

			if (doPlay) {
				// verify threads are running
				if (playing && !expectData) {
					setExpectData(true);
				}

				AudioBlob aBlob = new AudioBlob(blob);
				synchronized (blobQueue) {
					blobQueue.addElement(aBlob);
				}
				return 0;
			}
		} else {
			Debugger.w("RVP", "[" + playerId + "]: Invalid blob");
			return 5;
		}
		return 0;
	}

	public void prependSilenceBlobs(int count) {
		for (int i = 0; i < count; ++i) {
			// Each is 80 ms of silence placed ahead of everything already queued.
			AudioBlob silence = new AudioBlob(silenceBuffer, 2560, true);
			synchronized (blobQueue) {
				blobQueue.insertElementAt(silence, 0);
			}
		}
	}

	public void writeBeep(boolean isLong) {
		if (isLong) {
			Debugger.i("RVP", "[" + playerId + "]: write long beep buffer");
			// Queues silence only: 80 ms for long, 40 ms for short.
			addSilenceBlob(2560);
		}
		else {
			Debugger.i("RVP", "[" + playerId + "]: write short beep buffer");
			addSilenceBlob(1280);
		}
	}

	/**
	 * queue a blob of audio data.
	 *
	 * @param beepBlob sound blob
	 * @param gain audio gain
	 */
	public void playBeep(byte[] beepBlob, int gain) {
		playBeep(beepBlob, gain, false);
	}

	/**
	 * queue a blob of audio data.
	 *
	 * @param beepBlob sound blob
	 * @param gain audio gain
	 * @param pad   whether blob should be padded with silence
	 */
	public void playBeep(byte[] beepBlob, int gain, boolean pad) {
		// verify threads are running
		if (playing && !expectData) {
			setExpectData(true);
		}
		short oval;
		byte[] nbuf;

		// adjust the beep gain
		if (gain < 100) {
			Debugger.i("RVP", "[" + playerId + "]: gain is " + gain);
			nbuf = new byte[beepBlob.length];
			for (int i = 0; i < beepBlob.length / 2; ++i) {
				// Rebuilds a sample with the low byte at the even index, then sign-extends it.
				oval = (short) ((((beepBlob[(i * 2) + 1] << 8) & 0x0000FF00) + (beepBlob[(i * 2)] & 0x000000FF)) & 0xFFFF);
				if ((oval & 0x00008000) == 0x00008000) {
					oval |= 0xFFFF0000;
				}

				if (gain > 0) {
					// Scale is 2^((gain+1)/10)/1024: gain 99 gives 1.0, gain 49 gives 1/32. Gain
					// 100 or more passes the blob unchanged, gain 0 or less gives silence. With
					// odd-length input, the last byte stays zero.
					int dval = (int)(oval * (Math.pow(2.0, (gain + 1) / 10.0) / 1024.0));
					nbuf[(i * 2) + 1] = (byte)((dval >> 8) & 0xFF);
					nbuf[(i * 2)] = (byte)(dval & 0xFF);
				}
				else {
					nbuf[(i * 2) + 1] = 0;
					nbuf[(i * 2)] = 0;
				}
			}
		}
		else {
			nbuf = beepBlob;
		}

		Debugger.i("RVP", "[" + playerId + "]: PlayBeep[" + blobQueue.size() + "]: " + nbuf.length);
		AudioBlob aBlob = new AudioBlob(nbuf);
		synchronized (blobQueue) {
			blobQueue.addElement(aBlob);
		}

		// Pad with 40ms of silence
		if (pad) {
			addSilenceBlob(1280);
		}

		// before calling the audio player make sure we have minimum buffer size
		int aabCount = 0;
		synchronized (blobQueue) {
			for (AudioBlob sb : blobQueue) {
				aabCount += sb.length;
			}
		}
		// Tops the queue up with 40 ms silence until its summed blob lengths reach minBufferSize;
		// encoded blobs count by their encoded length.
		while(aabCount < minBufferSize) {
			Debugger.i("RVP", "[" + playerId + "]: Ensure minBufSize is met " + aabCount + " < " + minBufferSize);
			addSilenceBlob(1280);
			aabCount += 1280;
		}
	}

	public void primeJitterBuffer() {
		Debugger.i("RVP", "[" + playerId + "]: Add jitter buffer");
		addSilenceBlob(5120);
	}

	/** stop the player; the playback thread plays out the queue and then cleans up. */
	public void stopPlayer() {
		Debugger.i("RVP", "[" + playerId + "]: stopping player");
		synchronized (playing) {
			playing = false;
		}
	}

	private void addSilenceBlob(int size) {
		AudioBlob aBlob = new AudioBlob(silenceBuffer, size, true);
		synchronized (blobQueue) {
			blobQueue.addElement(aBlob);
		}
	}

	private void setExpectData(boolean expect) {
		Debugger.i("RVP", "[" + playerId + "]: setExpectData: " + expect);
		// Initialization and cleanup run under the decoder lock and are guarded by decoderActive,
		// so each happens once per transition. The decoder starts only while a playback thread
		// runs; otherwise run() starts it.
		if (expectData != expect) {
			if (expect) {
				stallCount = 0;
				silenceDebt = 0;
				expectData = expect;

				synchronized (decoder) {
					if (playing && !decoderActive) {
						Debugger.i("RVP", "[" + playerId + "]: init decoder");
						decoder.initDecoder();
						if(volumeBoost > 0) {
							Debugger.i("RVP", "[" + playerId + "]: set volume boost to " + volumeBoost);
							decoder.setDecoderGain(volumeBoost);
						}
						decoderActive = true;
					}
				}
			} else {
				expectData = expect;
				synchronized (decoder) {
					if (decoderActive) {
						Debugger.i("RVP", "[" + playerId + "]: cleanup decoder");
						decoder.cleanupDecoder();
						decoderActive = false;
					}
				}
			}
		}
		Debugger.i("RVP", "[" + playerId + "]: exit setExpectData");
	}

	// audioblob class for enqueuing buffers
	private class AudioBlob {
		byte[] data = null;
		int length = 0;
		int type = TYPE_ENCODED;
		boolean silent = false;
		// raw PCM data
		private static final int TYPE_RAW = 2;
		// coded data
		private static final int TYPE_ENCODED = 1;
		// constructors for raw PCM or encoded blob
		AudioBlob(EncodedBuffer b) { data = b.data; length = data.length; type = TYPE_ENCODED; }
		AudioBlob(byte[] a, int l) { data = a; length = l; type = TYPE_RAW; }
		AudioBlob(byte[] a, int l, boolean s) { data = a; length = l; type = TYPE_RAW; silent = s; }
		AudioBlob(byte[] a) { this(a, a.length); }
	}

}
