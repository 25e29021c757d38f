package com.milalia.eptt.jcommon.recording;

import java.util.Date;

/**
 * One recorded talk burst of a call, as found in the recording directory.
 */
public class RecordedTalkBurst {
	/* The call's recorder UUID */
	public String uuid;
	/* Start time in seconds, and as a Date */
	public long ts;
	public Date timestamp;
	public int userId;
	public String username;
	public String firstName;
	public String lastName;
	public boolean isOriginator;
	public int globalSequenceStart;
	public int totalFrames;
	/* Position in the call, in time order, and the call frame the burst starts at */
	public int index;
	public int callFrameStart;
	public byte[] key;
	public byte[] nonce;
	/* Set by the player's listener when the burst could not be played */
	public boolean error;

	/**
	 * The name RealVoiceRecorder gives the burst's file.
	 */
	public String getFilename() {
		return String.format("%s-%d-%d-%d-%d.opus", uuid, ts, userId, globalSequenceStart, totalFrames);
	}
}
