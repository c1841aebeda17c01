/*
 * Writes each record to the debug log as one line with the timestamp and body, plus a second line
 * with the attribute map when it is non-empty. It holds no resources, so shutdown has nothing to
 * do.
 */
package io.valvadex.android.agent.exporter;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

/**
 * LogRecord를 콘솔에 출력하는 간단한 Exporter 구현체
 */
public class SimpleConsoleLogExporter implements LogExporter {
    private final WLogger logger = WLoggerFactory.getLogger(SimpleConsoleLogExporter.class.getName());
    
    @Override
    public void export(LogRecord record) {
        logger.debug("[" + record.getTimestamp() + "] " + record.getBody());
        if (!record.getAttributes().isEmpty()) {
            logger.debug("  attrs: " + record.getAttributes());
        }
    }
    
    @Override
    public void shutdown() {
        // 별도 리소스 정리할 거 없음
    }
}
