package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.Extras;
import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.LogRecordExtractor;
import io.valvadex.android.agent.api.LogRecordProcessor;
import io.valvadex.android.agent.exporter.LogExporter;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Queues records in memory and exports them on a fixed schedule from a separate pool. A failed
 * export is appended as one JSON line to log_buffer.txt and retried on the next flush.
 */
public class DiskBufferingBatchLogProcessor implements LogRecordProcessor {
    private static final WLogger logger = WLoggerFactory.getLogger("DiskBufferingBatchLogProcessor");
    private final LogExporter httpExporter;
    private final File bufferFile;
    private final int maxDiskBytes;
    private final ArrayBlockingQueue<LogRecord> queue;
    private final ScheduledExecutorService scheduler;
    private final ExecutorService exportExecutor; // exporter 전용 스레드풀
    private List<LogRecordExtractor> extractors;

    public DiskBufferingBatchLogProcessor(LogExporter httpExporter, File storageDir, int maxDiskBytes) {
        // Defaults: a queue of 1000 records, flushed every 5000 ms.
        this(httpExporter, storageDir, maxDiskBytes, 1000, 5000);
    }

    public DiskBufferingBatchLogProcessor(
            LogExporter httpExporter, File storageDir, int maxDiskBytes,
            int queueSize, long flushIntervalMs) {
        this.httpExporter = httpExporter;
        this.bufferFile = new File(storageDir, "log_buffer.txt");
        this.maxDiskBytes = maxDiskBytes;
        this.queue = new ArrayBlockingQueue<>(queueSize);
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first flush runs one interval after construction, not immediately.
        scheduler.scheduleAtFixedRate(this::flush, flushIntervalMs, flushIntervalMs, TimeUnit.MILLISECONDS);
        // exporter 전용 스레드풀
        this.exportExecutor = Executors.newCachedThreadPool();
    }

    public void setExtractors(List<LogRecordExtractor> extractors) {
        this.extractors = extractors;
    }

    @Override
    public void onEmit(LogRecord record) {
        // 1. 연결된 모든 extractor에 대해 onCreate 이벤트를 전파
        if (extractors != null) {
            logger.debug("Applying " + extractors.size() + " extractors to LogRecord: " + record.getName());
            for (LogRecordExtractor ex : extractors) {
                logger.debug("Applying extractor: " + ex.getClass().getName());
                ex.onCreate(record);
            }
            
            // CPU 정보가 적용되었는지 확인
            if (record.getCpu() != null) {
                logger.debug("CPU metrics added: " + Arrays.toString(record.getCpu()));
            }
            
            // 메모리 정보가 적용되었는지 확인
            if (record.getMemoryDalvic() != null) {
                logger.debug("Memory Dalvik metrics added: " + Arrays.toString(record.getMemoryDalvic()));
            }
            if (record.getMemoryNative() != null) {
                logger.debug("Memory Native metrics added: " + Arrays.toString(record.getMemoryNative()));
            }
            if (record.getMemoryOther() != null) {
                logger.debug("Memory Other metrics added: " + Arrays.toString(record.getMemoryOther()));
            }

        } else {
            logger.warning("No extractors configured!");
        }

        // 2. Extras 처리: ExtraExtractor가 설정한 extras와 Extras.getExtra() 병합
        Map<String, Object> existingExtras = record.getExtras();  // ExtraExtractor가 설정한 값
        Map<String, Object> apiExtras = Extras.getExtra();         // Extras.getExtra() 호출로 가져온 값

        logger.debug("======= EXTRAS 처리 시작 =======");
        logger.debug("ExtraExtractor 적용 후 existingExtras: " + (existingExtras == null ? "null" : (existingExtras.isEmpty() ? "{} (empty)" : existingExtras)));
        logger.debug("Extras.getExtra() apiExtras: " + (apiExtras == null ? "null" : (apiExtras.isEmpty() ? "{} (empty)" : apiExtras)));

        // 우선순위: existingExtras를 base로 하고, apiExtras를 덮어씌움
        if (existingExtras != null && !existingExtras.isEmpty()) {
            if (apiExtras != null && !apiExtras.isEmpty()) {
                // 두 extras가 모두 있으면 병합
                Map<String, Object> merged = new HashMap<>(existingExtras);
                merged.putAll(apiExtras);  // apiExtras로 덮어씌움
                record.setExtras(merged);
                logger.debug("병합 완료: " + merged);
            } else {
                // existingExtras만 있으면 그대로 사용
                logger.debug("existingExtras만 사용 (apiExtras 없음)");
            }
        } else if (apiExtras != null && !apiExtras.isEmpty()) {
            // apiExtras만 있으면 설정
            record.setExtras(apiExtras);
            logger.debug("apiExtras만 설정: " + apiExtras);
        } else {
            logger.debug("둘 다 비어있음! extras 설정 안 됨");
        }

        logger.debug("최종 record.getExtras(): " + record.getExtras());
        logger.debug("======= EXTRAS 처리 종료 =======");

        // 3. 큐에 추가
        if (!queue.offer(record)) {
            // A full queue is drained on the caller's thread, so the second offer finds room.
            flush();
            queue.offer(record);
        }
    }

