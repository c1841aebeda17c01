package io.valvadex.android.agent.instrumentation.screengroup;

import java.util.Map;

/**
 * ScreenGroup Observer 인터페이스
 *
 * ScreenGroup 닫힘 이벤트를 관찰하기 위한 Observer 패턴 인터페이스
 */
public interface ScreenGroupObserver {

    /**
     * ScreenGroup 닫힘 이벤트 알림
     *
     * @param screenGroupId ScreenGroup ID
     * @param startTime ScreenGroup 시작 시간 (epoch millis)
     * @param endTime ScreenGroup 종료 시간 (epoch millis)
     * @param taskCount 포함된 태스크 개수
     * @param screenName 화면 이름
     * @param rMtid 부모 R-Mtid
     * @param traceId Trace ID
     * @param closeType 닫힘 유형
     */
    void onScreenGroupClosed(
            String screenGroupId,
            long startTime,
            long endTime,
            int taskCount,
            String screenName,
            String rMtid,
            String traceId,
            String closeType
    );

    /**
     * Network 이벤트 알림
     *
     * @param eventName 이벤트 이름
     * @param timestamp 이벤트 시작 시간 (epoch millis)
     * @param duration 이벤트 소요 시간 (milliseconds)
     * @param attributes 이벤트 속성
     */
    default void onNetworkEvent(
            String eventName,
            long timestamp,
            long duration,
            Map<String, Object> attributes
    ) {
        // 기본 구현: 아무것도 하지 않음
    }
}
