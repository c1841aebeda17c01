package io.valvadex.android.agent.instrumentation.stacktrace;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.core.IdGenerator;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Collects CallStack events, groups them by thread, and sends them via Logger.
 */
public class CallStackLogRecordCollector {
    private static final WLogger logger =  WLoggerFactory.getLogger("CallStackLogRecordCollector");

    private static volatile CallStackLogRecordCollector instance;

    // Logger instance used to emit records
    private volatile Object loggerInstance = null;
    
    // Configuration
    private static final long FLUSH_INTERVAL_MS = 10_000; // Flush every 10 seconds (10000ms)
    private static final int MAX_BATCH_SIZE = 50_000; // Buffer size at which a debug message is logged
    /**
     * Beyond this many queued records, new events are counted as dropped instead of queued.
     */
    private static final int MAX_BUFFER_SIZE = 100_000; // Max buffer size for OOM prevention
    
    // Data structures
    private final Queue<LogRecord> buffer = new ConcurrentLinkedQueue<>();
    /**
     * A separate counter avoids ConcurrentLinkedQueue.size(), which walks the whole queue. It is
     * raised on each offer and lowered on each poll.
     */
    private final AtomicInteger bufferSize = new AtomicInteger(0);
    private final ScheduledExecutorService scheduler;
    /**
     * Written by start() and shutdown() and read by producer threads without locking, hence
     * volatile.
     */
    private volatile boolean isRunning = false;
    
    // Statistics
    private final AtomicLong totalProcessed = new AtomicLong(0);
    private final AtomicLong totalDropped = new AtomicLong(0);
    private final AtomicLong totalBatches = new AtomicLong(0);
    
