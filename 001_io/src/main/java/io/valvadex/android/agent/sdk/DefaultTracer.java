/*
 * Creates root spans directly, sampled by name only, and hands out DefaultSpanBuilder instances
 * for spans that need a parent, attributes or a custom start time. A sampled span gets fresh trace
 * and span ids, the resource's attributes and the shared processor, and then each configured
 * extractor's onStart. The builder path receives the processor, sampler and id generator, but not
 * the resource or the extractors.
 */
package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.Sampler;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanBuilder;
import io.valvadex.android.agent.api.SpanExtractor;
import io.valvadex.android.agent.api.SpanProcessor;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.core.IdGeneratorInterface;
import io.valvadex.android.agent.core.Resource;

import java.util.List;
import java.util.Map;

public class DefaultTracer implements Tracer {
    private final SpanProcessor spanProcessor;
    private final Sampler sampler;
    private final IdGeneratorInterface idGenerator;
    private final Resource resource;
    final private List<SpanExtractor> spanExtractors;

    public DefaultTracer(SpanProcessor spanProcessor, Sampler sampler, IdGeneratorInterface idGenerator, Resource resource, List<SpanExtractor> spanExtractors) {
        this.spanProcessor = spanProcessor;
        this.sampler = sampler;
        this.idGenerator = idGenerator;
        this.resource = resource;
        this.spanExtractors = spanExtractors;

    }

    @Override
    public Span startSpan(String name) {
        // 1) 샘플링 결정
        if (!sampler.shouldSample(null, name)) {
            return null; // NOOP
        }

        // 2) 새로 생성
        String traceId = idGenerator.generateTraceId();

        // 3) SpanId 생성
        String spanId = idGenerator.generateSpanId();
        String parentSpanId = null;

        // 4) Span 생성
        Span span = new Span(name, traceId, spanId, parentSpanId);

        // 5) Resource attributes 적용
        Map<String, Object> attrs = resource.getAttributes();
        if (attrs != null && !attrs.isEmpty()) {
            for (Map.Entry<String, Object> entry : attrs.entrySet()) {
                // Resource values go in as objects, unlike DefaultSpanBuilder, which turns its
                // attributes into strings.
                span.setAttribute(entry.getKey(), entry.getValue());
            }
        }

        span.setProcessor(spanProcessor);
        // The processor's onStart runs before any extractor, and the extractors then run in list
        // order.
        spanProcessor.onStart(span);
        // The provider hands over null when no extractor was added.
        if (spanExtractors != null) {
            for (SpanExtractor ex : spanExtractors) {
                ex.onStart(span);
            }
        }
        return span;
    }


    @Override
    public void endSpan(Span span) {
        // Accepts the null returned for unsampled spans. Only the processor hears of the end, once,
        // through the span's own end(); extractors see the start only.
        if (span == null) return; // NOOP
        span.end();
    }

    @Override
    public SpanBuilder spanBuilder(String name) {
        // Spans from the builder get no resource attributes and no extractor calls; only startSpan
        // applies them.
        return new DefaultSpanBuilder(
                name,
                spanProcessor,
                sampler,
                idGenerator
        );
    }

}
