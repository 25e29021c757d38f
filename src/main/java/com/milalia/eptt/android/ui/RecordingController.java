package com.milalia.eptt.android.ui;

import android.os.Handler;

import com.milalia.eptt.android.service.DefaultCallListener;
import com.milalia.eptt.android.service.ListManagementListener;

/**
 * Passes service events to the recordings screen on the UI thread: errors, the PTT key (which
 * calls back the recorded call) and failed list management requests.
 */
public class RecordingController extends DefaultCallListener {
	/** Bound to the Looper of the creating thread, so it is constructed on the UI thread. */
	public final Handler handler = new Handler();
	private final RecordingActivity activity;
	private final ResultCallback callback = new ResultCallback();

	private class ResultCallback extends ListManagementListener {
		@Override
		public void onListManagementResult(final int result) {
			if (result != 0) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.showOperationFailure(result);
					}
				});
			}
		}
	}

	public RecordingController(RecordingActivity activity) {
		this.activity = activity;
	}

	public ListManagementListener getCallback() {
		return callback;
	}

	@Override
	public void onError(final int code, final String text) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.onCallEnded(code, text);
			}
		});
	}

	@Override
	public boolean onBoolDefaultFalse() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				activity.onPttButtonPressed();
			}
		});
		return true;
	}
}
