package com.milalia.eptt.android.ui;

import android.os.Handler;

import com.milalia.eptt.android.service.CoreListenerAdapter;
import com.milalia.eptt.android.service.DefaultCallListener;

/**
 * Passes the service's events to the message view: a messaging error is shown with its text,
 * error 18 the fatal error. UI work is posted to the handler.
 */
public class ViewMessageController extends DefaultCallListener {
    public final Handler handler = new Handler();
    private final ViewMessageActivity activity;
    /** Whether the messaging callback is registered with the message store. */
    public boolean messagingRegistered;
    private final CoreListenerAdapter messagingCallback = new CoreListenerAdapter() {
        @Override
        public void onErrorReported(int errorCode, final String errorMessage) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    activity.showFailureToast(errorMessage);
                }
            });
        }
    };

    public ViewMessageController(ViewMessageActivity activity) {
        this.activity = activity;
    }

    public CoreListenerAdapter getMessagingCallback() {
        return messagingCallback;
    }

    @Override
    public void onError(int reason, String text) {
        super.onError(reason, text);
        if (reason == 18) {
            activity.showFatalError();
        }
    }
}
