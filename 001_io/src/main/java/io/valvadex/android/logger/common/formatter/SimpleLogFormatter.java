package io.valvadex.android.logger.common.formatter;

import io.valvadex.android.logger.common.LogLevel;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * SimpleLogFormatter는 WLogFormatter 인터페이스를 구현하여
 * 로그 메시지를 간단한 형식으로 포맷팅하는 클래스입니다.
 *
 * 이 클래스는 타임스탬프, 스레드 정보, 로그 레벨, 메시지 등을 포함한
 * 기본적인 로그 메시지 형식을 제공합니다.
 *
 * 휴먼 리더블한 형태의 로그 포맷입니다.
 * ex)
 * [yyyy-MM-dd HH:mm:ss.SSS] [main] [INFO] 정보 메시지
 * [yyyy-MM-dd HH:mm:ss.SSS] [main] [WARNING] 경고 메시지
 *
 * SimpleLogFormatter는 스레드 안전합니다.
 */
public class SimpleLogFormatter implements WLogFormatter {
    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss.SSS";

    /**
     * 로그 메시지를 지정된 형식으로 포맷팅합니다.
     *
     * @param level      로그 레벨
     * @param message    로그 메시지
     * @param loggerName 로거 이름
     * @return 포맷팅된 로그 메시지 문자열
     */
    @Override
    public String format(LogLevel level, Object message, String loggerName) {
        String timestamp = getCurrentTimestamp();
        // When called from an adapter task, this is the pool thread's name, not the caller's.
        String threadName = Thread.currentThread().getName();
        String logLevel = level.name();
        // A null message becomes the text "null".
        String logMessage = String.valueOf(message);

        return String.format("[%s] [%s] [%s] %s", timestamp, threadName, logLevel, logMessage);
    }

    private String getCurrentTimestamp() {
        // A new SimpleDateFormat is built per call because instances are not thread-safe and
        // format() may run on several pool threads at once.
        SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN, Locale.getDefault());
        return dateFormat.format(new Date());
    }
}
