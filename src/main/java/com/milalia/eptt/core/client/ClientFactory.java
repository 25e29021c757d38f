package com.milalia.eptt.core.client;

import com.milalia.eptt.core.main.CoreManager;
import com.milalia.eptt.core.platform.AudioBuffers;
import com.milalia.eptt.core.platform.ConnectionManager;
import com.milalia.eptt.core.platform.ContactHandler;
import com.milalia.eptt.core.platform.IdleCipher;
import com.milalia.eptt.core.platform.PlatformApi;
import com.milalia.eptt.core.platform.StorageApi;
import com.milalia.eptt.core.platform.TimerScheduler;
import com.milalia.eptt.core.platform.WebserviceSerializer;

public final class ClientFactory {
	/**
	 * Builds a CoreManager but returns it as a Session, so callers depend only on the interface.
	 * lmPageSize is passed through unchanged.
	 */
	public static Session createClient(PlatformApi platform, StorageApi storage, ConnectionManager connMgr, ContactHandler contactHandler, TimerScheduler scheduler, AudioBuffers buffers, IdleCipher cipher, WebserviceSerializer serializer, int lmPageSize) {
		return new CoreManager(platform, storage, connMgr, contactHandler, scheduler, buffers, cipher, serializer, lmPageSize);
	}
}
