package com.milalia.eptt.android.ui;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.milalia.eptt.android.R;
import com.milalia.eptt.android.common.audio.RealVoice;
import com.milalia.eptt.android.service.CoreService;
import com.milalia.eptt.core.client.Session;
import com.milalia.eptt.standin.server.StandInServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android host around the app under Robolectric: the stand-in server on this machine
 * with the provisioning URL pointed at it, CoreService created when the app starts it and bound
 * when the app binds it, and MainActivity started by an intent as the launcher or a link does.
 */
public class AppHost implements AutoCloseable {
    public final StandInServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    public MainActivity activity;
    private ActivityController<MainActivity> activityController;
    private ServiceController<CoreService> serviceController;

    public AppHost() throws Exception {
        server = new StandInServer("127.0.0.1", 0, 0, 0, Path.of("stubs/com/milalia/eptt/standin/server/directory.json"));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("provisionUrl", server.provisioningUrl());
    }

    /** As the launcher starts the app. */
    public MainActivity launch() {
        return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    public MainActivity start(Intent intent) {
        Intent serviceIntent = new Intent(app, CoreService.class);
        serviceController = Robolectric.buildService(CoreService.class, serviceIntent).create();
        IBinder binder = serviceController.get().onBind(serviceIntent);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), binder);
        activityController = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup();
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
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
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
