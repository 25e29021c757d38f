/*
 * Connects the user search screen to the service. The controller is the service's call listener,
 * and getCallback hands out a single list-management listener whose three kinds of result are
 * passed on to the UI thread through handler. The handler is created along with the controller, so
 * the controller must be constructed on a thread that has a Looper.
 */
package com.milalia.eptt.android.ui;

import android.os.Handler;

import com.milalia.eptt.android.service.DefaultCallListener;
import com.milalia.eptt.android.service.ListManagementListener;
import com.milalia.eptt.core.common.ListManagementResponse;

/**
 * Passes the service's search and list-management results to the user search screen, posting
 * UI work to the handler (so it is built on the UI thread).
 */
public class UserSearchController extends DefaultCallListener {
    public final Handler handler = new Handler();
    private final UserSearchActivity activity;
    private final ListManagementListener callback = new ListManagementListener() {
        @Override
        public void onListManagementResult(final int result) {
            // The result code is stored at once, on the calling thread, before anything is posted;
            // every result, zero or not, then registers the power key receiver again on the UI
            // thread.
            ListViewHelper.setResultCode(result);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.registerPowerKeyReceiver();
                }
            });
        }

        @Override
        public void onSearchResults(final int total, final int page, final ListManagementResponse.LmEntry[] entries) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.onSearchResults(total, page, entries);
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
    };

    public UserSearchController(UserSearchActivity activity) {
        this.activity = activity;
    }

    public ListManagementListener getCallback() {
        return callback;
    }

    /** Error code 18 shows the fatal error. */
    @Override
    public void onError(int reason, String text) {
        // The default handling runs first. Unlike the callbacks, showFatalError is not posted to
        // the handler, so it runs on the thread that reported the error.
        super.onError(reason, text);
        if (reason == 18) {
            activity.showFatalError();
        }
    }
}
