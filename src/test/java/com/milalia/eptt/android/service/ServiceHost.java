package com.milalia.eptt.android.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.milalia.eptt.standin.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Plays the host around CoreService as the app starts it (create, start command, bind), with the
 * manifest's provisioning URL pointed at the stand-in server, the app's screens bound to it, and a microphone that delivers
 * silence in real time. close() ends the calls and stops the core and the voice, as the end of
 * the process does on a device.
 */
public final class ServiceHost implements AutoCloseable {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<CoreService> controller;
    public final CoreService service;
    public final CoreServiceBinder binder;

    public ServiceHost(StandInServer server) {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                pause(size / 16);
                return size;
            }
        });
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("provisionUrl", server.provisioningUrl());
        Intent intent = new Intent(app, CoreService.class);
        controller = Robolectric.buildService(CoreService.class, intent).create().startCommand(0, 1);
        service = controller.get();
        binder = (CoreServiceBinder) service.onBind(intent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), binder);
    }

    /** Activation with the code, then the core started as the main screen starts it: registered with both lists. */
    public ServiceHost signIn(String activationCode) {
        binder.startCoreWithActivationCode(activationCode);
        waitFor(() -> binder.getConfiguration() != null);
        binder.startCore();
        settle(service);
        return this;
    }

    /**
     * Registered with both lists, and past the registration that the location service's coming on
     * brings: the initial location report asks the provider for a fix, the provider reports its
     * service on, and the service registers its new service states once more.
     */
    public static void settle(CoreService service) {
        CoreServiceBinder b = (CoreServiceBinder) service.onBind(null);
        BooleanSupplier ready = () -> b.getState() == 4 && b.getList(0) != null && b.getList(1) != null;
        waitFor(ready);
        if (service.connectionManager != null) {
            waitFor(() -> (Integer) ReflectionHelpers.getField(service.connectionManager, "locationServiceState") == 1);
            for (int i = 0; i < 4; i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                pause(50);
            }
            waitFor(ready);
        }
    }

    /** The service's PTT_PRESS intent, as a PTT key sends it, once the core runs; a call comes up. */
    public static void pressPtt(ServiceController<CoreService> controller) {
        CoreService service = controller.get();
        waitFor(() -> service.getCoreInterface() != null && service.getCoreInterface().isReady());
        controller.withIntent(new Intent("com.milalia.eptt.android.PTT_PRESS")).startCommand(0, 2);
        waitFor(() -> service.getCallManager().hasActiveCalls());
    }

    /** Runs the main looper, its clock along with the real one, until the condition holds (20 s at most). */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            pause(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        CallManager2 calls = service.getCallManager();
        if (calls != null && calls.hasActiveCalls()) {
            calls.endAllCalls(2);
            waitFor(() -> !calls.hasActiveCalls());
        }
        service.disconnectCore();
        controller.destroy();
        // the tone that onDestroy plays keeps the player of channel 0 running: it stops with the channel
        service.audioController.releaseChannel(0);
        ShadowAudioRecord.clearSource();
    }
}
