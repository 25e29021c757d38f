package com.milalia.eptt.android.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toolbar;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.android.service.ServiceHost;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.core.main.TestClient;
import com.milalia.eptt.standin.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host around the app under Robolectric: the stand-in server on this machine
 * with the provisioning URL pointed at it, CoreService created when the app starts it and bound
 * when the app binds it, and MainActivity started by an intent as the launcher or a link does.
 */
public class AppHost implements AutoCloseable {
    public final StandInServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<TestClient> clients = new ArrayList<>();
    private final List<String> started = new ArrayList<>();
    public MainActivity activity;
    private ActivityController<MainActivity> activityController;
    private ServiceController<CoreService> serviceController;

    public AppHost() throws Exception {
        this("", "");
    }

    /** A server whose data file has the text from replaced by to (server-status.md: how tests set error conditions). */
    public AppHost(String from, String to) throws Exception {
        // a microphone that delivers silence in real time (Robolectric's returns at once and floods the engine)
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] audioData, int offset, int size, boolean blocking) {
                try {
                    Thread.sleep(size / 16);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
        // a touch screen, touched: no list row stays selected, as it does on a phone with keys
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
        Path data = Files.createTempFile("directory", ".json");
        Files.writeString(data, Files.readString(Path.of("stubs/com/milalia/eptt/standin/server/directory.json")).replace(from, to));
        server = new StandInServer("127.0.0.1", 0, 0, 0, data);
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("provisionUrl", server.provisioningUrl());
    }

    /** A second user's phone: an engine activated with the code, registered with its lists (released at close). */
    public TestClient client(String activationCode) throws Exception {
        TestClient client = new TestClient().activate(server.provisioningUrl(), activationCode);
        clients.add(client);
        return client;
    }

    /** The client's next callback of that name (TestClient.await), while the app's main looper runs. */
    public Object[] await(TestClient client, String name) throws Exception {
        CompletableFuture<Object[]> next = CompletableFuture.supplyAsync(() -> {
            try {
                return client.await(name);
            } catch (InterruptedException e) {
                throw new CompletionException(e);
            }
        });
        waitFor(next::isDone, 25000);
        return next.get();
    }

    /** Launches the app and signs in with the code: the main screen with the user's contacts. */
    public MainActivity signedIn(String activationCode) throws Exception {
        launch();
        assertTrue(waitForText(app.getString(R.string.activate), 20000));
        signIn(activationCode);
        assertTrue(waitFor(() -> activity.findViewById(R.id.listView) != null
                && ((ListView) activity.findViewById(R.id.listView)).getCount() > 0, 20000));
        ServiceHost.settle(serviceController.get());    // past the registration the location service brings
        return activity;
    }

    /** As the launcher starts the app. */
    public MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public MainActivity start(Intent intent) {
        // As the system does with what the app left: its finished screen goes, and the service that stopped itself.
        if (activity != null && activity.isFinishing()) {
            activityController.pause().stop().destroy();
        }
        if (serviceStopped()) {
            serviceController.destroy();
        }
        Intent serviceIntent = new Intent(app, CoreService.class);
        serviceController = Robolectric.buildService(CoreService.class, serviceIntent).create().startCommand(0, 1);
        IBinder binder = serviceController.get().onBind(serviceIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), binder);
        activityController = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
        activity = activityController.get();
        // The app starts its service (startService, then bind): from then on the system lists it as running.
        ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
        running.service = new ComponentName(app, CoreService.class);
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(List.of(running));
        return activity;
    }

    /** Whether the app's service has stopped itself (stopSelf). */
    public boolean serviceStopped() {
        return serviceController != null && shadowOf(serviceController.get()).isStoppedBySelf();
    }

    /** Leaves the screen as the user does (pause, stop, destroy; the service keeps running), then opens the app from the launcher again. */
    public MainActivity reopen() {
        activityController.pause().stop().destroy();
        activityController = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup();
        activity = activityController.get();
        return activity;
    }

    /** Types the activation code into the provisioning screen and presses Activate. */
    public void signIn(String activationCode) {
        ((EditText) activity.findViewById(R.id.activationCodeEditText)).setText(activationCode);
        activity.findViewById(R.id.provisionButton).performClick();
    }

    /** Runs the main looper, its clock along with the real one, while the engine works on its own threads. */
    public boolean waitFor(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    public boolean waitForText(String text, long ms) throws InterruptedException {
        return waitFor(() -> visibleTexts(activity).contains(text), ms);
    }

    /** The texts the window shows, top to bottom. */
    public static List<String> visibleTexts(Activity activity) {
        return visibleTexts(activity.getWindow().getDecorView());
    }

    /** The texts a view shows, and the spoken descriptions of its parts (as "#description"). */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    public void showTab(MainTab tab) {
        ((TabHost) activity.findViewById(android.R.id.tabhost)).setCurrentTab(tab.getOrdinal());
    }

    /** The classes of the activities the app has started so far. */
    public List<String> startedActivities() {
        for (Intent next = shadowOf(app).getNextStartedActivity(); next != null; next = shadowOf(app).getNextStartedActivity()) {
            started.add(next.getComponent() != null ? next.getComponent().getClassName() : next.getAction());
        }
        return started;
    }

    /** The screen the app started last, as the host starts it. */
    public <T extends Activity> T opened(Class<T> screen) throws InterruptedException {
        assertTrue(waitFor(() -> shadowOf(app).peekNextStartedActivity() != null, 10000));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** Touches the view (down or up) as a finger does. */
    public static void touch(View view, int action) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 1, 1, 0));
    }

    /** Holds the view down for that long, then lets it go. */
    public void hold(View view, long ms) throws InterruptedException {
        touch(view, MotionEvent.ACTION_DOWN);
        waitFor(() -> false, ms);
        touch(view, MotionEvent.ACTION_UP);
    }

    /** The texts of each dialog on the screen. */
    public static List<List<String>> dialogs() {
        List<List<String>> shown = new ArrayList<>();
        for (Dialog dialog : new LinkedHashSet<>(ShadowDialog.getShownDialogs())) {
            if (dialog.isShowing()) {
                shown.add(visibleTexts(dialog.getWindow().getDecorView()));
            }
        }
        return shown;
    }

    public boolean waitForDialog(String text, long ms) throws InterruptedException {
        return waitFor(() -> dialogs().stream().anyMatch(texts -> texts.contains(text)), ms);
    }

    /** Presses the button with that text in the topmost dialog on the screen that shows it. */
    public static void pressDialogButton(String text) {
        List<Dialog> dialogs = new ArrayList<>(new LinkedHashSet<>(ShadowDialog.getShownDialogs()));
        Collections.reverse(dialogs);
        for (Dialog dialog : dialogs) {
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                if (dialog.isShowing() && dialog instanceof AlertDialog && ((AlertDialog) dialog).getButton(which) != null
                        && text.equals(((AlertDialog) dialog).getButton(which).getText().toString())) {
                    ((AlertDialog) dialog).getButton(which).performClick();
                    return;
                }
            }
        }
        throw new AssertionError(text + " not on a dialog");
    }

    /** Chooses the item of the screen's options menu (its toolbar) with that title. */
    public void chooseMenu(String title) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar_actionbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError(title + " not in the menu");
    }

    /** Long-presses the list's (last) row with that text and chooses the context menu's item with that title. */
    public void chooseContextMenu(String row, String title) throws InterruptedException {
        ListView list = activity.findViewById(R.id.listView);
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            if (visibleTexts(list.getChildAt(i)).contains(row)) {
                list.getChildAt(i).performLongClick();
                waitFor(() -> false, 100);
                AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
                for (int j = 0; j < menu.getListView().getAdapter().getCount(); j++) {
                    if (menu.getListView().getAdapter().getItem(j).toString().equals(title)) {
                        menu.getListView().performItemClick(null, j, j);
                        return;
                    }
                }
                throw new AssertionError(title + " not in the context menu of " + row);
            }
        }
        throw new AssertionError(row + " not in the list");
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getContentDescription() != null) {
            texts.add("#" + view.getContentDescription());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    @Override
    public void close() throws Exception {
        for (TestClient client : clients) {
            client.session.release();
        }
        ShadowAudioRecord.clearSource();
        // As the system ends the app: the screen, then the service (its engine stops), then the server.
        if (activityController != null) {
            activityController.pause().stop().destroy();
        }
        if (serviceController != null) {
            CoreService service = serviceController.get();
            serviceController.destroy();
            // The process ends here on a device: its engine and voice go with it.
            Session engine = ReflectionHelpers.callInstanceMethod(service, "getCoreInterface");
            if (engine != null) {
                engine.release();
            }
            RealVoice voice = ReflectionHelpers.callInstanceMethod(service, "getAudioManager");
            if (voice != null) {
                voice.release();
            }
        }
        server.close();
    }
}
