/*
 * Minimal tracer contract: start and end spans directly or through a builder.
 */
package io.valvadex.android.agent.api;

/**
 * 트레이서 최소 인터페이스(OpenTelemetry 유사)
 */
public interface Tracer {
    Span startSpan(String operationName);
    void endSpan(Span span);
    SpanBuilder spanBuilder(String operationName);
}
