package com.milalia.eptt.standin.server;

import static com.milalia.eptt.android.service.ServiceHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.milalia.eptt.android.service.AlarmReceiver;
import com.milalia.eptt.android.service.BootReceiver;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ServiceHost;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.nio.file.Path;

/** The service's own jobs (background, settings, notifications, prompts), started as the app starts it, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ServiceJobsAgainstServerTest {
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

    /** The system's broadcast for a network that comes (of that type and subtype) or goes (type -1). */
    private void network(int type, int subtype) {
        boolean up = type >= 0;
        NetworkInfo info = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                Math.max(type, 0), subtype, true, up ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        shadowOf(host.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(up ? info : null);
        host.app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, !up));
    }

    private String startedService() {
        return shadowOf(host.app).getNextStartedService().getComponent().getClassName();
    }

    @Test
    public void afterBootOrAnAlarmTheServiceRegistersAgainAndFollowsTheNetwork() {
        host = new ServiceHost(server).signIn("1001");
        host.close();
        new BootReceiver().onReceive(host.app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(CoreService.class.getName(), startedService());
        new AlarmReceiver().onReceive(host.app, new Intent("com.milalia.eptt.android.common.core.ALARM"));
        assertEquals(CoreService.class.getName(), startedService());

        host = new ServiceHost(server);
        Directory.User alice = server.directory.user(101);
        waitFor(() -> host.binder.getState() == 4 && alice.session != null);
        // from Wi-Fi to LTE: registered again over the new network
        Object onWifi = alice.session;
        network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE);
        waitFor(() -> alice.session != onWifi && alice.session != null && host.binder.getState() == 4);
        // no network, then Wi-Fi again: registered again once it is back
        Object onLte = alice.session;
        network(-1, 0);
        network(ConnectivityManager.TYPE_WIFI, 0);
        waitFor(() -> alice.session != onLte && alice.session != null && host.binder.getState() == 4);
    }
}
