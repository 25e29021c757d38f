package com.milalia.eptt.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ContextMenu;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.milalia.eptt.android.R;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.service.ServiceHost;
import com.milalia.eptt.android.ui.AboutActivity;
import com.milalia.eptt.android.ui.AppHost;
import com.milalia.eptt.android.ui.CreateGroupDialog;
import com.milalia.eptt.android.ui.EmailSupportActivity;
import com.milalia.eptt.android.ui.GroupPresenceActivity;
import com.milalia.eptt.android.ui.LegalNoticesActivity;
import com.milalia.eptt.android.ui.MainActivity;
import com.milalia.eptt.android.ui.MainTab;
import com.milalia.eptt.android.ui.SearchResultActivity;
import com.milalia.eptt.android.ui.SendMessageActivity;
import com.milalia.eptt.android.ui.UserSearchActivity;
import com.milalia.eptt.android.ui.ViewMessageActivity;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowResolveInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The screens outside the main screen, each opened as the signed-in main screen opens it (alice on
 * the stand-in server), doing its job against the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensAgainstServerTest {
    private AppHost host;
    /**
     * Several tests replace this with host.reopen(); position(), showTab() and the menu calls read
     * this field, so they act on whichever activity is current.
     */
    private MainActivity main;
    /**
     * Obtained by reflection rather than by binding, so it is the same binder instance the
     * activity uses.
     */
    private CoreServiceBinder service;
    /**
     * Stays null unless a test calls registered(); stop closes it only when set.
     */
    private Device bob;

    /**
     * Sign-in follows the app's own order: the activation screen must be showing before signIn is
     * called, and the contact list showing bob proves the sign-in finished.
     */
    @Before
    public void signIn() throws Exception {
        host = new AppHost();
        main = host.launch();
        await(() -> AppHost.visibleTexts(main).contains(main.getString(R.string.activate)));
        host.signIn("1001");
        await(() -> AppHost.visibleTexts(main).contains("bob"));
        // The binder is read from the activity's private field named "service", so renaming that
        // field breaks every test here.
        service = ReflectionHelpers.getField(main, "service");
        // Tests call the list dispatcher and the message store directly, so both must exist before
        // any test body runs.
        await(() -> service.getListRequestDispatcher() != null && service.getMessageStore() != null);
        // getNextStartedActivity removes each intent it returns, so this loop empties the queue of
        // screens the launch and sign-in started.
        while (shadowOf(host.app).getNextStartedActivity() != null) {
            // only what the tests start is looked at
        }
    }

    @After
    public void stop() throws Exception {
        // Only the tests that register bob set this field; his connection is closed before the
        // host that runs the server.
        if (bob != null) {
            bob.close();
        }
        host.close();
    }

    @Test
    public void aMessageComposedToAGroupArrivesAtAnotherUser() throws Exception {
        bob = registered("bob");
        SendMessageActivity compose = composeToDispatch();
        ((EditText) compose.findViewById(R.id.MessageContent)).setText("hello dispatch");
        compose.findViewById(R.id.SendMessage).performClick();
        // A one-element array lets the polling lambda hand back the message it found, since a
        // lambda cannot assign a local variable.
        JsonObject[] message = new JsonObject[1];
        await(() -> {
            // Polls the server as bob on every try, so the wait also covers the server's delivery
            // of the message.
            JsonArray list = webservice(bob, "{\"request\":\"getMessageList\"}").getAsJsonArray("messages");
            message[0] = list.size() > 0 ? list.get(0).getAsJsonObject() : null;
            return message[0] != null;
        });
        assertEquals("alice", message[0].get("from").getAsString());
        // 201 is the group id that Dispatch has on the server; the message is addressed to the
        // group, not to bob.
        assertEquals(201, message[0].get("toGid").getAsInt());
        assertTrue(message[0].get("summary").getAsString().contains("hello dispatch"));
    }

    @Test
    public void aReceivedMessageOpensInTheViewScreenWithItsStatusAndIsDeletedFromIt() throws Exception {
        bob = registered("bob");
        // The message is sent from bob's device, so it reaches alice only through the server and
        // her service.
        int mid = textToAlice("hello alice");
        await(() -> service.getMessageStore().getMessage(mid) != null);
        main.showMessage(service.getMessageStore().getMessage(mid));
        ViewMessageActivity view = open(ViewMessageActivity.class);
        assertEquals("bob", ((TextView) view.findViewById(R.id.vmessage_sender)).getText().toString());
        assertEquals("hello alice", ((TextView) view.findViewById(R.id.vmessage_message)).getText().toString());
        // The server records that alice opened the message only after the view screen reports it,
        // so this poll proves the view screen sends that report.
        await(() -> webservice(bob, "{\"request\":\"getStatusList\"}").getAsJsonArray("statuses")
                .get(0).getAsJsonObject().get("opened").getAsInt() == 1);
        // Delete both finishes the screen and removes the message's metadata from the local store.
        view.findViewById(R.id.vmessage_delete_btn).performClick();
        assertTrue(view.isFinishing());
        assertNull(service.getMessageStore().getMetaData(mid));
    }

    @Test
    public void aPictureTakenForAContactReachesBobAndShowsInTheViewScreen() throws Exception {
        bob = registered("bob");
        // Mounted external storage and a resolvable capture activity are both set up so that the
        // compose screen has somewhere to store a picture and a camera to ask for one.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE),
                ShadowResolveInfo.newResolveInfo("Camera", "org.example.camera", "org.example.camera.Capture"));
        // Context item 11 is "send message"; position("bob") supplies the row whose contact
        // becomes the recipient.
        main.onContextItemSelected(contextItem(11, position("bob")));
        SendMessageActivity compose = open(SendMessageActivity.class);
        compose.findViewById(R.id.TakePicture).performClick();
        // Taking the intent off the queue here means open() later does not see the camera request.
        Intent capture = shadowOf(compose).getNextStartedActivityForResult().intent;
        // the camera writes its picture where the intent says, through the app's file provider
        try (OutputStream out = compose.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A 40 by 30 picture; its width is checked again at the end of the test after the
            // round trip through the server.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivering RESULT_OK with the same intent makes the compose screen load the file it
        // asked the camera to write, which shows the image view.
        shadowOf(compose).receiveResult(capture, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, compose.findViewById(R.id.MessageImage).getVisibility());
        compose.findViewById(R.id.SendMessage).performClick();
        JsonArray[] content = new JsonArray[1];
        await(() -> {
            JsonArray list = webservice(bob, "{\"request\":\"getMessageList\"}").getAsJsonArray("messages");
            // Two requests per try: the message list gives the newest mid, and getMessage with
            // that mid gives the parts, of which the first must be the JPEG.
            content[0] = list.size() == 0 ? null : webservice(bob, "{\"request\":\"getMessage\",\"mid\":"
                    + list.get(0).getAsJsonObject().get("mid") + "}").getAsJsonArray("content");
            return content[0] != null;
        });
        assertEquals("image/jpeg", content[0].get(0).getAsJsonObject().get("type").getAsString());

        // the picture bob received, sent back to alice, opens in her view screen
        int mid = webservice(bob, "{\"request\":\"sendMessage\",\"templateId\":0,\"toGroup\":0,\"toContacts\":[101],"
                + "\"content\":" + content[0] + "}").get("mid").getAsInt();
        await(() -> service.getMessageStore().getMessage(mid) != null);
        main.showMessage(service.getMessageStore().getMessage(mid));
        ImageView image = open(ViewMessageActivity.class).findViewById(R.id.vmessage_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        // A width of 40 shows the drawable was decoded from the picture written above, not from a
        // placeholder.
        assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void aTemplateOfTheGroupIsFilledInAndArrivesAtAnotherUser() throws Exception {
        bob = registered("bob");
        SendMessageActivity compose = composeToDispatch();
        Spinner templates = compose.findViewById(R.id.messageTemplates);
        // Item 0 is not a template here; item 1 is the first template the server lists for
        // Dispatch.
        assertEquals("Arrival", templates.getAdapter().getItem(1).toString());
        templates.setSelection(1);
        EditText body = compose.findViewById(R.id.MessageContent);
        // The template's text is filled into the body asynchronously, so the test waits for it
        // before editing.
        await(() -> body.getText().toString().equals("Arriving in __________ minutes"));
        // Replaces whatever the selection covers with "5"; the summary check below passes only if
        // the selection covered the blank line of underscores.
        body.getText().replace(body.getSelectionStart(), body.getSelectionEnd(), "5");
        compose.findViewById(R.id.SendMessage).performClick();
        String[] summary = new String[1];
        await(() -> {
            JsonArray list = webservice(bob, "{\"request\":\"getMessageList\"}").getAsJsonArray("messages");
            summary[0] = list.size() > 0 ? list.get(0).getAsJsonObject().get("summary").getAsString() : null;
            return summary[0] != null;
        });
        assertTrue(summary[0], summary[0].contains("Arriving in 5 minutes"));
    }

    @Test
    public void userSearchFindsAUserAndAGroupIsCreated() throws Exception {
        // Options item 12 opens the user search screen.
        main.onOptionsItemSelected(new RoboMenuItem(12));
        UserSearchActivity search = open(UserSearchActivity.class);
        ((EditText) search.findViewById(R.id.SearchInput)).setText("car");
        search.findViewById(R.id.SubmitQuery).performClick();
        await(() -> shadowOf(search).peekNextStartedActivity() != null);
        // The search screen starts the result screen itself, so that intent is taken from the
        // search activity's queue rather than through open().
        ListView found = Robolectric.buildActivity(SearchResultActivity.class, shadowOf(search).getNextStartedActivity())
                .setup().get().findViewById(R.id.searchResultList);
        await(() -> found.getAdapter() != null);
        assertEquals(1, found.getAdapter().getCount());
        // The name is the first child of the row's view; "car" matches only carol among alice's
        // directory.
        assertEquals("carol", ((TextView) ((ViewGroup) found.getAdapter().getView(0, null, found)).getChildAt(0)).getText().toString());

        // a name with letters outside ASCII, too: the request's body is padded for encryption by its bytes
        for (String name : new String[] {"Night shift", "Équipe de nuit"}) {
            // Context item 10 opens the create-group dialog over the main screen.
            main.onContextItemSelected(contextItem(10, position("bob")));
            CreateGroupDialog dialog = (CreateGroupDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.CreateName)).setText(name);
            ((RadioButton) dialog.findViewById(R.id.CreatePersonal)).setChecked(true);
            dialog.findViewById(R.id.CreateSubmit).performClick();
            await(() -> {
                // List 1 holds alice's groups; its entries are cast to GroupList.Entry to read
                // their names.
                for (List.Entry e : service.getList(1).entries) {
                    if (name.equals(((GroupList.Entry) e).getName())) {
                        return true;
                    }
                }
                return false;
            });
        }
    }

    @Test
    public void theSupportScreenUploadsItsDiagnostics() throws Exception {
        main.openEmailSupport();
        EmailSupportActivity support = open(EmailSupportActivity.class);
        ((EditText) support.findViewById(R.id.EmailAddress)).setText("alice@example.com");
        ((EditText) support.findViewById(R.id.MessageContent)).setText("no audio in calls");
        support.findViewById(R.id.SendMessage).performClick();
        // The support screen uploads a zip to the server; the server keeps each upload's raw
        // bytes.
        await(() -> !host.server.debugUploads().isEmpty());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(host.server.debugUploads().get(0)));
        ZipEntry first = zip.getNextEntry();
        // The first entry must be the message text; the last assertion only requires at least one
        // more entry after it.
        assertEquals("mesg.txt", first.getName());
        String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(text.contains("Email: alice@example.com") && text.contains("no audio in calls"));
        assertTrue(zip.getNextEntry() != null);
    }

    @Test
    public void theAboutScreenShowsTheVersionAndLeadsToTheLegalNotices() throws Exception {
        // Options item 1 opens the about screen.
        main.onOptionsItemSelected(new RoboMenuItem(1));
        AboutActivity about = open(AboutActivity.class);
        assertEquals("Version 2.7.1.1350", ((TextView) about.findViewById(R.id.Splash_Version_Number)).getText().toString());
        about.findViewById(R.id.titleText3).performClick();
        Intent legal = shadowOf(about).getNextStartedActivity();
        assertEquals(LegalNoticesActivity.class.getName(), legal.getComponent().getClassName());
        // Building the legal notices screen through setup checks that it starts from the intent
        // the about screen made.
        Robolectric.buildActivity(LegalNoticesActivity.class, legal).setup();
    }

    @Test
    public void anEmptyMessageOrOneWithoutRecipientsIsRefused() throws Exception {
        SendMessageActivity toGroup = composeToDispatch();
        toGroup.findViewById(R.id.SendMessage).performClick();
        // A message with no content is refused with a toast, and the compose screen stays open for
        // editing.
        assertEquals(main.getString(R.string.msg_no_content), ShadowToast.getTextOfLatestToast());
        assertFalse(toGroup.isFinishing());

        // A reply with no recipients opens an empty compose screen, which is then given content
        // but still has nobody to send to.
        main.sendReply(0, null);
        SendMessageActivity toNobody = open(SendMessageActivity.class);
        ((EditText) toNobody.findViewById(R.id.MessageContent)).setText("hello");
        toNobody.findViewById(R.id.SendMessage).performClick();
        assertEquals(main.getString(R.string.msg_no_recipients), ShadowToast.getTextOfLatestToast());
        assertFalse(toNobody.isFinishing());
    }

    @Test
    public void theRecipientPickerOffersOnlyContactsNotChosenYet() throws Exception {
        main.onContextItemSelected(contextItem(11, position("bob")));
        SendMessageActivity compose = open(SendMessageActivity.class);
        compose.findViewById(R.id.AddRecipient).performClick();
        await(() -> shadowOf(compose).peekNextStartedActivity() != null);
        // The picker receives alice's contacts as a serializable list under "contacts", without
        // bob because he is already a recipient.
        ArrayList<?> offered = (ArrayList<?>) shadowOf(compose).getNextStartedActivity().getSerializableExtra("contacts");
        // alice has three contacts (bob, carol, dave); with bob chosen, two remain.
        assertEquals(2, offered.size());
        for (Object r : offered) {
            assertTrue(((MessageReceiver) r).uid != 102);
        }
    }

    /** Split screen: with the compose pane cleared (no type chosen), "add recipient" offers alice's contacts. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "land")
    public void theSplitScreenPickerOffersContactsBeforeAMessageTypeIsChosen() throws Exception {
        // The value is committed before reopening so that the reopened activity, in the landscape
        // configuration of this test, reads it when it lays out its panes.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("screen.allowedScreenOrientations", 2).commit();
        main = host.reopen();
        await(() -> AppHost.visibleTexts(main).contains("bob"));
        main.onContextItemSelected(contextItem(11, position("bob")));
        // In the split layout the compose screen opens as the right pane fragment instead of a
        // separate activity.
        await(() -> main.getFragmentHelper().rightViewFragment != null && main.getFragmentHelper().rightViewFragment.isVisible());
        View pane = main.getFragmentHelper().rightViewFragment.getView();
        main.sendMessageToLastCalled();    // the call-ended dialog's "send message", with no call yet: the pane stays, cleared
        assertEquals(main.getString(R.string.send_msg_fail), ShadowToast.getTextOfLatestToast());
        pane.findViewById(R.id.AddRecipient).performClick();
        // In the split layout the picker is a list inside the pane, not a started screen, so its
        // adapter is read directly.
        ListView offered = ((ViewGroup) pane.findViewById(R.id.add_recipients_frag)).findViewById(android.R.id.list);
        java.util.List<String> names = new ArrayList<>();
        for (int i = 0; i < offered.getAdapter().getCount(); i++) {
            names.add(((MessageReceiver) offered.getAdapter().getItem(i)).username);
        }
        assertEquals(java.util.List.of("bob", "carol", "dave"), names);
    }

    @Test
    public void searchInputIsCutToWholeCharactersWithinItsUtf8Length() throws Exception {
        // With UTF-8 encoding, each é takes two bytes, so the limit on the search input counts
        // bytes, not characters.
        service.getConfiguration().encoding = "utf8";
        main.onOptionsItemSelected(new RoboMenuItem(12));
        EditText input = open(UserSearchActivity.class).findViewById(R.id.SearchInput);
        // Worked example: "a" plus 40 é is 1 + 80 = 81 bytes. The kept text, "a" plus 35 é, is 71
        // bytes, and one more é would make 73, so the input is cut at whole characters within a 71
        // or 72 byte limit.
        input.setText("a" + "\u00e9".repeat(40));
        assertEquals("a" + "\u00e9".repeat(35), input.getText().toString());
    }

    /** J10: a message that rings the new-message alert outlives the screen's reopening; "delete all", confirmed, deletes it here and on the server. */
    @Test
    public void messagesOutliveTheScreenReopenedOnTheirAlertAndGoWithDeleteAll() throws Exception {
        bob = registered("bob");
        // The setting only takes effect once updateConfigFromSettings copies it into the service's
        // configuration.
        android.preference.PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("rxNewMessageAlert", 1).commit();
        service.updateConfigFromSettings();
        int mid = textToAlice("kept");
        // The audio being active shows the new-message alert is playing when the screen is
        // reopened.
        await(() -> service.getMessageStore().getMetaData(mid) != null && service.getAudio().isActive());
        main = host.reopen();
        // The condition is always false, so this only lets two seconds pass for anything the
        // reopening would clear.
        host.waitFor(() -> false, 2000);
        assertNotNull(service.getMessageStore().getMetaData(mid));
        showTab(MainTab.messagesTab, "kept");
        // Delete all asks for confirmation; the store is emptied only after OK and the server's
        // reply.
        host.chooseMenu(main.getString(R.string.msg_delete_all));
        AppHost.pressDialogButton(main.getString(android.R.string.ok));
        await(() -> service.getMessageStore().getMetaData(mid) == null);    // on the server's answer
    }

    /** J4: each order chosen in the messages' sort dialog reorders the list, and the dialog reopens on it. */
    @Test
    public void theSortOrderChosenReordersTheMessagesAndTheDialogReopensOnIt() throws Exception {
        bob = registered("bob");
        // Two messages with different server times give the list a defined order to reverse.
        for (String text : new String[] {"first", "second"}) {
            int mid = textToAlice(text);
            await(() -> service.getMessageStore().getMetaData(mid) != null);
            host.waitFor(() -> false, 1100);    // the server's times count seconds
        }
        showTab(MainTab.messagesTab, "second");
        ListView list = main.findViewById(R.id.listView);
        String[][] orders = {{"Oldest first", "first", "second"}, {"Newest first", "second", "first"}};
        int[] buttons = {R.id.SortRadioAsc, R.id.SortRadioDesc};
        // Three openings of the dialog: the first two each choose an order and submit it; the
        // third only checks that the dialog opens on the second choice.
        for (int i = 0; i < 3; i++) {
            host.chooseMenu(main.getString(R.string.msg_order));
            Dialog dialog = ShadowDialog.getLatestDialog();
            // On opening i, the button chosen on opening i - 1 must be checked; the first opening
            // has nothing to check.
            assertTrue(i == 0 || ((RadioButton) dialog.findViewById(buttons[i - 1])).isChecked());  // reopens on the last choice
            if (i < 2) {
                ((RadioButton) dialog.findViewById(buttons[i])).setChecked(true);
                dialog.findViewById(R.id.SortBtnSubmit).performClick();
                assertEquals(orders[i][0], ShadowToast.getTextOfLatestToast());
                String[] order = orders[i];
                // The order is checked by which text appears higher in the list's visible rows.
                await(() -> AppHost.visibleTexts(list).indexOf(order[1]) < AppHost.visibleTexts(list).indexOf(order[2]));
            }
        }
    }

    /** J4: "View group" shows the members' presence that the server reports for the group. */
    @Test
    public void theGroupPresenceScreenShowsWhichMembersAreOnline() throws Exception {
        bob = registered("bob");
        showTab(MainTab.groupsTab, "Dispatch");
        host.chooseContextMenu("Dispatch", main.getString(R.string.view_group));
        String shown = AppHost.visibleTexts(open(GroupPresenceActivity.class)).toString();
        // alice and bob are registered and online, so the server reports presence 1 for them and 0
        // for carol and dave.
        for (String member : new String[] {"PRESENCE_1, #Name, alice", "PRESENCE_1, #Name, bob", "PRESENCE_0, #Name, carol", "PRESENCE_0, #Name, dave"}) {
            assertTrue(shown, shown.contains(member));
        }
    }

    /** J4: a contact and a group the server added without telling the phone show after a pull on the list. */
    @Test
    public void aPullOnTheListFetchesTheListsTheServerChanged() throws Exception {
        // The service is let settle first, so that version changes sent while it registers cannot
        // deliver the new lists before the pull does.
        ServiceHost.settle(ReflectionHelpers.getField(service, "service"));   // past the registrations that bring list versions
        bob = registered("bob");
        for (int i = 0; i < 11; i++) {    // eleven unopened messages leave the pull on: only offline states take it away
            textToAlice("m" + i);
        }
        // All eleven must be stored as pending before the screen reopens, since the pull being
        // enabled depends on them.
        await(() -> service.getMessageStore().getPendingCount() == 11);
        main = host.reopen();
        await(() -> AppHost.visibleTexts(main).contains("bob"));
        Directory dir = host.server.directory;
        // The directory is locked while it is changed, and both versions are raised so the server
        // reports the contacts and groups as changed.
        synchronized (dir) {
            // Adds user 105; the awaited name "erin" below is how that contact shows once fetched.
            dir.user(101).contacts = new int[] {102, 103, 104, 105};
            dir.user(101).contactsVersion++;
            Directory.Group group = new Directory.Group();
            group.id = 300;
            group.name = "Night watch";
            group.members = new int[] {101};
            dir.groups.add(group);
            dir.groupsVersion++;
        }
        View swipe = main.findViewById(R.id.swipeContainer);
        long now = SystemClock.uptimeMillis();
        // A downward drag at x 10 from y 10 to y 400, in four events sharing one time, is enough
        // for the swipe container to start a refresh.
        for (int[] touch : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_MOVE, 400}, {MotionEvent.ACTION_UP, 400}}) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(now, now, touch[0], 10, touch[1], 0));
        }
        // the spinner's animation runs to its end; the host draws nothing, so its end is told to the spinner as drawing would
        host.waitFor(() -> false, 500);
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
        // Only the pull can bring erin, since the server sent the phone no notice of the change.
        await(() -> AppHost.visibleTexts(main).contains("erin"));
        showTab(MainTab.groupsTab, "Night watch");
    }

    /** J5: alice's new member group is offered for "Add to group", and carol, then dave, join it on the server. */
    @Test
    public void contactsAreAddedToTheUsersOwnGroup() throws Exception {
        // Context item 10 again opens the create-group dialog; this time a member group named
        // Yard7 is created.
        main.onContextItemSelected(contextItem(10, position("bob")));
        CreateGroupDialog dialog = (CreateGroupDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.CreateName)).setText("Yard7");
        ((RadioButton) dialog.findViewById(R.id.CreateMember)).setChecked(true);
        dialog.findViewById(R.id.CreateSubmit).performClick();
        // alice starts with two groups, so three entries means the new group arrived.
        await(() -> service.getList(1).getEntryCount() == 3);
        // The third group in the server's directory is taken as Yard7, since it is appended after
        // the two the data file holds.
        Directory.Group yard = host.server.directory.groups.get(2);
        for (String name : new String[] {"carol", "dave"}) {
            // Context item 111 is "add to group" on the contact's row; it starts a result screen
            // listing the groups the contact can join.
            main.onContextItemSelected(contextItem(111, position(name)));
            ListView offered = open(SearchResultActivity.class).findViewById(R.id.searchResultList);
            await(() -> offered.getAdapter() != null);
            assertEquals(1, offered.getAdapter().getCount());   // her own group; the data file's are enterprise groups
            // Clicking the only offered row asks the server to add the contact; the server's
            // membership is then polled.
            offered.performItemClick(null, 0, 0);
            int id = host.server.directory.user(name).id;
            await(() -> Directory.isMember(yard, id));
        }
    }

    /** The groups tab's "send message" on Dispatch, as its context menu starts it. */
    private SendMessageActivity composeToDispatch() throws Exception {
        // Waiting for Dispatch on the groups tab makes sure the row exists before its position is
        // looked up.
        showTab(MainTab.groupsTab, "Dispatch");
        main.onContextItemSelected(contextItem(11, position("Dispatch")));
        return open(SendMessageActivity.class);
    }

    /**
     * Switches tabs directly on the TabHost, then waits until the given text shows, so callers
     * know the tab's list has loaded.
     */
    private void showTab(MainTab tab, String shows) throws Exception {
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(tab.getOrdinal());
        await(() -> AppHost.visibleTexts(main).contains(shows));
    }

    /** The row of the main screen's list that shows the text. */
    private int position(String text) {
        // Only rows currently laid out as children of the list are searched, so the index is a
        // child index; it fails if no row shows the text.
        ListView list = main.findViewById(R.id.listView);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i) instanceof ViewGroup && textsOf((ViewGroup) list.getChildAt(i)).contains(text)) {
                return i;
            }
        }
        throw new AssertionError("no row " + text);
    }

    /**
     * Collects every TextView's text under the row, depth first, so text in nested layouts is
     * found too.
     */
    private static java.util.List<String> textsOf(ViewGroup row) {
        java.util.List<String> texts = new ArrayList<>();
        for (int i = 0; i < row.getChildCount(); i++) {
            if (row.getChildAt(i) instanceof TextView) {
                texts.add(((TextView) row.getChildAt(i)).getText().toString());
            } else if (row.getChildAt(i) instanceof ViewGroup) {
                texts.addAll(textsOf((ViewGroup) row.getChildAt(i)));
            }
        }
        return texts;
    }

    /**
     * Stands in for a long-press: the menu info carries the row index as both position and id,
     * with no target view.
     */
    private static RoboMenuItem contextItem(int id, int position) {
        return new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
    }

    /** The screen the main screen (or the screen before) started last. */
    private <T extends Activity> T open(Class<T> screen) throws Exception {
        // The screen must already have been started; its intent is popped from the application's
        // queue, its class checked, and the activity built through setup.
        await(() -> shadowOf(host.app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host.app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        // The condition is always false, so this waits half a second for the new screen's
        // asynchronous loads.
        host.waitFor(() -> false, 500);
        return activity;
    }

    /**
     * A second device provisioned with the name and "<name>-pw"; a register result of 0 is
     * required before it is used.
     */
    private Device registered(String name) throws Exception {
        Device d = new Device(name);
        d.provision(host.server.provisioningUrl(), name + "-pw");
        assertEquals(0, d.register(d.config.get("userToken").getAsInt()));
        return d;
    }

    /** bob's text message to alice, sent from his phone: its mid. */
    private int textToAlice(String text) {
        // The message has one text/plain part; the server's reply gives the new message's mid.
        return webservice(bob, "{\"request\":\"sendMessage\",\"templateId\":0,\"toGroup\":0,\"toContacts\":[101],"
                + "\"content\":[{\"index\":0,\"type\":\"text/plain\",\"data\":\"" + text + "\"}]}").get("mid").getAsInt();
    }

    /**
     * Returns the reply's "success" object and turns an IOException into an AssertionError, so it
     * can be called inside the polling lambdas.
     */
    private static JsonObject webservice(Device d, String request) {
        try {
            return d.webservice(request).getAsJsonObject("success");
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Every wait in these tests shares the same 20-second timeout and failure message.
     */
    private void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out", host.waitFor(condition, 20000));
    }
}
