/*
 * Records chains of traced method calls in a per-thread buffer and hands finished calls to
 * CallStackLogRecordCollector in batches. Calls come in through onEnter and onExit, matched by
 * class and method name and also used by scope and measure, or through start, which returns a
 * StackSpan that closes its own record. Each accepted entry passes the shared TraceOption filters,
 * is stored with the current depth and raises the buffer's depth. Each exit stamps an end time and
 * flushes once the outermost call closes or a size or age limit trips. One daemon scheduler thread
 * re-checks idle buffers under the buffer's lock, and flushing drops cancelled and filtered calls,
 * reports calls of 10 ms or more or with an error, and puts still-open calls back.
 */
package io.valvadex.android.agent.instrumentation.stacktrace;

import io.valvadex.android.agent.api.Logger;
import io.valvadex.android.agent.api.MethodTraceOption;
import io.valvadex.android.agent.api.TraceOption;
import io.valvadex.android.agent.core.DefaultIdGenerator;
import io.valvadex.android.agent.sdk.OpenTelemetry;
import io.valvadex.android.agent.sdk.TelemetrySdk;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * CallStackTracer - Collector-only mode (no direct emission)
 *
 * 메서드 호출 체인을 버퍼링하여 CallStackLogRecordCollector로 전달합니다.
 * Direct emission은 비활성화되어 있으며, 호출 기록은 CallStackLogRecordCollector로만 전달됩니다.
 */
public class CallStackTracer {

    private static final WLogger wlogger = WLoggerFactory.getLogger("CallStackTracer");
    /**
     * Taken from the global SDK on first initialization, and stays null when no global SDK exists.
     */
    private static Logger logger;
    /**
     * Set once the first attempt finishes, even if it threw, so initialization is never retried.
     */
    private static boolean initialized = false;
    /**
     * Replaced as a whole by setTraceOption and read fresh on every entry, exit and flush check.
     */
    private static volatile TraceOption traceOption = TraceOption.getDefault();
    private static CallStackLogRecordCollector logCollector;

    private static int maxEvents = 50;
    /**
     * Delay for each scheduled idle check, copied from the option's batch timeout.
     */
    private static long idleTimeoutMs = 500;
    /**
     * Hard age cap: shouldFlush returns true once more than 5000 ms have passed since the buffer's
     * first event.
     */
    private static final long MAX_DURATION_MS = 5000;

