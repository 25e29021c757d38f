package com.milalia.eptt.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The engine as ClientFactory builds it, with the jcommon platform pieces, against the stand-in server. */
public class EngineAgainstServerTest {
    private StandInServer server;
    private final java.util.List<Engine> engines = new java.util.ArrayList<>();

    @Before
    public void start() throws Exception {
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
    }

    @After
    public void stop() throws Exception {
        for (Engine e : engines) {
            e.session.stop();
        }
        server.close();
    }

    @Test
    public void activatesRegistersAndReceivesItsLists() throws Exception {
        Engine alice = engine("1001");
        assertEquals("alice", alice.config.username);
        assertEquals(3, alice.lists.get(0).getEntryCount());
        assertNotNull(alice.lists.get(0).getEntry("bob"));
        assertEquals(2, alice.lists.get(1).getEntryCount());
    }

    /** An engine provisioned with an activation code, registered, holding its contact and group lists. */
    private Engine engine(String activationCode) throws Exception {
        Engine e = new Engine();
        engines.add(e);
        PlatformInfo platform = new PlatformInfo();
        platform.make = "make";
        platform.model = "model";
        platform.os = "os";
        platform.osVer = "1";
        platform.brand = "brand";
        ServiceStates states = new ServiceStates();
        assertTrue(e.session.activate(server.provisioningUrl(), "", activationCode, platform, states));
        Configuration.ProvisionInfo info = next(e.events, Configuration.ProvisionInfo.class);
        e.config = next(e.events, Configuration.class);
        assertTrue(e.session.applyConfiguration(e.config, platform, states, info));
        while (e.lists.size() < 2) {
            List l = next(e.events, List.class);
            e.lists.put(l.type, l);
        }
        return e;
    }

    /** ClientFactory's engine with the jcommon pieces; audio and storage are test doubles. */
    private static final class Engine {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        final Map<Integer, List> lists = new HashMap<>();
        final Session session;
        Configuration config;

        Engine() throws Exception {
            RealVoicePrivacy cipher = new RealVoicePrivacy();
            File key = File.createTempFile("device", ".key");
            key.deleteOnExit();
            assertTrue(cipher.generateKey(new FileOutputStream(key)));
            RealNetwork network = new RealNetwork();
            network.registerObserver(EngineFakes.fake(RealNetwork.Observer.class,
                    (p, m, a) -> m.getName().equals("isLowerLayerUp") ? Boolean.TRUE : null));
            AudioBuffers audio = EngineFakes.fake(AudioBuffers.class, (p, m, a) -> null);
            session = ClientFactory.createClient(EngineFakes.fake(PlatformApi.class, (p, m, a) -> null),
                    new MemoryStorage(), network, new RealPim(), new EngineFakes.RealTimeTimers(), audio, cipher,
                    new RealJsonParser(), 1);
            session.setListener(EngineFakes.fake(Session.SessionListener.class, (p, m, a) -> {
                if (m.getName().equals("onError")) {
                    events.add("error " + a[0] + " " + a[1]);
                } else if (a != null && a.length == 1 && a[0] != null && !(a[0] instanceof Integer)) {
                    events.add(a[0]);
                }
                return null;
            }));
        }
    }

    private static <T> T next(BlockingQueue<Object> events, Class<T> type) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Object e = events.poll(200, TimeUnit.MILLISECONDS);
            if (type.isInstance(e)) {
                return type.cast(e);
            }
            if (e instanceof String) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** Files kept in memory. */
    private static final class MemoryStorage implements StorageApi {
        private final Map<String, byte[]> files = new HashMap<>();
        private StorageCallback callback;

        @Override
        public void setCallback(StorageCallback cb) {
            callback = cb;
        }

        @Override
        public boolean storeFile(String filename, byte[] data) {
            files.put(filename, data);
            callback.onStoreComplete();
            return true;
        }

        @Override
        public void loadFile(String filename) {
            if (files.containsKey(filename)) {
                callback.onLoadComplete(files.get(filename));
            } else {
                callback.onError(1, "no file " + filename);
            }
        }

        @Override
        public void deleteFile(String filename) {
            files.remove(filename);
        }

        @Override
        public void deleteFilesWithPrefix(String prefix) {
            files.keySet().removeIf(name -> name.startsWith(prefix));
        }
    }
}
