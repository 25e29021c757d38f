package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.Participant;

/**
 * A call participant's fix for the map; isDuplicate tells that another participant has the same
 * username.
 */
public class ParticipantLocationInfo extends LocationInfo {
	public final Participant entry;
	public final boolean isDuplicate;

	public ParticipantLocationInfo(Participant entry, LocationInfo location, boolean isDuplicate) {
		this.entry = entry;
		this.isDuplicate = isDuplicate;
		GenericLocationInfo.copy(location, this);
	}
}
