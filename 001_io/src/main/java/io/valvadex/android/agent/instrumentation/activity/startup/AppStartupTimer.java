package io.valvadex.android.agent.instrumentation.activity.startup;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.common.ActiveSpan;
import io.valvadex.android.agent.instrumentation.common.SpanCreator;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.concurrent.TimeUnit;

/**
 * Measures app startup as a cold "AppStart" span that begins at the first possible timestamp.
 *
 * <p>A background start is detected by posting a message to a main-thread {@link Handler}: if the
 * message runs before any activity has been created, the start is treated as a background start
 * and no startup span is reported.
 */
public class AppStartupTimer {

    private static final WLogger logger = WLoggerFactory.getLogger("AppStartupTimer");

    // The maximum amount of time it takes for UI init to start after measurement of app startup
    // begins
    private static final long MAX_TIME_TO_UI_INIT = TimeUnit.MINUTES.toNanos(1);

    // Epoch time and monotonic base captured at construction; now() combines them.
    private final long epochNanos;
    private final long nanoTimeBase;

    // The minimum possible timestamp that we could have started the tracer.
    private final long firstPossibleTimestamp;

    private final ActiveSpan activeSpan;
    private volatile boolean uiInitStarted = false;
    private volatile boolean uiInitTooLate = false;
    private volatile boolean isStartedFromBackground = false;
    private volatile Runnable completionCallback;

    public AppStartupTimer() {
        // nanoTimeBase and epochNanos are captured back to back, so now() maps nanoTime onto
        // wall-clock nanoseconds.
        nanoTimeBase = System.nanoTime();
        epochNanos = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis());
        // This is taken at construction. It is used as the AppStart start timestamp and as the
        // base for the UI init deadline.
        firstPossibleTimestamp = now();
        activeSpan = new ActiveSpan(null);
    }

    public long now() {
        long deltaNanos = System.nanoTime() - nanoTimeBase;
        return epochNanos + deltaNanos;
    }

    public Span start(Tracer tracer) {
        // After a background start or a late UI init no startup span is reported, so none starts.
        if (isStartedFromBackground || uiInitTooLate) {
            return null;
        }
        // Repeated calls return the span already in progress instead of starting a second AppStart
        // span.
        if (activeSpan.spanInProgress()) {
            return activeSpan.getSpan();
        }
        SpanCreator spanCreator = () -> tracer.spanBuilder("AppStart")
                .setStartTimestamp(TimeUnit.NANOSECONDS.toMillis(firstPossibleTimestamp))
                .setAttribute("start_type", "cold")
                .startSpan();

        activeSpan.startSpan(spanCreator);
        return activeSpan.getSpan();
    }

    /**
     * Creates a lifecycle callback to catch when the first activity is being created. If the app was
     * started in the background this will never be called.
     *
     * @return a lifecycle callback that marks the start of UI init
     */
    public Application.ActivityLifecycleCallbacks createLifecycleCallback() {
        return new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                startUiInit();
            }
            @Override
            public void onActivityStarted(Activity activity) {
            }
            @Override
            public void onActivityResumed(Activity activity) {
            }
            @Override
            public void onActivityPaused(Activity activity) {
            }
            @Override
            public void onActivityStopped(Activity activity) {
            }
            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        };
    }

    private void startUiInit() {
        // Only the first activity creation counts. After a background start has been detected, UI
        // init is ignored.
        if (uiInitStarted || isStartedFromBackground) {
            return;
        }
        uiInitStarted = true;
        // The deadline is firstPossibleTimestamp plus 60,000,000,000 ns. If the
        // first activity is created after it, the span is dropped rather than reported.
        long uiInitDeadline = firstPossibleTimestamp + MAX_TIME_TO_UI_INIT;
        if (uiInitDeadline < now()) {
            logger.debug("Max time to UI init exceeded");
            uiInitTooLate = true;
            clear();
        }
    }

    /**
     * Sets the callback for the timer. It is run right before the startup span is ended.
     *
     * @param callback the callback to execute
     */
    public void setCompletionCallback(Runnable callback) {
        this.completionCallback = callback;
    }

    public void end() {
        // The span is reported only if UI init was not too late, the start was not from the
        // background (start opened none otherwise), and the span is still open. clear() runs in
        // every case and ends it once, in epoch milliseconds, so a second end() reports nothing.
        if (!uiInitTooLate && !isStartedFromBackground && activeSpan.spanInProgress()) {
            if (completionCallback != null) {
                completionCallback.run();
            }
        }
        clear();
    }

    public Span getStartupSpan() {
        return activeSpan.getSpan();
    }

    public void detectBackgroundStart(Handler handler) {
        handler.post(
                () -> {
                    // The posted message runs only after the main thread finishes its current
                    // work. If an activity was created by then, the start counts as a foreground
                    // start.
                    if (uiInitStarted) {
                        return;
                    }
                    logger.debug("Detected background app start");
                    isStartedFromBackground = true;
                });
    }

    private void clear() {
        activeSpan.endActiveSpan();
        // Dropping the callback means it runs at most once, and never after the span was
        // discarded.
        completionCallback = null;
    }
}
