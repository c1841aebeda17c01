/*
 * Turns fragment lifecycle hooks into tracing spans and events, keeping one FragmentTracer per
 * fragment class, built lazily. A creation span starts at onCreateEnter and collects events
 * through attach, create, start and resume. At onResumeExit it gets a previous-screen attribute
 * and ends. When lifecycleSpanEnabled is set, the pause, stop, destroy and detach hooks open named
 * spans through startSpanIfNoneInProgress and end them at a later hook. Entering creation also
 * ends any active ChainView chain.
 */
package io.valvadex.android.agent.instrumentation.fragment;

import android.app.Application;

import io.valvadex.android.agent.instrumentation.common.ActiveSpan;
import io.valvadex.android.agent.instrumentation.common.ScreenNameExtractor;
import io.valvadex.android.agent.instrumentation.common.TracerCustomizer;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;
import io.valvadex.android.agent.instrumentation.screengroup.ChainView;
import io.valvadex.android.agent.sdk.TracerProvider;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.HashMap;
import java.util.Map;

public class FragmentCallback {
    private static final WLogger logger = WLoggerFactory.getLogger("FragmentCallback");

    /**
     * Null until init runs. Each init call replaces it with a new instance that has an empty
     * tracer map.
     */
    public static FragmentCallback INSTANCE;
    /**
     * Keyed by fully qualified class name, so two live instances of the same fragment class share
     * one tracer and its active span.
     */
    private final Map<String, FragmentTracer> tracersByFragmentClassName = new HashMap<>();

    private final TracerProvider tracerProvider;
    private final VisibleScreenService visibleScreenService;
    private final ScreenNameExtractor screenNameExtractor;
    private final ChainView chainView = ChainView.getInstance();
    private final boolean lifecycleSpanEnabled;
    private final TracerCustomizer tracerCustomizer;

    public FragmentCallback(Application application, TracerProvider tracerProvider, ScreenNameExtractor screenNameExtractor, boolean lifecycleSpanEnabled, TracerCustomizer tracerCustomizer) {
        this.tracerProvider = tracerProvider;
        this.tracerCustomizer = tracerCustomizer;
        this.screenNameExtractor = screenNameExtractor;
        this.lifecycleSpanEnabled = lifecycleSpanEnabled;
        // This service is created and started here and no other way. The ActiveSpan supplier in
        // getTracer reads the currently visible screen from it.
        this.visibleScreenService = VisibleScreenService.create(application);
        this.visibleScreenService.start();
    }

    public static void init(Application application, TracerProvider tracerProvider, ScreenNameExtractor screenNameExtractor, boolean lifecycleSpanEnabled, TracerCustomizer tracerCustomizer) {
        INSTANCE = new FragmentCallback(application, tracerProvider, screenNameExtractor, lifecycleSpanEnabled, tracerCustomizer);
    }

    public void onCreateEnter(Object fragment) {
        logger.info("🚀 onCreateEnter() called for fragment: " + fragment.getClass().getSimpleName());
        // ActivityFragmentChain 종료 - Activity → Fragment 전환 완료
        String fragmentName = fragment.getClass().getSimpleName();
        logger.info("🔗 Ending ActivityFragmentChain for " + fragmentName);

        // A chain is ended only if one is active, using its own current task id.
        if (chainView.isChainActive()) {
            chainView.endChain(chainView.getCurrentChainTaskId());
        }

        // Goes through getTracer, so the tracer is built here when a class has none yet. Events
        // sent through addEvent before this point are dropped.
        getTracer(fragment)
                .startFragmentCreation()
                .addEvent("fragmentPreAttached");
    }

    public void onCreateExit(Object fragment) {
        logger.info("🏁 onCreateExit() called for fragment: " + fragment.getClass().getSimpleName());
        addEvent(fragment, "fragmentAttached");
        addEvent(fragment, "fragmentCreated");
    }

