/*
 * Supplies the compose-message intent for the core service by delegating to an IntentFactory built
 * around that service. setCoreService must run before getComposeMessageIntent, because the factory
 * is null until then.
 */
package com.milalia.eptt.android.common.ui;

import android.content.Intent;
import android.os.Bundle;

import com.milalia.eptt.android.common.ui.led.IntentFactory;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.CoreServiceAware;

/**
 * The real implementation of CoreServiceAware as per the requirements of this
 * application.
 * 
 */
public class ServiceIntentReal implements CoreServiceAware {
	private IntentFactory intentFactory;

	@Override
	public void setCoreService(CoreService coreService) {
		intentFactory = new IntentFactory(coreService);
	}

	@Override
	public Intent getComposeMessageIntent(Bundle commsCallback) {
		return intentFactory.sendMessageBundleIntent(commsCallback);
	}
}
