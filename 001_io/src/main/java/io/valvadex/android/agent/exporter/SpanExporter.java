/*
 * Contract for sending out a Span and releasing resources on shutdown.
 */
package io.valvadex.android.agent.exporter;

import io.valvadex.android.agent.api.Span;

public interface SpanExporter {
    void export(Span span);
    void shutdown();
}
