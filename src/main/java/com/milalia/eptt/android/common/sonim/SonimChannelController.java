/*
 * Reports the Sonim channel switch through the vendor CSM client library as a ConnectionMonitor.
 * The constructor creates a CsmManager whose callback, on a successful service connection,
 * registers csmListener and pushes the current channel to the listener; later channel changes
 * arrive through onStatus. Any failure while creating or querying the manager is swallowed,
 * leaving isConnected() false.
 */
package com.milalia.eptt.android.common.sonim;

import android.content.Context;

import com.csm.client.CsmConnection;
import com.csm.client.CsmEventListener;
import com.csm.client.CsmManager;
import com.csm.client.CsmServiceCallback;
import com.milalia.eptt.android.common.ConnectionMonitor;
import com.milalia.eptt.jcommon.Debugger;

public class SonimChannelController implements ConnectionMonitor {
	private final Context context;
	private CsmManager csmConnection;
	private ConnectionListener listener;
	/**
	 * Only onStatus reaches the ConnectionListener; the other callbacks just log and defer to the
	 * library's defaults.
	 */
	private final CsmEventListener csmListener = new CsmEventListener() {
		@Override
		public void onConnected() {
			Debugger.i(TAG, "CSMEventListener: CSM Connected");
			super.onConnected();
		}

		@Override
		public void onDisconnected() {
			Debugger.i(TAG, "CSMEventListener: CSM Disconnected");
			super.onDisconnected();
		}

		@Override
		public void onStatus(int status) {
			Debugger.w(TAG, "onCSMChannelChanged=" + status);
			if (listener != null) {
				listener.onStatus(status);
			}
			super.onStatus(status);
		}

		@Override
		public void onChannelOn() {
			Debugger.i(TAG, "CSMEventListener: CSM Channel On");
			super.onChannelOn();
		}

		@Override
		public void onChannelOff() {
			Debugger.i(TAG, "CSMEventListener: CSM Channel Off");
			super.onChannelOff();
		}
	};
	private static final String TAG = "SCS";

	public SonimChannelController(Context context) {
		this.context = context;
		try {
			// The callback can fire after the constructor returns, and registration happens only
			// when the result is true.
			csmConnection = CsmManager.create(context, new CsmServiceCallback() {
				@Override
				public void onServiceConnectionResult(boolean result) {
					Debugger.w(TAG, "onServiceConnectionResult=" + result);
					if (result) {
						registerCsmListener();
					}
				}
			});
		} catch (Exception ex) {
			// A null manager makes isConnected() return false and registerCsmListener() skip
			// registration.
			csmConnection = null;
		}
	}

	@Override
	public void setListener(ConnectionListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean isConnected() {
		try {
			// The first log reflects the manager's state, but the answer comes from the
			// CsmConnection; an exception at any step yields false.
			Debugger.i(TAG, "isAvailable, connected=" + (csmConnection != null && csmConnection.isConnected()));
			CsmConnection connection = (csmConnection != null) ? csmConnection.getConnection(context) : null;
			if (connection != null) {
				Debugger.i(TAG, "isAvailable, connected=" + connection.isConnected() + ", on=" + connection.isOn());
				return connection.isConnected();
			} else {
				Debugger.w(TAG, "Fail isAvailable: csm null");
			}
		} catch (Exception e) {
			// do nothing
		}
		return false;
	}

	/**
	 * Registers only when the manager does not report itself connected. The current channel is
	 * sent to the listener only if one was set before this runs, so a listener set later receives
	 * just subsequent onStatus changes.
	 */
	public void registerCsmListener() {
		try {
			boolean connected = csmConnection != null && csmConnection.isConnected();
			Debugger.i(TAG, "init, connected=" + connected);
			if (!connected) {
				CsmConnection connection = (csmConnection != null) ? csmConnection.getConnection(context) : null;
				if (connection != null) {
					Debugger.i(TAG, "register csm listener");
					Debugger.i(TAG, "csm registered: " + connection.registerListener(csmListener));
					if (connection.isConnected()) {
						// Get current setting and pass to the listener
						int channel = connection.getChannel();
						Debugger.i(TAG, "got current channel=" + channel);
						if (listener != null) {
							listener.onStatus(channel);
						}
					} else {
						Debugger.w(TAG, "Fail init: csm not connected");
					}
				} else {
					Debugger.w(TAG, "Fail init: csm null");
				}
			}
		}
		catch (Exception ex) {
			Debugger.w(TAG, "Fail init: " + ex);
		}
	}
}
