package com.milalia.eptt.standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.milalia.eptt.android.R;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.CoreServiceBinder;
import com.milalia.eptt.android.ui.AboutActivity;
import com.milalia.eptt.android.ui.CreateGroupDialog;
import com.milalia.eptt.android.ui.EmailSupportActivity;
import com.milalia.eptt.android.ui.LegalNoticesActivity;
import com.milalia.eptt.android.ui.RecordingActivity;
import com.milalia.eptt.android.ui.SearchResultActivity;
import com.milalia.eptt.android.ui.SendMessageActivity;
import com.milalia.eptt.android.ui.SettingsActivity;
import com.milalia.eptt.android.ui.UserSearchActivity;
import com.milalia.eptt.android.ui.ViewMessageActivity;
import com.milalia.eptt.android.ui.layout.PendingMessageState;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.MessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/** The screens outside the main screen, opened with the intents the app sends, with alice signed in on the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ScreensAgainstServerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;
    private Device bob;
    private CoreServiceBinder service;

    @Before
    public void signIn() throws Exception {
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("provisionUrl", server.provisioningUrl());
        ServiceController<CoreService> controller = Robolectric.buildService(CoreService.class).create();
        service = (CoreServiceBinder) controller.get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), service);
        service.setAccount("1001");
        await(() -> service.getConfiguration() != null);
        service.startCore();
        await(() -> service.getList(1) != null && service.getListRequestDispatcher() != null);
    }

    @After
    public void stop() throws Exception {
        ShadowAudioRecord.clearSource();
        if (bob != null) {
            bob.close();
        }
        server.close();
    }

    @Test
    public void aMessageComposedToAGroupArrivesAtAnotherUser() throws Exception {
        bob = registered("bob");
        SendMessageActivity compose = open(SendMessageActivity.class, new Intent()
                .putExtra("type", 1).putExtra("groupId", 201).putExtra("group", "Dispatch"));
        ((EditText) compose.findViewById(R.id.MessageContent)).setText("hello dispatch");
        compose.findViewById(R.id.SendMessage).performClick();
        JsonObject message = null;
        for (int i = 0; i < 50 && message == null; i++) {
            pump(100);
            JsonArray list = bob.webservice("{\"request\":\"getMessageList\"}").getAsJsonObject("success").getAsJsonArray("messages");
            message = list.size() > 0 ? list.get(0).getAsJsonObject() : null;
        }
        assertNotNull(message);
        assertEquals("alice", message.get("from").getAsString());
        assertEquals("Dispatch", message.get("toGroup").getAsString());
        assertTrue(message.get("summary").getAsString().contains("hello dispatch"));
    }

    @Test
    public void aReceivedMessageOpensInTheViewScreenAndIsDeletedFromIt() throws Exception {
        bob = registered("bob");
        int mid = bob.webservice("{\"request\":\"sendMessage\",\"templateId\":0,\"toGroup\":0,\"toContacts\":[101],"
                + "\"content\":[{\"index\":0,\"type\":\"text/plain\",\"data\":\"hello alice\"}]}")
                .getAsJsonObject("success").get("mid").getAsInt();
        await(() -> service.getMessageStore().getMessage(mid) != null);
        ViewMessageActivity view = open(ViewMessageActivity.class, new Intent().putExtra("mid", mid));
        assertEquals("bob", ((TextView) view.findViewById(R.id.vmessage_sender)).getText().toString());
        assertEquals("hello alice", ((TextView) view.findViewById(R.id.vmessage_message)).getText().toString());
        view.findViewById(R.id.vmessage_delete_btn).performClick();
        assertTrue(view.isFinishing());
        assertNull(service.getMessageStore().getMetaData(mid));
    }

    @Test
    public void aRecordedCallPlaysBack() throws Exception {
        // the microphone delivers silence at the pace of a real one (20 ms per 320 samples)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        service.getSession().startGroupCall((GroupList.Entry) service.getList(1).getEntryById(202), false);
        await(() -> !service.getSession().getActiveCalls().isEmpty());
        service.getSession().requestFloor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        pump(2000);
        service.getSession().releaseFloor();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        pump(1000);
        service.getSession().getActiveCalls().get(0).setState(2);
        await(() -> service.getCoreState().getLatestRecord() != null);
        long callId = service.getCoreState().getLatestRecord().id;

        service.setUiState(new PendingMessageState(false));
        RecordingActivity recordings = open(RecordingActivity.class, new Intent().putExtra("com.milalia.eptt.android.GROUP_CALL", callId));
        assertEquals(1, ((ListView) recordings.findViewById(R.id.recordings_listview)).getAdapter().getCount());
        ProgressBar progress = recordings.findViewById(R.id.all_recordings_played_progress);
        assertTrue(progress.getMax() > 0);
        recordings.findViewById(R.id.play_pause_button).performClick();
        await(() -> progress.getProgress() == progress.getMax());
    }

    @Test
    public void userSearchFindsAUserAndAGroupIsCreated() throws Exception {
        UserSearchActivity search = open(UserSearchActivity.class, new Intent().putExtra("type", 0).putExtra("encoding", "utf8"));
        ((EditText) search.findViewById(R.id.SearchInput)).setText("car");
        search.findViewById(R.id.SubmitQuery).performClick();
        Intent results = null;
        for (int i = 0; i < 50 && results == null; i++) {
            pump(100);
            results = shadowOf(search).getNextStartedActivity();
        }
        ListView found = open(SearchResultActivity.class, results).findViewById(R.id.searchResultList);
        assertEquals(1, found.getAdapter().getCount());
        ViewGroup row = (ViewGroup) found.getAdapter().getView(0, null, found);
        assertEquals("carol", ((TextView) row.getChildAt(0)).getText().toString());

        ContactList contacts = (ContactList) service.getList(0);
        CreateGroupDialog dialog = new CreateGroupDialog(search, service.getListRequestDispatcher(),
                new ContactList.Entry[] {(ContactList.Entry) contacts.entries[0]}, false, service.getConfiguration());
        dialog.show();
        ((EditText) dialog.findViewById(R.id.CreateName)).setText("Night shift");
        ((RadioButton) dialog.findViewById(R.id.CreatePersonal)).setChecked(true);
        dialog.findViewById(R.id.CreateSubmit).performClick();
        boolean created = false;
        for (int i = 0; i < 50 && !created; i++) {
            pump(100);
            for (List.Entry e : service.getList(1).entries) {
                created |= "Night shift".equals(((GroupList.Entry) e).getName());
            }
        }
        assertTrue(created);
    }

    @Test
    public void aChangedSettingReachesTheService() throws Exception {
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(R.id.drawer_layout);
        ((CheckBoxPreference) prefs.findPreference("lockPttButton")).setChecked(true);
        assertFalse(service.getConfiguration().pttToggle.use);
        settings.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        pump(300);
        assertTrue(service.getConfiguration().pttToggle.use);
    }

    @Test
    public void theSupportScreenUploadsItsDiagnostics() throws Exception {
        EmailSupportActivity support = open(EmailSupportActivity.class, new Intent());
        ((EditText) support.findViewById(R.id.EmailAddress)).setText("alice@example.com");
        ((EditText) support.findViewById(R.id.MessageContent)).setText("no audio in calls");
        support.findViewById(R.id.SendMessage).performClick();
        await(() -> !server.debugUploads().isEmpty());
        ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(server.debugUploads().get(0)));
        ZipEntry first = zip.getNextEntry();
        assertEquals("mesg.txt", first.getName());
        String text = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(text.contains("Email: alice@example.com") && text.contains("no audio in calls"));
        assertNotNull(zip.getNextEntry());
    }

    @Test
    public void theAboutScreenShowsTheVersionAndLeadsToTheLegalNotices() throws Exception {
        AboutActivity about = open(AboutActivity.class, new Intent());
        assertEquals("Version 2.7.1.1350", ((TextView) about.findViewById(R.id.Splash_Version_Number)).getText().toString());
        about.findViewById(R.id.titleText3).performClick();
        Intent legal = shadowOf(about).getNextStartedActivity();
        assertEquals(LegalNoticesActivity.class.getName(), legal.getComponent().getClassName());
        assertNotNull(open(LegalNoticesActivity.class, legal).findViewById(android.R.id.content));
    }

    @Test
    public void anEmptyMessageOrOneWithoutRecipientsIsRefused() throws Exception {
        SendMessageActivity toGroup = open(SendMessageActivity.class, new Intent()
                .putExtra("type", 1).putExtra("groupId", 201).putExtra("group", "Dispatch"));
        toGroup.findViewById(R.id.SendMessage).performClick();
        assertEquals(app.getString(R.string.msg_no_content), ShadowToast.getTextOfLatestToast());
        assertFalse(toGroup.isFinishing());

        SendMessageActivity toNobody = open(SendMessageActivity.class, new Intent().putExtra("type", 0));
        ((EditText) toNobody.findViewById(R.id.MessageContent)).setText("hello");
        toNobody.findViewById(R.id.SendMessage).performClick();
        assertEquals(app.getString(R.string.msg_no_recipients), ShadowToast.getTextOfLatestToast());
        assertFalse(toNobody.isFinishing());
    }

    @Test
    public void theRecipientPickerOffersOnlyContactsNotChosenYet() throws Exception {
        ArrayList<MessageReceiver> chosen = new ArrayList<>();
        chosen.add(new MessageReceiver(102, "bob"));
        SendMessageActivity compose = open(SendMessageActivity.class, new Intent().putExtra("type", 0).putExtra("contacts", chosen));
        compose.findViewById(R.id.AddRecipient).performClick();
        pump(200);
        ArrayList<?> offered = (ArrayList<?>) shadowOf(compose).getNextStartedActivity().getSerializableExtra("contacts");
        assertEquals(2, offered.size());
        for (Object r : offered) {
            assertTrue(((MessageReceiver) r).uid != 102);
        }
    }

    @Test
    public void searchInputIsCutToWholeCharactersWithinItsUtf8Length() throws Exception {
        UserSearchActivity search = open(UserSearchActivity.class, new Intent().putExtra("type", 0).putExtra("encoding", "utf8"));
        EditText input = search.findViewById(R.id.SearchInput);
        input.setText("a" + "\u00e9".repeat(40));
        assertEquals("a" + "\u00e9".repeat(35), input.getText().toString());
    }

    private <T extends Activity> T open(Class<T> screen, Intent intent) throws Exception {
        T activity = Robolectric.buildActivity(screen, intent.setClass(app, screen)).setup().get();
        pump(500);
        return activity;
    }

    private Device registered(String name) throws Exception {
        Device d = new Device(name);
        d.provision(server.provisioningUrl(), name + "-pw");
        assertEquals(0, d.register(d.config.get("userToken").getAsInt()));
        return d;
    }

    /** Runs the main looper until the condition holds; fails after 20 seconds. */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pump(100);
        }
    }

    private static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }
}
