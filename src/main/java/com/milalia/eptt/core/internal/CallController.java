package com.milalia.eptt.core.internal;

import com.milalia.eptt.core.internal.AudioBuffers.EncodedBuffer;

import java.util.UUID;

/**
 * Call and talk burst handling for recorded calls.
 */
public interface CallController {
	/**
	 * Start a new talk burst.
	 */
	public void startNewVoiceBurst(UUID callId, long sessionId, int applicationId, int srcId);

	/**
	 * Start a new recording call.
	 */
	public UUID startNewCall();

	/**
	 * End an existing call.
	 */
	public void endCall(UUID callId);

	/**
	 * Stop the current talk burst.
	 */
	public void stopVoiceBurst(UUID callId);

	/**
	 * Each per-call method takes the call's UUID, and startNewCall returns a UUID.
	 */
	public void recordVoiceBlob(UUID callId, int burstCounter,
			EncodedBuffer encodedVoip);
}
