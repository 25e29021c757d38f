package com.milalia.eptt.core.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.EngineFakes;
import com.milalia.eptt.core.client.ClientFactory;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.PlatformApi;
import com.milalia.eptt.core.internal.StorageApi;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.RealVoicePrivacy;
import com.milalia.eptt.standin.server.StandInServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * An engine from ClientFactory with the real jcommon network, cipher and parser against the
 * stand-in server: activation, configuration, registration with key agreement, then the contact
 * and group lists.
 */
public class CoreManagerTest {
    private final StandInServer server;
    private final Map<Integer, List> lists = new ConcurrentHashMap<>();
    private final CountDownLatch bothLists = new CountDownLatch(2);

    public CoreManagerTest() throws Exception {
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
    }

    @After
    public void close() throws Exception {
        server.close();
    }

    private static RealNetwork network() {
        RealNetwork network = new RealNetwork();
        network.registerObserver(EngineFakes.fake(RealNetwork.Observer.class, (p, m, a) ->
                m.getName().equals("isLowerLayerUp") ? Boolean.TRUE : null));
        return network;
    }

    /** Files kept in memory; results come back on another thread as the platform's do. */
    private static StorageApi storage() {
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        StorageApi.StorageCallback[] callback = new StorageApi.StorageCallback[1];
        return EngineFakes.fake(StorageApi.class, (p, m, a) -> {
            switch (m.getName()) {
                case "setCallback": callback[0] = (StorageApi.StorageCallback) a[0]; return null;
                case "storeFile": files.put((String) a[0], (byte[]) a[1]); new Thread(() -> callback[0].onStoreComplete()).start(); return true;
                case "loadFile":
                    byte[] data = files.get(a[0]);
                    new Thread(() -> { if (data == null) callback[0].onError(1, "no file"); else callback[0].onLoadComplete(data); }).start();
                    return null;
                default: return null;
            }
        });
    }

    @Test
    public void activatesRegistersAndReceivesTheLists() throws Exception {
        RealVoicePrivacy cipher = new RealVoicePrivacy();
        File key = File.createTempFile("device", ".key");
        key.deleteOnExit();
        assertTrue(cipher.generateKey(new FileOutputStream(key)));
        Session session = ClientFactory.createClient(EngineFakes.fake(PlatformApi.class, (p, m, a) -> true), storage(), network(),
                new RealPim(), new EngineFakes.RealTimeTimers(),
                EngineFakes.fake(AudioBuffers.class, (p, m, a) -> m.getName().equals("getFramesPerPacket") ? 3 : null),
                cipher, new RealJsonParser(), 1);
        PlatformInfo platform = new PlatformInfo();
        platform.make = "Make";
        platform.model = "Model";
        platform.os = "Android";
        platform.osVer = "15";
        platform.brand = "Brand";
        ServiceStates states = new ServiceStates();
        session.setListener(EngineFakes.fake(Session.SessionListener.class, (p, m, a) -> {
            switch (m.getName()) {
                case "onConfigured":
                    Configuration config = (Configuration) a[0];
                    session.applyConfiguration(config, platform, states, config.provisionInfo);
                    return null;
                case "onListUpdated":
                    lists.put(((List) a[0]).type, (List) a[0]);
                    bothLists.countDown();
                    return null;
                default: return null;
            }
        }));

        assertTrue(session.activate(server.provisioningUrl(), "example", "1001", platform, states));

        assertTrue("lists not received", bothLists.await(20, TimeUnit.SECONDS));
        assertTrue(session.isReady());
        assertEquals(3, lists.get(0).getEntryCount());
        assertEquals(2, lists.get(1).getEntryCount());
        session.release();
    }
}
