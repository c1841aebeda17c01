/*
 * Buffers call-stack timing samples in a lock-free queue and drains it every ten seconds on one
 * background daemon thread. Each drain drops samples under 10 ms and emits the rest as a single
 * merged record that carries an events list. Callers get the shared instance through getInstance,
 * whose construction starts the scheduler, may pass a logger object to setLogger, and then call
 * addCallStackLog from any thread. The queue and its separate size counter are shared between
 * producer threads and the flush thread, and the counter enforces the buffer cap. Emission calls
 * an emit(LogRecord) method by reflection, first on the set logger and otherwise on a global
 * logger looked up by class name.
 */
package valvadex.android.agent.instrumentation.stacktrace;

import io.valvadex.android.agent.api.LogRecord;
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
 * CallStack용 LogRecord 수집 및 전송 Collector
 * 10초마다 배치로 전송
 */
public class CallStackLogRecordCollector {
    private static final WLogger logger = WLoggerFactory.getLogger("CallStackLogRecordCollector");
    
    // 싱글톤 인스턴스
    private static volatile CallStackLogRecordCollector instance;
    
    // Logger 인스턴스를 직접 저장
    private volatile Object loggerInstance = null;
    
    // 설정
    private static final long FLUSH_INTERVAL_MS = 10000; // 10초
    /**
     * Only used for a debug message when the buffer count reaches this value; it neither triggers
     * a flush nor limits how many records one flush drains.
     */
    private static final int MAX_BATCH_SIZE = 50000; // 50000건
    /**
     * Hard cap checked before each add; once the counter reaches it, new samples are counted in
     * totalDropped and discarded until a flush drains the queue.
     */
    private static final int MAX_BUFFER_SIZE = 100000; // 최대 100000건
    
    // 버퍼
    private final Queue<LogRecord> buffer = new ConcurrentLinkedQueue<>();
    /**
     * Kept beside the queue because ConcurrentLinkedQueue.size() walks every node; it is
     * incremented after each offer and decremented per poll, so it can briefly differ from the
     * queue contents.
     */
    private final AtomicInteger bufferSize = new AtomicInteger(0);
    
    // 스케줄러
    private final ScheduledExecutorService scheduler;
    /**
     * Volatile so producer threads see the change made by shutdown; addCallStackLog discards every
     * sample while this is false.
     */
    private volatile boolean isRunning = false;
    
    // 통계
    private final AtomicLong totalProcessed = new AtomicLong(0);
    /**
     * Counts only samples rejected because the buffer was full, not those rejected because the
     * collector was stopped.
     */
    private final AtomicLong totalDropped = new AtomicLong(0);
    /**
     * Incremented for every flush that drained at least one record, including flushes where every
     * event was under 10 ms and nothing was emitted.
     */
    private final AtomicLong totalBatches = new AtomicLong(0);
    
