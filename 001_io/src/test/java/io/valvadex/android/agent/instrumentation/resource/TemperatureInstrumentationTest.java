/*
 * Checks that TemperatureInstrumentation reads the sticky battery intent at install. It also
 * checks that its heartbeat span reports the battery level and the app's CPU time since install.
 * The CpuClock shadow replaces Process.getElapsedCpuTime with a value the test sets, so the CPU
 * time is exact.
 */
package io.valvadex.android.agent.instrumentation.resource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.BatteryManager;
import android.os.Process;

import io.valvadex.android.agent.Eventually;
import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.instrumentation.resource.temperature.TemperatureExtractor;
import io.valvadex.android.agent.instrumentation.resource.temperature.TemperatureInstrumentation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = TemperatureInstrumentationTest.CpuClock.class)
public class TemperatureInstrumentationTest {

    /** The process's CPU time, as the test sets it. */
    @Implements(Process.class)
    public static class CpuClock extends ShadowProcess {
        /**
         * This field is volatile, so writes from the test thread are visible to other threads that
         * read the CPU time.
         */
        static volatile long elapsedMs;

        @Implementation
        protected static long getElapsedCpuTime() {
            return elapsedMs;
        }
    }

    @Test
    public void theStickyBatteryIntentAndTheHeartbeatGiveTheirMetrics() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A sticky broadcast still reaches a receiver registered later, so it is sent before
        // install.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315)
                .putExtra(BatteryManager.EXTRA_LEVEL, 40)
                .putExtra(BatteryManager.EXTRA_SCALE, 50)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        RecordingSdk recording = new RecordingSdk();
        // This is the CPU time at install; it moves to 1,250 afterwards.
        CpuClock.elapsedMs = 1_000;

        new TemperatureInstrumentation().install(app, recording.sdk);
        CpuClock.elapsedMs = 1_250;
        Span span = new Span("op", "t", "s", null);
        TemperatureExtractor.getInstance().onStart(span);

        // The temperature extra is in tenths of a degree, so 315 becomes 31.5.
        assertEquals(31.5f, span.getTemperature(), 0.001f);
        // A level of 40 out of a scale of 50 gives 80 percent.
        assertEquals(80, span.getBatteryLevel());
        assertTrue(span.isBatteryCharging());

        // The first heartbeat comes five seconds after install.
        assertTrue(Eventually.holds(() -> !recording.ended("heartbeat").isEmpty()));
        Span heartbeat = recording.ended("heartbeat").get(0);
        assertEquals("heartbeat", heartbeat.getAttributes().get("component_type"));
        assertEquals(80, heartbeat.getAttributes().get("battery_level"));
        // 1,250 minus the 1,000 read at install is 250, stored as a Long.
        assertEquals(250L, heartbeat.getAttributes().get("app_cpu_time_ms"));
        assertEquals(250L, heartbeat.getAppCpuTimeMs());
    }
}
