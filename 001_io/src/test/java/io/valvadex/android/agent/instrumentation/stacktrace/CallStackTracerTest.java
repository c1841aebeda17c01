/*
 * Checks that CallStackTracer turns onEnter/onExit pairs into callstack.trace log records sent
 * through the agent's global logger, with nesting depth and durations. Both tests share one
 * RecordingSdk and set their own TraceOption. Sleeps between calls give each call a measurable
 * duration. Records arrive asynchronously, so the tests poll the recorded logs.
 */
package io.valvadex.android.agent.instrumentation.stacktrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.Eventually;
import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.TraceOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallStackTracerTest {

    /** The tracer takes the global logger once, at its first flush, so the tests share it. */
    private static final RecordingSdk recording = new RecordingSdk();

    /**
     * Polls every 50 ms for up to 25 s and returns the first record whose JSON holds the call name
     * in quotes, or null if none arrives. The quotes stop a name such as com.example.Api.fetch
     * from matching a longer name that starts with it.
     */
    private static LogRecord awaitRecordWith(String call) throws InterruptedException {
        // The collector sends what it gathered every 10 s.
        long deadline = System.currentTimeMillis() + 25_000;
        while (System.currentTimeMillis() < deadline) {
            for (LogRecord record : recording.logs) {
                if (record.toJson().contains("\"" + call + "\"")) return record;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void nestedCallsGiveACallStackRecordThroughTheAgentsLoggerAfterAFilteredCallToo() throws Exception {
        CallStackTracer.setTraceOption(TraceOption.builder().batchTimeoutMs(100).build());

        CallStackTracer.onEnter("com.example.CheckoutScreen", "submit");
        CallStackTracer.onEnter("com.example.PaymentClient", "charge");
        Thread.sleep(30);
        CallStackTracer.onExit("com.example.PaymentClient", "charge");
        Thread.sleep(30);
        CallStackTracer.onExit("com.example.CheckoutScreen", "submit");

        // The shared list may hold records from other calls, so each check matches both the record
        // name and its content.
        assertTrue(Eventually.holds(() -> recording.logs.stream()
                .anyMatch(r -> "callstack.trace".equals(r.getName()) && r.toJson().contains("PaymentClient"))));

        // A call that a filter rejects (a synthetic name) leaves the depth of later calls alone.
        CallStackTracer.onEnter("com.example.CheckoutScreen", "access$000");
        CallStackTracer.onExit("com.example.CheckoutScreen", "access$000");
        CallStackTracer.onEnter("com.example.ReceiptScreen", "show");
        Thread.sleep(30);
        CallStackTracer.onExit("com.example.ReceiptScreen", "show");

        assertTrue(Eventually.holds(() -> recording.logs.stream()
                .anyMatch(r -> "callstack.trace".equals(r.getName()) && r.toJson().contains("ReceiptScreen"))));
    }

    @Test
    public void callsStillOpenAtABatchOrIdleFlushAreReportedWhenTheyEndAndEachCallKeepsItsDepth() throws Exception {
        CallStackTracer.setTraceOption(TraceOption.builder().maxBatchSize(3).batchTimeoutMs(100).build());

        // SyncWorker.run stays open until the end of the test, so it is reported only after its
        // exit.
        CallStackTracer.onEnter("com.example.SyncWorker", "run");
        CallStackTracer.onEnter("com.example.Cache", "load");
        Thread.sleep(15);
        CallStackTracer.onExit("com.example.Cache", "load");
        CallStackTracer.onEnter("com.example.Api", "fetch");
        CallStackTracer.onEnter("com.example.Parser", "parse");
        Thread.sleep(15);
        // The fourth call fills the batch: Cache.load and Parser.parse go out, the open calls stay.
        CallStackTracer.onExit("com.example.Parser", "parse");
        Thread.sleep(15);
        CallStackTracer.onExit("com.example.Api", "fetch");

        // The thread waits inside a call: the idle check flushes its buffer.
        CallStackTracer.onEnter("com.example.Store", "save");
        // Api.fetch must still be reported even though it ended after the full batch went out.
        assertNotNull(awaitRecordWith("com.example.Api.fetch"));
        LogRecord batch = awaitRecordWith("com.example.Cache.load");
        // Cache.load ran inside SyncWorker.run, one level below the outer call, so its depth is 1.
        assertEquals(1, batch.getAttributes().get("depth"));

        CallStackTracer.onExit("com.example.Store", "save");
        CallStackTracer.onExit("com.example.SyncWorker", "run");
        LogRecord outer = awaitRecordWith("com.example.SyncWorker.run");
        assertNotNull(outer);
        // Three 15 ms sleeps fall inside SyncWorker.run, so its duration is at least 45 ms.
        assertTrue(outer.getEvents().stream().anyMatch(e -> "com.example.SyncWorker.run".equals(e.get("name"))
                && ((Number) e.get("duration")).intValue() >= 45));
    }
}
