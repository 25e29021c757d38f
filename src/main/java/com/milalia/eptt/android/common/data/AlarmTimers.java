/*
 * Runs callback timers on two paths at once: each timer is scheduled on a thread pool, and it is
 * also stored in a sorted map keyed by its wall-clock expiry. The earliest key in that map arms
 * one exact RTC_WAKEUP alarm. Whichever path reaches a timer first removes it from the map under
 * the map's lock and hands it to the listener, so the other path finds it gone. The same lock also
 * guards the futures table and the wake lock. A watchdog callback is scheduled for 60 s at
 * construction, and static helpers at the end locate the external files directory.
 */
package com.milalia.eptt.android.common.data;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.util.Log;

import com.milalia.eptt.android.common.device.DeviceChecks;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.jcommon.Debugger;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Timers backed by both a scheduled executor and the AlarmManager.
 */

public class AlarmTimers implements TimerScheduler {

    /**
     * Executor task for one timer. The same object is kept across reschedules, so it identifies
     * the timer in both the map and the futures table.
     */
    private class ExpiryTask implements Runnable {

        TimerCallback timer;
        /**
         * Must always equal this task's key in expiryTimers; scheduleTimer updates it on
         * reschedule and when a collision pushes the task one millisecond earlier.
         */
        private long expiresAt;

        ExpiryTask(TimerCallback cb, long expiresAt) {
            this.timer = cb;
            this.expiresAt = expiresAt;
        }

