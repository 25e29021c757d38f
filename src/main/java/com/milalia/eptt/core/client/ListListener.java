/*
 * Contract for list updates: list-management entries added, removed or replaced in bulk; groups
 * added, removed or updated; contacts and members per group or per number. An overall result
 * arrives with a success flag, message and error code. Paged list-management output goes to a
 * separately set ListManagementListener.
 */
package com.milalia.eptt.core.client;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.ListManagementResponse;

public interface ListListener {
	public interface ListManagementListener {
		/**
		 * Each page brings total and remaining counts alongside its entries.
		 */
		void onListPage(int total, int remaining, ListManagementResponse.LmEntry[] entries);
		void onListError(int msgId);
		void onListMessage(int messageId, String name);
	}

	void setListManagementListener(ListManagementListener listener);

	void onLmEntry(ListManagementResponse.LmEntry entry);

	void onLmEntryRemoved(ListManagementResponse.LmEntry entry);

	void onLmEntries(ListManagementResponse.LmEntry[] entries);

	void onGroupRemoved(GroupList.Entry group);

	void onGroupAdded(GroupList.Entry group);

	void onGroupContacts(GroupList.Entry group, ContactList.Entry[] contacts);

	void onContactsFor(String number, ContactList.Entry[] entries);

	void onContacts(ContactList.Entry[] contacts);

	void onListResult(boolean success, String message, int errorCode);

	void onGroupMembers(GroupList.Entry group, GroupMemberList.Entry[] members);

	void onContactsRemoved(String groupName, ContactList.Entry[] contacts);

	void onGroupUpdated(GroupList.Entry entry);

}
