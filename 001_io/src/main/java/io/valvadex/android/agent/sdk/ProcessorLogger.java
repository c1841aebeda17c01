/*
 * Stamps log records with the resource's attributes and passes them to one processor. Both emit
 * forms copy those attributes into the record's own map, call the processor's onEmit, and return
 * the same record instance.
 */
package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.LogRecordExtractor;
import io.valvadex.android.agent.api.LogRecordProcessor;
import io.valvadex.android.agent.api.Logger;
import io.valvadex.android.agent.core.Resource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProcessorLogger implements Logger {
    private final Resource resource;
    private final LogRecordProcessor processor;
    private final List<LogRecordExtractor> extractors;

    public ProcessorLogger(Resource resource, LogRecordProcessor processor, List<LogRecordExtractor> extractors) {
        this.resource = resource;
        this.processor = processor;
        this.extractors = extractors;
    }

    @Override
    public LogRecord emit(String body) {
        // The timestamp comes from the wall clock at this call, and the fresh mutable map lets the
        // resource attributes be added below.
        LogRecord record = new LogRecord(body, System.currentTimeMillis(), new HashMap<>());
        Map<String, Object> resAttrs = resource.getAttributes();
        if (resAttrs != null && !resAttrs.isEmpty()) {
            record.getAttributes().putAll(resAttrs);
        }
        processor.onEmit(record);
        return record;

    }

    /**
     * 완성된 LogRecord 인스턴스를 받아 처리합니다.
     */
    @Override
    public LogRecord emit(LogRecord record) {
        Map<String, Object> resAttrs = resource.getAttributes();
        if (resAttrs != null && !resAttrs.isEmpty()) {
            // putAll overwrites, so a record attribute with the same key as a resource attribute
            // ends up with the resource's value.
            record.getAttributes().putAll(resAttrs);
        }
        processor.onEmit(record);
        return record;
    }

    @Override
    public void forceFlush() {
        // Only DiskBufferingBatchLogProcessor is flushed; with any other processor this call does
        // nothing.
        if (processor instanceof DiskBufferingBatchLogProcessor) {
            ((DiskBufferingBatchLogProcessor) processor).flush();
        }
    }
}
