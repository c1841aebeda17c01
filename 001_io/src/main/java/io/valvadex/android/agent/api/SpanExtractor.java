/*
 * Two callbacks, onStart and onEnd, each handed a Span to act on.
 */
package io.valvadex.android.agent.api;

public interface SpanExtractor {
    void onStart(Span span);
    void onEnd(Span span);
}
