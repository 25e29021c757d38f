package com.milalia.eptt.jcommon.lists;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.LocationInfo;

/**
 * A contact's fix for the map; isDuplicate tells that another contact has the same username.
 */
public class ContactLocationInfo extends LocationInfo {
	public final ContactList.Entry entry;
	public final boolean isDuplicate;

	public ContactLocationInfo(ContactList.Entry entry, LocationInfo location, boolean isDuplicate) {
		this.entry = entry;
		this.isDuplicate = isDuplicate;
		GenericLocationInfo.copy(location, this);
	}
}
