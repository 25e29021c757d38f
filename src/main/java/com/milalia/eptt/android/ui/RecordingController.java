package com.milalia.eptt.android.ui;

import android.os.Handler;

import com.milalia.eptt.android.service.DefaultCallListener;
import com.milalia.eptt.android.service.ListManagementListener;

/**
 * Passes the service's events to the recordings screen: the PTT key starts a call back, a
 * failed list-management request shows its failure, error 18 the fatal error. UI work is posted
 * to the handler.
 */
public class RecordingController extends DefaultCallListener {
    public final Handler handler = new Handler();
    private final RecordingActivity activity;
    private final ListManagementListener callback = new ListManagementListener() {
        @Override
        public void onListManagementResult(final int result) {
            ListViewHelper.setResultCode(result);
            if (result != 0) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        activity.showOperationFailure(result);
                    }
                });
            }
        }
    };

    public RecordingController(RecordingActivity activity) {
        this.activity = activity;
    }

    public ListManagementListener getCallback() {
        return callback;
    }

    @Override
    public boolean onPttPressed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                activity.onPttButtonPressed();
            }
        });
        return true;
    }

    @Override
    public void onError(int reason, String text) {
        super.onError(reason, text);
        if (reason == 18) {
            activity.showFatalError();
        }
    }
}
