package com.milalia.eptt.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.app.Fragment;
import android.content.pm.PackageInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TabHost;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;
import com.milalia.eptt.android.R;
import com.milalia.eptt.android.ui.AppHost;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.main.TestClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** J13 from the app's start: positions reported through the service, the map tab's markers and its layers. */
@RunWith(RobolectricTestRunner.class)
public class MapTabAgainstServerTest {
    private AppHost host;
    private final List<Device> others = new ArrayList<>();

    @After
    public void close() throws Exception {
        for (Device d : others) {
            d.close();
        }
        host.close();
    }

    /** Another user signs in (and stays online: the map leaves out users who are offline) and reports where he is. */
    private void reports(String name, double lat, double lon) throws Exception {
        Device d = new Device(name);
        others.add(d);
        d.provision(host.server.provisioningUrl(), name + "-pw");
        assertEquals(0, d.register(d.config.get("userToken").getAsInt()));
        d.webservice("{\"request\":\"bulkUpload\",\"locations\":[{\"valid\":3,\"latitude\":" + Math.round(lat * 1e6)
                + ",\"longitude\":" + Math.round(lon * 1e6) + ",\"accuracy\":10,\"timestamp\":1}]}");
    }

    /** The map's markers: a title, and where it stands. */
    private static List<String> markers(GoogleMap map) {
        List<String> shown = new ArrayList<>();
        for (Marker m : map.getMarkers()) {
            shown.add(m.getTitle().startsWith("cluster") ? m.getTitle().replaceAll("loc=\\([^)]*\\); ", "")
                    : String.format(Locale.ROOT, "%s at %.4f,%.4f", m.getTitle(), m.getPosition().latitude, m.getPosition().longitude));
        }
        return shown;
    }

    @Test
    public void theMapTabShowsOtherUsersReportedPositionsAndItsLayersSwitch() throws Exception {
        host = withLocationAndMaps(new AppHost());
        host.launch();
        assertTrue(host.waitForText(host.app.getString(R.string.activate), 20000));
        host.signIn("1001");
        assertTrue(host.waitForText("bob", 20000));

        // the phone's own fix reaches the server (with the idle updates the others' sign-ins bring)
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(60.1699);
        fix.setLongitude(24.9384);
        fix.setTime(System.currentTimeMillis());
        shadowOf(host.app.getSystemService(LocationManager.class)).simulateLocation(fix);
        reports("bob", 60.1700, 24.9400);
        reports("carol", 60.1701, 24.9401);
        reports("dave", 60.4518, 22.2666);
        Directory.User alice = host.server.directory.user(101);
        assertTrue(host.waitFor(() -> alice.location != null, 20000));
        assertEquals(60169900, alice.location[0]);

        // the others' positions come back to the map tab: bob and carol close together, dave alone
        ((TabHost) host.activity.findViewById(android.R.id.tabhost)).setCurrentTab(MainTab.mapTab.getOrdinal());
        GoogleMap map = mapShowing(2);
        assertEquals(List.of("cluster: size=2; names=bob,carol;", "dave at 60.4518,22.2666"), markers(map));

        // the layers dialog from the map's menu switches the map to satellite
        host.activity.onOptionsItemSelected(new RoboMenuItem(211));
        Dialog layers = ShadowDialog.getLatestDialog();
        ((Spinner) layers.findViewById(R.id.layers_spinner)).setSelection(2);
        assertTrue(host.waitFor(() -> map.getMapType() == 2, 5000));
    }

    /** The app's host with location allowed and Play services on the phone, which the maps library needs. */
    private static AppHost withLocationAndMaps(AppHost host) {
        shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        shadowOf(host.app.getPackageManager()).installPackage(services);
        return host;
    }

    /** The map tab's map, once it shows that many markers. */
    private GoogleMap mapShowing(int count) throws Exception {
        GoogleMap[] map = new GoogleMap[1];
        assertTrue(host.waitFor(() -> {
            Fragment f = host.activity.getFragmentManager().findFragmentByTag("map");
            if (f != null && map[0] == null) {
                ((MapFragment) f).getMapAsync(m -> map[0] = m);
            }
            return map[0] != null && map[0].getMarkers().size() == count;
        }, 20000));
        return map[0];
    }

    /** The user signed in and on the map tab, which shows nobody yet, at the default zoom (no camera is stored yet). */
    private void onAnEmptyMap(String activationCode) throws Exception {
        host = withLocationAndMaps(new AppHost());
        host.signedIn(activationCode);
        host.showTab(MainTab.mapTab);
        assertTrue(host.waitFor(() -> host.app.getString(R.string.noLocations).equals(ShadowToast.getTextOfLatestToast()), 20000));
        assertEquals(16, mapShowing(0).d());
    }

