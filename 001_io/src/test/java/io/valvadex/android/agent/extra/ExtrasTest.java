/*
 * Checks that extras set with Extras.putExtra and ValvadexExtra.set reach exported data: an
 * ExtraExtractor is given to a BatchSpanProcessor and to a DiskBufferingBatchLogProcessor, each
 * sending to a local CollectorServer, and the tests read the extras object under each record's
 * metrics. The extras are set in setUp before any processor exists. Keys differ by signal: span
 * extras keep their names except that the integer one gets an int suffix, while every log extra
 * gets .c. Setting the USER_ID extra is also checked to overwrite user_id in the global meta.
 */
package io.valvadex.android.agent.extra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import io.valvadex.android.agent.api.Extras;
import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.exporter.network.HttpLogExporter;
import io.valvadex.android.agent.exporter.network.HttpSpanExporter;
import io.valvadex.android.agent.instrumentation.common.GlobalMetaProvider;
import io.valvadex.android.agent.sdk.BatchSpanProcessor;
import io.valvadex.android.agent.sdk.DiskBufferingBatchLogProcessor;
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
public class ExtrasTest {

    private CollectorServer collector;

    @Before
    public void setUp() throws Exception {
        // The session is created before either processor exports, as in the span exporter test.
        SessionManager.getInstance(RuntimeEnvironment.getApplication());
        collector = new CollectorServer(0);
        collector.start();
        Extras.putExtra("plan", "gold");
        Extras.putExtra("seats", 3);
        // ValvadexExtra.set is a separate entry point from Extras.putExtra, yet region is expected
        // in the same extras object as plan and seats.
        ValvadexExtra.set("region", "eu");
    }

    @After
    public void tearDown() {
        collector.stop();
    }

    /**
     * Returns element 0 of a JSON array, the shape of each nesting level in the payloads read
     * below.
     */
    private static JSONObject first(Object array) {
        return (JSONObject) ((JSONArray) array).get(0);
    }

    @Test
    public void extrasReachTheSpanMetrics() throws Exception {
        BatchSpanProcessor processor = new BatchSpanProcessor(
                new HttpSpanExporter(collector.baseUrl() + "/trace", new HashMap<>(), 5000, 5000));
        processor.setExtractors(Collections.singletonList(new ExtraExtractor()));
        Tracer tracer = TracerProvider.builder().addSpanProcessor(processor).build().getTracer();

        tracer.endSpan(tracer.startSpan("search"));
        processor.flush();

        CollectorServer.Item item = collector.await(i -> i.name.equals("search"), 5000);
        assertNotNull(item);
        JSONObject span = first(first(((JSONObject) item.json).get("scopeSpans")).get("spans"));
        JSONObject extras = (JSONObject) ((JSONObject) span.get("metrics")).get("extras");
        assertEquals("gold", extras.get("plan"));
        // The integer extra seats arrives as seatsint with value 3, read as Long because
        // json-simple parses whole numbers that way.
        assertEquals(3L, extras.get("seatsint"));
        assertEquals("eu", extras.get("region"));
    }

    @Test
    public void extrasReachTheLogMetrics() throws Exception {
        DiskBufferingBatchLogProcessor processor = new DiskBufferingBatchLogProcessor(
                new HttpLogExporter(collector.baseUrl() + "/log", new HashMap<>(), 5000, 5000),
                RuntimeEnvironment.getApplication().getFilesDir(), 1024 * 1024, 10, 60_000);
        processor.setExtractors(Collections.singletonList(new ExtraExtractor()));

        processor.onEmit(new LogRecord("opened", System.currentTimeMillis(), new HashMap<>()));
        // flush sends the record before the await below looks for it.
        processor.flush();

        CollectorServer.Item item = collector.await(i -> i.path.equals("/log"), 5000);
        assertNotNull(item);
        // The record sits at resource_logs[0].scope_logs[0].log_records[0], keys in snake_case
        // unlike the span payload's scopeSpans.
        JSONObject record = first(first(first(((JSONObject) item.json).get("resource_logs"))
                .get("scope_logs")).get("log_records"));
        JSONObject extras = (JSONObject) ((JSONObject) record.get("metrics")).get("extras");
        // Every log extra key, text or integer, carries .c; seats becomes seats.c with 3.
        assertEquals("gold", extras.get("plan.c"));
        assertEquals(3L, extras.get("seats.c"));
        assertEquals("eu", extras.get("region.c"));
    }

    @Test
    public void settingTheUserIdExtraUpdatesTheSentMeta() {
        Map<String, Object> meta = new HashMap<>();
        meta.put("user_id", "generated");
        // A known user_id is set first so the change made by the extra can be seen.
        GlobalMetaProvider.setCurrentMeta(meta);

        // The integer 42 is passed, and the meta must hold the string "42", so the value is turned
        // into text.
        ValvadexExtra.set(ValvadexExtra.USER_ID, 42);

        assertEquals("42", GlobalMetaProvider.getCurrentMeta().get("user_id"));
    }
}
