/*
 * Lists the recorded talk bursts of a past call and plays one burst at a time on a background
 * thread. getRecordedTalkBursts finds files whose names start with the call's recorder UUID and
 * parses timestamp, user, sequence start and frame count from each name. It drops short bursts,
 * sorts the rest by time, and gives each burst its index and its frame offset within the call.
 * play starts a PlayerThread, which reads blobs through a FrameInputStream that decrypts with the
 * RealVoicePrivacy keys, and feeds them to Voice at a fixed pace. pause, resume and stop change
 * the paused and stopped flags, which the thread checks under this object's monitor, waiting while
 * paused.
 */
package com.milalia.eptt.jcommon.recording;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.jcommon.FrameInputStream;
import com.milalia.eptt.jcommon.RealVoicePrivacy;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class RecordedCallPlayer
	implements RecordedCallPlayerInterface {
	protected File directory;
	/**
	 * Set by stop and at the end of every playback; while it is set, resume does nothing, until
	 * the next play clears it.
	 */
	protected boolean stopped = false;
	private Listener listener = null;

	private Voice voice;
	/**
	 * Non-null while a playback thread runs; the thread's finally block clears it.
	 */
	private PlayerThread player = null;
	/**
	 * Stream of the current or last playback; before the first play it is null, so the skip
	 * methods catch the exception and return false.
	 */
	private FrameInputStream fris = null;
	private RealVoicePrivacy rvp;
	private boolean paused = false;

	public RecordedCallPlayer(File dir, Voice voice, RealVoicePrivacy rvp) {
		directory = dir;
		this.voice = voice;
		this.rvp = rvp;
	}

	@Override
	public void setListener(Listener l) {
		listener = l;
	}

	@Override
	public List<RecordedTalkBurst> getRecordedTalkBursts(CallHistEntry callEntry) {
		String uuid = null;
		if (callEntry.voiceRecorderUuid != null) {
			uuid = callEntry.voiceRecorderUuid.toString();
		}
		File[] tbs = getBurstFiles(callEntry);

		if (tbs == null || tbs.length == 0) {
			DebugLog.debug1(8, "RCP: No files match uuid=", uuid);
			// A call with no recorder UUID, or with no matching files, gives null rather than an
			// empty list.
			return null;
		}
		
		List<RecordedTalkBurst> entries = new ArrayList<RecordedTalkBurst>(tbs.length);
		for (File f : tbs) {
			String n = f.getName();
			String[] p = n.split("-");
			// A UUID string holds four hyphens, so "<uuid>-1234-42-100-37.opus" splits into 9
			// parts: timestamp at index 5, ssrc at 6, sequence start at 7 and "37.opus" at 8. A
			// burst file that was never renamed has 8 parts and is skipped.
			if (p.length == 9) {
				RecordedTalkBurst entry = new RecordedTalkBurst(); 
				entry.uuid = uuid;
				entry.ts = Long.parseLong(p[5]);
				// The timestamp is taken as seconds; the ssrc part is taken as the speaker's user
				// id.
				entry.timestamp = new Date(entry.ts * 1000);
				entry.userId = Integer.parseInt(p[6]);
				entry.globalSequenceStart = Integer.parseInt(p[7]);
				String[] fts = p[8].split("\\.");
				if (fts.length == 2) {
					entry.totalFrames = Integer.parseInt(fts[0]);
				} else {
					DebugLog.debug1(2, "RCP: Could not get total frames from ", p[8]);
				}
				if (entry.totalFrames >= MIN_BURST_LEN) {
					entry.key = callEntry.voiceRecorderKey;
					entry.nonce = callEntry.voiceRecorderNonce;
					DebugLog.debug3(8, "RCP: Add talk burst to call uuid=", uuid, ", uid=", entry.userId);
					entries.add(entry);
				} else {
					DebugLog.debug5(8, "RCP: Skip talk burst to call uuid=", uuid, ", uid=", entry.userId, ", f=", entry.totalFrames);
				}
			}
		}

		Collections.sort(entries, new Comparator<RecordedTalkBurst>() {
				@Override
				public int compare(RecordedTalkBurst o1, RecordedTalkBurst o2) {
					return o1.timestamp.compareTo(o2.timestamp);
				}
			});

		int total = 0;
		for (int i = 0; i < entries.size(); i += 1) {
			RecordedTalkBurst e = entries.get(i);
			e.index = i;
			// callFrameStart is the total frames of all earlier bursts, e.g. bursts of 37, 12 and
			// 50 frames start at 0, 37 and 49.
			e.callFrameStart = total;
			total += e.totalFrames;
			
			CallHistEntry.Participant p = getParticipant(callEntry, e.userId);
			if (p != null) {
				e.username = p.username;
				e.firstName = p.firstName;
				e.lastName = p.lastName;
				if (callEntry.originator != null && callEntry.originator.userId == e.userId) {
					e.isOriginator = true;
				}
			} else {
				DebugLog.debug0(2, "RCP: No detail for userId=" + e.userId);
			}
		}
		
		return entries;
	}

	@Override
	public boolean play(RecordedTalkBurst entry) {
		DebugLog.debug1(8, "RCP: playTalkBurst: ", entry.index + ", " + player);

		// Refuses a second playback while the thread is still running.
		if (player != null) {
			return false;
		}

		stopped = false;
		paused = false;
		player = new PlayerThread();
		player.setTalkBurst(entry);
		player.start();
		
		return true;
	}

	@Override
	public boolean skipForward() {
		boolean r = false;
		try {
			// Resumes first, so the thread is not left waiting after the jump.
			if (paused) {
				resume();
			}
			fris.skipForward(SKIP_TIME);
			r = true;
		} catch (Exception e) {
			// ignore
		}
		return r;
	}

	@Override
	public boolean skipReverse() {
		boolean r = false;
		try {
			if (paused) {
				resume();
			}
			fris.skipReverse(SKIP_TIME);
			r = true;
		} catch (Exception e) {
			// ignore
		}
		return r;
	}

	@Override
	public void stop() {
		synchronized(this) {
			// A thread already waiting while paused is woken so that it sees stopped and exits; a
			// running thread sees stopped at its next loop check.
			boolean interrupt = paused;
			stopped = true;
			paused = true;
			if (interrupt) {
				try {
					notifyAll();
				} catch(IllegalMonitorStateException ex) {}
			}
		}
	}

	@Override
	public void pause() {
		// paused is set without the monitor; the thread notices it before its next blob and then
		// waits.
		voice.stopRecordedVoicePlayback();
		paused = true;
	}

	@Override
	public boolean resume() {
		synchronized(this) {
			boolean interrupt = paused;
			// Restarts audio and wakes the thread only for a paused playback that has not been
			// stopped; otherwise returns false.
			if (interrupt && !stopped) {
				DebugLog.debug0(8, "RCP: start voice playback");
				voice.startRecordedVoicePlayback();
				paused = false;
				try {
					notifyAll();
					return true;
				} catch(IllegalMonitorStateException ex) {}
			}
		}
		return false;
	}
	
	/* Helpers */

	private CallHistEntry.Participant getParticipant(CallHistEntry callEntry, int userId) {
		CallHistEntry.Participant p = null;
		// The originator is checked before the participant list.
		if (callEntry.originator != null && callEntry.originator.userId == userId) {
			p = callEntry.originator;
		} else if (callEntry.participants != null) {
			for (CallHistEntry.Participant sp : callEntry.participants) {
				if (sp.userId == userId) {
					p = sp;
					break;
				}
			}
		}
		return p;
	}

	private File[] getBurstFiles(CallHistEntry callEntry) {
		File[] tbs = null;
		final String uuid = callEntry.voiceRecorderUuid != null ? callEntry.voiceRecorderUuid.toString() : null;		
		if (uuid != null) {
			tbs = directory.listFiles(new FilenameFilter() { 
				public boolean accept(File dir, String filename)
				{ return filename.startsWith(uuid); }
			} );
		}
		return tbs;
	}
	
	/* Player */

	private final class PlayerThread extends Thread {
		private static final int PROGRESS_PERIOD = 1000;

		private RecordedTalkBurst burst = null;

		void setTalkBurst(RecordedTalkBurst b) {
			burst = b;
		}

		@Override
		public void run() {
			DebugLog.debug0(8, "RCP: player start");
			boolean failed = false;
			try {
				File f = new File(directory, burst.getFilename());
				fris = new FrameInputStream(f, new FrameStreamHelper(voice, rvp));
				DebugLog.debug1(8, "RCP: set keys for burst playback, gss=", burst.globalSequenceStart);
				// The key, nonce and sequence start are set before any blob is read, because the
				// helper decrypts every blob through rvp.
				rvp.setRecordedCallKey(burst.key, burst.nonce, burst.globalSequenceStart);

				AudioBuffers.EncodedBuffer blob;
				int err = voice.startRecordedVoicePlayback();
				// A return of 0 means playback started; any other value is reported as
				// PLAYER_STARTUP_FAILURE.
				if (err == 0) {
					listener.playbackStarted(burst, burst.index, burst.totalFrames);
					long t1 = System.currentTimeMillis();
					while (fris.available()) {
						// Each pass holds this object's monitor, including during the sleep, so
						// stop and resume block until the current blob's sleep ends.
						synchronized (RecordedCallPlayer.this) {
							if (stopped) {
								DebugLog.debug0(8, "RCP: stopping");
								break;
							}
							if (paused) {
								DebugLog.debug0(8, "RCP: pausing");
								// Zeroing t1 makes the first blob after a resume report progress
								// at once.
								t1 = 0;
								listener.playbackPaused(burst);
								try {
									RecordedCallPlayer.this.wait();
									// After it wakes, the loop checks stopped again before
									// reading.
									continue;
								} catch(InterruptedException ex) {
									DebugLog.debug0(8, "RCP: exception thread");
								}
							}
							DebugLog.debug0(8, "RCP: waking up");
							synchronized (fris) {
								if (fris.available()) {
									blob = fris.getNextBlob();
								} else {
									break;
								}
							}
							if (blob != null) {
								int c = voice.getBlobFrameCount(blob, false);
								int p = fris.getPosition();
								DebugLog.debug1(8, "RCP: play frames=", c);
								voice.playRecordedVoiceBlob(blob);
								long t2 = System.currentTimeMillis();
								// Progress is sent at most once per PROGRESS_PERIOD ms, with the
								// position within the burst and that position shifted by
								// callFrameStart.
								if (t1 + PROGRESS_PERIOD < t2) {
									listener.playbackProgress(burst, p, burst.callFrameStart + p);
									t1 = t2;
								}
								try {
									// Paces playback at 19 ms per frame, e.g. a 3-frame blob
									// sleeps 57 ms.
									int s = c * 19;
									DebugLog.debug1(8, "RCP: sleep ", s);
									Thread.sleep(s);
								} catch(Exception ex) {
									// ignore
								}
							} else {
								// A null blob while data remains ends playback as
								// PLAYBACK_FAILURE.
								failed = true;
								DebugLog.debug0(1, "RCP: PLAYBACK_FAILURE");
								listener.playbackError(burst, Listener.Error.PLAYBACK_FAILURE, "Failed to get next available voice blob");
								break;
							}
						}
					}
				} else {
					failed = true;
					DebugLog.debug1(1, "RCP: PLAYER_STARTUP_FAILURE: ", err);
					listener.playbackError(burst, Listener.Error.PLAYER_STARTUP_FAILURE, "Failed to start player");
				}
			} catch(Exception e) {
				failed = true;
				DebugLog.debug1(1, "RCP: GENERAL: ", e);
				DebugLog.exception(e);
				listener.playbackError(burst, Listener.Error.GENERAL, "Playback exception");
			} finally {
				voice.stopRecordedVoicePlayback();
				if (fris != null) {
					fris.close();
				}
				// A run ended by stop is not a failure, so it also reports playbackComplete.
				if (!failed) {
					listener.playbackComplete(burst);
				}
				// Leaves the player stopped and paused, and clears player so that play can start a
				// new thread.
				paused = true;
				stopped = true;
				player = null;
			}
			DebugLog.debug0(8, "RCP: player exit");
		}
	}
	
	/* Player Frame Stream */
	
	private final class FrameStreamHelper implements FrameInputStream.Helper {
		private Voice voice;
		private RealVoicePrivacy rvp;
		
		FrameStreamHelper(Voice v, RealVoicePrivacy rvp) {
			this.rvp = rvp;
			this.voice = v;
		}

		@Override
		public boolean decryptBlob(int seq, AudioBuffers.EncodedBuffer b) {
			// Always reports success; the result of rvp's decryption is not checked.
			rvp.decryptRecordedVoiceBlob(seq, b);
			return true;
		}

		@Override
		public int getFrameCount(AudioBuffers.EncodedBuffer b) {
			return voice.getBlobFrameCount(b, false);
		}

		@Override
		public AudioBuffers.EncodedBuffer allocateVoiceBlob() {
			return voice.createEncodedBuffer();
		}
	}

}
