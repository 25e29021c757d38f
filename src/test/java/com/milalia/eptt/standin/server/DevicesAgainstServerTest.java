package com.milalia.eptt.standin.server;

import static com.milalia.eptt.android.service.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;

import com.galmerio.mdm.IMdmPolicyManager;
import com.galmerio.mdm.MdmPolicyService;

import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ServiceHost;
import com.milalia.eptt.core.common.List;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

import java.nio.file.Path;

/** A vendor's keys on a phone signed in on the stand-in server, through the service as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class DevicesAgainstServerTest {
    private static StandInServer server;
    private ServiceHost host;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.close();
    }

    @After
    public void stop() {
        host.close();
    }

    private void floorOnKeys(CoreService service, Intent down, Intent up) {
        host.binder.addEntry((List.Entry) host.binder.getList(1).getEntryById(201));
        service.sendOrderedBroadcast(down, null);
        waitFor(() -> server.media.talker(201) == 101);
        service.sendOrderedBroadcast(up, null);
        waitFor(() -> server.media.talker(201) == -1);
    }

    private CoreService signIn(String manufacturer, String model) {
        ShadowBuild.setManufacturer(manufacturer);
        ShadowBuild.setModel(model);
        host = new ServiceHost(server).signIn("1001");
        return host.service;
    }

    @Test
    public void theSosKeyStartsTheEmergencyCall() {
        CoreService service = signIn("ruggear", "RG720");
        service.sendOrderedBroadcast(new Intent("android.intent.action.SOS_ACTION"), null);
        waitFor(() -> service.getCallManager().isEmergencyCallActive());
        waitFor(() -> server.media.inCall(101));
    }

    @Test
    public void theVendorsPttKeyTakesAndReleasesTheFloorOnTheServer() {
        CoreService service = signIn("sonimtech", "XP8800");
        floorOnKeys(service, new Intent("com.sonim.intent.action.PTT_KEY_DOWN"), new Intent("com.sonim.intent.action.PTT_KEY_UP"));
        assertEquals(201, service.getCallManager().getActiveCalls().get(0).getGroupEntry().id);
    }

    @Test
    public void theKeyThatThePolicyServiceAssignsToTheAppTakesTheFloor() {
        MdmPolicyService policy = new MdmPolicyService();
        ShadowServiceManager.addBinderService("mdm_policy", IMdmPolicyManager.class, policy);
        CoreService service = signIn("galmerio", "GALMERIO-E4710");
        String action = policy.getAssignedPttIntentName(null, 0);
        assertEquals(service.getPackageName(), policy.getAssignedPttPackageName(null, 0));
        floorOnKeys(service, new Intent(action).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, 0)),
                new Intent(action).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, 0)));
    }
}