    @Test
    public void positionsReportedAfterTheMapTabWasOpenedShowOnEachVisitAndRefresh() throws Exception {
        onAnEmptyMap("1001");

        // the others come online and report while alice is on her contacts; her next visit of the map shows them
        host.showTab(MainTab.contactsTab);
        reports("bob", 60.1700, 24.9400);
        reports("carol", 60.1701, 24.9401);
        reports("dave", 60.4518, 22.2666);
        assertTrue(host.waitFor(() -> host.activity.findContact(104, "dave").presence == 1, 20000));
        host.showTab(MainTab.mapTab);
        assertEquals(List.of("cluster: size=2; names=bob,carol;", "dave at 60.4518,22.2666"), markers(mapShowing(2)));

        // dave moves next to bob and carol: Refresh shows him there
        others.get(2).webservice("{\"request\":\"bulkUpload\",\"locations\":[{\"valid\":3,\"latitude\":60170200,\"longitude\":24940200,\"accuracy\":10,\"timestamp\":2}]}");
        host.chooseMenu(host.app.getString(R.string.refresh_label));
        assertEquals(List.of("cluster: size=3; names=bob,carol,dave;"), markers(mapShowing(1)));

        // "Show on map" for a group from the groups tab: its members
        host.showTab(MainTab.groupsTab);
        assertTrue(host.waitForText("Team A", 5000));
        host.chooseContextMenu("Team A", host.app.getString(R.string.show_on_map));
        assertEquals(List.of("bob at 60.1700,24.9400"), markers(mapShowing(1)));
    }

    @Test
    public void aTileUrlInTheConfigurationPutsTheWmsLayerOnTheMap() throws Exception {
        host = withLocationAndMaps(new AppHost("\"contacts\": [102, 103, 104]", "\"contacts\": [102, 103, 104], \"customTileUrl\": \"http://127.0.0.1/wms\""));
        host.signedIn("1001");
        host.showTab(MainTab.mapTab);
        GoogleMap map = mapShowing(0);
        assertTrue(host.waitFor(() -> map.getTileOverlays().size() == 1, 5000));
        // the north-west quarter of the world at zoom 1, in degrees
        assertEquals("http://127.0.0.1/wms?service=WMS&version=1.1.1&request=GetMap&styles=&bbox=-180.000000,0.000000,0.000000,85.051129"
                + "&width=256&height=256&srs=EPSG:4326&format=image/png&layers=Imagery",
                map.getTileOverlays().get(0).getTileProvider().getTileUrl(0, 0, 1).toString());
    }

    /** J6/J7 from the map tab: PTT calls the users the map shows, or the group shown on it, and no one while it shows nobody. */
    @Test
    public void pttOnTheMapTabCallsWhoTheMapShows() throws Exception {
        onAnEmptyMap("1002");
        View ptt = host.activity.findViewById(R.id.pttSoftKey);
        host.hold(ptt, 1000);
        assertFalse(host.waitFor(host.activity::hasActiveCall, 2000));

        // alice's and carol's phones come online, the server knowing where they are
        TestClient alice = host.client("1001");
        TestClient carol = host.client("1003");
        host.server.directory.user(101).location = new int[] {48856600, 2352200, 0, 0, 0, 10, 1};
        host.server.directory.user(103).location = new int[] {48857000, 2353000, 0, 0, 0, 10, 1};
        host.showTab(MainTab.contactsTab);
        assertTrue(host.waitFor(() -> host.activity.findContact(103, "carol").presence == 1, 20000));
        host.showTab(MainTab.mapTab);
        assertEquals(List.of("cluster: size=2; names=alice,carol;"), markers(mapShowing(1)));
        String transmitting = host.app.getString(R.string.transmitting);
        List<Call> calls = new ArrayList<>();
        for (int press = 0; press < 2; press++) {
            AppHost.touch(ptt, MotionEvent.ACTION_DOWN);
            assertTrue(host.waitForText(transmitting, 10000));
            for (TestClient phone : press == 0 ? new TestClient[] {alice, carol} : new TestClient[0]) {
                Call call = (Call) host.await(phone, "onCallCreated")[1];
                calls.add(call);
                assertTrue(host.waitFor(() -> call.getParticipants() != null && Arrays.stream(call.getParticipants())
                        .map(p -> p.userId).sorted().toList().equals(List.of(101, 102, 103)), 10000));
            }
            AppHost.touch(ptt, MotionEvent.ACTION_UP);
            assertTrue(host.waitFor(() -> !AppHost.visibleTexts(host.activity).contains(transmitting), 10000));
        }
        assertEquals(1, alice.count("onCallCreated"));
        calls.forEach(call -> call.setState(2));    // alice and carol hang up: bob's screen is back on his contacts
        assertTrue(host.waitFor(() -> !host.activity.hasActiveCall() && host.activity.getUiState() == MainTab.contactsTab, 10000));

        // "Show on map" for Team A: PTT calls the group
        host.showTab(MainTab.groupsTab);
        assertTrue(host.waitForText("Team A", 5000));
        host.chooseContextMenu("Team A", host.app.getString(R.string.show_on_map));
        mapShowing(1);
        AppHost.touch(ptt, MotionEvent.ACTION_DOWN);
        assertTrue(host.waitFor(() -> host.server.inCall(202, 102), 10000));
        AppHost.touch(ptt, MotionEvent.ACTION_UP);
    }
}
