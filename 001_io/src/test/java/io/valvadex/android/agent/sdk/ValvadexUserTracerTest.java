package io.valvadex.android.agent.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.RecordingSpanProcessor;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.exporter.ExportingLogProcessor;
import io.valvadex.android.agent.exporter.SimpleConsoleLogExporter;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvadexUserTracerTest {

    private RecordingSpanProcessor startSdk() {
        RecordingSpanProcessor processor = new RecordingSpanProcessor();
        OpenTelemetry.setGlobal(TelemetrySdk.builder()
                .addSpanProcessor(processor)
                .addLogRecordProcessor(new ExportingLogProcessor(new SimpleConsoleLogExporter()))
                .build());
        return processor;
    }

    @Test
    public void aUserTraceEndsAsOneSpanWithItsAttributesAndStatus() {
        RecordingSpanProcessor processor = startSdk();

        try (ValvadexUserTracer trace = ValvadexUserTracer.start("Checkout", Collections.singletonMap("items", 3))) {
            trace.setAttribute("coupon", "SPRING");
        }

        assertEquals(1, processor.ended.size());
        Span span = processor.ended.get(0);
        assertEquals("Created", span.getName());
        assertEquals("Checkout", span.getAttributes().get("screen_name"));
        assertEquals("user_trace", span.getAttributes().get("component_type"));
        assertEquals("3", span.getAttributes().get("items"));
        assertEquals("SPRING", span.getAttributes().get("coupon"));
        assertEquals("success", span.getAttributes().get("status"));
    }

    @Test
    public void anErrorEndsTheTraceAsFailedOnce() {
        RecordingSpanProcessor processor = startSdk();

        ValvadexUserTracer trace = ValvadexUserTracer.start("Upload");
        trace.endWithError(new IllegalStateException("disk full"));
        trace.end();

        assertEquals(1, processor.ended.size());
        Span span = processor.ended.get(0);
        assertEquals("failed", span.getAttributes().get("status"));
        assertEquals("IllegalStateException", span.getAttributes().get("error_type"));
        assertEquals("disk full", span.getAttributes().get("error_message"));
        assertEquals("exception", span.getEvents().get(0).getName());
    }

    @Test
    public void withoutTheSdkATraceIsInertAndABlankNameIsRefused() {
        OpenTelemetry.setGlobal(null);
        ValvadexUserTracer trace = ValvadexUserTracer.start("Offline");
        assertFalse(trace.isEnded());
        trace.end();
        assertTrue(trace.isEnded());

        IllegalArgumentException refused = null;
        try {
            ValvadexUserTracer.start("  ");
        } catch (IllegalArgumentException e) {
            refused = e;
        }
        assertNotNull(refused);
    }
}