        @Override
        public void run() {
            synchronized (expiryTimers) {
                Debugger.i("RU", "expiring timer " + timer.toString());
                // Removal is by key, so this depends on expiresAt still equalling the key the task
                // was stored under. A task no longer stored there fired through handleExpired, or was
                // cancelled, while this run waited for the lock: it does not fire again.
                if (!expiryTimers.remove(expiresAt, this)) return;
                // The future has finished, so its table entry is dropped here instead of through
                // cancelScheduled.
                pendingFutures.remove(this);
                // The wake lock belongs to a callback whose toString() is SampleTimer; releasing
                // it when that timer fires keeps acquire and release paired.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "SampleTimer".equals(timer.toString())) {
                    Debugger.i("RU", "Disable wake lock");
                    if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                }
                observer.onTimerExpired(timer);
            }
        }
    }

    /**
     * Callback that, when its expired() is called, schedules itself again 60 s out.
     */
    private class WatchdogTimer extends TimerCallback {
        WatchdogTimer() {
            name = "WatchdogTimer";
        }

        @Override
        public void expired() {
            restart();
        }

        void restart() {
            scheduleTimer(this, 60000L);
        }
    }

    private TimerListener observer;
    /**
     * ExpiryTask does not override equals or hashCode, so entries are found by task identity; a
     * task has an entry only while its executor run is pending.
     */
    private final HashMap<ExpiryTask, ScheduledFuture<?>> pendingFutures;
    private final ScheduledThreadPoolExecutor executor;
    /**
     * Keys are wall-clock expiry times and must be unique, which is why colliding timers are
     * shifted; this map is also the monitor every mutating method locks.
     */
    private final SortedMap<Long, ExpiryTask> expiryTimers;
    /**
     * Created lazily by the first SampleTimer schedule and reused afterwards.
     */
    private PowerManager.WakeLock wakeLock;
    private final PowerManager powerManager;
    private final WatchdogTimer watchdog;
    /**
     * Built once with request code 0, so every alarm set with it replaces the previous one and a
     * single cancel clears it.
     */
    private final PendingIntent alarmIntent;
    private final AlarmManager alarmManager;

    /**
     * The receiver class gets the alarm broadcast with the action set below. The watchdog is
     * scheduled right away, so the map holds at least one timer until all are cancelled.
     */
    public AlarmTimers(Context context, Class receiver) {
        observer = null;
        pendingFutures = new HashMap<>(12);
        expiryTimers = new TreeMap<>();
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, receiver);
        i.setAction("com.milalia.eptt.android.common.core.ALARM");
        alarmIntent = PendingIntent.getBroadcast(context, 0, i, 0);
        executor = new ScheduledThreadPoolExecutor(6);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        watchdog = new WatchdogTimer();
        watchdog.restart();
    }

    @Override
    public boolean scheduleTimer(TimerCallback cb, long timeoutMillis) {
        synchronized (expiryTimers) {
            ExpiryTask t = findTimer(cb);
            // Example: timeoutMillis 3000 at wall time 10000 gives key 13000.
            long expiry = currentTimeMillis() + timeoutMillis;
            if (t == null) {
                t = new ExpiryTask(cb, expiry);
            } else {
                // A callback that is already scheduled keeps its task object: its pending future
                // is cancelled and its old key removed before the new expiry is set.
                cancelScheduled(t);
                expiryTimers.remove(t.expiresAt);
                t.expiresAt = expiry;
            }
            Debugger.i("RU", "Setting timer " + cb + " for " + timeoutMillis
                    + ", expiresAt: " + expiry);

            // Only a callback named SampleTimer holds a partial wake lock on API 23+, until it is
            // cancelled or expires.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "SampleTimer".equals(cb.toString())) {
                Debugger.i("RU", "Acquire wake lock");
                if (null == wakeLock) wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ESChat:TimerWakeLock");
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
            // The future is queued before the task is in the map. Even with a zero timeout, the
            // task blocks on this lock, so the map entry exists by the time it runs.
            pendingFutures.put(t, executor.schedule(t, timeoutMillis, TimeUnit.MILLISECONDS));
            // Store timer by expiration time; a displaced timer is bumped down one millisecond.
            while ((t = expiryTimers.put(expiry, t)) != null) {
                Debugger.w("RU", "bumping timer " + t.timer + " down one");
                // Example: A holds 1000 and B is scheduled for 1000. B takes 1000 and A moves to
                // 999; if 999 held C, C moves to 998. Only the map key moves, and a displaced
                // task's executor run keeps its old delay.
                expiry--;
                t.expiresAt = expiry;
            }
        }

        // Expires anything already overdue and re-arms the alarm for the new earliest key.
        handleExpired();

        return true;
    }

    /**
     * Sets the alarm for the earliest key only, and with an empty map it leaves any earlier alarm
     * untouched. It is called only from handleExpired, with the lock held.
     */
    @TargetApi(23)
    private void armAlarm() {
        // Arm on timeout.
        if(expiryTimers.size() > 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // Keys are wall-clock milliseconds from currentTimeMillis(), which matches RTC_WAKEUP. The same
                // PendingIntent is reused, so each call replaces the previous alarm.
                long delta = expiryTimers.firstKey() - currentTimeMillis();
                Debugger.i("RU", "M SETTING ALARM TIMEOUT FOR: " + expiryTimers.firstKey()
                        + " in " + delta + " ms");
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, expiryTimers.firstKey(), alarmIntent);
            } else {
                long delta = expiryTimers.firstKey() - currentTimeMillis();
                Debugger.i("RU", "SETTING ALARM TIMEOUT FOR: " + expiryTimers.firstKey()
                        + " in " + delta + " ms");
                // Below API 23 setExact is used, and delivery in idle mode is not requested.
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, expiryTimers.firstKey(), alarmIntent);
            }
        }
    }

    /**
     * cancel(false) lets a run that has already started finish; the table entry is removed either
     * way.
     */
    private void cancelScheduled(ExpiryTask t) {
        ScheduledFuture f = pendingFutures.get(t);
        if (f != null) {
            f.cancel(false);
            pendingFutures.remove(t);
        }
    }

    @Override
    public void cancelTimer(TimerCallback cb) {
        synchronized (expiryTimers) {
            ExpiryTask t = findTimer(cb);
            // A callback with no stored timer is ignored.
            if (t != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "SampleTimer".equals(cb.toString())) {
                    Debugger.i("RU", "Disable wake lock");
                    if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                }
                cancelScheduled(t);
                expiryTimers.remove(t.expiresAt);

                // With no timers left the alarm is cancelled. Otherwise handleExpired fires
                // anything overdue and re-arms the alarm for the new earliest key.
                if (expiryTimers.size() == 0) {
                    Debugger.i("RU", "CANCELING ALARM");
                    alarmManager.cancel(alarmIntent);
                } else {
                    handleExpired();
                }
            }
        }
    }

    /**
     * Linear search by identity, under the map lock.
     */
    public boolean hasTimer(TimerCallback cb) {
        return findTimer(cb) != null;
    }

    public void cancelAllTimers() {
        Debugger.i("RU", "stopAllTimers");
        synchronized (expiryTimers) {
            // Every pending future is cancelled without interrupting it, and the watchdog entry is
            // dropped along with the rest.
            for (Iterator<ExpiryTask> i = pendingFutures.keySet().iterator(); i.hasNext();) {
                ExpiryTask expiryTask = i.next();
                pendingFutures.get(expiryTask).cancel(false);
                i.remove();
            }
            expiryTimers.clear();
            alarmManager.cancel(alarmIntent);

            // Unlike the per-timer paths, this releases the wake lock whatever the callback is
            // named.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Debugger.i("RU", "Disable wake lock");
                if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
            }
        }
    }

    @Override
    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    @Override
    public void addListener(TimerListener observer) {
        // Replaces the single listener rather than adding a second one.
        this.observer = observer;
    }

    /**
     * Fires every timer whose key is strictly before now, earliest first, then arms the alarm for
     * the earliest one left. Example: now 5000 with keys 4990, 5000 and 6000 fires only 4990, logs
     * it as delayed by 10, and arms the alarm for 5000.
     */
    public void handleExpired(){
        Debugger.i("RU", "handleAlarmIntent");
        synchronized (expiryTimers) {
            Long now = currentTimeMillis();
            while (expiryTimers.size() > 0) {
                Long expiry = expiryTimers.firstKey();
                if (expiry >= now)
                    break;
                ExpiryTask cur = expiryTimers.remove(expiry);
                // Cancelling the future stops the executor path from firing this timer a second
                // time.
                cancelScheduled(cur);
                long delta = now - expiry;
                Debugger.i("RU", "expiring timer " + cur.timer.toString()
                        + ", was delayed by " + delta);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && "SampleTimer".equals(cur.timer.toString())) {
                    Debugger.i("RU", "Disable wake lock");
                    if(wakeLock != null && wakeLock.isHeld()) wakeLock.release();
                }

                // On this path a missing listener is only logged.
                if (observer != null) {
                    observer.onTimerExpired(cur.timer);
                } else {
                    Debugger.e("RU", "observer was null when expiring timer " + cur.timer.toString());
                }
            }

            // Arm for next timeout.
            armAlarm();
        }
    }

    /**
     * Matches by reference, not equals, and returns null when the callback has no stored timer.
     */
    private ExpiryTask findTimer(TimerCallback cb) {
        synchronized (expiryTimers) {
            for (ExpiryTask cur : expiryTimers.values()) {
                if (cur.timer == cb) {
                    return cur;
                }
            }
        }
        return null;
    }

    /**
     * Makes sure the root directory exists before files and debug logs are written to it.
     */
    public static void initialize(Context context) {
        // A failed mkdirs is only logged, and callers get no result.
        File root = getRootDirectory(context);
        if (root != null && !root.exists() && !root.mkdirs()) {
            Log.w("RU", "Fail initialize: " + root);
        }
    }

    public static File getRootDirectory(Context context) {
        return getRootDirectory(context, null);
    }

    /**
     * Returns null when context is null, when external storage is not mounted, or when
     * getExternalFilesDir gives null; each null result is logged below.
     */
    public static File getRootDirectory(Context context, String dirName) {
        File dir = null;

        if (context == null) {
            Log.w("RU", "Fail getRootDirectory: null");
        }
        else if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Log.w("RU", "Fail getRootDirectory: no writeable external storage");
        }
        else if (!DeviceChecks.isSonimXp5700()) {
            dir = context.getExternalFilesDir(dirName);
        }
        else {
            // On XP5700 devices the files directory path is built by hand.
            File path = Environment.getExternalStorageDirectory();
            if (path != null) {
                // This path is only built here, not created; initialize creates it.
                dir = new File(path.getAbsolutePath()
                               + "/Android/data/" + context.getPackageName() + "/files");
            }
        }

        if (dir == null) {
            Log.w("RU", "Fail getRootDirectory: root: dir=" + dirName +
                  ", xp5=" + DeviceChecks.isSonimXp5700());
        }

        return dir;
    }

    /**
     * Synchronized on the class, and returns null whenever getRootDirectory does.
     */
    public static synchronized String getDebugDirectoryName(Context context) {
        String ret = null;
        File r = getRootDirectory(context);
        if (r != null) {
            ret = r.toString();
            Log.i("RU", "getDebugDirectoryName:" + ret);
        }
        return ret;
    }

}
