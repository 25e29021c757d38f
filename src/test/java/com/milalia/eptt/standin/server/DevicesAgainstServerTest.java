package com.milalia.eptt.standin.server;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.CoreServiceBinder;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.nio.file.Path;

/** A vendor's SOS key on a phone signed in on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class DevicesAgainstServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @After
    public void stop() throws Exception {
        server.close();
    }

    @Test
    public void theSosKeyStartsTheEmergencyCall() throws Exception {
        ShadowBuild.setManufacturer("ruggear");
        ShadowBuild.setModel("RG720");
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("provisionUrl", server.provisioningUrl());
        CoreService service = Robolectric.buildService(CoreService.class).create().get();
        CoreServiceBinder binder = (CoreServiceBinder) service.onBind(new Intent());
        binder.setAccount("1001");
        while (binder.getConfiguration() == null) {
            pump(100);
        }
        binder.startCore();
        while (binder.getList(1) == null) {
            pump(100);
        }
        pump(500);

        service.sendOrderedBroadcast(new Intent("android.intent.action.SOS_ACTION"), null);
        for (int i = 0; i < 50 && !service.getCallManager().isEmergencyCallActive(); i++) {
            pump(100);
        }
        assertTrue(service.getCallManager().isEmergencyCallActive());
        for (int i = 0; i < 50 && !server.media.inCall(101); i++) {
            pump(100);
        }
        assertTrue(server.media.inCall(101));
    }

    private static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
