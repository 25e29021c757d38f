/*
 * Contract for pushing group, participant and contact data into the contact side. A nested
 * listener receives arrays of named locations and name changes tagged by an integer type.
 */
package com.milalia.eptt.core.client;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.common.Participant;

/**
 * Receives group, participant and contact updates; locations go to a separate LocationListener.
 */
public interface ContactListener {
	public interface LocationListener {
		void onLocations(NamedLocationInfo[] lcoations);
		void onNameChanged(int type, String name);
	}

	void onGroup(GroupList.Entry group);

	void setLocationListener(LocationListener listener);

	void onParticipants(Participant[] participants);

	void onContacts(ContactList.Entry[] contacts);
}
