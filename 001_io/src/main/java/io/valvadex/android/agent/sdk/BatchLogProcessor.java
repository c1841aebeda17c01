package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.LogRecordProcessor;
import io.valvadex.android.agent.exporter.LogExporter;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Buffers records and exports them one at a time every flushIntervalMs on a single scheduler
 * thread. The defaults are 1000 records and 5000 ms.
 */
public class BatchLogProcessor implements LogRecordProcessor {
    private final LogExporter exporter;
    private final ArrayBlockingQueue<LogRecord> queue;
    private final ScheduledExecutorService scheduler;

    public BatchLogProcessor(LogExporter exporter) {
        this(exporter, 1000, 5000);
    }

    public BatchLogProcessor(LogExporter exporter, int maxQueueSize, long flushIntervalMs) {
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

    @Override
    public void onEmit(LogRecord logRecord) {
        // When the queue is full, it is drained on the caller's thread and the offer is retried
        // once. If other threads refill the queue in between, the record is dropped without
        // notice.
        if (!queue.offer(logRecord)) {
            flush(); // Force flush if queue is full
            queue.offer(logRecord); // Try again
        }
    }

    public void flush() {
        LogRecord record;
        while ((record = queue.poll()) != null) {
            exporter.export(record);
        }
    }

    @Override
    public void shutdown() {
        // Stops the timer first, letting a flush already running finish, so the final flush runs
        // after it. The exporter is closed only after the queue has been drained.
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }
        flush();
        exporter.shutdown();
    }
}
