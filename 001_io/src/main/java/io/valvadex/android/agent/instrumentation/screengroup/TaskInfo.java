package io.valvadex.android.agent.instrumentation.screengroup;

/**
 * 태스크 정보 인터페이스
 *
 * BrowserAgent, ChainTask, SpanTask 등 다양한 타입의 태스크를 통합 관리
 */
public interface TaskInfo {

    /**
     * 태스크 시작
     *
     * SpanTask: Span 생성 및 시작
     * ChainTask: Span 생성 안 함
     * BrowserAgent: Span 생성 안 함
     */
    void startTask();

    /**
     * 태스크 종료
     *
     * SpanTask: Span end()
     * ChainTask: Span이 없으므로 아무것도 안 함
     * BrowserAgent: Span이 없으므로 아무것도 안 함
     */
    void endTask();

    /**
     * 화면 이름 반환
     */
    String getScreenName();

    /**
     * R-Mtid 반환
     */
    String getRMtid();

    /**
     * Trace ID 반환
     */
    String getTraceId();

    /**
     * 시작 시간 반환 (epoch millis)
     */
    long getStartTime();

    /**
     * 부모 태스크에 newscreen 이벤트 추가 여부
     *
     * SpanTask: true (부모에 newscreen 추가)
     * ChainTask: false (부모에 추가 안 함)
     * BrowserAgent: false (부모에 추가 안 함)
     */
    boolean shouldAddEventToParent();

    /**
     * R-Mtid 속성 설정
     *
     * SpanTask만 Span 속성으로 저장
     * ChainTask/BrowserAgent는 Span이 없어서 저장 안 함
     */
    void setRMtidAttribute(String rMtid);
}
