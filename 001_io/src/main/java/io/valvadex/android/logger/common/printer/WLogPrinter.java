package io.valvadex.android.logger.common.printer;

import io.valvadex.android.logger.common.LogLevel;

/**
 * WLogPrinter 인터페이스는 로그 메시지를 출력하는 방법을 정의하는 계약입니다.
 * 구현 클래스는 로그 레벨, 태그 및 메시지를 받아 실제로 출력을 수행합니다.
 *
 * 이 인터페이스를 상속받은 구현체는 로그 출력의 대상을 다양화할 수 있으며,
 * 스레드 안전성을 보장하는 것이 좋습니다.
 */
public interface WLogPrinter {

    /**
     * 로그 메시지를 지정된 형식으로 출력합니다.
     *
     * @param level 로그 레벨
     * @param tag 로그 태그
     * @param message 로그 메시지
     */
    void print(LogLevel level, String tag, String message);
}
