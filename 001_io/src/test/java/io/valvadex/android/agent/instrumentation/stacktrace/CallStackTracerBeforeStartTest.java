package io.valvadex.android.agent.instrumentation.stacktrace;

import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.RecordingSdk;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CallStackTracerBeforeStartTest {

    @Test
    public void callsTracedBeforeTheAgentStartedReachItsLoggerOnceItHasOne() throws Exception {
        // The app's own start-up code runs before the agent sets its global SDK.
        CallStackTracer.onEnter("com.example.ShopApplication", "loadConfig");
        Thread.sleep(15);
        CallStackTracer.onExit("com.example.ShopApplication", "loadConfig");

        RecordingSdk recording = new RecordingSdk();
        // The collector sends what it gathered every 10 s.
        long deadline = System.currentTimeMillis() + 15_000;
        while (recording.logs.isEmpty() && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        assertTrue(recording.logs.stream().anyMatch(r -> r.toJson().contains("com.example.ShopApplication.loadConfig")));
    }
}
