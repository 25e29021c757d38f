/*
 * Defines how a call's recorded talk bursts are listed and played: Voice is the audio side the
 * player drives, Listener receives playback events, and the other methods list bursts and control
 * playback.
 */
package com.milalia.eptt.jcommon.recording;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.internal.AudioBuffers;

import java.util.List;

public interface RecordedCallPlayerInterface {
	/**
	 * Bursts with fewer frames are left out of the list from getRecordedTalkBursts.
	 */
	public static final int MIN_BURST_LEN = 5;		// In frames
	/**
	 * Amount passed to the stream's skip methods on each skipForward or skipReverse call.
	 */
	public static final int SKIP_TIME = 500;
	
	public interface Voice extends AudioBuffers {
		/**
		 * The player treats a return of 0 as started.
		 */
		public int startRecordedVoicePlayback();
		public int playRecordedVoiceBlob(EncodedBuffer blob);
		public int stopRecordedVoicePlayback();
	}
	
	public static interface Listener {
		public enum Error {
			INTERRUPTED,
			FILE_CORRUPTED,
			PLAYBACK_FAILURE,
			PLAYER_STARTUP_FAILURE,
			GENERAL,
		}
		
		public void playbackStarted(RecordedTalkBurst burst, int index, int totalFrames);
		public void playbackProgress(RecordedTalkBurst burst, int burstFrame, int callFrame);
		public void playbackPaused(RecordedTalkBurst burst);
		public void playbackComplete(RecordedTalkBurst burst);
		public void playbackError(RecordedTalkBurst burst, Error error, String message);
	}

	public void setListener(Listener l);
	
	/* Plays talk bursts in a call */
	public List<RecordedTalkBurst> getRecordedTalkBursts(CallHistEntry callEntry);
	public boolean play(RecordedTalkBurst entry);
	public boolean skipForward();
	public boolean skipReverse();
	public void stop();
	public void pause();
	public boolean resume();
}
