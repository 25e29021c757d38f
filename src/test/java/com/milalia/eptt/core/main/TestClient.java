/*
 * Builds a whole client engine around fakes for the platform parts, so a test can drive it like a
 * second phone against a server. Every proxied callback passes through logged, which appends
 * {name, args...} to log and wakes waiters; await walks log forward from a per-name cursor in
 * seen, so each name's callbacks come back in order and none twice. The session listener answers
 * onConfigured by applying the configuration after configure has edited it, and onListUpdated by
 * storing the list by type, which activate polls for. The audio fake keeps per-channel observers
 * and states in two arrays shared by its recorder threads and the engine's calls.
 */
package com.milalia.eptt.core.main;

import static org.junit.Assert.assertTrue;

import com.milalia.eptt.core.EngineFakes;
import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.client.ClientFactory;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.internal.AudioBuffers;
import com.milalia.eptt.core.internal.LocationProvider;
import com.milalia.eptt.core.internal.PlatformApi;
import com.milalia.eptt.core.internal.StorageApi;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.RealJsonParser;
import com.milalia.eptt.jcommon.RealNetwork;
import com.milalia.eptt.jcommon.RealPim;
import com.milalia.eptt.jcommon.RealVoicePrivacy;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * One engine as ClientFactory builds it, with the real jcommon network, cipher, parser and
 * contact handler, files in memory and an audio fake whose microphone yields numbered blobs while
 * recording. Every callback the engine makes (session, calls, platform, audio) is logged by name
 * so that a test can wait for it.
 */
public final class TestClient {
    public final Session session;
    final RealVoicePrivacy cipher = new RealVoicePrivacy();
    final PlatformInfo platform = new PlatformInfo();
    final ServiceStates states = new ServiceStates();
    /**
     * Keyed by list type; activate waits for two entries, and the tests read type 1 as a
     * GroupList.
     */
    public final Map<Integer, List> lists = new ConcurrentHashMap<>();
    /** What the microphone yields instead of the five numbered blobs, when set: blob after blob until the floor goes. */
    byte[] voice;
    /** Applied to each configuration before the engine applies it. */
    Consumer<Configuration> configure = c -> { };
    /**
     * The configuration last reported by the engine, after configure ran on it.
     */
    Configuration config;
    /**
     * Each callback as {name, args...}; its own monitor guards it, and await waits on that
     * monitor.
     */
    private final java.util.List<Object[]> log = new ArrayList<>();
    /**
     * Per callback name, the log index just past the entry await last returned; touched only under
     * the log lock.
     */
    private final Map<String, Integer> seen = new HashMap<>();
    /**
     * Indexed by channel number, so channels 0 to 7.
     */
    private final AudioBuffers.RecordObserver[] microphones = new AudioBuffers.RecordObserver[8];
    /**
     * Per channel: 1 while recording, 2 while playing, 0 otherwise, as the audio fake sets them
     * and getRecorderState returns them.
     */
    private final int[] recorderStates = new int[8];

    public TestClient() throws Exception {
        // A new temp file per client, so each client has its own device key; deleteOnExit removes
        // it when the JVM ends.
        File key = File.createTempFile("device", ".key");
        key.deleteOnExit();
        assertTrue(cipher.generateKey(new FileOutputStream(key)));
        RealNetwork network = new RealNetwork();
        // isLowerLayerUp is answered true, so the engine sees a working link; every other observer
        // call gets null.
        network.registerObserver(EngineFakes.fake(RealNetwork.Observer.class, (p, m, a) ->
                m.getName().equals("isLowerLayerUp") ? Boolean.TRUE : null));
        // Platform callbacks are only logged; storage, timers and audio are the fakes defined
        // below.
        session = ClientFactory.createClient(EngineFakes.fake(PlatformApi.class, this::logged), storage(), network,
                new RealPim(), timers(), EngineFakes.fake(AudioBuffers.class, this::audio),
                cipher, new RealJsonParser(), 1);
        // Device details handed over on activation and again with each applied configuration.
        platform.make = "Make";
        platform.model = "Model";
        platform.os = "Android";
        platform.osVer = "15";
        platform.brand = "Brand";
        session.setListener(EngineFakes.fake(Session.SessionListener.class, (p, m, a) -> {
            if (m.getName().equals("onConfigured")) {
                config = (Configuration) a[0];
                configure.accept(config);
                // The engine gets back the same object configure edited.
                session.applyConfiguration(config, platform, states, config.provisionInfo);
            } else if (m.getName().equals("onListUpdated")) {
                lists.put(((List) a[0]).type, (List) a[0]);
            }
            // Logged last, so once await sees onConfigured or onListUpdated, config or lists
            // already holds the value.
            return logged(p, m, a);
        }));
        session.getCallManager().addCallListener(EngineFakes.fake(
                com.milalia.eptt.core.client.CallManager.Listener.class, (p, m, a) -> {
                    // The call gets its logged listener before onCallCreated itself is logged, so
                    // a test that has awaited the creation can already await the call's callbacks.
                    if (m.getName().equals("onCallCreated")) {
                        ((Call) a[0]).setListener(EngineFakes.fake(Call.CallListener.class, this::logged));
                    }
                    return logged(p, m, a);
                }));
    }

