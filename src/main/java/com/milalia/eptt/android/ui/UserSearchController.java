package com.milalia.eptt.android.ui;

import android.os.Handler;

import com.milalia.eptt.android.service.DefaultCallListener;
import com.milalia.eptt.android.service.ListManagementListener;
import com.milalia.eptt.core.common.ListManagementResponse;

/**
 * Passes the results of the user search screen's list management requests to the screen, on the
 * UI thread.
 */
public class UserSearchController extends DefaultCallListener {
	/** Bound to the Looper of the creating thread, so it is constructed on the UI thread. */
	public final Handler handler = new Handler();
	private final UserSearchActivity activity;
	private final ResultCallback callback = new ResultCallback();

	private class ResultCallback extends ListManagementListener {
		@Override
		public void onListManagementResult(final int result) {
			ListViewHelper.setResultCode(result);
			handler.post(new Runnable() {
				@Override
				public void run() {
					activity.registerPowerKeyReceiver();
				}
			});
		}

		@Override
		public void onSearchResults(final int status, final int page, final ListManagementResponse.LmEntry[] entries) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					activity.onSearchResults(status, page, entries);
				}
			});
		}

		@Override
		public void onFailure(final int reason, final String status) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					activity.onSearchError(reason, status);
				}
			});
		}
	}

	public UserSearchController(UserSearchActivity activity) {
		this.activity = activity;
	}

	public ListManagementListener getCallback() {
		return callback;
	}
}
