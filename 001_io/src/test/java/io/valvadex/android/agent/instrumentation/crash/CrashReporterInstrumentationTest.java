/*
 * Checks the crash path: CrashReporterInstrumentation wraps the default uncaught exception
 * handler, emits a crash log record and then calls the handler it replaced; and a full agent build
 * writes the crash to crash_buffer.txt before that handler runs and sends it on the next build.
 * The default handler and the CrashLoggerHolder logger are reset after each test because both are
 * static.
 */
package io.valvadex.android.agent.instrumentation.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import io.valvadex.android.agent.Eventually;
import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.ValvadexAgent;
import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.sdk.CrashLoggerHolder;
import io.valvadex.stubs.CollectorServer;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterInstrumentationTest {

    /**
     * Read when the test object is built, before any test replaces the handler.
     */
    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
        CrashLoggerHolder.setCrashLogger(null);
    }

    @Test
    public void anUncaughtExceptionEmitsTheCrashRecordThenReachesThePreviousHandler() {
        List<Throwable> previous = new ArrayList<>();
        // This handler keeps what reaches it, so the test can see the call passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> previous.add(error));
        RecordingSdk recording = new RecordingSdk();
        new CrashReporterInstrumentation().install(RuntimeEnvironment.getApplication(), recording.sdk);

        IllegalStateException crash = new IllegalStateException("boom");
        // Calling the installed handler directly acts as a crash without ending the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, recording.logs.size());
        LogRecord record = recording.logs.get(0);
        assertEquals("crash", record.getName());
        assertEquals("java.lang.IllegalStateException", record.getAttributes().get("exception_type"));
        assertEquals("boom", record.getAttributes().get("exception_message"));
        // The same exception object must reach the previous handler after the record is emitted.
        assertSame(crash, previous.get(0));
    }

    @Test
    public void theAgentHasTheCrashOnDiskBeforeThePreviousHandlerAndSendsItAtTheNextStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File buffer = new File(app.getFilesDir(), "crash_buffer.txt");
        int port;
        // Opening and closing a ServerSocket on port 0 gives a free port; nothing listens there
        // during the first build, so the crash cannot be sent yet.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        ValvadexAgent.Builder builder = ValvadexAgent.Builder.newBuilder().setServerUrl("http://127.0.0.1:" + port);
        List<String> onDisk = new ArrayList<>();
        // This handler runs after the agent's, so reading the buffer file here shows the crash was
        // on disk before control passed on.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            try {
                onDisk.add(new String(Files.readAllBytes(buffer.toPath())));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
        // The first build puts the agent's handler in front of the one above.
        builder.build(app);

        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("lost"));
        assertTrue(onDisk.get(0).contains("lost"));

        // The collector now listens on that same port, so the second build's server URL reaches
        // it.
        CollectorServer collector = new CollectorServer(port);
        collector.start();
        try {
            // The second build is expected to send the buffered crash; the file is then emptied,
            // checked with Eventually since sending runs on the agent's threads.
            builder.build(app);
            assertNotNull(collector.await(item -> "lost".equals(item.attributes.get("exception_message")), 20_000));
            assertTrue(Eventually.holds(() -> buffer.length() == 0));
        } finally {
            collector.stop();
        }
    }
}
