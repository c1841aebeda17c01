/*
 * Runs the example app end to end in one JVM: a CollectorServer is started on a free port, its
 * address reaches the app through the valvadex.collector property, PhoneRunner runs under JUnit,
 * and the received items are checked.
 */
package io.valvadex.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.valvadex.stubs.CollectorServer;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

public class ExampleAppTest {

    @Test
    public void theExampleAppDeliversItsSpansAndItsUserLogToTheCollector() throws Exception {
        CollectorServer collector = new CollectorServer(0);
        collector.start();
        // Port 0 makes the system pick a free port, and baseUrl reports the one actually bound.
        System.setProperty("valvadex.collector", collector.baseUrl());
        try {
            Result result = JUnitCore.runClasses(PhoneRunner.class);
            assertTrue(result.getFailures().toString(), result.wasSuccessful());

            // Each await waits only 1 ms, so it finds only what arrived while PhoneRunner ran,
            // which ends with an 11 second sleep.
            CollectorServer.Item created = collector.await(item -> item.name.equals("Created"), 1);
            assertNotNull(created);
            assertEquals("MainActivity", created.attributes.get("screen_name"));
            assertNotNull(collector.await(item -> item.name.equals("screen-group"), 1));
            CollectorServer.Item http = collector.await(item -> item.name.equals("GET"), 1);
            assertNotNull(http);
            assertEquals("200", http.attributes.get("status_code"));
            assertNotNull(collector.await(item -> item.path.equals("/log"), 1));
        } finally {
            collector.stop();
        }
    }
}
