/*
 * Sends spans through TracerProvider, BatchSpanProcessor and HttpSpanExporter into a local
 * CollectorServer and checks what arrives: path, attributes, traceparent header, the Meta block
 * and the start and end times. Each test ends a span, flushes the processor, then waits for the
 * collector to report the item; the count check shows the span was posted exactly once.
 */
package io.valvadex.android.agent.exporter.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.sdk.BatchSpanProcessor;
import io.valvadex.android.agent.sdk.TracerProvider;
import io.valvadex.android.agent.session.SessionManager;
import io.valvadex.stubs.CollectorServer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpSpanExporterTest {

    private CollectorServer collector;
    private BatchSpanProcessor processor;
    private Tracer tracer;

    @Before
    public void setUp() throws Exception {
        // The agent creates the session before any export.
        SessionManager.getInstance(RuntimeEnvironment.getApplication());
        collector = new CollectorServer(0);
        collector.start();
        Map<String, Object> meta = new HashMap<>();
        meta.put("project_access_key", "key");
        // The meta map handed to the exporter is expected back under the payload's Meta object.
        processor = new BatchSpanProcessor(new HttpSpanExporter(collector.baseUrl() + "/trace", meta, 5000, 5000));
        // No extractors are set here, unlike ExtrasTest, which passes an ExtraExtractor.
        processor.setExtractors(Collections.emptyList());
        tracer = TracerProvider.builder().addSpanProcessor(processor).build().getTracer();
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    @Test
    public void aSpanEndedThroughTheTracerArrivesOnceWithMetaAndTraceHeaders() throws Exception {
        Span span = tracer.startSpan("checkout");
        span.setAttribute("screen_name", "Cart");
        tracer.endSpan(span);
        // flush makes the processor export what it holds before the await below.
        processor.flush();

        CollectorServer.Item item = collector.await(i -> i.name.equals("checkout"), 5000);
        assertNotNull(item);
        assertEquals("/trace", item.path);
        assertEquals("Cart", item.attributes.get("screen_name"));
        // The header sent with the request must carry this span's own ids, as
        // 00-traceid-spanid-01.
        assertEquals("00-" + span.getTraceId() + "-" + span.getSpanId() + "-01",
                item.headers.get("traceparent").get(0));
        JSONObject meta = (JSONObject) ((JSONObject) item.json).get("Meta");
        assertEquals("key", meta.get("project_access_key"));
        // A single item means ending the span through the tracer did not export it twice.
        assertEquals(1, collector.items().size());
    }

    @Test
    public void aBuilderSpanEndedThroughTheTracerIsExportedOnceFromItsStartTimestamp() throws Exception {
        // The start is fixed at 1000 ms since the epoch, and the export must keep that value
        // rather than the time startSpan ran.
        Span span = tracer.spanBuilder("traceEnd").setStartTimestamp(1_000L).startSpan();
        tracer.endSpan(span);
        processor.flush();

        CollectorServer.Item item = collector.await(i -> i.name.equals("traceEnd"), 5000);
        assertNotNull(item);
        // The span sits at scopeSpans[0].spans[0]; json-simple parses whole numbers as Long, hence
        // 1_000L in the comparison.
        JSONObject exported = (JSONObject) ((JSONArray) ((JSONObject) ((JSONArray)
                ((JSONObject) item.json).get("scopeSpans")).get(0)).get("spans")).get(0);
        assertEquals(1_000L, exported.get("start_time_unix_milli"));
        assertEquals(span.getEndEpochMillis(), exported.get("end_time_unix_milli"));
        assertEquals(1, collector.items().size());
    }
}