    private CallStackLogRecordCollector() {
        // Create scheduler with daemon threads
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "CallStack-LogRecord-Collector");
                // A daemon thread keeps the scheduler from holding the process open.
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY); // Low priority to reduce impact
                return t;
            }
        });
        
        // Start the scheduler
        start();
    }
    
    /**
     * instance is volatile so the unsynchronized first check never sees a partly built collector.
     */
    public static CallStackLogRecordCollector getInstance() {
        if (instance == null) {
            synchronized (CallStackLogRecordCollector.class) {
                if (instance == null) {
                    instance = new CallStackLogRecordCollector();
                }
            }
        }
        return instance;
    }
    
    /**
     * Set the Logger instance for sending logs
     */
    public void setLogger(Object loggerInstance) {
        this.loggerInstance = loggerInstance;
        logger.info("Logger set: " + (loggerInstance != null ? loggerInstance.getClass().getName() : "null"));
    }
    
    /**
     * Start the collector scheduler
     */
    private void start() {
        if (isRunning) {
            return;
        }
        
        isRunning = true;
        
        // Schedule periodic flush
        scheduler.scheduleWithFixedDelay(
            new Runnable() {
                @Override
                public void run() {
                    // The catch matters because scheduleWithFixedDelay cancels all later runs once
                    // a run throws.
                    try {
                        flush();
                    } catch (Exception e) {
                        logger.error("Error during flush: " + e);
                    }
                }
            },
            FLUSH_INTERVAL_MS,
            FLUSH_INTERVAL_MS,
            TimeUnit.MILLISECONDS
        );
        
        logger.info("CallStack LogRecord Collector started - interval: " + FLUSH_INTERVAL_MS + "ms");
    }
    
    /**
     * Add CallStack event to buffer
     */
    public void addCallStackLog(String className, String methodName, long durationMs, int depth, String threadName, long threadId) {
        if (!isRunning) {
            logger.warning("Collector not running, dropping log");
            return;
        }
        
        // OOM prevention - check buffer size
        if (bufferSize.get() >= MAX_BUFFER_SIZE) {
            totalDropped.incrementAndGet();
            // Logs on every 100th drop, such as 100, 200 and 300, to keep a full buffer from
            // flooding the log.
            if (totalDropped.get() % 100 == 0) {
                logger.warning("Buffer full, dropped " + totalDropped.get() + " logs total");
            }
            return;
        }
        
        // Create LogRecord
        LogRecord record = createCallStackLogRecord(className, methodName, durationMs, depth, threadName, threadId);
        
        // Add to buffer
        buffer.offer(record);
        // incrementAndGet hands each value to exactly one caller, so only the add that reaches
        // 50,000 logs the debug message below.
        int size = bufferSize.incrementAndGet();
        
        // Log the first entry
        if (totalProcessed.get() == 0 && size == 1) {
            logger.info("First log added: " + className + "." + methodName);
        }
        
        // Batch size reached
        if (size >= MAX_BATCH_SIZE && size == MAX_BATCH_SIZE) {
            // Don't flush immediately, let scheduled flush handle it to avoid contention
            // Just log it
            logger.debug("Buffer reached MAX_BATCH_SIZE (" + MAX_BATCH_SIZE + "), waiting for scheduled flush");
        }
    }
    
    /**
     * Create LogRecord from CallStack event
     */
    private LogRecord createCallStackLogRecord(String className, String methodName, long durationMs, int depth, String threadName, long threadId) {
        // The body divides the duration by 1.0 because %.2f accepts only floating-point arguments.
        // A plain long there would throw IllegalFormatConversionException.
        Map<String, Object> attributes = new HashMap<>();
        
        // Basic info
        attributes.put("type", "callstack");
        attributes.put("class", className);
        attributes.put("method", methodName);
        // Stored as a Long, which sendBatch reads through Number.doubleValue().
        attributes.put("duration_ms", durationMs);
        attributes.put("depth", depth);
        
        // Thread info
        attributes.put("thread", threadName);
        attributes.put("thread_id", threadId);
        
        // Format body
        String body = String.format("CallStack: %s.%s (%.2fms, depth:%d)",
            className, methodName, durationMs / 1.0, depth);
        
        // Create LogRecord
        LogRecord record = new LogRecord(
            body,
            System.currentTimeMillis(),
            attributes
        );
            
        // Set name for filtering
        record.setName("callstack.trace");

        // sendBatch reads only attributes and timestamp from this record and assigns fresh ids to
        // what it emits, so these ids never reach the emitted record.
        String traceId = IdGenerator.generateId();
        record.setTraceId(traceId);
        String logId = IdGenerator.generateId();
        record.setLogId(logId);
        
        return record;
    }
    
    /**
     * Flush buffered records - called every 10 seconds
     */
    private void flush() {
        logger.info("Scheduled flush triggered - buffer size: " + bufferSize.get());

        if (buffer.isEmpty()) {
            logger.debug("Buffer empty, nothing to flush");
            return;
        }
        
        // Collect all buffered records
        List<LogRecord> allRecords = new ArrayList<>();
        LogRecord record;
        int count = 0;
        
        while ((record = buffer.poll()) != null) {
            allRecords.add(record);
            bufferSize.decrementAndGet();
            count++;
        }

        logger.info("Collected " + count + " records from buffer");

        // shutdown() runs flush() on its own thread, possibly while the scheduled flush is
        // draining. Either caller may find the queue already empty after the first check.
        if (allRecords.isEmpty()) {
            return;
        }

        logger.info("Sending batch with " + allRecords.size() + " records");
        
        // Send all records; sendBatch groups them by thread
        sendBatch(allRecords);
        
        // This counts every drained record, including ones filtered below 10ms and ones whose send
        // failed inside sendBatch.
        totalProcessed.addAndGet(allRecords.size());
        totalBatches.incrementAndGet();

        logger.debug(String.format("Flushed %d CallStack logs (batch #%d, total: %d processed, %d dropped)",
            allRecords.size(), totalBatches.get(), totalProcessed.get(), totalDropped.get()));
    }
    
    /**
     * Send batch of CallStack events grouped by thread
     * Each thread gets its own LogRecord with its methods that took at least 10ms
     */
    private void sendBatch(List<LogRecord> batch) {
        logger.info("sendBatch called with " + batch.size() + " records");

        try {
            // Group records by thread
            Map<String, List<LogRecord>> threadGroupedRecords = new HashMap<String, List<LogRecord>>();

            // Grouping uses the thread name alone, so two threads sharing a name land in one
            // record, and thread_id is taken from the first of them.
            for (LogRecord record : batch) {
                String threadName = (String) record.getAttributes().get("thread");
                // A missing name is grouped as "unknown", and that string replaces the null in the
                // emitted thread attribute.
                if (threadName == null) threadName = "unknown";

                List<LogRecord> list = threadGroupedRecords.get(threadName);
                if (list == null) {
                    list = new ArrayList<LogRecord>();
                    threadGroupedRecords.put(threadName, list);
                }
                list.add(record);
            }

            logger.info("Grouped into " + threadGroupedRecords.size() + " thread groups");

            // Send each thread's events as separate LogRecord
            for (Map.Entry<String, List<LogRecord>> threadEntry : threadGroupedRecords.entrySet()) {
                String threadName = threadEntry.getKey();
                List<LogRecord> threadRecords = threadEntry.getValue();

                // Create events list for this thread
                List<Map<String, Object>> threadEvents = new ArrayList<>();
                // These bounds cover every record of the thread, including ones skipped below
                // 10ms, so the emitted timestamp and span can start or end at a dropped event. For
                // example, records at 1000 (5ms), 1200 (15ms) and 4000 (20ms) give timestamp 1000
                // and duration_ms 3000.
                long earliestTimestamp = Long.MAX_VALUE;
                long latestTimestamp = Long.MIN_VALUE;

                for (LogRecord record : threadRecords) {
                    long recordTime = record.getTimestamp();

                    if (recordTime < earliestTimestamp) {
                        earliestTimestamp = recordTime;
                    }
                    if (recordTime > latestTimestamp) {
                        latestTimestamp = recordTime;
                    }

                    Map<String, Object> event = new HashMap<>();
                    String className = (String) record.getAttributes().get("class");
                    String methodName = (String) record.getAttributes().get("method");
                    Object duration = record.getAttributes().get("duration_ms");

                    // Filter out short-duration events (< 10ms)
                    double durationValue = 0.0;
                    if (duration != null) {
                        if (duration instanceof Number) {
                            durationValue = ((Number) duration).doubleValue();
                        } else if (duration instanceof String) {
                            try {
                                durationValue = Double.parseDouble((String) duration);
                            } catch (NumberFormatException e) {
                                // Ignore parsing errors
                            }
                        }
                    }

                    // A missing, non-numeric or unparsable duration counts as 0 and is skipped.
                    // Exactly 10.0ms is kept.
                    if (durationValue < 10.0) {
                        logger.debug("Skipping short-duration event: " + className + "." + methodName + " (duration: " + durationValue + "ms)");
                        continue;
                    }

                    event.put("name", className + "." + methodName);
                    event.put("timestamp_unix_milli", recordTime);

                    // Add duration as integer
                    event.put("duration", (int) durationValue);

                    threadEvents.add(event);
                }
                
                // Create one LogRecord for this thread with all its kept methods
                if (!threadEvents.isEmpty()) {
                    // Attributes are copied from the first record even when that record was
                    // filtered out, so top-level class, method and depth describe that call only.
                    // thread, thread_id, total_events and duration_ms are then overwritten.
                    LogRecord firstRecord = threadRecords.get(0);

                    // Merge attributes from the first record
                    Map<String, Object> threadAttributes = new HashMap<>(firstRecord.getAttributes());
                    threadAttributes.put("thread", threadName);
                    threadAttributes.put("thread_id", firstRecord.getAttributes().get("thread_id"));
                    threadAttributes.put("total_events", threadEvents.size());
                    // duration_ms here is the gap between the first and last record creation
                    // times, not a sum of call durations. Timestamps come from
                    // System.currentTimeMillis() when each record was built.
                    threadAttributes.put("duration_ms", latestTimestamp - earliestTimestamp);

                    LogRecord threadLogRecord = new LogRecord(
                        "callstack.trace",
                        earliestTimestamp, // Starts at the earliest record of this thread
                        threadAttributes
                    );

                    // Set name for filtering
                    threadLogRecord.setName("callstack.trace");

                    // Set all events for this thread
                    threadLogRecord.setEvents(threadEvents);

                    String traceId = IdGenerator.generateId();
                    threadLogRecord.setTraceId(traceId);
                    String logId = IdGenerator.generateId();
                    threadLogRecord.setLogId(logId);
                    sendToProcessor(threadLogRecord);

                    logger.debug(String.format("Sent thread-specific batch: %d events from thread: %s",
                        threadEvents.size(), threadName));
                }
            }

        } catch (Exception e) {
            logger.error("Failed to send CallStack log batch: " + e);
        }
    }
    
    /**
     * Group records by merge key (thread, thread id and type)
     */
    private Map<String, List<LogRecord>> groupRecordsByMergeKey(List<LogRecord> batch) {
        Map<String, List<LogRecord>> grouped = new HashMap<>();
        
        for (LogRecord record : batch) {
            String mergeKey = createMergeKey(record);
            List<LogRecord> list = grouped.get(mergeKey);
            if (list == null) {
                list = new ArrayList<>();
                grouped.put(mergeKey, list);
            }
            list.add(record);
        }
        
        return grouped;
    }
    
    /**
     * Create merge key for grouping
     * Records with same thread, thread id and type can be merged
     */
    private String createMergeKey(LogRecord record) {
        // A missing attribute is appended as "null", so records lacking thread info share a key. A
        // typical key looks like "thread:main|thread_id:1|type:callstack".
        Map<String, Object> attrs = record.getAttributes();

        StringBuilder keyBuilder = new StringBuilder();

        // Use thread and type info for grouping
        keyBuilder.append("thread:").append(attrs.get("thread")).append("|");
        keyBuilder.append("thread_id:").append(attrs.get("thread_id")).append("|");
        keyBuilder.append("type:").append(attrs.get("type"));

        return keyBuilder.toString();
    }
    
    /**
     * Create merged LogRecord from group
     * Maintains individual timestamp and duration for each event
     */
    private LogRecord createMergedLogRecord(List<LogRecord> records, String mergeKey) {
        // The caller must pass a non-empty group, since the first record supplies the body, name
        // and base attributes.
        if (records.isEmpty()) {
            throw new IllegalArgumentException("Cannot merge empty record list");
        }

        // Use first record as base
        LogRecord firstRecord = records.get(0);

        // Merge attributes
        Map<String, Object> mergedAttributes = new HashMap<>(firstRecord.getAttributes());

        // Create events list
        List<Map<String, Object>> allEvents = new ArrayList<>();

        long earliestTimestamp = Long.MAX_VALUE;
        long latestTimestamp = Long.MIN_VALUE;

        // Add each method call as an event
        for (LogRecord record : records) {
            long recordTime = record.getTimestamp();

            if (recordTime < earliestTimestamp) {
                earliestTimestamp = recordTime;
            }
            if (recordTime > latestTimestamp) {
                latestTimestamp = recordTime;
            }

            // Add as event
            Map<String, Object> event = new HashMap<>();
            String className = (String)record.getAttributes().get("class");
            String methodName = (String)record.getAttributes().get("method");
            Object duration = record.getAttributes().get("duration_ms");

            event.put("name", className + "." + methodName);
            event.put("timestamp_unix_milli", recordTime);

            // Unlike sendBatch, this keeps the duration object as stored and applies no 10ms
            // filter.
            if (duration != null) {
                event.put("duration", duration);
            }

            allEvents.add(event);
        }

        // Update attributes with aggregation info
        // Don't set "method" here - it should be the actual method name in each event
        if (mergedAttributes.containsKey("duration_ms")) {
            // Replaced only when present, and then with the time span between the first and last
            // records. For example, 2000 and 2500 give 500.
            mergedAttributes.put("duration_ms", latestTimestamp - earliestTimestamp);
        }

        // Create new body - keep original body, noting the merge count if merged
        String originalBody = firstRecord.getBody();
        // A single record keeps its body unchanged. Three records get " (merged 3 calls)"
        // appended.
        String mergedBody = records.size() > 1 ?
            originalBody + String.format(" (merged %d calls)", records.size()) :
            originalBody;

        // Create merged LogRecord with start time but set events for detailed timestamps
        LogRecord mergedRecord = new LogRecord(
            mergedBody,
            earliestTimestamp,  // Summary starts at first event
            mergedAttributes
        );

        // Set name for filtering
        mergedRecord.setName(firstRecord.getName());

        // Set events
        mergedRecord.setEvents(allEvents);

        // Log merge statistics
        if (records.size() > 1) {
            logger.debug(String.format("Merged %d records (time span: %dms)",
                records.size(), latestTimestamp - earliestTimestamp));
        }

        return mergedRecord;
    }

    /**
     * Send merged LogRecord to processor
     */
    private void sendToProcessor(LogRecord record) {
        logger.info("sendToProcessor called");

        try {

            // Use the logger directly
            if (loggerInstance != null) {
                // getMethod matches only a public emit whose parameter type is exactly LogRecord.
                // The lookup is repeated on every send.
                java.lang.reflect.Method emitMethod = loggerInstance.getClass().getMethod("emit", LogRecord.class);
                emitMethod.invoke(loggerInstance, record);
                logger.debug("Successfully sent merged batch via Logger: " + record.getEvents().size() + " events");
            } else {
                logger.warning("No logger set, trying reflection fallback");
                // Fallback to reflection if logger not set
                tryReflectionFallback(record);
            }

        } catch (Exception e) {
            // Catching per record lets sendBatch go on with the other thread groups after one emit
            // fails.
            logger.error("Failed to send via Logger: " + e);
            e.printStackTrace();
            logger.info("CallStack Batch JSON: " + record.toJson());
        }
    }

    /**
     * Try reflection fallback if no logger was set
     */
    private void tryReflectionFallback(LogRecord record) {
        try {
            Class<?> openTelemetryClass = Class.forName("io.valvadex.android.agent.sdk.OpenTelemetry");
            java.lang.reflect.Method getGlobal = openTelemetryClass.getMethod("getGlobal");
            Object sdk = getGlobal.invoke(null);
            // A null SDK or provider returns without logging anything.
            if (sdk == null) return;

            java.lang.reflect.Method getLoggerProvider = sdk.getClass().getMethod("getLoggerProvider");
            Object loggerProvider = getLoggerProvider.invoke(sdk);
            if (loggerProvider == null) return;

            java.lang.reflect.Method getLogger = loggerProvider.getClass().getMethod("getLogger");
            Object globalLogger = getLogger.invoke(loggerProvider);
            if (globalLogger == null) return;

            java.lang.reflect.Method emit = globalLogger.getClass().getMethod("emit", LogRecord.class);
            emit.invoke(globalLogger, record);
            
            logger.debug("\u2705 Sent via reflection fallback: " + record.getEvents().size() + " events");

        } catch (Exception e) {
            logger.error("Reflection fallback also failed: " + e);
        }
    }
    
    /**
     * Shutdown collector and flush remaining logs
     */
    public void shutdown() {
        if (!isRunning) {
            return;
        }
        
        // Cleared before the final flush so new adds are rejected. start() is private and only the
        // constructor calls it, so getInstance() keeps returning this stopped collector.
        isRunning = false;
        
        // Final flush
        flush();
        
        // Shutdown scheduler
        scheduler.shutdown();
        
        try {
            // Gives an in-flight scheduled flush up to 5 seconds before forcing termination.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt flag that awaitTermination cleared, so callers can still see
            // it.
            Thread.currentThread().interrupt();
        }
        
        logger.info(String.format("CallStack LogRecord Collector shutdown - Total: %d processed, %d dropped",
            totalProcessed.get(), totalDropped.get()));
    }
    
    /**
     * Get statistics for monitoring
     */
    public String getStatistics() {
        return String.format("CallStackLogCollector Stats - Buffer: %d, Processed: %d, Dropped: %d, Batches: %d",
            bufferSize.get(), totalProcessed.get(), totalDropped.get(), totalBatches.get());
    }
}
