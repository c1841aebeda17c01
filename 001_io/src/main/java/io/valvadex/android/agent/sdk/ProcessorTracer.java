/*
 * A tracer over a single span processor, with a fixed id generator and an always-on sampler.
 * startSpan skips the sampler and always returns a new root span, without resource attributes or
 * extractor calls. spanBuilder hands these same parts to DefaultSpanBuilder.
 */
package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.Sampler;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanBuilder;
import io.valvadex.android.agent.api.SpanProcessor;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.core.AlwaysOnSampler;
import io.valvadex.android.agent.core.DefaultIdGenerator;
import io.valvadex.android.agent.core.IdGeneratorInterface;

public class ProcessorTracer implements Tracer {

    private final SpanProcessor spanProcessor;
    private final IdGeneratorInterface idGenerator;
    private final Sampler sampler;

    public ProcessorTracer(SpanProcessor spanProcessor) {
        this.spanProcessor = spanProcessor;
        // Uses the shared generator singleton instead of taking one as an argument, so ids come
        // from the same source as other callers of getInstance.
        this.idGenerator = DefaultIdGenerator.getInstance();
        this.sampler = new AlwaysOnSampler();
    }
    
    @Override
    public Span startSpan(String name) {
        String traceId = idGenerator.generateTraceId();
        String spanId = idGenerator.generateSpanId();
        String parentSpanId = null;
        Span span = new Span(name, traceId, spanId, parentSpanId);
        span.setProcessor(spanProcessor);
        spanProcessor.onStart(span);
        return span;
    }

    @Override
    public void endSpan(Span span) {
        // The span must be non-null here, unlike DefaultTracer.endSpan. Its end() reports it to the
        // processor.
        span.end();
    }

    @Override
    public SpanBuilder spanBuilder(String name) {
        // The builder starts with AlwaysOnSampler, but its setSampler can replace that sampler, so
        // spans started this way can still come back null.
        return new DefaultSpanBuilder(name, spanProcessor, sampler, idGenerator);
    }



}
