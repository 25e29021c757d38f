package com.milalia.eptt.core.internal;

import com.milalia.eptt.core.common.CallHistEntry;

/**
 * What the engine asks of the platform beside the session listener.
 */
public interface PlatformApi {
	/**
	 * Store a finished call in the call history; false if it was not kept.
	 */
	boolean addCallHistoryEntry(CallHistEntry entry);

	/**
	 * A debug log upload (Session.sendData) has finished, whether or not it succeeded.
	 */
	void onEmailSupportCompleted();
}
