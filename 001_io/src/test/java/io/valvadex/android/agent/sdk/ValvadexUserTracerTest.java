/*
 * Tests ValvadexUserTracer against RecordingSdk, whose span processor collects each span that
 * ends. A trace closed by try-with-resources becomes one span with its screen name, component
 * type, start and later attributes, and a success status. endWithError ends the trace as failed,
 * with error attributes and an exception event, and a later end adds nothing. With the global SDK
 * cleared, a trace still tracks whether it has ended, and a blank name is refused.
 */
package io.valvadex.android.agent.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.RecordingSpanProcessor;
import io.valvadex.android.agent.api.Span;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvadexUserTracerTest {

    @Test
    public void aUserTraceEndsAsOneSpanWithItsAttributesAndStatus() {
        RecordingSpanProcessor processor = new RecordingSdk().spans;

        // close() from try-with-resources ends the trace; the start attribute 3 is an Integer but
        // is read back as the string "3".
        try (ValvadexUserTracer trace = ValvadexUserTracer.start("Checkout", Collections.singletonMap("items", 3))) {
            trace.setAttribute("coupon", "SPRING");
        }

        assertEquals(1, processor.ended.size());
        Span span = processor.ended.get(0);
        // The span name is "Created", while the trace's own name goes into the screen_name
        // attribute.
        assertEquals("Created", span.getName());
        assertEquals("Checkout", span.getAttributes().get("screen_name"));
        assertEquals("user_trace", span.getAttributes().get("component_type"));
        assertEquals("3", span.getAttributes().get("items"));
        assertEquals("SPRING", span.getAttributes().get("coupon"));
        assertEquals("success", span.getAttributes().get("status"));
    }

    @Test
    public void anErrorEndsTheTraceAsFailedOnce() {
        RecordingSpanProcessor processor = new RecordingSdk().spans;

        ValvadexUserTracer trace = ValvadexUserTracer.start("Upload");
        trace.endWithError(new IllegalStateException("disk full"));
        // Calling end after endWithError must not end the span a second time, so exactly one span
        // is recorded.
        trace.end();

        assertEquals(1, processor.ended.size());
        Span span = processor.ended.get(0);
        assertEquals("failed", span.getAttributes().get("status"));
        assertEquals("IllegalStateException", span.getAttributes().get("error_type"));
        assertEquals("disk full", span.getAttributes().get("error_message"));
        // Besides the attributes, the error is recorded as the span's first event, named
        // "exception".
        assertEquals("exception", span.getEvents().get(0).getName());
    }

    @Test
    public void withoutTheSdkATraceIsInertAndABlankNameIsRefused() {
        // Clears the global SDK, so the trace below has nowhere to send a span.
        OpenTelemetry.setGlobal(null);
        ValvadexUserTracer trace = ValvadexUserTracer.start("Offline");
        assertFalse(trace.isEnded());
        trace.end();
        assertTrue(trace.isEnded());

        IllegalArgumentException refused = null;
        try {
            // A name of only whitespace counts as blank and throws IllegalArgumentException.
            ValvadexUserTracer.start("  ");
        } catch (IllegalArgumentException e) {
            refused = e;
        }
        assertNotNull(refused);
    }
}
