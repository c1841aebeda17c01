package io.valvadex.android.agent.api;

/**
 * Span 생성을 위한 빌더 인터페이스
 * OpenTelemetry 스타일의 빌더 패턴 제공
 */
public interface SpanBuilder {
    
    /**
     * 부모 Span 설정
     * @param parent 부모 Span
     * @return SpanBuilder
     */
    SpanBuilder setParent(Span parent);
    
    /**
     * 속성 설정
     * @param key 속성 키
     * @param value 속성 값
     * @return SpanBuilder
     */
    SpanBuilder setAttribute(String key, String value);
    
    /**
     * 속성 설정 (Long 타입)
     * @param key 속성 키
     * @param value 속성 값
     * @return SpanBuilder
     */
    SpanBuilder setAttribute(String key, long value);
    
    /**
     * 속성 설정 (Double 타입)
     * @param key 속성 키
     * @param value 속성 값
     * @return SpanBuilder
     */
    SpanBuilder setAttribute(String key, double value);
    
    /**
     * 속성 설정 (Boolean 타입)
     * @param key 속성 키
     * @param value 속성 값
     * @return SpanBuilder
     */
    SpanBuilder setAttribute(String key, boolean value);
    
    /**
     * 시작 시간 설정
     * @param startTimeMs 시작 시간 (밀리초)
     * @return SpanBuilder
     */
    SpanBuilder setStartTimestamp(long startTimeMs);
    
    /**
     * 샘플러 설정
     * @param sampler 샘플러
     * @return SpanBuilder
     */
    SpanBuilder setSampler(Sampler sampler);
    
    /**
     * Span 생성
     * @return 생성된 Span
     */
    Span startSpan();
}
