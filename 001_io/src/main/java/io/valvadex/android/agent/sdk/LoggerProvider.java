/*
 * Holds one resource, one log record processor and an optional extractor list, set through
 * Builder, and hands out loggers that share them. Each getLogger call creates a new
 * ProcessorLogger over the same three objects, so the provider keeps no per-logger state.
 */
package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.LogRecordExtractor;
import io.valvadex.android.agent.api.LogRecordProcessor;
import io.valvadex.android.agent.api.Logger;
import io.valvadex.android.agent.core.Resource;

import java.util.List;

public class LoggerProvider {
    private final Resource resource;
    private final LogRecordProcessor processor;
    private final List<LogRecordExtractor> extractors;

    private LoggerProvider(Resource resource, LogRecordProcessor processor, List<LogRecordExtractor> extractors) {
        this.resource = resource;
        this.processor = processor;
        this.extractors = extractors;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Logger getLogger() {
        return new ProcessorLogger(resource, processor, extractors);
    }

    public static class Builder {
        private Resource resource;
        private LogRecordProcessor processor;
        private List<LogRecordExtractor> extractors;

        public Builder setResource(Resource resource) {
            this.resource = resource;
            return this;
        }

        public Builder addLogRecordProcessor(LogRecordProcessor processor) {
            // Replaces any processor set earlier, so only the last one is kept.
            this.processor = processor;
            return this;
        }

        public Builder setLogRecordExtractor(List<LogRecordExtractor> extractors) {
            // Optional; if it is never called the list stays null, and build passes it on
            // unchanged.
            this.extractors = extractors;
            return this;
        }

        public LoggerProvider build() {
            if (resource == null) throw new IllegalStateException("Resource must be set");
            if (processor == null) throw new IllegalStateException("LogRecordProcessor must be set");
            // The resource is checked first, so a builder missing both the resource and the
            // processor reports only the resource.
            return new LoggerProvider(resource, processor, extractors);
        }
    }
}
