/*
 * Tests log processors and exporters by passing records built by record() through them. Each case
 * then checks what reached the recording exporter's list, Robolectric's captured logcat or a file
 * on disk. The batch processor is checked for exporting when its queue overflows and on flush.
 * ExportingLogProcessor is checked for exporting at once. The disk exporter is checked for its
 * write threshold and for writing one JSON object per line.
 */
package io.valvadex.android.agent.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.Eventually;
import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.diskbuffering.DiskBufferingLogExporter;
import io.valvadex.android.agent.exporter.ExportingLogProcessor;
import io.valvadex.android.agent.exporter.LogExporter;
import io.valvadex.android.agent.exporter.SimpleConsoleLogExporter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import valvadex.android.agent.jsonparser.JSONObject;
import valvadex.android.agent.jsonparser.parser.JSONParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogProcessorsTest {

    /**
     * A CopyOnWriteArrayList, so an append from any thread cannot disturb the test while it reads
     * or compares the list.
     */
    private final List<String> exported = new CopyOnWriteArrayList<>();
    /**
     * Records only each body, in the order the records arrive; shutdown has nothing to release.
     */
    private final LogExporter recording = new LogExporter() {
        @Override
        public void export(LogRecord record) {
            exported.add(record.getBody());
        }

        @Override
        public void shutdown() {
        }
    };

    /**
     * Every record has timestamp 1000 and no attributes, which is why the console case looks for
     * "[1000]" and the disk case for "timestamp":1000.
     */
    private static LogRecord record(String body) {
        return new LogRecord(body, 1_000L, new HashMap<>());
    }

    @Test
    public void theBatchProcessorExportsOnFlushAndWhenItsQueueIsFull() {
        // The second argument is the queue's capacity: two records fit without any export.
        BatchLogProcessor processor = new BatchLogProcessor(recording, 2, 60_000);
        processor.onEmit(record("a"));
        processor.onEmit(record("b"));
        assertTrue(exported.isEmpty());

        // A third record finds the queue full, so "a" and "b" are exported together and "c" stays
        // queued until flush sends it.
        processor.onEmit(record("c"));
        assertEquals(List.of("a", "b"), exported);
        processor.flush();
        assertEquals(List.of("a", "b", "c"), exported);
    }

    @Test
    public void theExportingProcessorExportsAtOnceAndTheConsoleExporterLogsTheBody() throws Exception {
        new ExportingLogProcessor(recording).onEmit(record("now"));
        assertEquals(List.of("now"), exported);

        new ExportingLogProcessor(new SimpleConsoleLogExporter()).onEmit(record("to the console"));
        // The console exporter writes to logcat, so its line is looked for in ShadowLog and polled
        // with Eventually in case it arrives late.
        assertTrue(Eventually.holds(() -> ShadowLog.getLogs().stream()
                .anyMatch(l -> l.msg.contains("[1000] to the console"))));
    }

    @Test
    public void theDiskExporterWritesAtItsThresholdAndAtShutdown() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "disk.txt");
        // Threshold 2: records are held in memory until enough of them gather, and shutdown writes
        // whatever is left.
        DiskBufferingLogExporter exporter = new DiskBufferingLogExporter(file, 2);

        exporter.export(record("first"));
        // One record is below the threshold, so the file is still empty.
        assertEquals(0, file.length());
        exporter.export(record("say \"hi\""));
        exporter.export(record("trace:\n\tat C\\D"));
        exporter.shutdown();

        // One line per record, also for a multi-line body with a backslash.
        List<String> lines = Files.readAllLines(file.toPath());
        assertEquals(3, lines.size());
        // The second line shows the escaping: the quotes in the body become \" inside the JSON
        // string.
        assertEquals("{\"timestamp\":1000,\"body\":\"say \\\"hi\\\"\"}", lines.get(1));
        // Parsing the third line back gives the exact body, with its newline, tab and backslash,
        // so the escaping round-trips.
        assertEquals("trace:\n\tat C\\D", ((JSONObject) new JSONParser().parse(lines.get(2))).get("body"));
    }
}
