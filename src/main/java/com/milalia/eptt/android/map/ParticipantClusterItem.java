/*
 * Ties a conference participant to a map position, using the participant's user id as the item id
 * and a flagged display name as the title, with showName passed through. A null participant gives
 * id -1 and a null title, so ClusterItem equality and ordering fall back to titles.
 */
package com.milalia.eptt.android.map;

import com.google.android.gms.maps.model.LatLng;
import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.core.common.Participant;

/**
 * ClusterItem representing a conference participant.
 */
public class ParticipantClusterItem extends ClusterItem {

	private final Participant participant;
	private final boolean showName;
	
	public ParticipantClusterItem(LatLng position, int index, Participant participant, boolean showName) {
		super(position, index);
		
		this.participant = participant;
		this.showName = showName;
	}
	
	@Override
	public int getId() {
		return participant != null ? participant.userId : -1;
	}
	
	@Override
	public String getTitle() {
		return participant != null ? DisplayNames.getParticipantDisplayNameFlagged(participant, showName) : null;
	}
}
