package io.valvadex.android.logger.common.formatter;

import io.valvadex.android.logger.common.LogLevel;

/**
 * WLogFormatter 인터페이스는 로그 메시지를 포맷팅하는 계약을 정의합니다.
 * 구현 클래스는 로그 레벨, 메시지, 로거 이름을 기반으로 포맷팅된 로그 메시지를 생성합니다.
 *
 * 스레드에 안전한 형태가 되도록 만들어주세요.
 */
public interface WLogFormatter {

    /**
     * 로그 메시지를 지정된 형식으로 포맷팅합니다.
     *
     * @param level 로그 레벨
     * @param message 로그 메시지
     * @param loggerName 로거 이름
     * @return 포맷팅된 로그 메시지 문자열
     */
    String format(LogLevel level, Object message, String loggerName);
}
