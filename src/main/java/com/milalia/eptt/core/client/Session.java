/*
 * Top-level contract for the client engine, which ClientFactory.createClient returns. A caller
 * sets a SessionListener and optional collaborators, and passes provisioning, configuration and
 * activation data with platform info and service states. The caller then starts, stops, resets or
 * releases the session, and reaches the call, list, contact and message parts through its getters.
 * Connection, registration, timeout, credential, provisioning and list events flow back through
 * SessionListener.
 */
package com.milalia.eptt.core.client;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.internal.CallController;
import com.milalia.eptt.core.internal.LocationProvider;
import com.milalia.eptt.core.internal.StateHandler;

public interface Session {

	public interface SessionListener {
		void onReady();

		void onError(int code, String message);

		void onCode(int code);

		void onIdle();

		void onRegistration(int status);

		void onConnecting();

		void onTimeout(int type);

		String getInfo();

		byte[] onDataReceived(int A, int B, byte[] data);

		void onListUpdated(List list);

		void onCredentials(String username, String password);

		void onServiceState(int state);

		void onStopped();

		void onLostConnection();

		void onListRemoved(List list);

		void onStarted();

		void onProvisioned(Configuration.ProvisionInfo info);

		void onConfigured(Configuration config);
	}


	void setListener(SessionListener listener);
	
	void selectGroup(GroupList.Entry group);

	void setLocationProvider(LocationProvider provider);

	void setStateHandler(StateHandler stateHandler);

	void setUserId(String userId);

	void sendData(String dstAddress, byte[] data);

	void setEnabled(boolean enable);

	boolean isReady();

	/**
	 * Provisioning, configuration and activation each return a boolean and take the same
	 * PlatformInfo and ServiceStates pair.
	 */
	boolean validateProvision(Configuration.ProvisionInfo info, PlatformInfo platform, ServiceStates states);

	boolean applyConfiguration(Configuration config, PlatformInfo platform, ServiceStates states, Configuration.ProvisionInfo info);

	boolean activate(String username, String password, String serial, PlatformInfo platform, ServiceStates states);

	/**
	 * Each getter hands out one part of the engine; the list part is typed as ListListener and the
	 * contact part as ContactListener.
	 */
	CallManager getCallManager();

	ListListener getListManager();

	ContactListener getContactManager();

	MessageService getMessageService();

	/**
	 * Returns rows of strings, the same shape that getDiagnostics returns.
	 */
	String[][] getStatusTable();

	int getServiceState();

	void reset();

	void start();

	void stop();

	String getVersion();

	void release();

	void setServerAddress(String dstAddress);

	void setDndStates(DndState[] states);

	/**
	 * Fetch the lists and messages again.
	 */
	void sync();

	void setVoiceRecorder(CallController recorder);

	/**
	 * Name and value rows of every engine part's state.
	 */
	String[][] getDiagnostics();

}
