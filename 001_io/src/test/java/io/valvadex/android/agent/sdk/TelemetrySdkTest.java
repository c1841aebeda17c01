/*
 * Checks that building TelemetrySdk with a span processor, a log processor and a TraceOption hands
 * that same TraceOption object to CallStackTracer, which exposes it through a static getter.
 */
package io.valvadex.android.agent.sdk;

import static org.junit.Assert.assertSame;

import io.valvadex.android.agent.RecordingSpanProcessor;
import io.valvadex.android.agent.api.TraceOption;
import io.valvadex.android.agent.exporter.ExportingLogProcessor;
import io.valvadex.android.agent.exporter.SimpleConsoleLogExporter;
import io.valvadex.android.agent.instrumentation.stacktrace.CallStackTracer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TelemetrySdkTest {

    @Test
    public void buildHandsItsTraceOptionToTheCallStackTracer() {
        // A non-default batch size, so the option is not just a default-built instance.
        TraceOption option = TraceOption.builder().maxBatchSize(7).build();

        TelemetrySdk.builder()
                .addSpanProcessor(new RecordingSpanProcessor())
                .addLogRecordProcessor(new ExportingLogProcessor(new SimpleConsoleLogExporter()))
                .setTraceOption(option)
                .build();

        // assertSame checks identity: the tracer gets the builder's own object, not an equal copy.
        assertSame(option, CallStackTracer.getTraceOption());
    }
}