    /** Activates with the code and waits until registered with both lists. */
    public TestClient activate(String url, String code) throws Exception {
        // Fails at once if activate returns false; each of the two waits then allows up to 20 s.
        assertTrue(session.activate(url, "example", code, platform, states));
        await("onReady");
        until("lists not received", () -> lists.size() >= 2);
        return this;
    }

    private Object logged(Object proxy, java.lang.reflect.Method m, Object[] a) {
        // One slot more than the arguments; a proxy passes null for a method without arguments,
        // giving a one-element entry.
        Object[] entry = new Object[(a == null ? 0 : a.length) + 1];
        entry[0] = m.getName();
        if (a != null) {
            System.arraycopy(a, 0, entry, 1, a.length);
        }
        synchronized (log) {
            log.add(entry);
            // Wakes every waiting await; each rescans for its own name.
            log.notifyAll();
        }
        // Boolean methods get TRUE, so engine calls that check for success see it; all others get
        // null.
        return m.getReturnType() == boolean.class ? Boolean.TRUE : null;
    }

    /** The next callback of that name, after the last one this returned; fails after 20 s. */
    public Object[] await(String name) throws InterruptedException {
        // The deadline is fixed once, so wakeups for other names do not stretch the 20 s.
        long end = System.currentTimeMillis() + 20000;
        synchronized (log) {
            while (true) {
                // Starting at the cursor, not at 0, makes two awaits of one name return two
                // different callbacks, even when both were logged before the first await.
                for (int i = seen.getOrDefault(name, 0); i < log.size(); i++) {
                    if (log.get(i)[0].equals(name)) {
                        seen.put(name, i + 1);
                        return log.get(i);
                    }
                }
                long left = end - System.currentTimeMillis();
                // Failing when no time is left also keeps log.wait from receiving 0, which would
                // wait with no limit.
                assertTrue(name + " not called", left > 0);
                // wait releases the lock, letting logged append meanwhile.
                log.wait(left);
            }
        }
    }

