/*
 * Builds a TelemetrySdk with a recording span processor and a log processor that appends each
 * emitted record to logs, then sets it as the global OpenTelemetry in the constructor.
 * Instrumentation under test that reads the global or is handed sdk therefore reports into these
 * two lists, which tests read after driving the code.
 */
package io.valvadex.android.agent;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.LogRecordProcessor;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.sdk.OpenTelemetry;
import io.valvadex.android.agent.sdk.TelemetrySdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test helper: a global TelemetrySdk whose spans and log records are kept. */
public class RecordingSdk {
    public final RecordingSpanProcessor spans = new RecordingSpanProcessor();
    /**
     * A copy-on-write list lets tests iterate while records are added from the agent's threads.
     */
    public final List<LogRecord> logs = new CopyOnWriteArrayList<>();
    public final TelemetrySdk sdk = TelemetrySdk.builder()
            .addSpanProcessor(spans)
            .addLogRecordProcessor(new LogRecordProcessor() {
                @Override
                public void onEmit(LogRecord logRecord) {
                    logs.add(logRecord);
                }

                @Override
                public void shutdown() {
                }
            })
            .build();

    public RecordingSdk() {
        OpenTelemetry.setGlobal(sdk);
    }

    /**
     * Returns a new list, empty when no span has that name, in the order the spans ended.
     */
    public List<Span> ended(String name) {
        List<Span> named = new ArrayList<>();
        for (Span span : spans.ended) {
            if (name.equals(span.getName())) named.add(span);
        }
        return named;
    }
}
