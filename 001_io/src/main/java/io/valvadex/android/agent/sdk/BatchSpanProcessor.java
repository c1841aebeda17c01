package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanExtractor;
import io.valvadex.android.agent.api.SpanProcessor;
import io.valvadex.android.agent.exporter.SpanExporter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A batch span processor that collects spans in a queue and exports them
 * periodically.
 */
public class BatchSpanProcessor implements SpanProcessor {
    private final BlockingQueue<Span> queue;
    private final SpanExporter exporter;
    private final ScheduledExecutorService scheduler;
    /**
     * Null until setExtractors is called. onStart and onEnd iterate it without a null check, so it
     * must be set before any span starts or ends.
     */
    private List<SpanExtractor> extractors;

    /**
     * Creates a batch span processor with the given exporter.
     * Uses default settings: queue size = 1000, flush interval = 5000ms.
     *
     * @param exporter the span exporter to use
     */
    public BatchSpanProcessor(SpanExporter exporter) {
        this(exporter, 1000, 5000);
    }

    /**
     * Creates a batch span processor with the given exporter and settings.
     *
     * @param exporter the span exporter to use
     * @param maxQueueSize maximum size of the queue
     * @param flushIntervalMs flush interval in milliseconds
     */
    public BatchSpanProcessor(SpanExporter exporter, int maxQueueSize, long flushIntervalMs) {
        this.exporter = exporter;
        this.queue = new ArrayBlockingQueue<>(maxQueueSize);
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.scheduler.scheduleAtFixedRate(
                this::flush,
                flushIntervalMs,
                flushIntervalMs,
                TimeUnit.MILLISECONDS
        );
    }

    /**
     * Sets the list of span extractors.
     *
     * @param extractors list of span extractors
     */
    public void setExtractors(List<SpanExtractor> extractors) {
        this.extractors = extractors;
    }

    @Override
    public void onStart(Span span) {
        // Call onStart for all extractors
        for (SpanExtractor extractor : extractors) {
            extractor.onStart(span);
        }
    }

    @Override
    public void onEnd(Span span) {
        // Call onEnd for all extractors
        for (SpanExtractor extractor : extractors) {
            // Extractors run before the span is queued, so anything they add to the span is
            // included in the export.
            extractor.onEnd(span);
        }

        // Add to export queue
        if (!queue.offer(span)) {
            // Queue full: flush and retry
            flush();
            // A single retry after a synchronous flush on the caller's thread. If that offer also
            // fails, the span is dropped without notice.
            queue.offer(span);
        }
    }

    /**
     * Flushes all queued spans to the exporter.
     */
    public void flush() {
        List<Span> batch = new ArrayList<>();
        // drainTo takes only the spans present at this moment. Spans added during the export wait
        // for the next tick.
        queue.drainTo(batch);

        if (!batch.isEmpty()) {
            // Export each span individually
            for (Span span : batch) {
                exporter.export(span);
            }
        }
    }

    /**
     * Shuts down the processor and flushes any remaining spans.
     */
    public void shutdown() {
        // shutdown lets a scheduled flush that is already running finish, and the wait lets it end.
        // The explicit flush then exports what remains before the exporter is closed.
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
        flush();
        exporter.shutdown();
    }
}
