/*
 * Runs the watcher on a schedule only while started activities remain open. It counts
 * onActivityStarted and onActivityStopped calls and cancels the schedule when the count falls to
 * zero. The constructor registers itself with the application and schedules the watcher at once,
 * before any activity has started.
 */
package io.valvadex.android.agent.instrumentation.anr;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public final class AnrDetectorToggler implements Application.ActivityLifecycleCallbacks {
    /**
     * Activities started but not yet stopped; e.g. A started, B started, A stopped leaves 1 and
     * the watcher keeps running.
     */
    private int startedCount = 0;
    private final ScheduledExecutorService scheduler;
    private final Runnable anrWatcher;
    /**
     * Non-null exactly while a schedule is active, which makes repeated start and stop calls
     * harmless.
     */
    private ScheduledFuture<?> future;

    public AnrDetectorToggler(Application application,
                              Runnable anrWatcher,
                              ScheduledExecutorService scheduler) {
        this.anrWatcher = anrWatcher;
        this.scheduler = scheduler;

        application.registerActivityLifecycleCallbacks(this);
        // Because scheduling starts here, the watcher runs even before any activity starts, until
        // a later stop brings the count to zero.
        startWatcherIfNecessary();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
        // ensure the watcher is running
        startWatcherIfNecessary();
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        startedCount--;
        if (startedCount == 0) {
            stopWatcher();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private void startWatcherIfNecessary() {
        if (future == null) {
            // Zero initial delay, then one run per second; a run that overruns delays the next one
            // instead of overlapping it.
            future = scheduler.scheduleAtFixedRate(anrWatcher, 0, 1, TimeUnit.SECONDS);
        }
    }

    private void stopWatcher() {
        if (future != null) {
            // cancel(true) interrupts a run in progress; AnrWatcher returns early on that
            // interrupt.
            future.cancel(true);
            future = null;
        }
    }
}
