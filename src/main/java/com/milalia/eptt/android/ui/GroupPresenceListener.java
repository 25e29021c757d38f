/*
 * Relays call-service events to a GroupPresenceActivity and posts the UI work through a Handler
 * created on the thread that builds this listener. List-management results arrive through the
 * inner callback returned by getCallback. That callback records the result code in ListViewHelper,
 * closes dialogs 0 and 1, and then shows dialog 1 on a nonzero result or refreshes the group on 0.
 */
package com.milalia.eptt.android.ui;

import android.os.Handler;

import com.milalia.eptt.android.service.DefaultCallListener;
import com.milalia.eptt.android.service.ListManagementListener;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.jcommon.Debugger;

public class GroupPresenceListener extends DefaultCallListener {
    public final Handler handler = new Handler();
	private GroupPresenceActivity activity;
	private ResultCallback callback;
	
	/** Class extender for the results of list management requests */
	private class ResultCallback extends ListManagementListener {
		@Override
		public void onListManagementResult(final int result) {
			// Stored before posting, so the code is set by the time dialog 1 is shown.
			ListViewHelper.setResultCode(result);
			handler.post(new Runnable() {
				@Override
				public void run() {
					activity.removeDialog(0);
					activity.removeDialog(1);
					if (result != 0) {
						activity.showDialog(1);
					} else {
						activity.refreshGroup();
					}
				}
			});
		}
	}

	public GroupPresenceListener(GroupPresenceActivity activity) {
		this.activity = activity;
		this.callback = new ResultCallback();
	}

	public ListManagementListener getCallback() {
		return this.callback;
	}
	
	/**
	 * Group presence list arrived
	 */
	@Override
	public void onPresenceUpdate(final List entry) {
	    Debugger.i("GPCO", "Got Group Presence List");
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (entry != null && entry.type != 0 && entry.type != 1) {
					activity.registerPowerKeyReceiver();
				}
			}
		});
	}

	@Override
	public void onListData(final List entry) {
	    Debugger.i("GPCO", "listData");
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.registerPowerKeyReceiver();
			}
		});
	}

	@Override
	public boolean isInBackground() {
		return false;
	}

	/**
	 * Error call back. Error code 18 shows the fatal error.
	 */
	@Override
	public void onError(final int reason, String text) {
		super.onError(reason, text); //Default behavior
		// Runs on the calling thread, not through the handler, unlike the other callbacks.
		if (reason == 18) {
			activity.showFatalError();
		}
	}
}