    private CallStackLogRecordCollector() {
        // One thread means flushes never overlap each other; the daemon flag keeps this thread
        // from holding the JVM open, and minimum priority lets application threads run first.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "CallStack-LogRecord-Collector");
                t.setDaemon(true);
                t.setPriority(Thread.MIN_PRIORITY);
                return t;
            }
        });
        
        // Scheduling begins as soon as the instance exists, so the first flush runs ten seconds
        // after the first getInstance call.
        start();
    }
    
    /**
     * 싱글톤 인스턴스 반환
     */
    public static CallStackLogRecordCollector getInstance() {
        // Double-checked locking: the volatile field lets later callers skip the lock and still
        // see a fully constructed collector.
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
     * Logger 설정
     */
    public void setLogger(Object loggerInstance) {
        this.loggerInstance = loggerInstance;
        logger.info("Logger set: " + (loggerInstance != null ? loggerInstance.getClass().getName() : "null"));
    }
    
    /**
     * 수집기 시작
     */
    private void start() {
        if (isRunning) return;
        
        // scheduleWithFixedDelay measures the ten seconds from the end of one flush to the start
        // of the next, so a slow flush delays later ones instead of stacking them up.
        isRunning = true;
        
        // 10초마다 플러시 실행
        scheduler.scheduleWithFixedDelay(
            new Runnable() {
                @Override
                public void run() {
                    // Catching here is required: an exception escaping run would make the executor
                    // suppress every later run of this periodic task.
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
     * CallStack 이벤트를 LogRecord로 변환하여 버퍼에 추가
     * 
     * @param className 클래스 이름
     * @param methodName 메서드 이름  
     * @param durationMs 실행 시간 (밀리초)
     * @param depth 호출 깊이
     */
    public void addCallStackLog(String className, String methodName, long durationMs, int depth) {
        // After shutdown this branch rejects every sample, and these rejections do not count
        // toward totalDropped.
        if (!isRunning) {
            logger.warning("Collector not running, dropping log");
            return;
        }
        
        // 버퍼 크기 체크
        if (bufferSize.get() >= MAX_BUFFER_SIZE) {
            // The drop counter is incremented before the check, so the 100th, 200th and later
            // multiples of a hundred each write one warning instead of one per dropped sample.
            totalDropped.incrementAndGet();
            if (totalDropped.get() % 100 == 0) { // 100건마다 로그
                logger.warning("Buffer full, dropped " + totalDropped.get() + " logs total");
            }
            return;
        }
        
        // LogRecord 생성
        LogRecord record = createCallStackLogRecord(className, methodName, durationMs, depth);
        
        // 버퍼에 추가
        buffer.offer(record);
        // The post-increment count is used below for the first-sample message and the threshold
        // message.
        int size = bufferSize.incrementAndGet();
        
        // Logs only for the first sample before any flush has processed records; once
        // totalProcessed is nonzero this never fires again.
        if (totalProcessed.get() == 0 && size == 1) {
            logger.info("First log added: " + className + "." + methodName);
        }
        
        // 배치 크기 도달시 대기 (스케줄러가 처리)
        // 50000 임계 상태에 도달해도 즉시 실행하지 않고 스케줄러가 처리
        if (size >= MAX_BATCH_SIZE && size == MAX_BATCH_SIZE) {
            // The combined condition reduces to size == MAX_BATCH_SIZE, so this logs only when an
            // add lands exactly on 50000.
            logger.debug("Buffer reached MAX_BATCH_SIZE (" + MAX_BATCH_SIZE + "), waiting for scheduled flush");
        }
    }
    
    /**
     * CallStack 정보로 LogRecord 생성
     */
    private LogRecord createCallStackLogRecord(String className, String methodName, 
                                               long durationMs, int depth) {
        // sendBatch later reads class, method, duration_ms and thread from this map, and
        // createMergeKey reads thread, thread_id and type, so renaming a key here breaks both.
        Map<String, Object> attributes = new HashMap<>();
        
        // 기본 정보
        attributes.put("type", "callstack");
        attributes.put("class", className);
        attributes.put("method", methodName);
        attributes.put("duration_ms", durationMs);
        attributes.put("depth", depth);
        attributes.put("thread", Thread.currentThread().getName());
        attributes.put("thread_id", Thread.currentThread().getId());
        
        // 메시지 생성
        String body = String.format("CallStack: %s.%s (%.2fms, depth:%d)", 
            className, methodName, durationMs/1.0, depth);
        
        // The body above divides by 1.0 so the long matches %.2f; for example class A, method run,
        // 12 ms and depth 3 give "CallStack: A.run (12.00ms, depth:3)". The timestamp is when the
        // sample is added, not when the measured call began.
        LogRecord record = new LogRecord(body, System.currentTimeMillis(), attributes);
        record.setName("callstack.trace");
        
        // Trace Context 추가 (있는 경우)
        String traceId = getCurrentTraceId();
        if (traceId != null) {
            record.setTraceId(traceId);
        }
        
        return record;
    }
    
    /**
     * 현재 Trace ID 가져오기
     */
    private String getCurrentTraceId() {
        // 현재는 trace ID를 제공하지 않음
        return null;
    }
    
    /**
     * 버퍼 플러시 - 10초마다 실행
     */
    private void flush() {
        logger.info("Scheduled flush triggered - buffer size: " + bufferSize.get());
        
        // Returns before any allocation when nothing was added since the previous flush.
        if (buffer.isEmpty()) {
            logger.debug("Buffer empty, nothing to flush");
            return;
        }
        
        // 모든 레코드 수집
        List<LogRecord> allRecords = new ArrayList<>();
        LogRecord record;
        int count = 0;
        
        // Drains until poll returns null, which also takes records added by other threads during
        // the loop, so one flush can hold more than MAX_BATCH_SIZE records.
        while ((record = buffer.poll()) != null) {
            allRecords.add(record);
            bufferSize.decrementAndGet();
            count++;
        }
        
        logger.info("Collected " + count + " records from buffer");
        
        // 배치 전송
        if (!allRecords.isEmpty()) {
            logger.info("Sending batch with " + allRecords.size() + " records");
            // sendBatch catches its own exceptions, so the processed and batch counters advance
            // even when emission failed or every event was filtered out.
            sendBatch(allRecords);
            totalProcessed.addAndGet(allRecords.size());
            totalBatches.incrementAndGet();
            
            logger.debug(String.format(
                "Flushed %d CallStack logs (batch #%d, total: %d processed, %d dropped)",
                allRecords.size(), totalBatches.get(), totalProcessed.get(), totalDropped.get()
            ));
        }
    }
    
    /**
     * 배치 전송 - 스레드/타입 기준 그룹핑 적용
     */
    private void sendBatch(List<LogRecord> batch) {
        logger.info("sendBatch called with " + batch.size() + " records");
        try {
            // 스레드/타입 기준으로 레코드 그룹핑
            Map<String, List<LogRecord>> grouped = groupRecordsByMergeKey(batch);
            logger.info("Grouped into " + grouped.size() + " groups");
            
            // 모든 그룹을 하나의 통합 LogRecord로 병합
            List<Map<String, Object>> allEvents = new ArrayList<>();
            Map<String, Integer> threadEventCounts = new HashMap<>(); // Thread별 이벤트 개수 추적
            // Sentinels that the first record replaces; timestamps are taken before the 10 ms
            // filter, so skipped events still widen the span.
            long earliestTimestamp = Long.MAX_VALUE;
            long latestTimestamp = Long.MIN_VALUE;
            
            for (Map.Entry<String, List<LogRecord>> entry : grouped.entrySet()) {
                String mergeKey = entry.getKey();
                List<LogRecord> records = entry.getValue();
                
                // 모든 이벤트를 하나의 리스트로 수집 (10ms 미만 이벤트 제외)
                for (LogRecord record : records) {
                    long timestamp = record.getTimestamp();
                    if (timestamp < earliestTimestamp) earliestTimestamp = timestamp;
                    if (timestamp > latestTimestamp) latestTimestamp = timestamp;
                    
                    Map<String, Object> event = new HashMap<>();
                    String className = (String) record.getAttributes().get("class");
                    String methodName = (String) record.getAttributes().get("method");
                    Object duration = record.getAttributes().get("duration_ms");
                    String threadName = (String) record.getAttributes().get("thread");
                    
                    // duration 값을 double로 변환 (duration_ms은 밀리초 단위)
                    double durationValue = 0;
                    if (duration != null) {
                        // createCallStackLogRecord stores a long, so the Number branch is the one
                        // taken here; a String that fails to parse leaves 0, which the filter
                        // below then drops.
                        if (duration instanceof Number) {
                            durationValue = ((Number) duration).doubleValue();
                        } else if (duration instanceof String) {
                            try {
                                durationValue = Double.parseDouble((String) duration);
                            } catch (NumberFormatException e) {
                                // 무시
                            }
                        }
                    }
                    
                    // 10ms 미만 이벤트는 제외
                    if (durationValue < 10.0) {
                        // For example, 9 ms is skipped and 10 ms is kept; only kept events count
                        // toward the per-thread totals.
                        logger.debug("Skipping short-duration event: " + className + "." + methodName + " (duration: " + durationValue + "ms)");
                        continue;
                    }
                    
                    event.put("name", className + "." + methodName);
                    event.put("timestamp_unix_milli", timestamp);
                    event.put("thread", threadName);
                    // A double-to-int cast truncates and clamps, so a duration above
                    // Integer.MAX_VALUE milliseconds becomes Integer.MAX_VALUE.
                    event.put("duration", (int)durationValue);
                    allEvents.add(event);
                    
                    // Thread별 이벤트 개수 카운팅
                    Integer currentCount = threadEventCounts.get(threadName);
                    // Tallies kept events per thread name; the tallies choose the merged record's
                    // thread and fill thread_summary.
                    threadEventCounts.put(threadName, (currentCount == null ? 0 : currentCount) + 1);
                }
                
                logger.debug(String.format("Collected %d CallStack records for key: %s",
                                         records.size(), mergeKey));
            }
            
            // 이벤트가 있는 경우에만 단일 LogRecord 생성 및 전송
            if (!allEvents.isEmpty()) {
                // 첫 번째 레코드의 attributes를 기본으로 사용
                LogRecord firstRecord = batch.get(0);
                // Copies the oldest drained record's attributes, so class, method, depth,
                // thread_id and type on the merged record describe that one sample only.
                Map<String, Object> mergedAttributes = new HashMap<>(firstRecord.getAttributes());
                
                // 이벤트가 가장 많은 스레드를 결정
                String mainThread = "main"; // 기본값
                int maxCount = -1;
                for (Map.Entry<String, Integer> entry : threadEventCounts.entrySet()) {
                    // Strict greater-than means a tie, such as {main=3, worker=3}, goes to
                    // whichever thread HashMap iteration reaches first.
                    if (entry.getValue() > maxCount) {
                        maxCount = entry.getValue();
                        mainThread = entry.getKey();
                    }
                }
                mergedAttributes.put("thread", mainThread); // 이벤트가 가장 많은 스레드
                // HashMap.toString yields a form like {main=200, AsyncTask=50}, with entries in no
                // fixed order.
                mergedAttributes.put("thread_summary", threadEventCounts.toString()); // 모든 스레드 요약 (예: {main=200, AsyncTask=50})
                mergedAttributes.put("total_events", allEvents.size());
                // This replaces a per-call duration with the wall-clock span of the drained
                // samples; for example, timestamps 1000 and 4500 give 3500, not the sum of the
                // durations.
                mergedAttributes.put("duration_ms", latestTimestamp - earliestTimestamp);
                
                // 전체를 하나의 LogRecord로 생성
                LogRecord mergedRecord = new LogRecord(
                    "callstack.trace", // 고정된 이름 사용
                    earliestTimestamp,
                    mergedAttributes
                );
                // The constructor receives "callstack.trace" as the body, so the merged record's
                // body and name match.
                mergedRecord.setName("callstack.trace");
                mergedRecord.setEvents(allEvents);
                
                // 프로세서로 전송
                sendToProcessor(mergedRecord);
                logger.debug(String.format("Sent unified batch: %d events from threads: %s",
                    allEvents.size(), threadEventCounts.keySet()));
            }
            
        } catch (Exception e) {
            logger.error("Failed to send CallStack log batch: " + e);
        }
    }
    
    /**
     * Merge key로 레코드 그룹핑
     */
    private Map<String, List<LogRecord>> groupRecordsByMergeKey(List<LogRecord> records) {
        Map<String, List<LogRecord>> grouped = new HashMap<>();
        
        for (LogRecord record : records) {
            // Records with equal keys share a list, and each list keeps the drain order of its
            // records.
            String mergeKey = createMergeKey(record);
            List<LogRecord> group = grouped.get(mergeKey);
            if (group == null) {
                group = new ArrayList<>();
                grouped.put(mergeKey, group);
            }
            group.add(record);
        }
        
        return grouped;
    }
    
    /**
     * 병합 키 생성 (시간 제외)
     */
    private String createMergeKey(LogRecord record) {
        Map<String, Object> attrs = record.getAttributes();
        
        // 시간을 제외한 병합 키 생성
        StringBuilder keyBuilder = new StringBuilder();
        // A sample on thread main with id 2 gives "thread:main|thread_id:2|type:callstack"; class,
        // method and time are left out, so all samples from one thread share a key.
        keyBuilder.append("thread:").append(attrs.get("thread")).append("|");
        keyBuilder.append("thread_id:").append(attrs.get("thread_id")).append("|");
        keyBuilder.append("type:").append(attrs.get("type"));
        
        return keyBuilder.toString();
    }
    
    /**
     * 동일한 그룹의 LogRecord들을 하나로 병합
     */
    private LogRecord createMergedLogRecord(List<LogRecord> records, String mergeKey) {
        // Unlike sendBatch, this keeps every record regardless of duration and stores each
        // duration unconverted.
        if (records.isEmpty()) {
            throw new IllegalArgumentException("Cannot merge empty record list");
        }
        
        // 첫 번째 레코드를 기준으로 병합
        LogRecord firstRecord = records.get(0);
        Map<String, Object> mergedAttributes = new HashMap<>(firstRecord.getAttributes());
        
        // events 배열로 모든 이벤트 정보 수집
        List<Map<String, Object>> allEvents = new ArrayList<>();
        long earliestTimestamp = Long.MAX_VALUE;
        long latestTimestamp = Long.MIN_VALUE;
        
        for (LogRecord record : records) {
            // 시간 추적
            long timestamp = record.getTimestamp();
            if (timestamp < earliestTimestamp) earliestTimestamp = timestamp;
            if (timestamp > latestTimestamp) latestTimestamp = timestamp;
            
            // 각 이벤트의 정보를 events 배열에 추가
            Map<String, Object> event = new HashMap<>();
            String className = (String) record.getAttributes().get("class");
            String methodName = (String) record.getAttributes().get("method");
            Object duration = record.getAttributes().get("duration_ms");
            
            // events 배열 형식으로 변환
            event.put("name", className + "." + methodName);
            event.put("timestamp_unix_milli", timestamp);
            if (duration != null) {
                event.put("duration", duration);
            }
            allEvents.add(event);
        }
        
        // 통합된 정보를 속성에 추가
        if (mergedAttributes.containsKey("duration_ms")) {
            // The span replaces duration_ms only when the first record had that key.
            mergedAttributes.put("duration_ms", latestTimestamp - earliestTimestamp);
        }
        
        // 병합된 body 생성
        String originalBody = firstRecord.getBody();
        // Three records with body "CallStack: A.run (12.00ms, depth:3)" give "CallStack: A.run
        // (12.00ms, depth:3) (merged 3 calls)"; a single record keeps its body unchanged.
        String mergedBody = records.size() > 1 ? 
            originalBody + String.format(" (merged %d calls)", records.size()) : 
            originalBody;
        
        // 새로운 병합된 LogRecord 생성
        LogRecord mergedRecord = new LogRecord(
            mergedBody,
            earliestTimestamp,
            mergedAttributes
        );
        mergedRecord.setName(firstRecord.getName());
        
        // events 배열 설정
        mergedRecord.setEvents(allEvents);
        
        if (records.size() > 1) {
            logger.debug(String.format("Merged %d records (time span: %dms)", 
                records.size(), latestTimestamp - earliestTimestamp));
        }
        
        return mergedRecord;
    }
    
    /**
     * 프로세서로 전송
     */
    private void sendToProcessor(LogRecord record) {
        logger.info("sendToProcessor called");
        
        try {
            // Logger 인스턴스를 통해 직접 전송
            if (loggerInstance != null) {
                // getMethod finds only a public emit whose parameter type is exactly LogRecord;
                // exceptions thrown inside emit arrive wrapped in InvocationTargetException and
                // are caught below.
                loggerInstance.getClass().getMethod("emit", LogRecord.class)
                    .invoke(loggerInstance, record);
                logger.debug("Successfully sent merged batch via Logger: " + record.getEvents().size() + " events");
            } else {
                // Logger가 설정되지 않은 경우 리플렉션으로 fallback
                logger.warning("No logger set, trying reflection fallback");
                tryReflectionFallback(record);
            }
        } catch (Exception e) {
            logger.error("Failed to send via Logger: " + e);
            // On any failure in this path the whole batch is written as JSON to the internal log,
            // so the data is still visible although not emitted.
            e.printStackTrace();
            // 최후의 수단: 로그로만 출력
            logger.info("CallStack Batch JSON: " + record.toJson());
        }
    }
    
    /**
     * 리플렉션을 통한 fallback 처리
     */
    private void tryReflectionFallback(LogRecord record) {
        try {
            // OpenTelemetry를 통한 시도
            Class<?> openTelemetryClass = Class.forName("io.valvadex.android.agent.sdk.OpenTelemetry");
            // getGlobal is static, hence the null receiver; at this step and the next two, a null
            // result ends the fallback without any log line.
            Object sdk = openTelemetryClass.getMethod("getGlobal").invoke(null);
            if (sdk == null) return;
            
            Object loggerProvider = sdk.getClass().getMethod("getLoggerProvider").invoke(sdk);
            if (loggerProvider == null) return;
            
            Object globalLogger = loggerProvider.getClass().getMethod("getLogger").invoke(loggerProvider);
            
            // 전역 Logger가 없으면 중단
            if (globalLogger == null) {
                return;
            }
            
            // Logger의 emit 메서드 직접 호출
            globalLogger.getClass().getMethod("emit", LogRecord.class)
                .invoke(globalLogger, record);
            
            logger.debug("Sent via reflection fallback: " + record.getEvents().size() + " events");
            
        } catch (Exception e) {
            // The fallback catches its own failures, so sendToProcessor's catch and its JSON dump
            // never run for errors raised here.
            logger.error("Reflection fallback also failed: " + e);
        }
    }
    
    /**
     * 수집기 종료
     */
    public void shutdown() {
        // start is private and called only from the constructor, so once stopped the singleton
        // never runs again, and getInstance keeps returning it.
        if (!isRunning) return;
        
        // Clearing the flag first makes addCallStackLog reject new samples during the final flush;
        // that flush runs on the calling thread, and any concurrent scheduled flush polls the same
        // queue, so each record goes to only one of them.
        isRunning = false;
        
        // 남은 로그 전송
        flush();
        
        // 스케줄러 종료
        scheduler.shutdown();
        try {
            // Allows a running flush up to five seconds to finish, then interrupts it.
            if (!scheduler.awaitTermination(5, TimeUnit.SECONDS)) {
                scheduler.shutdownNow();
            }
        } catch (InterruptedException e) {
            scheduler.shutdownNow();
            // Restores the interrupt status that catching InterruptedException cleared, so callers
            // up the stack can still see it.
            Thread.currentThread().interrupt();
        }
        
        logger.info(String.format(
            "CallStack LogRecord Collector shutdown - Total: %d processed, %d dropped",
            totalProcessed.get(), totalDropped.get()
        ));
    }
    
    /**
     * 통계 가져오기
     */
    public String getStatistics() {
        // Each counter is read separately, so under concurrent adds or flushes the four numbers
        // may come from slightly different moments.
        return String.format(
            "CallStackLogCollector Stats - Buffer: %d, Processed: %d, Dropped: %d, Batches: %d",
            bufferSize.get(), totalProcessed.get(), totalDropped.get(), totalBatches.get()
        );
    }
}
