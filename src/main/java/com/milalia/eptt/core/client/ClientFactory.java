/*
 * Single entry point that builds the client engine from its platform, storage, connection,
 * contact, timer, audio, cipher and serializer parts.
 */
package com.milalia.eptt.core.client;

import com.milalia.eptt.core.main.CoreManager;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.ConnectionManager;
import com.milalia.eptt.core.internal.ContactHandler;
import com.milalia.eptt.core.internal.IdleCipher;
import com.milalia.eptt.core.internal.PlatformApi;
import com.milalia.eptt.core.internal.StorageApi;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.core.internal.WebserviceSerializer;

public final class ClientFactory {
	/**
	 * On every call, returns a new CoreManager typed as Session, passing the arguments through in
	 * order with lmPageSize included.
	 */
	public static Session createClient(PlatformApi platform, StorageApi storage, ConnectionManager connMgr, ContactHandler contactHandler, TimerScheduler scheduler, AudioBuffers buffers, IdleCipher cipher, WebserviceSerializer serializer, int lmPageSize) {
		return new CoreManager(platform, storage, connMgr, contactHandler, scheduler, buffers, cipher, serializer, lmPageSize);
	}
}
