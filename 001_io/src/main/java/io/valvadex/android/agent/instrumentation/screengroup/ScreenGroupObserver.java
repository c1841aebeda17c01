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
     * @param screenGroupName ScreenGroup 이름
     * @param startTime ScreenGroup 시작 시간 (epoch millis)
     * @param duration ScreenGroup 소요 시간 (milliseconds)
     * @param taskCount 포함된 태스크 개수
     * @param firstTask 첫 태스크 이름
     * @param rMtid 부모 R-Mtid
     * @param traceId Trace ID
     * @param spanId ScreenGroup Span ID
     */
    void onScreenGroupClosed(
            String screenGroupName,
            long startTime,
            long duration,
            int taskCount,
            String firstTask,
            String rMtid,
            String traceId,
            String spanId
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
