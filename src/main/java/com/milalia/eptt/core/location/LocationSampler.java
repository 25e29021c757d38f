/*
 * Collects location fixes at a configured interval and hands the gathered list to a
 * LocationReporter on a slower report interval. Fixes come either from timer-driven polling of the
 * LocationProvider or, in OS-driven mode, from the provider pushing updates to an observer; both
 * paths append to one bounded history. setConfig, setLocationSource and setOsDriven set the state
 * that startSampling and stopSampling act on, and sampling starts only once both a config and a
 * source are present. An active flag, pushed to the state listener, marks the window while a
 * timer-driven fix is pending.
 */
package com.milalia.eptt.core.location;

import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.internal.DebugLog;
import com.milalia.eptt.core.internal.LocationProvider;
import com.milalia.eptt.core.internal.TimerScheduler;
import com.milalia.eptt.core.protocol.LctSettings;

import java.util.Vector;

public class LocationSampler {
    private TimerScheduler scheduler;
    private LocationReporter reporter;
    private LctSettings config;
    private LocationProvider locationSource;
    private LocationProvider.LocationObserver locationListener = new LocationUpdateListener();
    private Vector<LocationInfo> history = new Vector<LocationInfo>();
    /**
     * Upper bound on history size; setConfig recomputes it from the sample period.
     */
    private int maxEntries = 120;

    private SampleTimer sampleTimer = new SampleTimer();
    private ReportTimer reportTimer = new ReportTimer();
    /**
     * True between a successful startSampling and the next stopSampling; timer callbacks and
     * sendReport check it to decide whether to keep going.
     */
    private boolean sampling = false;
    private boolean osDriven = false;

    private ActiveStateListener activeListener = null;
    /**
     * Set while a timer-driven fix is being waited for; each change is pushed to activeListener.
     */
    private boolean active = false;

    public interface ActiveStateListener {
        public void onActiveChanged(boolean active);
    }

    public void setStateListener(ActiveStateListener stateListener) {
        activeListener = stateListener;
    }


