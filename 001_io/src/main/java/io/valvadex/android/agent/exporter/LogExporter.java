package io.valvadex.android.agent.exporter;

import io.valvadex.android.agent.api.LogRecord;

/**
 * LogRecord를 처리하는 Exporter 인터페이스
 * 콘솔 출력, 디스크 저장, 원격 전송 등 다양한 방식을 지원합니다.
 */
public interface LogExporter {
    /**
     * LogRecord를 처리합니다.
     * @param record 처리할 LogRecord
     */
    void export(LogRecord record);
    
    /**
     * Exporter를 종료하고 리소스를 정리합니다.
     */
    void shutdown();
}
