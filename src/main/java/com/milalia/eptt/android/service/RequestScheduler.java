/*
 * Forwards scheduling, cancelling and lookup of ExpirableTask timers to the service's AlarmTimers,
 * which hold all timer state.
 */
package com.milalia.eptt.android.service;

import com.milalia.eptt.android.common.data.AlarmTimers;

public class RequestScheduler {
    private AlarmTimers scheduler;
    RequestScheduler(CoreService service) {
        this.scheduler = service.getAlarmScheduler();
    }

    /**
     * Returns the AlarmTimers result unchanged.
     */
    public boolean schedule(ExpirableTask request, long timeout) {
       return scheduler.scheduleTimer(request, timeout);
    }

    public void cancel(ExpirableTask request) {
        scheduler.cancelTimer(request);
    }

    public boolean isScheduled(ExpirableTask request) {
        return scheduler.hasTimer(request);
    }
}
