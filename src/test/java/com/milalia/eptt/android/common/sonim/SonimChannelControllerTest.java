/*
 * Binds the channel controller to a channel service run inside Robolectric and checks that it
 * reports the current channel and then each change as a status value. Robolectric hands the
 * service's binder to any bind request for that component, and idling the main looper delivers the
 * connection. A second test talks to the same binder through its AIDL interface to read an enabled
 * flag.
 */
package com.milalia.eptt.android.common.sonim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.IBinder;
import android.os.Looper;

import com.app.aidl.ServiceInterface;
import com.app.service.RemoteFlagReader;
import com.csm.client.CsmService;
import com.milalia.eptt.android.common.ConnectionMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** The channel knob through the vendor's channel service (the stand-in CsmService plays the phone). */
@RunWith(RobolectricTestRunner.class)
public class SonimChannelControllerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance per test, so each test gets a fresh service and binder.
     */
    private final CsmService vendor = Robolectric.setupService(CsmService.class);
    private final IBinder binder = vendor.onBind(null);

    @Test
    public void channelControllerReadsTheChannelAndFollowsTheKnob() throws Exception {
        // Any bindService for this component now receives this binder, so the controller connects
        // without a real remote process.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CsmService.class), binder);
        final List<Integer> channels = new ArrayList<>();
        SonimChannelController controller = new SonimChannelController(app);
        controller.setListener(new ConnectionMonitor.ConnectionListener() {
            public void onConnected() { }
            public void onDisconnected() { }
            public void onStatus(int status) { channels.add(status); }
        });
        // Service connections are delivered on the main looper, so the connection and the first
        // channel read happen during this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(controller.isConnected());

        vendor.setChannel(5);
        vendor.setChannel(12);
        // 1 is the channel read on connecting; 5 and 12 come from each setChannel and reach the
        // listener without another looper idle.
        assertEquals(List.of(1, 5, 12), channels);
    }

    @Test
    public void remoteFlagReaderAnswersFromTheVendorService() throws Exception {
        ServiceInterface service = ServiceInterface.ServiceInterfaceStub.asInterface(binder);
        RemoteFlagReader reader = new RemoteFlagReader(service);
        assertTrue(reader.isEnabledRemotely());
        // The reader was built before this change and still sees it, so it asks the service on
        // each call instead of keeping the first answer.
        service.setEnabled(false);
        assertFalse(reader.isEnabledRemotely());
    }
}