    /**
     * A single daemon thread, so pending flush checks never keep the process alive.
     */
    private static final ScheduledExecutorService scheduler =
        Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "CallStackTracer-Flush");
                t.setDaemon(true);
                return t;
            }
        });

    /**
     * Holds at most one pending idle check per thread id, replaced on every accepted entry.
     */
    private static final Map<Long, ScheduledFuture<?>> timeoutTasks = new ConcurrentHashMap<>();

    /**
     * A null option is ignored. shouldFlush reads traceOption directly, so batch limits apply at
     * once, while the new idle delay applies only to checks scheduled afterwards.
     */
    public static void setTraceOption(TraceOption option) {
        if (option != null) {
            traceOption = option;
            maxEvents = option.getMaxBatchSize();
            idleTimeoutMs = option.getBatchTimeoutMs();
            wlogger.info("TraceOption updated: " + option);
        }
    }

    public static TraceOption getTraceOption() {
        return traceOption;
    }

    /**
     * Looked up by reflection, and any failure or null result counts as not loading, so
     * screen-loading-only tracing then records nothing.
     */
    private static boolean isScreenLoading() {
        try {
            Class<?> screenGroupManagerClass = Class.forName("io.valvadex.android.agent.instrumentation.screengroup.ScreenGroupManager");
            Object instance = screenGroupManagerClass.getMethod("getInstance").invoke(null);
            Boolean isLoading = (Boolean) screenGroupManagerClass.getMethod("isScreenLoading").invoke(instance);
            return isLoading != null ? isLoading : false;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Called lazily from flushBuffer only when a batch has something to report, and the collector
     * gets the logger only when the SDK supplied one.
     */
    private static void ensureInitialized() {
        if (!initialized) {
            synchronized (CallStackTracer.class) {
                if (!initialized) {
                    try {
                        TelemetrySdk sdk = OpenTelemetry.getGlobal();
                        if (sdk != null) {
                            logger = sdk.getLoggerProvider().getLogger();
                            wlogger.info("Logger initialized successfully from OpenTelemetry.getGlobal()");
                        }

                        // CallStackLogRecordCollector 초기화
                        logCollector = CallStackLogRecordCollector.getInstance();
                        if (logger != null) {
                            logCollector.setLogger(logger);
                            wlogger.info("Logger passed to CallStackLogRecordCollector");
                        }
                        wlogger.info("CallStackLogRecordCollector initialized");
                    } catch (Exception e) {
                        wlogger.error("Failed to initialize: " + e.getMessage());
                    }
                    initialized = true;
                }
            }
        }
    }

    /**
     * endTime stays -1 while the call is open, cancelled is set only by a span's cancel, and error
     * only by endWithError.
     */
    private static class MethodCall {
        final String className;
        final String methodName;
        final long startTime;
        /**
         * The number of open traced calls on this thread when this call was entered.
         */
        final int depth;
        long endTime = -1;
        boolean cancelled = false;
        Throwable error = null;

        MethodCall(String className, String methodName, long startTime, int depth) {
            this.className = className;
            this.methodName = methodName;
            this.startTime = startTime;
            this.depth = depth;
        }
    }

    /**
     * One per thread, holding records in entry order. callDepth counts accepted calls that have
     * not yet exited.
     */
    private static class EventBuffer {
        final List<MethodCall> events = new ArrayList<>();
        final String threadName;
        final long threadId;
        final int threadPriority;
        final boolean isMainThread;
        long firstEventTime = -1;
        long lastEventTime = -1;
        int callDepth = 0;

        EventBuffer(Thread thread) {
            this.threadName = thread.getName();
            this.threadId = thread.getId();
            this.threadPriority = thread.getPriority();
            // Decided by thread name alone.
            this.isMainThread = "main".equals(threadName);
        }

        /**
         * firstEventTime takes the first record's own start, but lastEventTime takes the current
         * clock. Re-adding an old open call can therefore make the buffer look aged: a call open
         * for 6000 ms trips the 5000 ms cap at the next check.
         */
        void addEvent(MethodCall event) {
            events.add(event);
            if (firstEventTime == -1) {
                firstEventTime = event.startTime;
            }
            lastEventTime = System.currentTimeMillis();
        }

        /**
         * With a batch size of 50 and a timeout of 500 ms, a buffer flushes at 50 records, 501 ms
         * after the last event, or 5001 ms after the first.
         */
        boolean shouldFlush() {
            if (events.isEmpty()) return false;

            long now = System.currentTimeMillis();
            return events.size() >= traceOption.getMaxBatchSize() ||
                   (lastEventTime > 0 && (now - lastEventTime) > traceOption.getBatchTimeoutMs()) ||
                   (firstEventTime > 0 && (now - firstEventTime) > MAX_DURATION_MS);
        }

        /**
         * Resets depth to zero as well, so every caller follows it with keepOpen to restore the
         * depth of calls still running.
         */
        void clear() {
            events.clear();
            firstEventTime = -1;
            lastEventTime = -1;
            callDepth = 0;
        }

        /**
         * Puts back the calls still open after a flush, each counted once in the depth.
         */
        void keepOpen(List<MethodCall> open) {
            // For example, two calls still open after a flush go back into the buffer and leave
            // the depth at 2.
            for (MethodCall call : open) {
                addEvent(call);
            }
            callDepth = open.size();
        }
    }

    /**
     * Created lazily per thread. The scheduler task captures the buffer reference, so it works on
     * the traced thread's buffer rather than its own.
     */
    private static final ThreadLocal<EventBuffer> eventBuffers = new ThreadLocal<EventBuffer>() {
        @Override
        protected EventBuffer initialValue() {
            return new EventBuffer(Thread.currentThread());
        }
    };

    /**
     * Filters run cheapest first. The depth filter sees the depth before this call is counted, so
     * an outermost call is checked at 0, and a rejected call neither gets a record nor raises the
     * depth.
     */
    public static void onEnter(String className, String methodName) {
        if (!traceOption.isEnabled()) {
            return;
        }

        if (!traceOption.shouldTrace()) {
            return;
        }

        if (traceOption.isOnlyDuringScreenLoading() && !isScreenLoading()) {
            return;
        }

        EventBuffer buffer = eventBuffers.get();
        MethodTraceOption methodOption = traceOption.getMethodTraceOption();

        if (!methodOption.isThreadAccepted(buffer.threadName)) {
            return;
        }

        if (!methodOption.isDepthAccepted(buffer.callDepth)) {
            return;
        }

        if (!methodOption.isClassAccepted(className)) {
            return;
        }

        if (!methodOption.isMethodAccepted(methodName)) {
            return;
        }

        MethodCall call = new MethodCall(className, methodName, System.currentTimeMillis(), buffer.callDepth);
        // Locked because the scheduler thread may flush this buffer at the same moment.
        synchronized (buffer) {
            buffer.addEvent(call);
            buffer.callDepth++;
        }

        scheduleFlushCheck(buffer);
    }

    /**
     * Only the enabled flag is checked, so an exit still closes its record after other filters
     * change. The search runs from newest to oldest: if a.f is entered twice, the first exit
     * closes the second record.
     */
    public static void onExit(String className, String methodName) {
        if (!traceOption.isEnabled()) {
            return;
        }

        long now = System.currentTimeMillis();
        EventBuffer buffer = eventBuffers.get();
        MethodTraceOption methodOption = traceOption.getMethodTraceOption();

        // Under the buffer's lock, which the idle check on the scheduler thread takes as well.
        synchronized (buffer) {
            boolean closed = false;
            for (int i = buffer.events.size() - 1; i >= 0; i--) {
                MethodCall call = buffer.events.get(i);
                if (call.className.equals(className) && call.methodName.equals(methodName) && call.endTime == -1) {
                    closed = true;
                    call.endTime = now;
                    long duration = now - call.startTime;

                    // A rejected duration removes the record at once. A short but accepted call
                    // stays buffered, but flushBuffer never passes it to the collector unless it
                    // has an error.
                    if (!methodOption.isDurationAccepted(duration)) {
                        buffer.events.remove(i);
                    } else if (duration >= 10) {
                        // 10ms 이상 - collector에서 처리 (이벤트는 이미 버퍼에 있음)
                        wlogger.debug("Method completed: " + className + "." + methodName +
                            " duration=" + duration + "ms (will be batched)");
                    } else {
                        wlogger.debug("Skipping (< 10ms): " + className + "." + methodName + " duration=" + duration + "ms");
                    }
                    break;
                }
            }

            // Only the exit of a call that onEnter accepted changes the depth. Leaving the outermost
            // traced call flushes immediately. Inner exits flush only when shouldFlush says so.
            if (!closed) {
                return;
            }
            buffer.callDepth--;
            buffer.lastEventTime = now;

            // For example, with outer calling inner, inner's exit leaves depth 1 and flushes only
            // if shouldFlush agrees, while outer's exit reaches 0 and flushes.
            if (buffer.callDepth == 0) {
                flushBuffer(buffer);
            } else if (buffer.shouldFlush()) {
                flushBuffer(buffer);
            }
        }
    }

    /**
     * Works as a debounce: each accepted entry cancels the thread's pending check, without
     * interrupting one already running, and schedules a fresh one idleTimeoutMs later.
     */
    private static void scheduleFlushCheck(EventBuffer buffer) {
        long threadId = buffer.threadId;
        ScheduledFuture<?> existingTask = timeoutTasks.get(threadId);
        if (existingTask != null && !existingTask.isDone()) {
            existingTask.cancel(false);
        }

        // Runs on the scheduler thread, so it checks the traced thread's buffer, taken here, under
        // that buffer's lock.
        ScheduledFuture<?> newTask = scheduler.schedule(() -> {
            synchronized (buffer) {
                if (buffer.shouldFlush()) {
                    flushBuffer(buffer);
                }
            }
            // Drops the map entry once the check has run, whether or not it flushed.
            timeoutTasks.remove(threadId);
        }, idleTimeoutMs, TimeUnit.MILLISECONDS);
        timeoutTasks.put(threadId, newTask);
    }

    /**
     * The first pass drops cancelled calls. It sets still-open calls aside, to be reported by a
     * later flush once they end, and applies the duration filter. Calls with an error always
     * survive this pass.
     */
    private static void flushBuffer(EventBuffer buffer) {
        // An empty buffer has nothing to filter or report, and its depth is left as it is.
        if (buffer.events.isEmpty()) {
            return;
        }

        MethodTraceOption methodOption = traceOption.getMethodTraceOption();
        // Collects calls that have not ended yet; they are held out of this batch and restored
        // afterwards.
        List<MethodCall> open = new ArrayList<>();
        Iterator<MethodCall> evtIt = buffer.events.iterator();
        while (evtIt.hasNext()) {
            MethodCall call = evtIt.next();
            if (call.cancelled) {
                evtIt.remove();
            } else if (call.endTime == -1) {
                open.add(call);
                evtIt.remove();
            } else {
                // Only ended calls reach here, so both timestamps are real.
                long duration = call.endTime - call.startTime;
                // Keep calls that ended with an error regardless of duration.
                if (call.error != null) {
                    continue;
                }
                if (!methodOption.isDurationAccepted(duration)) {
                    evtIt.remove();
                }
            }
        }

        // Nothing left to report. The calls still open stay, and the depth counts them.
        if (buffer.events.isEmpty()) {
            buffer.clear();
            buffer.keepOpen(open);
            return;
        }

        ensureInitialized();

        // The batch span runs from the first record's start to the end of the last record in entry
        // order. For example, records 100–180 and 120–150 give a start of 100, an end of 150 and a
        // total of 50.
        long startTime = buffer.events.get(0).startTime;
        long endTime = buffer.events.get(buffer.events.size() - 1).endTime;

        Map<String, Object> attributes = new LinkedHashMap<>();
        attributes.put("thread", buffer.threadName);
        attributes.put("thread_id", buffer.threadId);
        attributes.put("thread_priority", buffer.threadPriority);
        attributes.put("is_main_thread", buffer.isMainThread);
        // Both attributes carry the same count of records that survived filtering.
        attributes.put("event_count", buffer.events.size());
        attributes.put("batch_size", buffer.events.size());
        attributes.put("start_time_unix_milli", startTime);
        attributes.put("end_time_unix_milli", endTime);
        attributes.put("total_duration", endTime - startTime);

        // Built only for the debug log record below. The collector receives calls one by one.
        List<Map<String, Object>> events = new ArrayList<>();
        for (MethodCall call : buffer.events) {
            String fullName = call.className + "." + call.methodName;
            long duration = call.endTime - call.startTime;

            Map<String, Object> event = new LinkedHashMap<>();
            event.put("name", fullName);
            event.put("timestamp_unix_milli", call.startTime);
            event.put("duration", duration);
            events.add(event);

            // Emit if duration >= 10ms OR if error occurred.
            if (duration >= 10 || call.error != null) {
                // Null only if initialization threw before the collector was fetched, in which
                // case the batch's calls are not reported.
                if (logCollector != null) {
                    if (call.error != null) {
                        wlogger.debug("Adding batched event (with error) to collector: " + call.className +
                            "." + call.methodName + " duration=" + duration + "ms" +
                            " error=" + call.error.getClass().getSimpleName() + ": " + call.error.getMessage());
                    } else {
                        wlogger.debug("Adding batched event to collector: " + call.className +
                            "." + call.methodName + " duration=" + duration + "ms");
                    }
                    // The depth at which this call was entered.
                    logCollector.addCallStackLog(call.className, call.methodName,
                        duration, call.depth, buffer.threadName, buffer.threadId);
                }
            }
        }

        // LogRecord 구조 로깅
        Map<String, Object> debugLogRecord = new LinkedHashMap<>();
        // A fresh trace and span id is generated per flush and used only in this debug record.
        DefaultIdGenerator idGenerator = DefaultIdGenerator.getInstance();
        debugLogRecord.put("trace_id", idGenerator.generateTraceId());
        debugLogRecord.put("span_id", idGenerator.generateSpanId());
        debugLogRecord.put("timestamp_unix_milli", startTime);
        debugLogRecord.put("name", "callstack.trace");
        debugLogRecord.put("batch_info", String.format("Batched %d events from thread %s",
            buffer.events.size(), buffer.threadName));
        debugLogRecord.put("attributes", attributes);
        debugLogRecord.put("events", events);
        wlogger.debug("LogRecord = " + debugLogRecord);

        // Collector-only mode: 직접 emit하지 않음
        // 호출 기록은 CallStackLogRecordCollector로만 전달됨
        wlogger.debug("Collector-only mode: Not emitting directly, relying on CallStackLogRecordCollector");

        // Calls still open were not reported; they stay for their exits, and the depth counts them.
        buffer.clear();
        buffer.keepOpen(open);
        // Forgets the pending check without cancelling it. If it still runs, it re-tests
        // shouldFlush on the restored buffer.
        timeoutTasks.remove(buffer.threadId);
    }

    // ── Span-scoped API ──────────────────────────────────────────────────────

    public static StackSpan start(String className, String methodName) {
        // Same filters as onEnter, but a rejected call returns the shared NOOP span, so callers
        // can always end or close the result.
        if (!traceOption.isEnabled())              return NOOP;
        if (!traceOption.shouldTrace())            return NOOP;
        if (traceOption.isOnlyDuringScreenLoading() && !isScreenLoading()) return NOOP;

        EventBuffer buffer        = eventBuffers.get();
        MethodTraceOption opt     = traceOption.getMethodTraceOption();

        if (!opt.isThreadAccepted(buffer.threadName))    return NOOP;
        if (!opt.isDepthAccepted(buffer.callDepth))      return NOOP;
        if (!opt.isClassAccepted(className))             return NOOP;
        if (!opt.isMethodAccepted(methodName))           return NOOP;

        // The span keeps this exact record, so ending it needs no name search like onExit's.
        MethodCall call = new MethodCall(className, methodName, System.currentTimeMillis(), buffer.callDepth);
        synchronized (buffer) {
            buffer.addEvent(call);
            buffer.callDepth++;
        }
        scheduleFlushCheck(buffer);

        // The span remembers the owning buffer, so ending it from another thread still updates the
        // thread that started it.
        return new StackSpanImpl(call, buffer);
    }

    /**
     * Does nothing on every method, so a rejected call leaves no record and no depth change.
     */
    public static final StackSpan NOOP = new StackSpan() {
        public void end()                     {}
        public void endWithError(Throwable t) {}
        public void cancel()                  {}
        public void close()                   {}
    };

    /**
     * The closed flag makes any second end, endWithError or cancel a logged no-op, so depth is
     * lowered once per span.
     */
    private static final class StackSpanImpl implements StackSpan {
        private final MethodCall  call;
        private final EventBuffer ownerBuffer;
        private volatile boolean  closed = false;

        StackSpanImpl(MethodCall call, EventBuffer owner) {
            this.call        = call;
            this.ownerBuffer = owner;
        }

        @Override
        public synchronized void end() {
            if (closed) {
                wlogger.debug("StackSpan.end() on already-closed span: " + call.className + "." + call.methodName);
                return;
            }
            closed      = true;
            call.endTime = System.currentTimeMillis();
            decrementDepth();
            ownerBuffer.lastEventTime = call.endTime;
            if (ownerBuffer.callDepth == 0) {
                CallStackTracer.flushBuffer(ownerBuffer);
            } else if (ownerBuffer.shouldFlush()) {
                CallStackTracer.flushBuffer(ownerBuffer);
            }
        }

        @Override
        public synchronized void endWithError(Throwable t) {
            if (closed) {
                wlogger.debug("StackSpan.endWithError() on already-closed span: " + call.className + "." + call.methodName);
                return;
            }
            closed      = true;
            call.endTime = System.currentTimeMillis();
            call.error   = t;
            decrementDepth();
            ownerBuffer.lastEventTime = call.endTime;
            if (ownerBuffer.callDepth == 0) {
                CallStackTracer.flushBuffer(ownerBuffer);
            } else if (ownerBuffer.shouldFlush()) {
                CallStackTracer.flushBuffer(ownerBuffer);
            }
        }

        @Override
        public synchronized void cancel() {
            if (closed) {
                wlogger.debug("StackSpan.cancel() on already-closed span: " + call.className + "." + call.methodName);
                return;
            }
            closed      = true;
            call.cancelled = true;
            decrementDepth();
        }

        @Override
        public void close() { end(); }

        /**
         * Depth never goes below zero here.
         */
        private void decrementDepth() {
            if (ownerBuffer.callDepth > 0) {
                ownerBuffer.callDepth--;
            }
        }
    }

    /**
     * Entry happens now and the exit when the returned handle is closed, with matching by name as
     * in onExit.
     */
    public static AutoCloseable scope(String className, String methodName) {
        onEnter(className, methodName);
        return () -> onExit(className, methodName);
    }

    /**
     * The finally block makes the exit run even when the body throws. The exception is not
     * recorded as an error, unlike endWithError.
     */
    public static void measure(String className, String methodName, Runnable body) {
        onEnter(className, methodName);
        try {
            body.run();
        } finally {
            onExit(className, methodName);
        }
    }

    /**
     * Returns the body's result and lets its exception propagate after the exit is recorded.
     */
    public static <T> T measure(String className, String methodName, Callable<T> body) throws Exception {
        onEnter(className, methodName);
        try {
            return body.call();
        } finally {
            onExit(className, methodName);
        }
    }

    /**
     * Affects only the calling thread's buffer, and any still-open calls are put back for their
     * exits.
     */
    public static void forceFlushAll() {
        wlogger.info("Force flushing all buffers...");
        // Note: This only flushes the current thread's buffer.
        EventBuffer buffer = eventBuffers.get();
        if (buffer != null && !buffer.events.isEmpty()) {
            flushBuffer(buffer);
        }
    }

    /** Force-flush the current thread's buffer. */
    public static void flush() {
        // An empty buffer is skipped. Otherwise ended calls are reported and open ones are kept.
        EventBuffer buffer = eventBuffers.get();
        if (buffer != null && !buffer.events.isEmpty()) {
            flushBuffer(buffer);
        }
    }
}
