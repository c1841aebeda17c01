/*
 * Wires up main-thread ANR detection. start() begins visible-screen tracking and builds an
 * AnrWatcher around a main-looper Handler and the main thread. It then hands the watcher to an
 * AnrDetectorToggler, which schedules it on the given executor.
 */
package io.valvadex.android.agent.instrumentation.anr;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;

import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;

import java.util.concurrent.ScheduledExecutorService;

public class AnrDetector {
    private final Application application;
    private final Tracer tracer;
    private final ScheduledExecutorService scheduler;

    public AnrDetector(
            Application application,
            Tracer tracer,
            ScheduledExecutorService scheduler) {
        this.application = application;
        this.tracer = tracer;
        this.scheduler = scheduler;
    }

    public void start() {
        VisibleScreenService visibleScreenTracker = VisibleScreenService.create(application);
        visibleScreenTracker.start();

        Handler handler = new Handler(Looper.getMainLooper());
        Thread mainThread = Looper.getMainLooper().getThread();
        AnrWatcher watcher = new AnrWatcher(
                handler,
                mainThread,
                tracer,
                visibleScreenTracker);
        // The toggler is not stored; its constructor registers it for lifecycle callbacks, and
        // that registration keeps it active.
        new AnrDetectorToggler(application, watcher, scheduler);
    }
}
