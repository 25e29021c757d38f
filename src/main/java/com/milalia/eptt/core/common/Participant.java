package com.milalia.eptt.core.common;

/**
 * One member of a call.
 */
public class Participant {
	/**
	 * A participant's state in the call as the server notifies it.
	 */
	public static final class State {
		public static final int NOT_PRESENT = 0;
		public static final int INVITED = 1;
		public static final int JOINED = 2;

		public static final String getName(int state) {
			switch (state) {
				case NOT_PRESENT: return "NOT_PRESENT";
				case INVITED: return "INVITED";
				case JOINED: return "JOINED";
				default: return "Unknown";
			}
		}
	}

	public int userId;
	public String name;
	public String username;
	public String firstName;
	public String lastName;
	/* Position in the call's participant array */
	public int index;
	public int state;
	public boolean isEmergency;
	public boolean listenOnly;

	public Participant() {
	}

	public Participant(Participant p) {
		userId = p.userId;
		name = p.name;
		username = p.username;
		firstName = p.firstName;
		lastName = p.lastName;
		index = p.index;
		state = p.state;
		isEmergency = p.isEmergency;
		listenOnly = p.listenOnly;
	}
}