    // 1. 메모리 큐와 디스크 버퍼를 비동기적으로 flush
    public synchronized void flush() {
        List<LogRecord> drained = new ArrayList<>();
        queue.drainTo(drained);
        for (LogRecord rec : drained) {
            // Any exception from the exporter sends the record to disk for the next flush.
            exportExecutor.submit(() -> {
                try {
                    httpExporter.export(rec);
                } catch (Exception e) {
                    bufferToDisk(rec);
                }
            });
        }

        // The whole file is read, then truncated, then re-exported. A line that fails again is
        // appended back and retried on a later flush.
        if (bufferFile.exists()) {
            // 버퍼 전체를 읽어온 뒤 파일을 비움
            List<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(new FileReader(bufferFile))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            } catch (IOException ignore) {}
            // 버퍼 파일 리셋
            try {
                new FileWriter(bufferFile, false).close();
            } catch (IOException ignore) {}
            for (String json : lines) {
                exportExecutor.submit(() -> {
                    try {
                        LogRecord rec = LogRecord.fromJson(json);
                        httpExporter.export(rec);
                    } catch (Exception e) {
                        e.printStackTrace();
                        bufferJsonToDisk(json);
                    }
                });
            }
        }
    }

    /**
     * Order: a final flush on the caller's thread, which hands its records to the export pool
     * before that pool stops, a wait of up to 5 s for the export pool, then up to 5 s for the
     * scheduler, and close the exporter last.
     */
    @Override
    public void shutdown() {
        flush();

        // export executor 종료
        exportExecutor.shutdown();
        try {
            exportExecutor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }

        // scheduler 종료
        scheduler.shutdown();
        try {
            scheduler.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException ignore) {
        }

        // exporter 자원 정리
        httpExporter.shutdown();
    }

    // 2. 디스크 버퍼 관리 (Append/Read/Overwrite)
    private void bufferToDisk(LogRecord rec) {
        try {
            // The size check comes before the write, so the file can exceed maxDiskBytes by one
            // line. Once it is over the limit, further failed records are discarded.
            if (bufferFile.length() > maxDiskBytes) {
                return;
            }
            // Serialization errors are swallowed and the record is skipped.
            bufferJsonToDisk(rec.toJson());
        } catch (Exception e) {
        }
    }

    /**
     * synchronized with flush, so a line appended by an export task cannot fall between flush's
     * read of the file and its truncation.
     */
    private synchronized void bufferJsonToDisk(String json) {
        try {
            if (bufferFile.length() > maxDiskBytes) {
                return;
            }
            try (BufferedWriter writer = new BufferedWriter(new FileWriter(bufferFile, true))) {
                writer.write(json);
                writer.newLine();
            }
        } catch (IOException ignore) { }
    }
}
