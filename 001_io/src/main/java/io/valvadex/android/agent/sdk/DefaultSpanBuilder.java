/*
 * Collects a span's name, optional parent, attributes, start time and sampler, then startSpan
 * turns them into a started Span in one step. The trace id comes from the parent when one is set,
 * otherwise from the id generator, and the sampler judges that id before any span id is drawn.
 * Attributes are kept in insertion order and copied into the span as strings, then the processor
 * is attached and told of the start.
 */
package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.Sampler;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanBuilder;
import io.valvadex.android.agent.api.SpanProcessor;
import io.valvadex.android.agent.core.IdGeneratorInterface;

import java.util.LinkedHashMap;
import java.util.Map;

public class DefaultSpanBuilder implements SpanBuilder {
    private final String name;
    private final SpanProcessor processor;
    private final IdGeneratorInterface idGenerator;

    private Span parent;
    private Sampler sampler;
    /**
     * Insertion-ordered; setting the same key twice keeps the first position but the last value,
     * whichever overload was used.
     */
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    /**
     * Zero means unset, and startSpan only applies values above zero.
     */
    private long startTimestamp;

    public DefaultSpanBuilder(String name, SpanProcessor processor, Sampler sampler, IdGeneratorInterface idGenerator) {

        this.name = name; this.processor = processor;
        this.sampler = sampler;
        this.idGenerator = idGenerator;
    }

    @Override
    public SpanBuilder setParent(Span parent) {
        this.parent = parent;
        return this;
    }

    @Override
    public SpanBuilder setAttribute(String key, String value) {
        this.attributes.put(key, value);
        return this;
    }

    @Override
    public SpanBuilder setAttribute(String key, long value) {
        this.attributes.put(key, value);
        return this;
    }

    @Override
    public SpanBuilder setAttribute(String key, double value) {
        this.attributes.put(key, value);
        return this;
    }

    @Override
    public SpanBuilder setAttribute(String key, boolean value) {
        this.attributes.put(key, value);
        return this;
    }

    @Override
    public SpanBuilder setStartTimestamp(long firstPossibleTimestamp) {
        this.startTimestamp = firstPossibleTimestamp;
        return this;
    }

    @Override
    public SpanBuilder setSampler(Sampler sampler) {
        // A null argument leaves the sampler from the constructor in place instead of clearing it.
        if (sampler != null)
            this.sampler = sampler;
        return this;
    }

    @Override
    public Span startSpan() {
        // parent에서 traceId 상속, 없으면 새로 생성
        String traceId = (parent != null) ? parent.getTraceId() : idGenerator.generateTraceId();

        // A null return means the span was not sampled, and callers must check for it. The sampler
        // judges the trace id the span gets.
        if (!sampler.shouldSample(traceId, name)) {
            return null;
        }

        String spanId = idGenerator.generateSpanId();
        String parentId = (parent != null) ? parent.getSpanId() : null;

        Span span = new Span(name, traceId, spanId, parentId);
        // Without setStartTimestamp the span keeps its construction time.
        if (startTimestamp > 0) {
            span.setStartEpochMillis(startTimestamp);
        }

        for (Map.Entry<String, Object> e : this.attributes.entrySet()) {
            // Values become strings here: a long 42 becomes "42" and a boolean true becomes
            // "true".
            span.setAttribute(e.getKey(), e.getValue().toString());
        }

        // The processor is attached before onStart runs, so the span already holds it when the
        // processor first sees it.
        span.setProcessor(processor);
        processor.onStart(span);
        return span;
    }

}
