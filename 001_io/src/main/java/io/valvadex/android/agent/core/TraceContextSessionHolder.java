package io.valvadex.android.agent.core;

/**
 * TraceId, SpanId 및 HTTP 헤더 사양과 관련된 정보를 한곳에서 관리
 */
public class TraceContextSessionHolder {

    /**
     * This state is static and shared by the whole process. Every public method synchronizes on
     * the class, so the two IDs are read and written together.
     */
    private static String traceId;
    private static String spanId;

    // 고정값 정의
    private static final String TRACE_FLAGS = "01";
    
    /**
     * Trace 시작
     */
    public static synchronized void init() {
        // The traceId is kept across repeated init calls until reset, and only the span ID is
        // renewed.
        if (traceId == null) {
          traceId = generateTraceId();
        }
        spanId = generateSpanId();
    }
    
    /**
     * Trace 종료
     */
    public static synchronized void reset() {
       traceId = null;
       spanId = null;
    }

    /**
     * 새로운 SpanId 생성
     */
    public static synchronized void newSpanId() {
        spanId = generateSpanId();
    }
    
    /**
     * TraceId 반환
     */
    public static synchronized String getTraceId() {
        return traceId;
    }
    
    /**
     * SpanId 반환
     */
    public static synchronized String getSpanId() {
        return spanId;
    }
    
    /**
     * traceparent 헤더 생성
     */
    public static synchronized String getTraceparent() {
        // Before init or after reset, both IDs are null, which formats as "00-null-null-01".
        return String.format("00-%s-%s-%s", traceId, spanId, TRACE_FLAGS);
    }
    
    /**
     * tracestate 헤더 생성
     */
    public static synchronized String getTracestate() {
        // The tracestate value carries only the traceId, so it stays the same when the span ID
        // changes.
        return String.format("valvadex=%s", traceId);
    }
    
    /**
     * Trace 초기화 여부 확인
     */
    public static synchronized boolean isInitialized() {
        return traceId != null;
    }
    
    /**
     * Trace ID 생성
     */
    private static String generateTraceId() {
        return IdGenerator.generateId();
    }
    
    /**
     * Span ID 생성
     */
    private static String generateSpanId() {
        return IdGenerator.generateId();
    }
}
