/*
 * Checks DiskBufferingBatchLogProcessor. A record the exporter cannot send is written to
 * log_buffer.txt in the files directory, then sent on a later flush once the collector answers.
 * Shutdown exports any records still queued. The first test exports over HTTP to a local
 * CollectorServer, and the second uses an in-memory LogExporter. Extractors are set to an empty
 * list before any record is emitted.
 */
package io.valvadex.android.agent.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.Eventually;
import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.exporter.LogExporter;
import io.valvadex.android.agent.exporter.network.HttpLogExporter;
import io.valvadex.android.agent.session.SessionManager;
import io.valvadex.stubs.CollectorServer;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DiskBufferingBatchLogProcessorTest {

    @Test
    public void aRecordThatCannotBeSentIsKeptOnDiskAndSentOnceTheCollectorIsBack() throws Exception {
        int port;
        // Takes a free port and closes it, so nothing listens there until the collector starts on
        // it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        // The agent creates the session before any export.
        SessionManager.getInstance(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File buffer = new File(dir, "log_buffer.txt");
        DiskBufferingBatchLogProcessor processor = new DiskBufferingBatchLogProcessor(
                new HttpLogExporter("http://127.0.0.1:" + port + "/log", new HashMap<>(), 2000, 2000),
                dir, 1024 * 1024, 10, 60_000);
        processor.setExtractors(Collections.emptyList());

        processor.onEmit(new LogRecord("payment failed", System.currentTimeMillis(), new HashMap<>()));
        // With nothing listening, this flush fails and the record lands in the buffer file.
        processor.flush();
        assertTrue(Eventually.holds(() -> buffer.length() > 0));
        assertTrue(new String(Files.readAllBytes(buffer.toPath())).contains("payment failed"));

        CollectorServer collector = new CollectorServer(port);
        collector.start();
        try {
            // The collector now answers, so this flush sends the buffered record.
            processor.flush();
            CollectorServer.Item item = collector.await(i -> i.path.equals("/log"), 10_000);
            assertNotNull(item);
            assertEquals("payment failed", item.name);
            // Gives the processor time to empty the buffer file after the send.
            Thread.sleep(500);
            assertEquals(0, buffer.length());
            // Exactly one item arrived, so the record was not sent twice.
            assertEquals(1, collector.items().size());
        } finally {
            collector.stop();
        }
    }

    @Test
    public void shutdownExportsTheRecordsStillQueued() throws Exception {
        List<String> exported = new CopyOnWriteArrayList<>();
        DiskBufferingBatchLogProcessor processor = new DiskBufferingBatchLogProcessor(new LogExporter() {
            @Override
            public void export(LogRecord record) {
                exported.add(record.getBody());
            }

            @Override
            public void shutdown() {
            }
        }, RuntimeEnvironment.getApplication().getFilesDir(), 1024, 10, 60_000);
        processor.setExtractors(Collections.emptyList());

        processor.onEmit(new LogRecord("app closing", System.currentTimeMillis(), new HashMap<>()));
        // A scheduled flush is still running, holding the processor, when shutdown is called.
        CountDownLatch running = new CountDownLatch(1);
        // This thread holds the processor's monitor for 300 ms. Shutdown is called while the
        // monitor is held and must still export the queued record.
        new Thread(() -> {
            synchronized (processor) {
                running.countDown();
                try {
                    Thread.sleep(300);
                } catch (InterruptedException ignore) {
                }
            }
        }).start();
        running.await();
        processor.shutdown();
        // The record has been exported by the time shutdown returns.
        assertEquals(List.of("app closing"), exported);
    }
}
