/*
 * Checks the alarm-backed timer scheduler: timers are kept per callback, a timer rescheduled into
 * the past fires at once through the registered listener, and the platform alarm is then armed for
 * the earliest remaining timer. Robolectric's AlarmManager shadow exposes the next scheduled alarm
 * so its trigger time can be read.
 */
package com.milalia.eptt.android.common.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.milalia.eptt.core.internal.TimerScheduler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmTimersTest {
    /**
     * A do-nothing receiver class handed to the AlarmTimers constructor; no alarm is ever allowed
     * to deliver to it during the test.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private final List<String> expired = new ArrayList<>();

    private TimerScheduler.TimerCallback timer(final String label) {
        return new TimerScheduler.TimerCallback() {
            { name = label; }

            @Override
            public void expired() {
            }
        };
    }

    @Test
    public void aTimerMovedIntoThePastFiresAndTheAlarmIsArmedForTheNext() {
        Context context = RuntimeEnvironment.getApplication();
        AlarmTimers timers = new AlarmTimers(context, Receiver.class);
        timers.addListener(new TimerScheduler.TimerListener() {
            public void onTimerExpired(TimerScheduler.TimerCallback action) {
                expired.add(action.toString());
            }
        });
        TimerScheduler.TimerCallback a = timer("a");
        TimerScheduler.TimerCallback b = timer("b");
        TimerScheduler.TimerCallback c = timer("c");
        timers.scheduleTimer(a, 30000L);
        timers.scheduleTimer(b, 30000L);
        timers.scheduleTimer(c, 30000L);
        // Cancelling c removes it from the scheduler, so it neither fires nor counts when the next
        // alarm is chosen.
        timers.cancelTimer(c);
        assertFalse(timers.hasTimer(c));
        // moving b into the past: it fires at once, a stays pending
        timers.scheduleTimer(b, -10L);
        assertEquals(List.of("b"), expired);
        AlarmManager alarms = context.getSystemService(AlarmManager.class);
        long next = shadowOf(alarms).getNextScheduledAlarm().triggerAtTime;
        // a was scheduled 30000 ms ahead and is the only timer left, so the alarm sits about 30000
        // ms from now; the 1000 ms tolerance covers the time the test itself takes.
        assertEquals(timers.currentTimeMillis() + 30000L, next, 1000L);
        // Clears the remaining timer so no alarm stays armed after the test.
        timers.cancelAllTimers();
    }
}
