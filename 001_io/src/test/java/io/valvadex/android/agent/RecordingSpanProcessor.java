/*
 * Ignores span starts and appends each ended span to a copy-on-write list, so tests can read it
 * while other threads add to it; named(name) returns the first ended span with that name, or null
 * if none has it.
 */
package io.valvadex.android.agent;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanProcessor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: keeps every span that ends. */
public class RecordingSpanProcessor implements SpanProcessor {
    public final List<Span> ended = new CopyOnWriteArrayList<>();

    @Override
    public void onStart(Span span) {
    }

    @Override
    public void onEnd(Span span) {
        ended.add(span);
    }

    public Span named(String name) {
        for (Span span : ended) {
            if (name.equals(span.getName())) return span;
        }
        return null;
    }
}
