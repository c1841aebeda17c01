/*
 * Installs ANR detection by taking the tracer from the SDK's tracer provider and starting an
 * AnrDetector with the scheduler held here.
 */
package io.valvadex.android.agent.instrumentation.anr;

import android.app.Application;

import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.TelemetrySdk;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public final class AnrInstrumentation implements AndroidInstrumentation {
    private ScheduledExecutorService scheduler;

    public AnrInstrumentation() {
        // Default scheduler with a single thread; setScheduler only takes effect if it is called
        // before install.
        scheduler = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Returns this so the call can be chained after construction.
     */
    public AnrInstrumentation setScheduler(ScheduledExecutorService scheduler) {
        this.scheduler = scheduler;
        return this;
    }

    @Override
    public void install(Application application, TelemetrySdk telemetrySdk) {
        Tracer tracer = telemetrySdk.getTracerProvider().getTracer();
        AnrDetector anrDetector = new AnrDetector(application, tracer, scheduler);
        anrDetector.start();
    }
}
