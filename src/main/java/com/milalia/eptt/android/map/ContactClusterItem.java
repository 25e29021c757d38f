/*
 * Ties a contact list entry to a map position, taking the item id from the contact and the title
 * from the display-name helper with showName passed through. A null contact gives id -1 and a null
 * title, so ClusterItem equality then compares by title.
 */
package com.milalia.eptt.android.map;

import com.google.android.gms.maps.model.LatLng;
import com.milalia.eptt.android.common.ui.DisplayNames;
import com.milalia.eptt.core.common.ContactList;

/**
 * ClusterItem representing a contact.
 */
public class ContactClusterItem extends ClusterItem {
	
	public final ContactList.Entry contact;
	private final boolean showName;
	
	public ContactClusterItem(LatLng position, int index, ContactList.Entry contact, boolean showName) {
		super(position, index);
		
		this.contact = contact;
		this.showName = showName;
	}
	
	@Override
	public int getId() {
		return contact != null ? contact.id : -1;
	}
	
	@Override
	public String getTitle() {
		return contact != null ? DisplayNames.getDisplayNameWithCustomer(contact, showName) : null;
	}
}