    /** Waits up to 20 s for the condition. */
    static void until(String what, java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Polls every 10 ms, since conditions such as lists.size() get no notify.
        while (!condition.getAsBoolean()) {
            assertTrue(what, System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A listener of that type whose callbacks are logged like the engine's own. */
    public <T> T recorder(Class<T> type) {
        return EngineFakes.fake(type, this::logged);
    }

    /** How many callbacks of that name came so far. */
    public int count(String name) {
        synchronized (log) {
            // Counts over the whole log, whatever the cursors in seen say.
            return (int) log.stream().filter(e -> e[0].equals(name)).count();
        }
    }

    /** The microphone yields bursts of one blob, 1, 2, 3... of 10 bytes, 20 ms apart, while recording. */
    private Object audio(Object proxy, java.lang.reflect.Method m, Object[] a) {
        switch (m.getName()) {
            case "registerObserver":
                // The recorder thread calls this observer directly, so it must be registered
                // before startVoiceRecord on that channel.
                microphones[(Integer) a[0]] = (AudioBuffers.RecordObserver) a[1];
                return null;
            case "startVoiceRecord":
                int channel = (Integer) a[0];
                // Set before the thread starts, so the loop's first check passes.
                recorderStates[channel] = 1;
                new Thread(() -> {
                    // Without voice the loop ends after n = 5, giving blobs 1 to 5; with voice it
                    // runs until a stop or release moves the channel out of state 1.
                    for (byte n = 1; (n < 6 || voice != null) && recorderStates[channel] == 1; n++) {
                        AudioBuffers.EncodedBuffer blob = new AudioBuffers.EncodedBuffer();
                        // Capacity is the voice length plus 32; length marks the part in use.
                        blob.data = new byte[32 + (voice != null ? voice.length : 0)];
                        // The first 10 bytes all hold n, so blob 3 is ten 3s.
                        Arrays.fill(blob.data, 0, 10, n);
                        blob.length = 10;
                        if (voice != null) {
                            // With voice set, the tone overwrites the start and length becomes
                            // voice.length, assigned inside the copy call.
                            System.arraycopy(voice, 0, blob.data, 0, blob.length = voice.length);
                        }
                        microphones[channel].recordedVoiceBlob(blob);
                        // Each blob is reported as a complete burst of its own.
                        microphones[channel].voiceBlobBurstComplete();
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }).start();
                // Returns 0 at once, while blobs keep coming from the thread.
                return 0;
            case "startVoicePlayback":
                recorderStates[(Integer) a[0]] = 2;
                return 0;
            case "stopVoiceRecord":
                // recordComplete goes out only if the channel was recording, so a second stop, or
                // a stop during playback, adds no callback; resetting to 0 also ends the loop.
                if (recorderStates[(Integer) a[0]] == 1) {
                    recorderStates[(Integer) a[0]] = 0;
                    microphones[(Integer) a[0]].recordComplete();
                }
                return 0;
            case "stopVoicePlayback":
            case "releaseChannel":
                // These only clear the state, so a release during recording ends the loop without
                // recordComplete.
                recorderStates[(Integer) a[0]] = 0;
                return 0;
            case "getRecorderState":
                return recorderStates[(Integer) a[0]];
            // Both give an empty 256-byte buffer.
            case "createEncodedBuffer":
            case "concealmentBlob":
                AudioBuffers.EncodedBuffer blob = new AudioBuffers.EncodedBuffer();
                blob.data = new byte[256];
                return blob;
            case "playBlob":
                AudioBuffers.EncodedBuffer played = (AudioBuffers.EncodedBuffer) a[1];
                // Logs a copy cut to length, so the logged bytes are exactly the played part and
                // stay as they were at logging time.
                return logged(proxy, m, new Object[] {a[0], Arrays.copyOf(played.data, played.length)});
            case "getBlobFrameCount":
            case "getQualityFrames":
            case "getFramesPerPacket":
                // Three frames per blob, like the three 20 ms frames in the test's tone.
                return 3;
            default:
                return null;
        }
    }

    /**
     * A position source that answers getCurrentLocation (registration, idle reports) with the given
     * position and, once tracking starts, pushes a fix 1000 units further north to the sampler.
     */
    LocationProvider position(int latitude, int longitude) {
        LocationInfo here = new LocationInfo();
        here.valid = LocationInfo.IS_VALID_LATITUDE | LocationInfo.IS_VALID_LONGITUDE;
        here.latitude = latitude;
        here.longitude = longitude;
        // Seconds since the epoch, cut to int.
        here.timestamp = (int) (System.currentTimeMillis() / 1000);
        LocationInfo moved = new LocationInfo();
        moved.valid = here.valid;
        // Only the latitude differs from here, by 1000; the timestamp is the same.
        moved.latitude = latitude + 1000;
        moved.longitude = longitude;
        moved.timestamp = here.timestamp;
        // One-element array, so the lambda can keep the observer passed in later.
        LocationProvider.LocationObserver[] observer = new LocationProvider.LocationObserver[1];
        return EngineFakes.fake(LocationProvider.class, (p, m, a) -> {
            switch (m.getName()) {
                case "setObserver": observer[0] = (LocationProvider.LocationObserver) a[0]; return null;
                // The fix is pushed inside startTracking itself, so setObserver must have come
                // first.
                case "startTracking": observer[0].onLocationUpdate(moved); return true;
                case "getCurrentLocation": return here;
                default: return null;
            }
        });
    }

    /**
     * Real-time timers; the auto call tester's and the location sampler's run a hundred times faster. The
     * tester's first call still comes after the registration, as its 10 s give it on a device (0.1 s did not).
     */
    private TimerScheduler timers() {
        EngineFakes.RealTimeTimers real = new EngineFakes.RealTimeTimers();
        // Matched against the toString of the timer handed to scheduleTimer.
        java.util.Set<String> fast = java.util.Set.of("AutomateTimer", "SampleTimer", "ReportTimer");
        return EngineFakes.fake(TimerScheduler.class, (p, m, a) -> {
            if (m.getName().equals("scheduleTimer") && fast.contains(a[0].toString())) {
                // The delay is divided in place before forwarding, so 10000 ms becomes 100 ms.
                a[1] = (Long) a[1] / 100;
            } else if (m.getName().equals("addListener")) {
                TimerScheduler.TimerListener engine = (TimerScheduler.TimerListener) a[0];
                // The engine's listener is swapped for a wrapper before reaching the real timers,
                // so every expiry passes this check.
                a[0] = (TimerScheduler.TimerListener) t -> {
                    // An AutomateTimer that expires while getServiceState() is anything but 4 is
                    // scheduled again 10 ms later instead of delivered.
                    if (t.toString().equals("AutomateTimer") && session.getServiceState() != 4) {
                        real.scheduleTimer(t, 10);
                    } else {
                        engine.onTimerExpired(t);
                    }
                };
            }
            // Every call reaches the real timers, with any arguments changed above.
            return m.invoke(real, a);
        });
    }

    /** Files kept in memory; results come back on another thread as the platform's do. */
    private static StorageApi storage() {
        Map<String, byte[]> files = new ConcurrentHashMap<>();
        // Holds the callback from setCallback; store and load results go to the one set last.
        StorageApi.StorageCallback[] callback = new StorageApi.StorageCallback[1];
        return EngineFakes.fake(StorageApi.class, (p, m, a) -> {
            switch (m.getName()) {
                case "setCallback": callback[0] = (StorageApi.StorageCallback) a[0]; return null;
                // The file is kept at once, and completion is reported on a new thread after
                // storeFile has already returned true.
                case "storeFile": files.put((String) a[0], (byte[]) a[1]); new Thread(() -> callback[0].onStoreComplete()).start(); return true;
                case "loadFile":
                    byte[] data = files.get(a[0]);
                    // A name never stored is answered with onError(1, "no file") instead of a
                    // load.
                    new Thread(() -> { if (data == null) callback[0].onError(1, "no file"); else callback[0].onLoadComplete(data); }).start();
                    return null;
                default: return null;
            }
        });
    }
}
