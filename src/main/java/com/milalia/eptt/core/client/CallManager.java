/*
 * Defines the call-handling side of a session. Callers register Listener objects for call
 * creation, messages, mute and status, and look calls up by id. They also push call notifications
 * and list entries, select groups, set contacts, and query registration and busy state.
 */
package com.milalia.eptt.core.client;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;

public interface CallManager {
	
	public interface Listener {
		void onCallMessage(int callId, int msgId, String info);
		void onCallCreated(Call call);
		void onMuteUpdate(int callId, boolean mute);
		void onStatus(int status);
		int countCalls(boolean byGroup);
	}
	
	void addCallListener(CallManager.Listener listener);
	
	Call getCall(int callId);
	
	void notifyCall(int action, int id, String number);
	
	void addListEntry(int list, List.Entry entry);
	
	void setGroupSelected(GroupList.Entry group, boolean select);
	
	boolean isRegistered();
	
	boolean isBusy();

	void setContacts(ContactList.Entry[] contacts);

}
