package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.Logger;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

/**
 * 크래시 로거 전용 홀더 - 전용 Logger 참조 저장
 *
 * <p>일반 Logger와 별도로 크래시 로깅을 위해 사용됩니다.</p>
 */
public class CrashLoggerHolder {
    private static final WLogger logger = WLoggerFactory.getLogger("CrashLoggerHolder");
    /**
     * volatile so a logger set on one thread is visible to crash handling on another. It stays
     * null until setCrashLogger is called, and setting null makes isAvailable return false.
     */
    private static volatile Logger crashLogger;

    private CrashLoggerHolder() {
        // Prevent instantiation
    }

    /**
     * 크래시 로거 설정
     *
     * @param crashLogger 크래시 로거 인스턴스
     */
    public static void setCrashLogger(Logger crashLogger) {
        CrashLoggerHolder.crashLogger = crashLogger;
        logger.debug("Crash logger set");
    }

    /**
     * 크래시 로거 가져오기
     *
     * @return 크래시 로거 인스턴스, 또는 초기화되지 않은 경우 null
     */
    public static Logger getCrashLogger() {
        return crashLogger;
    }

    /**
     * 크래시 로거 사용 가능 여부 확인
     *
     * @return 크래시 로거 사용 가능하면 true
     */
    public static boolean isAvailable() {
        return crashLogger != null;
    }
}
