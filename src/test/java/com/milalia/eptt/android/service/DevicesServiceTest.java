/*
 * Runs a CoreService that is created only, with no start command or bind, and checks what creation
 * sets up: the PTT key receivers chosen for the phone's manufacturer and model, and its
 * notifications. Key broadcasts go out as ordered broadcasts from the service, and the main looper
 * then runs for 600 ms of shadow time. After that, the PTT state machine and the service's own
 * PTT_ broadcasts, as recorded by the shadow application, are checked. The notification test reads
 * the foreground notification that creation posted and a missed-call notification posted through
 * the service's notification object.
 */
package com.milalia.eptt.android.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.milalia.eptt.android.common.IncomingCallHistEntry;
import com.milalia.eptt.core.common.CallHistEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Buttons and notifications as the running service joins them (manifest meta-data, ServiceNotificationReal). */
@RunWith(RobolectricTestRunner.class)
public class DevicesServiceTest {
    private CoreService start() {
        CoreService service = Robolectric.buildService(CoreService.class).create().get();
        // Idling runs whatever onCreate posted to the main looper before the test acts.
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    /** A key broadcast, then as long as the service's floor request or release takes to go out. */
    private void send(CoreService service, String action) {
        service.sendOrderedBroadcast(new Intent(action), null);
        // idleFor advances the shadow clock, running the delayed messages that fall due within
        // those 600 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
    }

    private List<String> floorBroadcasts(CoreService service) {
        List<String> sent = new ArrayList<>();
        // Every intent sent through the application is recorded here, including the key broadcasts
        // themselves. The prefix keeps only the service's PTT_ actions, in the order they were
        // sent.
        for (Intent i : shadowOf(service.getApplication()).getBroadcastIntents()) {
            if (i.getAction().startsWith("com.milalia.eptt.android.PTT_")) {
                sent.add(i.getAction());
            }
        }
        return sent;
    }

    @Test
    public void theMatchingVendorsPttKeyRequestsAndReleasesTheFloorThroughTheService() {
        // Manufacturer and model are set before start(), since the key receivers are chosen when
        // the service is created.
        ShadowBuild.setManufacturer("sonimtech");
        ShadowBuild.setModel("XP8800");
        CoreService service = start();
        send(service, "com.sonim.intent.action.PTT_KEY_DOWN");
        assertEquals(PttStateMachine.PttState.PRESSED, service.pttStateMachine.getState());
        send(service, "com.sonim.intent.action.PTT_KEY_UP");
        assertEquals(PttStateMachine.PttState.RELEASED, service.pttStateMachine.getState());
        // Exactly one press and then one release went out, with no duplicates.
        assertEquals(List.of("com.milalia.eptt.android.PTT_PRESS", "com.milalia.eptt.android.PTT_RELEASE"),
                floorBroadcasts(service));
        // another vendor's key on this phone: its receiver was not loaded
        send(service, "com.elektrobit.pttbutton.PTTBUTTON_DOWN");
        // The state stays RELEASED: no receiver is registered for this other vendor's action, so
        // the key is ignored.
        assertEquals(PttStateMachine.PttState.RELEASED, service.pttStateMachine.getState());
    }

    @Test
    public void statusAndMissedCallNotificationsArePosted() {
        CoreService service = start();
        // This is the notification given to startForeground; non-null means the service went
        // foreground during creation.
        Notification status = shadowOf(service).getLastForegroundNotification();
        assertNotNull(status);
        assertEquals("channel.status", status.getChannelId());

        // A missed incoming call whose originator is also its only participant.
        IncomingCallHistEntry call = new IncomingCallHistEntry();
        call.callType = 1;
        call.missed = true;
        call.originator = new CallHistEntry.Participant(3, "bob", "Bob", "B");
        call.participants = new ArrayList<>(List.of(call.originator));
        service.getServiceNotification().missedCallNotify(call);
        NotificationManager nm = service.getSystemService(NotificationManager.class);
        // The test expects the missed-call notification under id 5, on a channel separate from the
        // status one.
        Notification missed = shadowOf(nm).getNotification(5);
        assertNotNull(missed);
        assertEquals("channel.calls", missed.getChannelId());
        // The text must name the originator, here "bob".
        assertTrue(shadowOf(missed).getContentText().toString().contains("bob"));
    }
}
