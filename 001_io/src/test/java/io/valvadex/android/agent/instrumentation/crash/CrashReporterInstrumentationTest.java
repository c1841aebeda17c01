package io.valvadex.android.agent.instrumentation.crash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.LogRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterInstrumentationTest {

    private final Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void restore() {
        Thread.setDefaultUncaughtExceptionHandler(original);
    }

    @Test
    public void anUncaughtExceptionEmitsTheCrashRecordThenReachesThePreviousHandler() {
        List<Throwable> previous = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> previous.add(error));
        RecordingSdk recording = new RecordingSdk();
        new CrashReporterInstrumentation().install(RuntimeEnvironment.getApplication(), recording.sdk);

        IllegalStateException crash = new IllegalStateException("boom");
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

        assertEquals(1, recording.logs.size());
        LogRecord record = recording.logs.get(0);
        assertEquals("crash", record.getName());
        assertEquals("java.lang.IllegalStateException", record.getAttributes().get("exception_type"));
        assertEquals("boom", record.getAttributes().get("exception_message"));
        assertSame(crash, previous.get(0));
    }
}
