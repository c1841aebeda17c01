/*
 * Assembles a TracerProvider and a LoggerProvider from one Builder, which shares the sampler, id
 * generator, resource and processors between them. build first tries, through reflection, to pass
 * the trace option to a CallStackTracer class if that class is on the class path. It then checks
 * that both processors were given and creates the two providers over the same resource.
 * build(LoggerProvider) takes a ready logger provider instead and skips the reflective step. The
 * instrumentation list is stored as given.
 */
package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.LogRecordProcessor;
import io.valvadex.android.agent.api.Sampler;
import io.valvadex.android.agent.api.SpanProcessor;
import io.valvadex.android.agent.api.TraceOption;
import io.valvadex.android.agent.core.AlwaysOnSampler;
import io.valvadex.android.agent.core.DefaultIdGenerator;
import io.valvadex.android.agent.core.IdGeneratorInterface;
import io.valvadex.android.agent.core.Resource;

import java.util.List;

public final class TelemetrySdk {
    private final TracerProvider tracerProvider;
    private final LoggerProvider loggerProvider;

    /**
     * Null unless the builder's addInstrumentations was called before build.
     */
    private List<AndroidInstrumentation> instrumentations;

    private TelemetrySdk(TracerProvider tp, LoggerProvider lp) {
        this(tp, lp, List.of());
    }

    private TelemetrySdk(TracerProvider tp, LoggerProvider lp, List<AndroidInstrumentation> instrumentations) {
        this.tracerProvider = tp;
        this.loggerProvider = lp;
        this.instrumentations = instrumentations;
    }

    public static Builder builder() {
        return new Builder();
    }

    public TracerProvider getTracerProvider() {
        return tracerProvider;
    }

    public LoggerProvider getLoggerProvider() {
        return loggerProvider;
    }

    public static class Builder {
        /**
         * These defaults apply when a setter is never called: sample everything, use the shared id
         * generator, an empty resource and the default trace option.
         */
        private Sampler sampler = new AlwaysOnSampler();
        private IdGeneratorInterface idGenerator = DefaultIdGenerator.getInstance();
        private Resource resource = Resource.empty();
        private SpanProcessor spanProcessor;
        private TraceOption traceOption = TraceOption.getDefault();

        // LoggerProvider용 Processor
        private LogRecordProcessor logRecordProcessor;

        private List<AndroidInstrumentation> instrumentations;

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

        public Builder addSpanProcessor(SpanProcessor p) {
            // Replaces any earlier processor, so the tracer provider gets only one.
            this.spanProcessor = p;
            return this;
        }

        // LoggerProvider용 Processor 설정
        public Builder addLogRecordProcessor(LogRecordProcessor p) {
            this.logRecordProcessor = p;
            return this;
        }

        public Builder setTraceOption(TraceOption option) {
            this.traceOption = option;
            return this;
        }

        public TelemetrySdk build() {
            // Any failure in this block is swallowed, such as the class or the method being
            // absent, so the SDK builds the same way with or without that class.
            try {
                // CallStackTracer가 있으면 리플렉션으로 TraceOption 전달
                Class<?> callStackTracerClass = Class.forName("io.valvadex.android.agent.instrumentation.stacktrace.CallStackTracer");
                // The method is static, hence the null target; getMethod finds only a public
                // setTraceOption that takes a TraceOption.
                callStackTracerClass.getMethod("setTraceOption", TraceOption.class).invoke(null, traceOption);
            } catch (Exception e) {
            }

            // 필수 컴포넌트 검증
            if (spanProcessor == null) {
                throw new IllegalStateException("SpanProcessor must be set");
            }

            // This check runs after the span processor check, so when both are missing the message
            // names the span processor.
            if (logRecordProcessor == null) {
                throw new IllegalStateException("LogRecordProcessor must be set");
            }

            // TracerProvider 생성
            TracerProvider tp = TracerProvider.builder()
                    .setSampler(sampler)
                    .setIdGenerator(idGenerator)
                    .setResource(resource)
                    .addSpanProcessor(spanProcessor)
                    .build();

            // LoggerProvider 생성
            LoggerProvider lp = LoggerProvider.builder()
                    .setResource(resource)
                    .addLogRecordProcessor(logRecordProcessor)
                    .build();

            // Both providers receive the same resource, and the logger provider is built without
            // extractors, so its loggers get a null extractor list.
            return new TelemetrySdk(tp, lp, instrumentations);
        }

        /**
         * The given provider is used as it is, even if it was built over another resource or
         * processor, and this path does not pass on the trace option.
         */
        public TelemetrySdk build(LoggerProvider lp) {
            // External LoggerProvider를 받는 경우도 검증
            if (spanProcessor == null) {
                throw new IllegalStateException("SpanProcessor must be set");
            }

            if (logRecordProcessor == null) {
                throw new IllegalStateException("LogRecordProcessor must be set");
            }

            TracerProvider tp = TracerProvider.builder()
                    .setSampler(sampler)
                    .setIdGenerator(idGenerator)
                    .setResource(resource)
                    .addSpanProcessor(spanProcessor)
                    .build();

            return new TelemetrySdk(tp, lp, instrumentations);
        }

        public Builder addInstrumentations(List<AndroidInstrumentation> androidInstrumentations) {
            this.instrumentations = androidInstrumentations;
            return this;
        }
    }
}
