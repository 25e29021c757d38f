package com.milalia.eptt.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TabHost;

import com.milalia.eptt.android.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main screen's jobs, from the app's start, against the stand-in server (users alice..dave, codes 1001..1004). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final AppHost host;

    public MainActivityTest() throws Exception {
        host = new AppHost();
    }

    @After
    public void close() throws Exception {
        host.close();
    }

    private String string(int id) {
        return host.app.getString(id);
    }

    private void waitForProvisioning() throws InterruptedException {
        assertTrue(host.waitForText(string(R.string.activate), 20000));
    }

    @Test
    public void startShowsTheProvisioningScreen() throws Exception {
        host.launch();
        waitForProvisioning();
        assertTrue(AppHost.visibleTexts(host.activity).contains(
                host.app.getString(R.string.provision_instructions, string(R.string.app_name), string(R.string.app_name))));
    }

    @Test
    public void anEmptyActivationCodeShowsTheFormsError() throws Exception {
        host.launch();
        waitForProvisioning();
        host.signIn(" ");
        host.waitFor(() -> false, 200);
        assertEquals(string(R.string.invalidActivationCode), ShadowToast.getTextOfLatestToast());
        assertTrue(AppHost.visibleTexts(host.activity).contains(string(R.string.activate)));
    }

    @Test
    public void signingInShowsTheUsersContactsAndGroups() throws Exception {
        host.launch();
        waitForProvisioning();
        host.signIn("1001");
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(host.activity).containsAll(
                java.util.Arrays.asList("bob", "carol")), 20000));
        ((TabHost) host.activity.findViewById(android.R.id.tabhost)).setCurrentTab(MainTab.groupsTab.getOrdinal());
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(host.activity).containsAll(
                java.util.Arrays.asList("Dispatch", "Team A")), 5000));
    }

    @Test
    public void theActivationLinkSignsIn() throws Exception {
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("eptt://activate/1002")));
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(host.activity).containsAll(
                java.util.Arrays.asList("alice", "carol")), 20000));
    }

    @Test
    public void pttWithAGroupSelectedStartsTheCallAndShowsTheFloor() throws Exception {
        host.launch();
        waitForProvisioning();
        host.signIn("1001");
        assertTrue(host.waitForText("bob", 20000));
        ((TabHost) host.activity.findViewById(android.R.id.tabhost)).setCurrentTab(MainTab.groupsTab.getOrdinal());
        assertTrue(host.waitForText("Dispatch", 5000));
        ListView list = host.activity.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        long now = SystemClock.uptimeMillis();
        host.activity.findViewById(R.id.pttSoftKey).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(host.waitForText(string(R.string.transmitting), 10000));
        host.activity.findViewById(R.id.pttSoftKey).dispatchTouchEvent(
                MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }
}
