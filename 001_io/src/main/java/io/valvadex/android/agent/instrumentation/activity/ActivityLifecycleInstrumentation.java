/*
 * Turns Android activity lifecycle callbacks into spans. install builds one AppStartupTimer, a
 * VisibleScreenService and a factory that makes an ActivityTracer per activity, then registers a
 * Callbacks instance. On each lifecycle callback except save-instance-state, Callbacks looks up or
 * creates that activity's tracer and drives its single active span. All tracers share the SDK
 * tracer and the startup timer, while each gets its own ActiveSpan that asks the screen service
 * for the previously visible screen. The first resume after install ends the app-start
 * measurement, and ScreenGroupTracker is told about resumes, pauses and destructions.
 */
package io.valvadex.android.agent.instrumentation.activity;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.activity.startup.AppStartupTimer;
import io.valvadex.android.agent.instrumentation.common.ActiveSpan;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;
import io.valvadex.android.agent.instrumentation.screengroup.ScreenGroupTracker;
import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.TelemetrySdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Activity 생명주기를 span으로 기록한다: 생성부터 첫 resume까지 "Created", stop 후 돌아오면
 * "Started", 그리고 "Paused", "Stopped", "Destroyed". 첫 Activity의 resume에서 "AppStart"가 끝난다.
 * <p>
 * install에서는 span을 시작하지 않는다: 추출기들은 마지막 instrumentation이 설치된 뒤에야 준비된다.
 */
public class ActivityLifecycleInstrumentation implements AndroidInstrumentation {

    @Override
    public void install(Application application, TelemetrySdk sdk) {
        Tracer tracer = sdk.getTracerProvider().getTracer();

        // The timer's own callbacks are registered before the tracing callbacks, so Android calls
        // them first for every lifecycle event.
        AppStartupTimer startupTimer = new AppStartupTimer();
        application.registerActivityLifecycleCallbacks(startupTimer.createLifecycleCallback());
        startupTimer.detectBackgroundStart(new Handler(Looper.getMainLooper()));

        // Initialized before any callback that reports to ScreenGroupTracker can run.
        ScreenGroupTracker.initialize(tracer);

        VisibleScreenService visibleScreenService = VisibleScreenService.create(application);
        visibleScreenService.start();

        // Called lazily from tracerOf, so a tracer is built on an activity's first traced
        // callback, not at install.
        ActivityTracerFactory tracerFactory = activity -> new ActivityTracer(
                ActivityTraceInfo.from(activity),
                tracer,
                new ActiveSpan(visibleScreenService::getPreviouslyVisibleScreen),
                startupTimer);
        application.registerActivityLifecycleCallbacks(
                new Callbacks(tracerFactory, startupTimer, tracer));
    }

    private static class Callbacks implements Application.ActivityLifecycleCallbacks {
        private final ActivityTracerFactory tracerFactory;
        private final AppStartupTimer startupTimer;
        private final Tracer tracer;
        /**
         * Holds one tracer per live activity instance. Entries are dropped in onActivityDestroyed,
         * so a recreated activity (for example after rotation) is a new key and gets a fresh
         * tracer and a fresh Created span.
         */
        private final Map<Activity, ActivityTracer> tracersByActivity = new HashMap<>();
        /**
         * Flips once, on the first resume, and never resets. Until then every onActivityCreated
         * calls startupTimer.start, not only the first.
         */
        private boolean appStartEnded = false;

        Callbacks(ActivityTracerFactory tracerFactory, AppStartupTimer startupTimer, Tracer tracer) {
            this.tracerFactory = tracerFactory;
            this.startupTimer = startupTimer;
            this.tracer = tracer;
        }

        /**
         * An activity created before install has no entry, so its tracer is made on its next
         * traced callback and its first span is named after that event.
         */
        private ActivityTracer tracerOf(Activity activity) {
            ActivityTracer activityTracer = tracersByActivity.get(activity);
            if (activityTracer == null) {
                activityTracer = tracerFactory.create(activity);
                tracersByActivity.put(activity, activityTracer);
            }
            return activityTracer;
        }

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            if (!appStartEnded) {
                startupTimer.start(tracer);
            }
            tracerOf(activity).startActivityCreation().addEvent("activityCreated");
        }

        @Override
        public void onActivityStarted(Activity activity) {
            // A span is in progress only on the first start (the "Created" span), so a new one
            // starts only when a stopped activity comes back.
            tracerOf(activity).startSpanIfNoneInProgress("Started").addEvent("activityStarted");
        }

        @Override
        public void onActivityResumed(Activity activity) {
            // Ends the Created span on a first resume, or the Started span after a restart,
            // recording the screen seen before this one.
            tracerOf(activity).addEvent("activityResumed")
                    .addPreviousScreenAttribute()
                    .endActiveSpan();
            if (!appStartEnded) {
                appStartEnded = true;
                startupTimer.end();
            }
            ScreenGroupTracker.onActivityResumed(activity, activity.getClass().getName());
        }

        @Override
        public void onActivityPaused(Activity activity) {
            ScreenGroupTracker.onActivityPausing(activity, activity.getClass().getName());
            tracerOf(activity).startSpanIfNoneInProgress("Paused")
                    .addEvent("activityPaused")
                    .endActiveSpan();
        }

        @Override
        public void onActivityStopped(Activity activity) {
            tracerOf(activity).startSpanIfNoneInProgress("Stopped")
                    .addEvent("activityStopped")
                    .endActiveSpan();
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            tracerOf(activity).startSpanIfNoneInProgress("Destroyed")
                    .addEvent("activityDestroyed")
                    .endActiveSpan();
            // Removed after the Destroyed span ends, so the map holds no destroyed activities.
            tracersByActivity.remove(activity);
            ScreenGroupTracker.onActivityDestroyed(activity, activity.getClass().getName());
        }
    }
}
