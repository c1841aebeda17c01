/*
 * Installs AnrInstrumentation, blocks the test thread, which Robolectric runs as the main looper,
 * for seven seconds, then lets the looper run until an ANR span ends. It checks that nothing ends
 * while the looper is blocked, that exactly one span ends once it answers, and that the span
 * reports 5000 ms blocked and a stack trace from the sleep.
 */
package io.valvadex.android.agent.instrumentation.anr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.Span;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnrInstrumentationTest {

    @Test
    public void aBlockedMainLooperGivesOneAnrSpanEndedOnceItAnswers() throws Exception {
        RecordingSdk recording = new RecordingSdk();
        new AnrInstrumentation().install(RuntimeEnvironment.getApplication(), recording.sdk);
        Robolectric.buildActivity(Activity.class).setup();

        // This thread is the main looper's: while it sleeps, the watcher's pings go unanswered.
        Thread.sleep(7_000);
        assertTrue(recording.ended("ANR").isEmpty());

        // Idling runs the queued pings, which lets the ANR span end; the loop stops early once it
        // has ended, or after five seconds.
        long deadline = System.currentTimeMillis() + 5_000;
        while (recording.ended("ANR").isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // 100 more idles, about two seconds, give a second ANR span from the same block time to
        // show up.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(1, recording.ended("ANR").size());
        Span anr = recording.ended("ANR").get(0);
        // The value is 5000 though the block lasted 7000 ms.
        assertEquals("5000", anr.getAttributes().get("anr_blocked_ms"));
        assertTrue(((String) anr.getAttributes().get("exception_stacktrace")).contains("sleep"));
    }
}
