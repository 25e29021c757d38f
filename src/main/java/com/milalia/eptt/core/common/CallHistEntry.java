/*
 * A plain record of one call, handed from the call manager to PlatformApi.addCallHistoryEntry for
 * the call history, with who started and who took part held as nested Participant values.
 */
package com.milalia.eptt.core.common;

import java.util.ArrayList;
import java.util.UUID;

/**
 * One call in the call history.
 */
public class CallHistEntry {
	/**
	 * Holds only names per person; unlike the call's own Participant type, it keeps no call state,
	 * index or emergency flag.
	 */
	public static final class Participant {
		public int userId;
		public String username;
		public String firstName;
		public String lastName;

		public Participant(int userId, String username, String firstName, String lastName) {
			this.userId = userId;
			this.username = username;
			this.firstName = firstName;
			this.lastName = lastName;
		}
	}

	public long id;
	/* 0 ad-hoc call, 1 group call */
	public int callType;
	public int callAnswerType;
	public int groupId;
	public String groupName;
	/* Seconds since the epoch */
	public long timestamp;
	/* Seconds */
	public int duration;
	/**
	 * A call end reason number, which CallEndReason.getName turns into a log name such as
	 * CALL_END_REASON_3.
	 */
	public int endReason;
	public boolean missed;
	public boolean mobileOriginated;
	public Participant originator;
	public ArrayList<Participant> participants;
	public UUID voiceRecorderUuid;
	public byte[] voiceRecorderKey;
	public byte[] voiceRecorderNonce;
}