    public LocationSampler(TimerScheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void setReporter(LocationReporter reporter) {
        this.reporter = reporter;
    }

    public void setConfig(LctSettings config) {
        this.config = config;
        if (config != null && config.isEnabled()) {
            if (sampling) {
                // Stopping first delivers and clears the history gathered under the old settings
                // and cancels both timers, so the restart below begins from an empty list.
                stopSampling();
            }
            if (config.getSamplePeriod() > 0 && config.getReportPeriod() > 0) {
                // Keeps about two hours of samples plus slack: a 30 s period gives 7200 / 30 + 10
                // = 250 entries.
                maxEntries = 7200 / config.getSamplePeriod() + 10;
                startSampling();
            } else {
                DebugLog.debug4(8, "LT: bad sample (", config.getSamplePeriod(),
                                ") or report (", config.getReportPeriod(), ") period. Disabling");
                // Stores a disabled copy that keeps the bad periods, so flush and
                // setLocationSource treat the feature as off until a valid config arrives.
                this.config = new LctSettings(false, config.getSamplePeriod(), config.getReportPeriod());
            }
        } else if (sampling) {
            stopSampling();
        }
    }

    public boolean isActive(){
        return this.active;
    }

    public void setOsDriven(boolean osDriven) {
        this.osDriven = osDriven;
        if (osDriven) {
            // Only cancels the polling timer; the provider observer is attached in startSampling,
            // so the mode takes full effect when sampling next starts.
            scheduler.cancelTimer(sampleTimer);
        }
    }

    private void stopSampling() {
        DebugLog.debug0(8,"LT: stopSampling: " + sampling + ", " + osDriven + ", " + locationSource + ", " + config);
        sampling = false;
        scheduler.cancelTimer(sampleTimer);
        if(active) {
            active = false;
            activeListener.onActiveChanged(active);
        }

        if (osDriven && locationSource != null) {
            locationSource.stopTracking();
            locationSource.setObserver(null);
        }
        // sampling is already false here, so sendReport delivers what is left without rescheduling
        // the report timer.
        sendReport();
        // Also covers the case with no reporter, where sendReport leaves the list untouched.
        history.clear();
        scheduler.cancelTimer(reportTimer);
    }

    private void startSampling() {
        DebugLog.debug0(8,"LT: startSampling: " + sampling + ", " + osDriven + ", " + locationSource + ", " + config);
        if(!sampling) {
            // Without a source or config nothing changes and sampling stays false, so a later
            // setLocationSource or setConfig can retry.
            if (locationSource != null && config != null) {
                if (osDriven) {
                    locationSource.setObserver(locationListener);
                    locationSource.startTracking(config.getSamplePeriod());
                    scheduler.cancelTimer(sampleTimer);
                } else {
                    // Detaches any observer so only the polling timer adds entries in this mode.
                    locationSource.setObserver(null);
                    if(!active) {
                        active = true;
                        activeListener.onActiveChanged(active);
                    }
                    sampleTimer.scheduleNext();
                }
                DebugLog.debug0(8,"LT: startSampling: success");
                reportTimer.scheduleNext();
                sampling = true;
            }
        }
    }

    public void flush() {
        if (config != null && config.isEnabled()) {
            sendReport();
        }
    }

    private void sendReport() {
        if (reporter != null) {
            DebugLog.debug0(8,"LT: sendReport, history size: " + history.size());
            if (history.size() > 0) {
                reporter.report(history);
                // The list is cleared as soon as report returns, so the reporter must take what it
                // needs during the call.
                history.clear();
            }
            //if still sampling, reset the timer.
            if (sampling) {
                reportTimer.scheduleNext();
            }
        }
    }

    public void setLocationSource(LocationProvider locationSource) {
        if (locationSource == null) {
            // Stops only when a source was in use; setting null again only clears the field.
            if (this.locationSource != null && sampling) {
                stopSampling();
            }
            this.locationSource = null;
        } else {
            this.locationSource = locationSource;
            if (config != null && config.isEnabled()) {
                startSampling();
            }
        }
    }

    private void onSampleTimerExpired() {
        DebugLog.debug0(8,"LT: sampleTimerExpired");
        // Returning without rescheduling ends the polling chain for this run.
        if (!sampling || osDriven || locationSource == null) {
            DebugLog.debug0(2,"LP: sampleTimerExpired when location null or not sampling or in OS driven mode");
            return;
        }
        if(!active) {
            active = true;
            activeListener.onActiveChanged(active);
        }

        // The fix is read 20000 ms after the timer fires; active stays true across that gap and is
        // cleared when the read completes.
        scheduler.scheduleTimer(new TimerScheduler.TimerCallback() {
            @Override
            public void expired() {
                if (sampling) {
                    LocationInfo l = locationSource.getCurrentLocation(false);
                    if(active) {
                        active = false;
                        activeListener.onActiveChanged(active);
                    }
                    history.add(l);
                    trimHistory();
                }
            }
        }, 20000L);

        // Rescheduled right away, so the sample period runs between timer expiries, not between
        // reads.
        sampleTimer.scheduleNext();
    }

    private void onReportTimerExpired() {
        sendReport();
    }

    private void trimHistory() {
        synchronized (history) {
            // Removes at most one oldest entry per call; each add is followed by a call, so with
            // maxEntries unchanged the size does not stay above the limit.
            if (history.size() > maxEntries) {
                DebugLog.debug0(8,"LT: max entries exceeded. drop oldest entry");
                history.remove(0);
            }
        }
    }

    private class LocationUpdateListener implements LocationProvider.LocationObserver {
        @Override
        public void onLocationUpdate(LocationInfo l) {
            DebugLog.debug0(8,"LT: locationUpdate");
            if (locationSource != null) {
                history.add(l);
                trimHistory();
            }
        }
    }

    private final class SampleTimer extends TimerScheduler.TimerCallback {
        public SampleTimer() {
            name = "SampleTimer";
        }

        public void scheduleNext() {
            // Fires 10 ms before the full period, e.g. 30 s gives 30 * 1000 - 10 = 29990 ms;
            // config must be set.
            scheduler.scheduleTimer(this, config.getSamplePeriod() * 1000 - 10);
        }

        @Override
        public void expired() {
            onSampleTimerExpired();
        }
    }

    private final class ReportTimer extends TimerScheduler.TimerCallback {
        public ReportTimer() {
            name = "ReportTimer";
        }

        public void scheduleNext() {
            // The report period is in minutes: 5 gives 5 * 60 * 1000 - 1000 = 299000 ms.
            scheduler.scheduleTimer(this, config.getReportPeriod() * 60 * 1000 - 1000);  //1 second early
        }

        @Override
        public void expired() {
            onReportTimerExpired();
        }
    }
}
