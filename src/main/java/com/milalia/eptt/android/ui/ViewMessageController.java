package com.milalia.eptt.android.ui;

import com.milalia.eptt.android.service.CoreListenerAdapter;
import com.milalia.eptt.android.service.DefaultCallListener;

/**
 * The message view screen's service listener. It also holds the message observer that the screen
 * registers with the message store while it is bound.
 */
public class ViewMessageController extends DefaultCallListener {
	public boolean messagingRegistered;
	private final CoreListenerAdapter messagingCallback = new CoreListenerAdapter();

	public ViewMessageController(ViewMessageActivity activity) {
	}

	public CoreListenerAdapter getMessagingCallback() {
		return messagingCallback;
	}
}
