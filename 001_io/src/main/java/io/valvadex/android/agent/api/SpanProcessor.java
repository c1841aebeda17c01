package io.valvadex.android.agent.api;

/**
 * Span 업데이트 이벤트를 수신하는 확장 포인트.
 * OpenTelemetry의 SpanProcessor 역할.
 * 구현 예: 로컬 로그 출력, 필터링, 어노테이션 추가, 별도 큐 전송 등.
 */
public interface SpanProcessor {
    void onStart(Span span);
    /**
     * Span.end calls this after the end time is set and the extras are merged.
     */
    void onEnd(Span span);
}
