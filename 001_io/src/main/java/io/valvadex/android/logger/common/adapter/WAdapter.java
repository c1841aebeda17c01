package io.valvadex.android.logger.common.adapter;

import io.valvadex.android.logger.common.LogLevel;

/**
 * WAdapter 인터페이스는 로그 이벤트를 처리하기 위한 계약을 정의합니다.
 * 로그 레벨, 메시지, 로거 이름을 전달받아 각 어댑터가 다양한 방식으로 로그를 처리할 수 있습니다.
 *
 * 상속받는 클래스에서는 별도의 스레드 안정성(ex stateless or immutable params) 이 필요할 수 있습니다.
 *
 */
public interface WAdapter {

    /**
     * 각 로거 어댑터는 로그 정보를 처리합니다.
     *
     * 로깅 작업 분류기능 (우선순위 설정 등등) 별도로 확장사용 필요하다면
     * loggerName을 활용해주세요.
     *
     * @param level 로그 레벨
     * @param message 로그 메시지
     * @param loggerName 로거 이름
     */
    void execute(LogLevel level, Object message, String loggerName);
}