    public void onStartEnter(Object fragment) {
        logger.info("🚀 onStartEnter() called for fragment: " + fragment.getClass().getSimpleName());
        addEvent(fragment, "fragmentPreStarted");
    }

    public void onStartExit(Object fragment) {
        logger.info("🏁 onStartExit() called for fragment: " + fragment.getClass().getSimpleName());
        addEvent(fragment, "fragmentStarted");
    }

    public void onResumeEnter(Object fragment) {
        logger.info("🚀 onResumeEnter() called for fragment: " + fragment.getClass().getSimpleName());
        addEvent(fragment, "fragmentPreResumed");
    }
    public void onResumeExit(Object fragment) {
        // Like onCreateEnter, this goes through getTracer, so a fragment first seen here gets a
        // new tracer before the event, the attribute and the span end are applied.
        logger.info("🏁 onResumeExit() called for fragment: " + fragment.getClass().getSimpleName());
        // Screen attributes are added before the span ends
        getTracer(fragment)
                .addEvent("fragmentResumed")
                .addPreviousScreenAttribute()
                .endActiveSpan(); // End Fragment span immediately after display completes
        logger.info("✅ Fragment span completed for: " + fragment.getClass().getSimpleName());
    }

    public void onPauseEnter(Object fragment) {
        if (lifecycleSpanEnabled) {
            // The Paused span opened here stays open through onPauseExit, which is empty, and is
            // ended in onStopEnter.
            getTracer(fragment).startSpanIfNoneInProgress("Paused")
                    .addEvent("fragmentPaused");
        }
    }

    public void onPauseExit(Object fragment) {}

    public void onStopEnter(Object fragment) {
        if (lifecycleSpanEnabled) {
            getTracer(fragment).addEvent("fragmentStopped")
                    .endActiveSpan(); // Paused span ends
        }
    }

    public void onStopExit(Object fragment) {
        if (lifecycleSpanEnabled) {
            // When no span is in progress, the ViewDestroyed span opens and ends within this one
            // call.
            getTracer(fragment).startSpanIfNoneInProgress("ViewDestroyed")
                    .addEvent("fragmentViewDestroyed")
                    .endActiveSpan(); // ViewDestroyed span ends
        }
    }

    public void onDestroyEnter(Object fragment) {
        if (lifecycleSpanEnabled) {
            // Left open here. onDestroyExit later adds fragmentDetached and ends the active span.
            getTracer(fragment).startSpanIfNoneInProgress("Destroyed")
                    .addEvent("fragmentDestroyed");
        }
    }

    public void onDestroyExit(Object fragment) {
        if (lifecycleSpanEnabled) {
            // Destroyed span ends
            getTracer(fragment).startSpanIfNoneInProgress("Detached")
                    .addEvent("fragmentDetached")
                    .endActiveSpan();
        }
    }

    private void addEvent(Object fragment, String eventName) {
        // Only looks up a tracer and never builds one, so an event for a class with no tracer is
        // silently dropped.
        String key = fragment.getClass().getName();

        FragmentTracer ft = tracersByFragmentClassName.get(key);
        if (ft != null) {
            ft.addEvent(eventName);
        }
    }

    private FragmentTracer getTracer(Object fragment) {
        String key = fragment.getClass().getName();

        FragmentTracer ft = tracersByFragmentClassName.get(key);
        // On the first instance of a class, builds a tracer whose screen name is taken once from
        // that instance. Later instances of the same class reuse that name.
        if (ft == null) {
            ft = FragmentTracer.builder(fragment)
                    .setTracerProvider(tracerProvider)
                    .setTracerCustomizer(tracerCustomizer)
                    .setScreenName(screenNameExtractor.extract(fragment))
                    .setActiveSpan(new ActiveSpan(() -> visibleScreenService.getCurrentlyVisibleScreen()))
                    .setVisibleScreenService(visibleScreenService)
                    .build();

            tracersByFragmentClassName.put(key, ft);
        }

        return ft;
    }
}
