package com.milalia.eptt.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.TabHost;
import android.widget.Toolbar;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.service.SortableEntry;
import com.milalia.eptt.core.client.Call;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.client.MessageService;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.common.MessageReceiver;
import com.milalia.eptt.core.main.TestClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** The main screen's jobs, from the app's start, against the stand-in server (users alice..dave, codes 1001..1004). */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * JUnit 4 makes a new instance of the class for each test method, so every test gets its own
     * host and server data.
     */
    private final AppHost host;

    /**
     * The host is built here and not in the test, so a host that cannot start fails the test
     * before any step runs.
     */
    public MainActivityTest() throws Exception {
        host = new AppHost();
    }

    /**
     * This runs after every test, passed or failed, so the constructor's host is always closed.
     * Hosts opened inside a test are closed by their own try-with-resources.
     */
    @After
    public void close() throws Exception {
        host.close();
    }

    /**
     * Expected texts come from the app's resources, so the assertions compare against the same
     * strings the screen uses.
     */
    private String string(int id) {
        return host.app.getString(id);
    }

    /** The other phone ends the call; both phones are idle again. */
    /**
     * The other phone ends the call once alice's phone has it too (her engine may still be setting it
     * up), and it is over when her own call has ended as well: a press before that goes to the old call.
     */
    private void hangUp(Call call) throws InterruptedException {
        // The wait comes first so that mine is alice's own entry for this call; reading it before
        // the entry exists would give null, and the final check would then throw.
        assertTrue(host.waitFor(() -> host.activity.getFirstCall() != null, 10000));
        SortableEntry mine = host.activity.getFirstCall();
        // This state change on the other phone's call object is the ending step; the wait below is
        // what confirms its effect on both sides.
        call.setState(2);
        // All three must hold together: the remote call's duration back at 0, alice's entry at
        // state 0, and no active call on her screen. Waiting only on the remote side would let the
        // next press reach the old call.
        assertTrue(host.waitFor(() -> call.getDuration() == 0 && mine.getState() == 0 && !host.activity.hasActiveCall(), 10000));
    }

    /**
     * The provisioning screen counts as shown once the activate text is visible. The 20 s timeout
     * leaves the service time to start.
     */
    private void waitForProvisioning() throws InterruptedException {
        assertTrue(host.waitForText(string(R.string.activate), 20000));
    }

    @Test
    public void startShowsTheProvisioningScreen() throws Exception {
        host.launch();
        waitForProvisioning();
        // The instruction string is a format with two arguments, both the app name, so the
        // expected text is built with the same two.
        assertTrue(AppHost.visibleTexts(host.activity).contains(
                host.app.getString(R.string.provision_instructions, string(R.string.app_name), string(R.string.app_name))));
    }

    @Test
    public void anEmptyActivationCodeShowsTheFormsError() throws Exception {
        host.launch();
        waitForProvisioning();
        // A single space is used as the code, so the check covers input that is blank and not only
        // input that is empty.
        host.signIn(" ");
        // The condition never holds, so this is a 200 ms pause that lets the toast be posted
        // before the latest one is read.
        host.waitFor(() -> false, 200);
        assertEquals(string(R.string.invalidActivationCode), ShadowToast.getTextOfLatestToast());
        // The activate text still showing proves the app stayed on the provisioning screen after
        // the error.
        assertTrue(AppHost.visibleTexts(host.activity).contains(string(R.string.activate)));
    }

    @Test
    public void anUnknownActivationCodeShowsThatTheUserWasNotFound() throws Exception {
        host.launch();
        waitForProvisioning();
        // 9999 matches none of the activation codes the tests use.
        host.signIn("9999");
        // dialogs() gives each dialog's texts as a list. The match is by substring, so the error
        // text may sit inside a longer message.
        assertTrue(host.waitFor(() -> AppHost.dialogs().stream().anyMatch(texts -> texts.stream().anyMatch(
                text -> text.contains(string(R.string.errorConfigUpdateFailureUserNotFound)))), 20000));
    }

    /** A first sign-in that the server refuses at registration (busy; software older than it takes) shows why. */
    @Test
    public void aFirstSignInRefusedAtRegistrationShowsTheServersReason() throws Exception {
        // Each case is the setting text as found, its replacement, and the dialog text expected.
        // For example, the first case turns maxRegisteredDevices from 100 to 0 and expects
        // errorServerBusy once alice's code is entered.
        String[][] cases = {{"\"maxRegisteredDevices\": 100", "\"maxRegisteredDevices\": 0", string(R.string.errorServerBusy)},
                {"\"minimumSoftwareVersion\": 0", "\"minimumSoftwareVersion\": 9999", string(R.string.errorSoftwareInvalid)}};
        for (String[] refusal : cases) {
            // Each case gets its own host, so the two refusals never share a server. The class's
            // host is left untouched and is never launched in this test.
            try (AppHost refused = new AppHost(refusal[0], refusal[1])) {
                refused.launch();
                assertTrue(refused.waitForText(string(R.string.activate), 20000));
                refused.signIn("1001");
                // The message argument is the expected text, so a failure names the case that
                // failed.
                assertTrue(refusal[2], refused.waitFor(() -> AppHost.dialogs().stream().anyMatch(texts -> texts.contains(refusal[2])), 20000));
                // Only for the software-version case does the test press quit and then check that
                // the activity finishes and the service stops within 5 s.
                if (refusal[2].equals(string(R.string.errorSoftwareInvalid))) {
                    AppHost.pressDialogButton(string(R.string.menu_quit));
                    assertTrue(refused.waitFor(() -> refused.activity.isFinishing() && refused.serviceStopped(), 5000));
                }
            }
        }
    }

    /** Quit stops the service too; the app then starts again from the launcher and signs in. */
    @Test
    public void quitStopsTheServiceAndTheAppStartsAgain() throws Exception {
        // A separate client signs in as alice first, so her contact list can show bob's presence
        // once the phone signs in as him.
        TestClient alice = host.client("1001");
        host.launch();
        waitForProvisioning();
        host.chooseMenu(string(R.string.menu_quit));
        // Quit asks for confirmation, and OK confirms it.
        AppHost.pressDialogButton(string(android.R.string.ok));
        // Both conditions must hold: a finishing activity alone would still leave the service
        // running.
        assertTrue(host.waitFor(() -> host.activity.isFinishing() && host.serviceStopped(), 5000));
        // After the stop, the launcher's start must reach the provisioning screen again, since
        // nobody is signed in.
        host.launch();
        waitForProvisioning();
        host.signIn("1002");
        // The entry with uid 102 at presence 1 on alice's client shows that bob registered, and
        // the visible names must be his contacts.
        assertTrue(host.waitFor(() -> ((ContactList) alice.lists.get(0)).getEntryByUid(102).presence == 1
                && AppHost.visibleTexts(host.activity).containsAll(Arrays.asList("alice", "carol")), 20000));    // bob's contacts
    }

    @Test
    public void signingInShowsTheUsersContactsAndGroups() throws Exception {
        host.launch();
        waitForProvisioning();
        host.signIn("1001");
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(host.activity).containsAll(
                java.util.Arrays.asList("bob", "carol")), 20000));
        ((TabHost) host.activity.findViewById(android.R.id.tabhost)).setCurrentTab(MainTab.groupsTab.getOrdinal());
        // Switching tabs reuses lists that have already loaded, so a 5 s wait is enough for
        // alice's two groups.
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(host.activity).containsAll(
                java.util.Arrays.asList("Dispatch", "Team A")), 5000));
    }

    /** Once provisioned, the launcher opens the main tabs with the user's lists, each time. */
    @Test
    public void reopeningTheAppShowsTheMainTabs() throws Exception {
        // The test starts already signed in as dave.
        host.signedIn("1004");
        // Two rounds check that the main tabs come back on every reopen, not only on the first.
        for (int i = 0; i < 2; i++) {
            host.reopen();
            // The tab's label and a contact's row must both be visible, so a blank tab with the
            // right title does not pass.
            assertTrue(host.waitFor(() -> AppHost.visibleTexts(host.activity).containsAll(Arrays.asList("#Contacts", "alice")), 10000));
        }
    }

    /** The Talkpod power key off takes carol off the server, on registers her again, twice. */
    @Test
    public void thePowerKeyLeavesTheServerAndRegistersAgain() throws Exception {
        // The manufacturer and model are set before the app starts, so the app runs as the phone
        // whose power-key broadcasts this test sends.
        ShadowBuild.setManufacturer("alps");
        ShadowBuild.setModel("N50");
        // bob only watches: his contact list shows carol's presence as the server reports it.
        TestClient bob = host.client("1002");
        host.signedIn("1003");
        // Two rounds of off and then on check that registering again also works after a second
        // leave.
        for (int i = 0; i < 2; i++) {
            for (int presence : new int[] {0, 1}) {
                // Presence 0 pairs with the off broadcast and presence 1 with the on broadcast, so
                // the wait below checks each key's effect.
                host.app.sendBroadcast(new Intent(presence == 0 ? "com.xwh.action.POWERKEY_OFF" : "com.xwh.action.POWERKEY_ON"));
                // off: until carol's phone has left too (a key pressed on while it is still leaving is not taken)
                assertTrue(host.waitFor(() -> ((ContactList) bob.lists.get(0)).getEntryByUid(103).presence == presence
                        && (presence == 1 || !host.activity.getService().isReady()), 15000));
            }
        }
    }

    /** Deactivate takes alice off the server and her configuration off the phone; carol then signs in on it. */
    @Test
    public void deactivatingLeavesTheServerAndLetsAnotherUserSignIn() throws Exception {
        // bob's client watches alice leave the server and carol join it.
        TestClient bob = host.client("1002");
        host.signedIn("1001");
        host.chooseMenu(string(R.string.deactivate_menu));
        AppHost.pressDialogButton(string(android.R.string.ok));
        // bob sees alice's presence drop to 0 once her phone has left the server.
        assertTrue(host.waitFor(() -> ((ContactList) bob.lists.get(0)).getEntryByUid(101).presence == 0, 10000));
        waitForProvisioning();
        // The configuration file is gone from the app's files directory, so the next sign-in
        // starts from nothing.
        assertFalse(new java.io.File(host.app.getFilesDir(), "config.json").exists());
        // carol signs in on the same phone, and bob's list shows her at presence 1.
        host.signIn("1003");
        assertTrue(host.waitFor(() -> ((ContactList) bob.lists.get(0)).getEntryByUid(103).presence == 1
                && AppHost.visibleTexts(host.activity).containsAll(Arrays.asList("alice", "bob")), 20000));    // carol's contacts
    }

    @Test
    public void theActivationLinkSignsIn() throws Exception {
        // The link's last path segment is the activation code, here bob's 1002, so no code is
        // typed; alice and carol are his contacts.
        host.start(new Intent(Intent.ACTION_VIEW, Uri.parse("eptt://activate/1002")));
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(host.activity).containsAll(
                java.util.Arrays.asList("alice", "carol")), 20000));
    }

    /** erin's configuration asks for OAuth: the app's sign-in page, whose redirect carries a code that signs her in. */
    @Test
    public void anOauthUserSignsInThroughTheSignInPage() throws Exception {
        host.launch();
        waitForProvisioning();
        // 1005 is erin's code, the user whose configuration asks for the sign-in page.
        host.signIn("1005");
        ViewGroup content = host.activity.findViewById(android.R.id.content);
        // The sign-in page replaces the screen's content, so the first child of the content view
        // becomes the WebView.
        assertTrue(host.waitFor(() -> content.getChildAt(0) instanceof WebView, 20000));
        WebView page = (WebView) content.getChildAt(0);
        // The web view loads nothing here: the user's form goes to the page as the browser sends it.
        HttpURLConnection form = (HttpURLConnection) new URL(shadowOf(page).getLastLoadedUrl()).openConnection();
        // Redirects are not followed, so the Location header, which carries the code, can be read
        // and handed to the page's client.
        form.setInstanceFollowRedirects(false);
        form.setDoOutput(true);
        // Writing a body makes this a POST of the form, as the browser would send it.
        form.getOutputStream().write("username=erin&password=erin-pw".getBytes(StandardCharsets.UTF_8));
        // True means the app's own WebViewClient takes the redirect instead of letting the page
        // load it.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, form.getHeaderField("Location")));
        // The configuration's username becomes erin only once the code from the redirect has been
        // used to sign in.
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(host.activity).contains("#Contacts")
                && "erin".equals(host.activity.getConfiguration().username), 20000));
    }

    @Test
    public void pttWithAGroupSelectedStartsTheCallAndShowsTheFloor() throws Exception {
        host.launch();
        waitForProvisioning();
        host.signIn("1001");
        assertTrue(host.waitForText("bob", 20000));
        ((TabHost) host.activity.findViewById(android.R.id.tabhost)).setCurrentTab(MainTab.groupsTab.getOrdinal());
        assertTrue(host.waitForText("Dispatch", 5000));
        // Clicking row 0 selects the first group listed, which the call then goes to.
        ListView list = host.activity.findViewById(R.id.listView);
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Both events share this down time, so they form one gesture; the up event takes its own
        // later event time.
        long now = SystemClock.uptimeMillis();
        host.activity.findViewById(R.id.pttSoftKey).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // The transmitting text shows that the server gave alice the floor.
        assertTrue(host.waitForText(string(R.string.transmitting), 10000));
        // The matching up event releases the key and ends the talk burst.
        host.activity.findViewById(R.id.pttSoftKey).dispatchTouchEvent(
                MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The group's call ends on both sides once its floor has been free for the server's hang time; the next press goes to the group then selected. */
    @Test
    public void aGroupCallEndsAfterTheHangTimeAndTheNextPressGoesToTheGroupThenSelected() throws Exception {
        // callHangTime goes from 10000 to 1500, so the call ends 1.5 s after the floor is free,
        // well within the 10 s wait.
        try (AppHost bob = new AppHost("\"callHangTime\": 10000", "\"callHangTime\": 1500")) {
            bob.signedIn("1002");
            ListView list = bob.activity.findViewById(R.id.listView);
            // Team A and then Dispatch: the second round checks that the next press goes to the
            // newly selected group, not to the one before.
            for (String group : new String[] {"Team A", "Dispatch"}) {
                bob.showTab(MainTab.groupsTab);
                assertTrue(bob.waitForText("Team A", 5000));
                // The row order is not assumed. For example, if row 0 shows Team A, the first
                // round clicks row 0 and the second round clicks row 1 for Dispatch.
                int row = AppHost.visibleTexts(list.getChildAt(0)).contains(group) ? 0 : 1;
                list.performItemClick(list.getChildAt(row), row, row);
                AppHost.touch(bob.activity.findViewById(R.id.pttSoftKey), MotionEvent.ACTION_DOWN);
                // 201 and 202 are the two groups' ids in the server's data, which the server is
                // asked about by id.
                int gid = group.equals("Dispatch") ? 201 : 202;
                // The server must have bob in the call and the screen must show transmitting;
                // either one alone would pass on a half-started call.
                assertTrue(group, bob.waitFor(() -> bob.server.inCall(gid, 102) && AppHost.visibleTexts(bob.activity).contains(string(R.string.transmitting)), 10000));
                AppHost.touch(bob.activity.findViewById(R.id.pttSoftKey), MotionEvent.ACTION_UP);
                // ended on the screen too: it is back on the contacts
                assertTrue(group, bob.waitFor(() -> !bob.server.inCall(gid, 102) && !bob.activity.hasActiveCall()
                        && bob.activity.getUiState() == MainTab.contactsTab, 10000));
            }
        }
    }

    @Test
    public void theListsShowPresenceAndAreFilteredDetailedGroupPresenceAndChosenByTheChannelKnob() throws Exception {
        ShadowBuild.setManufacturer("alps");    // a phone with a channel knob
        ShadowBuild.setModel("N50");
        // bob is online, so his row shows presence 1 while carol and dave show 0.
        host.client("1002");
        host.signedIn("1001");
        ListView list = host.activity.findViewById(R.id.listView);
        // The whole row texts are matched in order: each row has an item label, a presence, a name
        // label and the name.
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(list).equals(Arrays.asList("#List item", "#PRESENCE_1", "#Name", "bob",
                "#List item", "#PRESENCE_0", "#Name", "carol", "#List item", "#PRESENCE_0", "#Name", "dave")), 10000));

        // The search view is the action view of the toolbar's search item.
        SearchView search = (SearchView) ((Toolbar) host.activity.findViewById(R.id.toolbar_actionbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        // The query is set without submitting, so the list filters as it would while typing.
        search.setQuery("car", false);
        assertTrue(host.waitFor(() -> !AppHost.visibleTexts(list).contains("bob") && AppHost.visibleTexts(list).contains("carol"), 5000));
        // Emptying the query brings back every row.
        search.setQuery("", false);
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(list).contains("bob"), 5000));

        host.chooseContextMenu("carol", "Contact info");
        // The contact info dialog shows the full name from the server's data, not the short name
        // the list shows.
        assertTrue(host.waitFor(() -> AppHost.dialogs().toString().contains("Name: Carol Cole"), 5000));

        host.chooseContextMenu("bob", "Set as default callee");
        // bob, id 102, becomes the default callee.
        assertTrue(host.waitFor(() -> host.activity.getDefaultCallee() != null && host.activity.getDefaultCallee().id == 102, 5000));

        host.showTab(MainTab.groupsTab);
        assertTrue(host.waitForText("Dispatch", 5000));
        // View group starts GroupPresenceActivity, which the host records among the activities
        // started.
        host.chooseContextMenu("Dispatch", string(R.string.view_group));
        assertTrue(host.waitFor(() -> host.startedActivities().contains(GroupPresenceActivity.class.getName()), 10000));

        // A channel key broadcast with keycode 1 gives the toast for channel 2, Team A, so the
        // knob's first step picks the second channel.
        host.app.sendBroadcast(new Intent("android.intent.action.channelKey").putExtra("keycode", 1));
        assertTrue(host.waitFor(() -> ("Channel 2: Team A").equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        // Choosing a channel by the knob also moves the screen to the groups tab.
        assertEquals(MainTab.groupsTab, host.activity.getUiState());
    }

    /** J4: a group row shows the group available while another member is online: carol, in Dispatch only, then bob, in both. */
    @Test
    public void aGroupRowShowsTheGroupAvailableWhileAnotherMemberIsOnline() throws Exception {
        // Only carol is online, and she is a member of Dispatch only.
        host.client("1003");
        host.signedIn("1001");
        host.showTab(MainTab.groupsTab);
        ListView list = host.activity.findViewById(R.id.listView);
        // The list's texts are matched as one string because a group row spans several texts;
        // Dispatch shows available and Team A unavailable.
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(list).toString().contains("#Group available, #Name, Dispatch, "
                + "#Type, Enterprise group, #List item, #Group unavailable, #Name, Team A"), 10000));
        // bob comes online, and as a member of both groups he makes Team A available too.
        host.client("1002");
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(list).toString().contains("#Group available, #Name, Team A"), 10000));
    }

    @Test
    public void privateAndAlertCallsReachTheContact() throws Exception {
        TestClient bob = host.client("1002");
        host.signedIn("1001");
        host.chooseContextMenu("bob", "Send alert");
        // await returns the arguments of bob's next onCallCreated callback; index 1 is the call.
        Call alert = (Call) host.await(bob, "onCallCreated")[1];
        // The alert has call type 1, and the private call further on has type 0.
        assertEquals(1, alert.getCallType());
        hangUp(alert);

        ListView list = host.activity.findViewById(R.id.listView);
        assertTrue(host.waitForText("carol", 5000));    // the contacts again
        // Row 0 is taken as bob's row, the first contact in the list.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.touch(host.activity.findViewById(R.id.pttSoftKey), MotionEvent.ACTION_DOWN);
        // A press on the PTT key with bob selected reaches him as a private call.
        assertEquals(0, ((Call) host.await(bob, "onCallCreated")[1]).getCallType());
        assertTrue(host.waitForText(string(R.string.transmitting), 10000));
        AppHost.touch(host.activity.findViewById(R.id.pttSoftKey), MotionEvent.ACTION_UP);
    }

    @Test
    public void anIncomingCallIsShownAnsweredOrRejectedAndEnded() throws Exception {
        TestClient bob = host.client("1002");
        host.signedIn("1001");
        // alice's entry is taken from bob's contact list so that his call manager can place a call
        // to her.
        ContactList.Entry alice = ((ContactList) bob.lists.get(0)).getEntryByUid(101);
        // bob calls alice, and the call that is created is read back from his recorder.
        bob.session.getCallManager().addListEntry(1, alice);
        Call answered = (Call) host.await(bob, "onCallCreated")[1];
        // The incoming call's dialog is shown with its answer button.
        assertTrue(host.waitForDialog(string(R.string.answer), 10000));
        assertTrue(AppHost.dialogs().toString().contains(string(R.string.call_from) + " bob"));
        AppHost.pressDialogButton(string(R.string.answer));
        // Once answered, alice's first call reaches state 3.
        assertTrue(host.waitFor(() -> host.activity.getFirstCall() != null && host.activity.getFirstCall().getState() == 3, 10000));
        hangUp(answered);

        // A second call from bob, this time to be rejected.
        bob.session.getCallManager().addListEntry(1, alice);
        Call rejected = (Call) host.await(bob, "onCallCreated")[1];
        assertTrue(host.waitForDialog(string(R.string.ignore), 10000));
        AppHost.pressDialogButton(string(R.string.ignore));
        // Rejecting it brings bob's call back to duration 0, and alice has no active call.
        assertTrue(host.waitFor(() -> rejected.getDuration() == 0 && !host.activity.hasActiveCall(), 10000));

        // Selecting group 202 on bob's side starts a group call that reaches alice.
        bob.session.getCallManager().setGroupSelected(((GroupList) bob.lists.get(1)).getEntryByGid(202), false);
        Call group = (Call) host.await(bob, "onCallCreated")[1];
        // Unholding bob's call lets him talk, and alice's screen then names him as the talker.
        group.unhold();
        assertTrue(host.waitForText("bob talking", 10000));
        hangUp(group);
    }

    @Test
    public void theEmergencyButtonHeldStartsTheEmergencyAndItsCancelHeldEndsIt() throws Exception {
        TestClient bob = host.client("1002");
        host.signedIn("1001");
        // The button must be held for 3.5 s; a short tap does not start the emergency.
        host.hold(host.activity.findViewById(R.id.emergencyButton), 3500);
        assertTrue(host.waitForDialog(string(R.string.emergency_call_active_message), 5000));
        Call emergency = (Call) host.await(bob, "onCallCreated")[1];
        assertTrue(emergency.isConnected());    // the emergency flag

        // The dialog is kept so that its showing state can still be checked after the cancel.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The cancel button is the dialog's neutral one, and it too must be held for 3.5 s.
        host.hold(((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEUTRAL), 3500);
        host.await(bob, "onDisconnected");    // the emergency cancelled
        assertTrue(host.waitFor(() -> !dialog.isShowing(), 5000));
    }

    @Test
    public void recentsKeepTheCallToCallBackAndDelete() throws Exception {
        TestClient bob = host.client("1002");
        host.signedIn("1001");
        host.chooseContextMenu("bob", "Send alert");
        // An alert call that is hung up gives the recents tab its first entry.
        hangUp((Call) host.await(bob, "onCallCreated")[1]);
        assertTrue(host.waitForText("carol", 10000));    // the contacts again

        host.showTab(MainTab.recentsTab);
        ListView list = host.activity.findViewById(R.id.listView);
        assertTrue(host.waitFor(() -> AppHost.visibleTexts(list).contains("bob"), 5000));
        // Row 0 of the recents is bob's call, and a PTT press on it calls him back.
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.touch(host.activity.findViewById(R.id.pttSoftKey), MotionEvent.ACTION_DOWN);
        Call back = (Call) host.await(bob, "onCallCreated")[1];
        assertTrue(host.waitForText(string(R.string.transmitting), 10000));    // a talk burst: the call has a recording
        AppHost.touch(host.activity.findViewById(R.id.pttSoftKey), MotionEvent.ACTION_UP);
        hangUp(back);
        assertTrue(host.waitForText("carol", 10000));

        host.showTab(MainTab.recentsTab);
        ListView recents = host.activity.findViewById(R.id.listView);
        // Two entries: the alert and the call back.
        assertTrue(host.waitFor(() -> recents.getAdapter().getCount() == 2, 5000));
        host.chooseContextMenu("bob", string(R.string.delete_call));
        // a call with recorded talk bursts asks first, as its recording goes too (which of the two has any
        // depends on whether a burst's file was written before the call ended)
        if (AppHost.dialogs().stream().anyMatch(texts -> texts.contains(string(R.string.delete_call_recording)))) {
            AppHost.pressDialogButton(host.app.getString(android.R.string.yes));
        }
        // Whether or not a question was asked first, one entry must be left after the delete.
        assertTrue(host.waitFor(() -> recents.getAdapter().getCount() == 1, 5000));
    }

    @Test
    public void doNotDisturbFromTheMenuReachesTheServerAndShows() throws Exception {
        TestClient bob = host.client("1002");
        host.signedIn("1001");
        host.chooseMenu(string(R.string.enable_dnd));
        // Presence 3 on bob's list is alice with do not disturb on.
        assertTrue(host.waitFor(() -> ((ContactList) bob.lists.get(0)).getEntryByUid(101).presence == 3, 10000));
        // A 200 ms pause between the two menu choices.
        host.waitFor(() -> false, 200);
        host.chooseMenu(string(R.string.disable_dnd));
        // Turning it off brings her presence back to 1.
        assertTrue(host.waitFor(() -> ((ContactList) bob.lists.get(0)).getEntryByUid(101).presence == 1, 10000));
    }

    /** Duty mode where the configuration enforces it (feature key 10): on and off duty from the menu. */
    @Test
    public void goingOnAndOffDutyFromTheMenuReachesTheServerAndShows() throws Exception {
        // featureKeys is added after the contacts setting, so the replacement keeps that setting
        // as it was.
        try (AppHost duty = new AppHost("\"contacts\": [102, 103, 104]", "\"contacts\": [102, 103, 104], \"featureKeys\": [10]")) {
            duty.signedIn("1001");
            duty.chooseMenu(string(R.string.go_on_duty));
            // The server's service state 1 for alice is 1 on duty and 0 off duty.
            assertTrue(duty.waitFor(() -> duty.server.serviceState(101, 1) == 1, 10000));
            duty.chooseMenu(string(R.string.go_off_duty));
            assertTrue(duty.waitFor(() -> duty.server.serviceState(101, 1) == 0, 10000));
        }
    }

    /** Location turned off and on from the menu where the configuration allows it (feature key 9). */
    @Test
    public void locationOffAndOnFromTheMenuReachesTheServerAndShows() throws Exception {
        // The same setting text is used as in the duty test, this time adding feature key 9.
        try (AppHost location = new AppHost("\"contacts\": [102, 103, 104]", "\"contacts\": [102, 103, 104], \"featureKeys\": [9]")) {
            location.signedIn("1001");
            location.chooseMenu(string(R.string.disable_location));
            // The server's service state 0 for alice is 0 with location off and 1 with it on.
            assertTrue(location.waitFor(() -> location.server.serviceState(101, 0) == 0, 10000));
            location.chooseMenu(string(R.string.enable_location));
            assertTrue(location.waitFor(() -> location.server.serviceState(101, 0) == 1, 10000));
        }
    }

    /** Bob opens carol's two messages from the messages tab (its context menu, a tap): each shows, carol sees it read; a reply reaches her. */
    @Test
    public void messagesOpenFromTheTabAreReadAndAnswered() throws Exception {
        TestClient carol = host.client("1003");
        // carol's message service both sends the two messages and reports their statuses.
        MessageService outbox = carol.session.getMessageService();
        // A recording listener lets host.await wait for carol's status and message callbacks.
        outbox.setMessageListener(carol.recorder(MessageService.MessageListener.class));
        host.signedIn("1002");
        for (String text : new String[] {"first", "second"}) {
            Message message = new Message();
            message.type = 1;
            message.message = text;
            // bob, id 102, is the only receiver.
            message.receiverContacts = new MessageReceiver[] {new MessageReceiver(102, "bob")};
            outbox.sendMessage(message);
        }
        host.showTab(MainTab.messagesTab);
        ListView list = host.activity.findViewById(R.id.listView);
        // The adapter may not exist yet when the tab opens, so it is checked for null before its
        // count.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2, 10000));
        host.chooseContextMenu("first", string(R.string.view_message));
        // The row is looked up by text because the two messages may share a time.
        assertOpened(carol, (MessageMetaData) list.getItemAtPosition(position(list, "first")));
        ViewMessageActivity first = host.opened(ViewMessageActivity.class);
        assertEquals(Arrays.asList("carol", "first"), shown(first));
        // Finishing the first view means the next opened view is the second message.
        first.finish();

        // The position is found again by text, not assumed from the first lookup.
        int row = position(list, "second");
        list.performItemClick(list.getChildAt(row), row, row);
        assertOpened(carol, (MessageMetaData) list.getItemAtPosition(row));
        ViewMessageActivity second = host.opened(ViewMessageActivity.class);
        assertEquals(Arrays.asList("carol", "second"), shown(second));
        second.findViewById(R.id.vmessage_reply_btn).performClick();
        SendMessageActivity reply = host.opened(SendMessageActivity.class);
        ((EditText) reply.findViewById(R.id.MessageContent)).setText("got both");
        reply.findViewById(R.id.SendMessage).performClick();
        // The reply's sending is confirmed by carol's onPageLoaded callback.
        host.await(carol, "onPageLoaded");
        // carol's message service is scheduled with 0 and null, after which her updated message
        // list is awaited.
        outbox.scheduleMessage(0, null);
        // Index 4 of the callback's arguments is the list of messages; the reply is expected
        // third, after the two that carol sent.
        MessageMetaData[] listed = (MessageMetaData[]) host.await(carol, "onMessagesUpdated")[4];
        assertEquals("bob", listed[2].from);
        assertTrue(listed[2].summary.contains("got both"));
    }

    /** The row of the message with that text: the list's order follows the messages' times, which may share a second. */
    private static int position(ListView list, String text) {
        // The loop has no upper bound; callers only pass a text that the list shows.
        for (int i = 0; ; i++) {
            if (((MessageMetaData) list.getItemAtPosition(i)).summary.contains(text)) {
                return i;
            }
        }
    }

    /** The sender hears that the message was opened (in a later list of statuses, or it waits in vain). */
    private void assertOpened(TestClient sender, MessageMetaData message) throws Exception {
        // Each await gives the next onStatusUpdates callback's arguments. The loop ends at the
        // first list holding this message's mid with opened at 1.
        while (!Arrays.stream((MessageStatusMetaData[]) host.await(sender, "onStatusUpdates")[1])
                .anyMatch(status -> status.mid == message.mid && status.opened == 1)) {
            // an earlier status list
        }
    }

    private static java.util.List<String> shown(ViewMessageActivity view) {
        // The sender is first and the message text second, to compare with a two-element list.
        return Arrays.asList(((TextView) view.findViewById(R.id.vmessage_sender)).getText().toString(),
                ((TextView) view.findViewById(R.id.vmessage_message)).getText().toString());
    }

    /** The status notification's title (the service's foreground notification). */
    private static String status(AppHost app) {
        // Notification 1 is read through the manager's shadow, and its title through the
        // notification's own shadow.
        return shadowOf(shadowOf(app.app.getSystemService(NotificationManager.class)).getNotification(1)).getContentTitle().toString();
    }

    /**
     * J3: the registration is renewed before the data file's lifetime (3 minutes) runs out, online;
     * with the server's signaling stopped the screen and the notification show offline, and once it is
     * back Try again registers.
     */
    @Test
    public void theRegistrationIsRenewedAndAfterTheServerWasAwayTryAgainRegisters() throws Exception {
        // registrationLifetime goes from 5 to 3, so the renewal comes within the 70 s wait.
        try (AppHost app = new AppHost("\"registrationLifetime\": 5", "\"registrationLifetime\": 3")) {
            app.signedIn("1001");
            // The time of the first registration, so that a renewal shows as a later time.
            long first = app.server.registeredAt(101);
            String online = "alice - " + string(R.string.normal);
            assertTrue(app.waitFor(() -> app.server.registeredAt(101) > first, 70000));
            assertEquals(online, status(app));
            // With the server's signaling stopped, the renewal fails and the app shows it is
            // offline.
            app.server.stopSignaling();
            assertTrue(app.waitForText(string(R.string.networkOffline), 70000));
            assertEquals("alice - " + string(R.string.offline), status(app));
            // The last registration time before the loss, to compare with the one after Try again.
            long lost = app.server.registeredAt(101);
            app.server.startSignaling();
            app.activity.findViewById(R.id.tryAgainButton).performClick();
            // The registration must be newer, the status back online and the Try again button
            // hidden.
            assertTrue(app.waitFor(() -> app.server.registeredAt(101) > lost && status(app).equals(online)
                    && !app.activity.findViewById(R.id.tryAgainButton).isShown(), 20000));
        }
    }

    /** J3: with server B in the configuration and server A's signaling stopped, do not disturb reaches the server through B. */
    @Test
    public void withServerAStoppedTheAppGoesOnThroughServerB() throws Exception {
        // serverB goes from null to a second loopback address, giving the app a second server.
        try (AppHost app = new AppHost("\"serverB\": null", "\"serverB\": \"127.0.0.2\"")) {
            app.signedIn("1001");
            app.server.stopSignaling();
            app.chooseMenu(string(R.string.enable_dnd));
            // Service state 2 for alice at 1 shows that do not disturb reached the server although
            // server A's signaling had stopped.
            assertTrue(app.waitFor(() -> app.server.serviceState(101, 2) == 1, 20000));
            // The app never shows offline, since server B carried the request.
            assertFalse(AppHost.visibleTexts(app.activity).contains(string(R.string.networkOffline)));
        }
    }

    /** J18: a newer software version than the app's, offered at registration (the data file's pendingSoftwareVersion), is notified. */
    @Test
    public void aPendingSoftwareVersionGivesTheUpdateNotification() throws Exception {
        // pendingSoftwareVersion goes from 0 to 1351, a version the data file now offers at
        // registration.
        try (AppHost app = new AppHost("\"pendingSoftwareVersion\": 0", "\"pendingSoftwareVersion\": 1351")) {
            app.signedIn("1001");
            NotificationManager notifications = app.app.getSystemService(NotificationManager.class);
            // Notification 3 is the update notice, posted some time after sign-in, so the test
            // waits for it.
            assertTrue(app.waitFor(() -> shadowOf(notifications).getNotification(3) != null, 10000));
            assertEquals(string(R.string.sofwate_update_notify), shadowOf(shadowOf(notifications).getNotification(3)).getContentText());
        }
    }
}
