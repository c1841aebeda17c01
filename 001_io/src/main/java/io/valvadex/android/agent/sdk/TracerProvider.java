/*
 * Builds a tracing configuration through a builder and hands out tracers that share it. The
 * builder starts with defaults for sampler, ID generator and resource. build() refuses to finish
 * until a span processor is set, and the private constructor copies the builder's fields.
 * getTracer() then wraps those same components in a new DefaultTracer on each call.
 */
package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.Sampler;
import io.valvadex.android.agent.api.SpanExtractor;
import io.valvadex.android.agent.api.SpanProcessor;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.core.AlwaysOnSampler;
import io.valvadex.android.agent.core.DefaultIdGenerator;
import io.valvadex.android.agent.core.IdGeneratorInterface;
import io.valvadex.android.agent.core.Resource;

import java.util.ArrayList;
import java.util.List;

/**
 * TracerProvider - 트레이서 생성 및 설정
 *
 * OpenTelemetry의 TracerProvider 역할을 합니다.
 */
public class TracerProvider {

    private final Sampler sampler;
    private final IdGeneratorInterface idGenerator;
    private final Resource resource;
    private final SpanProcessor spanProcessor;
    private final List<SpanExtractor> spanExtractors;

    private TracerProvider(Builder builder) {
        this.sampler = builder.sampler;
        this.idGenerator = builder.idGenerator;
        this.resource = builder.resource;
        this.spanProcessor = builder.spanProcessor;
        // Keeps the builder's own list reference, so it is null when no extractor was added.
        this.spanExtractors = builder.spanExtractors;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * 트레이서 가져오기
     */
    public Tracer getTracer() {
        // No tracer is cached, so two calls return two distinct tracers over the same shared
        // processor, sampler and extractors.
        return new DefaultTracer(spanProcessor, sampler, idGenerator, resource, spanExtractors);
    }

    /**
     * Activity 로딩 추적을 위한 전용 트레이서 생성
     * 이 클래스에서는 지원하지 않으며 항상 UnsupportedOperationException을 던집니다.
     */
    public Tracer getScreenLoadingTracer(String screenName) {
        // Always throws, whatever the screen name, so callers must get screen-loading tracers
        // elsewhere.
        throw new UnsupportedOperationException(
            "ScreenLoadingTracer should be created in activity module");
    }

    /**
     * Resource 가져오기
     */
    public Resource getResource() {
        return resource;
    }

    /**
     * Builder
     */
    public static class Builder {
        /**
         * Defaults apply unless a setter overrides them: sample everything, the shared ID
         * generator instance and an empty resource.
         */
        private Sampler sampler = new AlwaysOnSampler();
        private IdGeneratorInterface idGenerator = DefaultIdGenerator.getInstance();
        private Resource resource = Resource.empty();
        private SpanProcessor spanProcessor;
        private List<SpanExtractor> spanExtractors;

        public Builder setSampler(Sampler sampler) {
            this.sampler = sampler;
            return this;
        }

        public Builder setIdGenerator(IdGeneratorInterface idGenerator) {
            this.idGenerator = idGenerator;
            return this;
        }

        public Builder setResource(Resource resource) {
            this.resource = resource;
            return this;
        }

        public Builder addSpanProcessor(SpanProcessor spanProcessor) {
            // Holds one processor only, so a second call replaces the first rather than adding to
            // it.
            this.spanProcessor = spanProcessor;
            return this;
        }

        public Builder addSpanExtractor(SpanExtractor spanExtractor) {
            // The list is created on the first extractor, so a builder with no extractors passes
            // null on.
            if (spanExtractors == null) {
                spanExtractors = new ArrayList<>();
            }
            spanExtractors.add(spanExtractor);
            return this;
        }

        public TracerProvider build() {
            // The processor is the only required component; every other field has a default.
            if (spanProcessor == null) {
                throw new IllegalStateException("SpanProcessor must be set");
            }
            return new TracerProvider(this);
        }
    }
}
