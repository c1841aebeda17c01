/*
 * Builds span tracers for fragments. Builder collects a tracer provider, an optional customizer, a
 * screen name, an ActiveSpan and a screen service, and build fills in a missing screen name before
 * constructing the tracer. The tracer then turns lifecycle steps into spans through its
 * ActiveSpan, creating each span lazily in createSpan. Unlike the activity tracer, no span gets a
 * startup parent, and activity_name is looked up from the visible-screen service each time a span
 * is created.
 */
package io.valvadex.android.agent.instrumentation.fragment;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.common.ActiveSpan;
import io.valvadex.android.agent.instrumentation.common.TracerCustomizer;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;
import io.valvadex.android.agent.sdk.TracerProvider;

/**
 * 하나의 Fragment 클래스에 대한 span을 만든다. 한 번에 하나의 span만 진행되며(ActiveSpan),
 * 각 span은 ScreenLoadingSpan으로 감싸져 screen-group task가 된다.
 */
public class FragmentTracer {

    private final String screenName;
    private final Tracer tracer;
    private final ActiveSpan activeSpan;
    private final VisibleScreenService visibleScreenService;

    private FragmentTracer(Builder builder) {
        this.screenName = builder.screenName;
        // The customizer is applied once here, so every span of this tracer comes from the
        // customized tracer. tracerProvider must be set, or this line throws NullPointerException.
        this.tracer = builder.tracerCustomizer.customize(builder.tracerProvider.getTracer());
        this.activeSpan = builder.activeSpan;
        this.visibleScreenService = builder.visibleScreenService;
    }

    public static Builder builder(Object fragment) {
        return new Builder(fragment);
    }

    public FragmentTracer startFragmentCreation() {
        activeSpan.startSpan(() -> createSpan("Created"));
        return this;
    }

    public FragmentTracer startSpanIfNoneInProgress(String spanName) {
        activeSpan.startSpan(() -> createSpan(spanName));
        return this;
    }

    public FragmentTracer addEvent(String eventName) {
        activeSpan.addEvent(eventName);
        return this;
    }

    /**
     * Uses the resolved screen name, so an explicit setScreenName also shows up here.
     */
    public FragmentTracer addPreviousScreenAttribute() {
        activeSpan.addPreviousScreenAttribute(screenName);
        return this;
    }

    public void endActiveSpan() {
        activeSpan.endActiveSpan();
    }

    /**
     * The returned span carries the fragment's screen name both as an attribute and as the
     * ScreenLoadingSpan's screen name.
     */
    private Span createSpan(String spanName) {
        // activity_name is the activity that hosts the fragment, as far as the service knows.
        Span span = tracer.spanBuilder(spanName)
                .setAttribute("screen_name", screenName)
                .setAttribute("activity_name", visibleScreenService.getCurrentlyVisibleScreen())
                .setAttribute("component_type", "fragment")
                .startSpan();
        return new ScreenLoadingSpan(span.getName(), span.getTraceId(), span.getSpanId(),
                span.getParentSpanId(), screenName, span);
    }

    public static class Builder {
        private final Object fragment;
        private TracerProvider tracerProvider;
        /**
         * Defaults to the identity function, so skipping setTracerCustomizer leaves the provider's
         * tracer unchanged.
         */
        private TracerCustomizer tracerCustomizer = tracer -> tracer;
        private String screenName;
        /**
         * Not checked by build; activeSpan and visibleScreenService must be set before the first
         * start call uses them.
         */
        private ActiveSpan activeSpan;
        private VisibleScreenService visibleScreenService;

        private Builder(Object fragment) {
            this.fragment = fragment;
        }

        public Builder setTracerProvider(TracerProvider tracerProvider) {
            this.tracerProvider = tracerProvider;
            return this;
        }

        public Builder setTracerCustomizer(TracerCustomizer tracerCustomizer) {
            this.tracerCustomizer = tracerCustomizer;
            return this;
        }

        public Builder setScreenName(String screenName) {
            this.screenName = screenName;
            return this;
        }

        public Builder setActiveSpan(ActiveSpan activeSpan) {
            this.activeSpan = activeSpan;
            return this;
        }

        public Builder setVisibleScreenService(VisibleScreenService visibleScreenService) {
            this.visibleScreenService = visibleScreenService;
            return this;
        }

        /**
         * Writes the screen name into the builder itself, so calling build twice reuses the first
         * resolved name.
         */
        public FragmentTracer build() {
            // Without a screen name the fragment's simple class name is used.
            if (screenName == null) {
                screenName = FragmentTraceInfo.from(fragment).getOriginalClassName();
            }
            return new FragmentTracer(this);
        }
    }
}
