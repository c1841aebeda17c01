/*
 * Wraps an ActiveSpan with the span names and attributes of one activity. Each start method passes
 * ActiveSpan a factory that calls createSpan, so a span is only built when ActiveSpan asks for
 * one. The chaining methods return this, and endActiveSpan closes the chain.
 */
package io.valvadex.android.agent.instrumentation.activity;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanBuilder;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.activity.startup.AppStartupTimer;
import io.valvadex.android.agent.instrumentation.common.ActiveSpan;

/**
 * 하나의 Activity에 대한 span을 만든다. 한 번에 하나의 span만 진행되며(ActiveSpan),
 * 각 span은 ScreenLoadingSpan으로 감싸져 screen-group task가 된다.
 */
public class ActivityTracer {

    private final ActivityTraceInfo traceInfo;
    private final Tracer tracer;
    private final ActiveSpan activeSpan;
    /**
     * Shared with every other ActivityTracer; only its startup span is read here.
     */
    private final AppStartupTimer appStartupTimer;

    public ActivityTracer(ActivityTraceInfo traceInfo, Tracer tracer, ActiveSpan activeSpan,
                          AppStartupTimer appStartupTimer) {
        this.traceInfo = traceInfo;
        this.tracer = tracer;
        this.activeSpan = activeSpan;
        this.appStartupTimer = appStartupTimer;
    }

    public ActivityTracer startActivityCreation() {
        activeSpan.startSpan(() -> createSpan("Created"));
        return this;
    }

    /**
     * The same call as startActivityCreation with a caller-chosen name; whether a span starts is
     * decided by ActiveSpan, not here.
     */
    public ActivityTracer startSpanIfNoneInProgress(String spanName) {
        activeSpan.startSpan(() -> createSpan(spanName));
        return this;
    }

    public ActivityTracer addEvent(String eventName) {
        activeSpan.addEvent(eventName);
        return this;
    }

    public ActivityTracer addPreviousScreenAttribute() {
        activeSpan.addPreviousScreenAttribute(traceInfo.getOriginalClassName());
        return this;
    }

    public void endActiveSpan() {
        activeSpan.endActiveSpan();
    }

    /**
     * screen_name and activity_name both carry the original class name. The returned
     * ScreenLoadingSpan copies the name and ids of the started span and is also given the span
     * itself.
     */
    private Span createSpan(String spanName) {
        String screenName = traceInfo.getOriginalClassName();
        SpanBuilder builder = tracer.spanBuilder(spanName)
                .setAttribute("screen_name", screenName)
                .setAttribute("activity_name", screenName)
                .setAttribute("component_type", "activity");
        // The start-up span is open only until the first activity resumes, so only the first
        // activity's creation becomes its child.
        Span startupSpan = appStartupTimer.getStartupSpan();
        if ("Created".equals(spanName) && startupSpan != null) {
            builder.setParent(startupSpan);
        }
        Span span = builder.startSpan();
        return new ScreenLoadingSpan(span.getName(), span.getTraceId(), span.getSpanId(),
                span.getParentSpanId(), screenName, span);
    }
}
