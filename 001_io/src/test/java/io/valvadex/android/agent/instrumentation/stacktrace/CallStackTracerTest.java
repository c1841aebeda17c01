package io.valvadex.android.agent.instrumentation.stacktrace;

import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.Eventually;
import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.TraceOption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallStackTracerTest {

    @Test
    public void nestedCallsGiveACallStackRecordThroughTheAgentsLoggerAfterAFilteredCallToo() throws Exception {
        RecordingSdk recording = new RecordingSdk();
        CallStackTracer.setTraceOption(TraceOption.builder().batchTimeoutMs(100).build());

        CallStackTracer.onEnter("com.example.CheckoutScreen", "submit");
        CallStackTracer.onEnter("com.example.PaymentClient", "charge");
        Thread.sleep(30);
        CallStackTracer.onExit("com.example.PaymentClient", "charge");
        Thread.sleep(30);
        CallStackTracer.onExit("com.example.CheckoutScreen", "submit");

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
}
