package io.valvadex.android.agent.sdk;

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

/**
 * 크래시 로그 처리기 - 크래시 로그에 특화된 디스크 버퍼링 및 즉시 전송
 *
 * <p>특징:</p>
 * <ul>
 *   <li>비동기 처리 - 전송은 별도 스레드에서 수행</li>
 *   <li>강화된 디스크 버퍼링 - 크래시 로그 전용 버퍼 파일</li>
 *   <li>연결 실패 시 재시도 없음</li>
 * </ul>
 */
public class CrashLogProcessor implements LogRecordProcessor {
    private static final WLogger logger = WLoggerFactory.getLogger("CrashLogProcessor");
    private static final String BUFFER_FILE_NAME = "crash_buffer.txt";

    private final LogExporter crashExporter;
    private final File bufferFile;
    /**
     * The limit is checked before each write, so the file can pass it by one record. With a limit
     * of 1000 and 1000 bytes on disk, a 500-byte record is still written, giving about 1500.
     */
    private final int maxDiskBytes;
    private final java.util.concurrent.ExecutorService exportExecutor;
    private java.util.List<LogRecordExtractor> extractors;

    /**
     * 크래시 로그 처리기 생성
     *
     * @param crashExporter 크래시 로그 전용 익스포터
     * @param storageDir 디스크 버퍼용 저장 디렉토리
     * @param maxDiskBytes 최대 버퍼 크기 (바이트)
     */
    public CrashLogProcessor(LogExporter crashExporter, File storageDir, int maxDiskBytes) {
        this.crashExporter = crashExporter;
        // Holds one JSON record per line. It persists across restarts so that crashes can be
        // resent at the next start.
        this.bufferFile = new File(storageDir, BUFFER_FILE_NAME);
        this.maxDiskBytes = maxDiskBytes;
        // A single thread keeps exports in submission order. It must exist before
        // sendPendingCrashes, which the constructor calls and which submits tasks to it.
        this.exportExecutor = java.util.concurrent.Executors.newSingleThreadExecutor();

        // 즉시 대기 중인 크래시 로그 전송 시도 (다음 시작 시)
        sendPendingCrashes();
    }

    /**
     * Set the list of log record extractors
     */
    public void setExtractors(java.util.List<LogRecordExtractor> extractors) {
        this.extractors = extractors;
    }

    /**
     * The record is written to disk before the export is queued, so it survives if the process
     * dies before the background export runs. Extractors run first so their changes appear both on
     * disk and in the export.
     */
    @Override
    public void onEmit(LogRecord logRecord) {
        // extractor들의 onCreate 호출
        if (extractors != null) {
            for (LogRecordExtractor extractor : extractors) {
                extractor.onCreate(logRecord);
            }
        }

        // 크래시 로그는 즉시 디스크에 버퍼링
        bufferToDisk(logRecord);

        // 크래시 익스포터를 통해 즉시 전송 시도 (비동기)
        exportExecutor.submit(() -> {
            try {
                // On success the line is removed by trace_id. A record without a trace_id stays in
                // the file and is sent again at the next start.
                crashExporter.export(logRecord);
                // 성공 시 버퍼에서 제거
                removeFromBuffer(logRecord);
                logger.info("Crash exported successfully");
            } catch (Exception e) {
                // The buffered line is left in place, and only the next sendPendingCrashes call
                // retries it.
                logger.warning("Crash export failed, will retry on restart: " + e.getMessage());
                // 재시도 없음 - 다음 시작 시 파일 버퍼에서 전송
            }
        });
    }

    /**
     * 시작 시 대기 중인 크래시 로그 전송
     * 파일 버퍼에 이전 세션의 크래시가 있으면 자동으로 전송 시도
     */
    public void sendPendingCrashes() {
        // The file is read on the calling thread, which is the constructor's thread at startup.
        // Only the exports run in the background.
        if (!bufferFile.exists()) {
            return;
        }

        // 파일에서 모든 라인 읽기 (JSON 문자열로 저장됨)
        java.util.List<String> lines = new java.util.ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new FileReader(bufferFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            logger.error("Failed to read crash buffer: " + e.getMessage());
            return;
        }

        if (lines.isEmpty()) {
            return;
        }

        logger.info("Found " + lines.size() + " pending crash(es) to send");

        // 먼저 파일 비우기
        try {
            // The file is truncated before the sends are queued. Each send that fails appends its
            // line back, so a line that is sent successfully does not reappear.
            new FileWriter(bufferFile, false).close();
        } catch (IOException e) {}

        // 각 라인을 LogRecord로 파싱하여 전송
        for (String json : lines) {
            exportExecutor.submit(() -> {
                try {
                    // JSON에서 LogRecord 파싱
                    LogRecord record = LogRecord.fromJson(json);
                    logger.info("Sending pending crash record");
                    crashExporter.export(record);
                    logger.info("Pending crash sent successfully");
                } catch (Exception e) {
                    logger.error("Failed to send pending crash: " + e.getMessage());
                    // 실패한 로그는 다시 버퍼에 저장 (JSON 문자열 그대로)
                    bufferJsonToDisk(json);
                }
            });
        }
    }

    @Override
    public void shutdown() {
        exportExecutor.shutdown();
        try {
            // After 5 seconds the exporter is shut down whether or not the queued exports have
            // finished.
            exportExecutor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Ignore
        }
        crashExporter.shutdown();
    }

    /**
     * 크래시 로그를 디스크에 버퍼링
     */
    private void bufferToDisk(LogRecord logRecord) {
        try {
            // 용량 한계 확인
            if (bufferFile.length() > maxDiskBytes) {
                logger.warning("Crash buffer full, skipping");
                return;
            }

            bufferJsonToDisk(logRecord.toJson());
            logger.info("Crash buffered to disk");

        } catch (Exception e) {
            logger.error("Failed to buffer crash: " + e.getMessage());
        }
    }

    /**
     * JSON 문자열을 직접 디스크에 버퍼링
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
        } catch (IOException e) {
            logger.error("Failed to write crash buffer: " + e.getMessage());
        }
    }

    /**
     * 성공적으로 전송된 로그를 버퍼에서 제거 (trace_id로 식별)
     */
    private synchronized void removeFromBuffer(LogRecord processedRecord) {
        if (!bufferFile.exists()) {
            return;
        }

        String targetTraceId = processedRecord.getTraceId();
        if (targetTraceId == null) {
            return;
        }

        java.util.List<String> remainingLines = new java.util.ArrayList<>();

        // trace_id가 일치하지 않는 라인만 유지
        try (BufferedReader reader = new BufferedReader(new FileReader(bufferFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // 각 라인의 trace_id 확인 (간단한 문자열 검색)
                if (!line.contains("\"trace_id\":\"" + targetTraceId + "\"")) {
                    remainingLines.add(line);
                }
            }
        } catch (IOException e) {
            // Ignore
        }

        // 나머지 라인으로 파일 재작성
        try (BufferedWriter writer = new BufferedWriter(new FileWriter(bufferFile, false))) {
            for (String line : remainingLines) {
                writer.write(line);
                writer.newLine();
            }
        } catch (IOException e) {
            // Ignore
        }
    }
}
