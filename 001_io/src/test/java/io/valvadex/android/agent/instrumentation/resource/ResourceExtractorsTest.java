/*
 * Checks three resource extractors. CpuMeasure samples the process's CPU, CpuUsageStore feeds
 * CpuExtractor, and MemoryExtractor fills the span memory arrays. The stores are singletons fed
 * through their observer methods and read when a span starts or a log record is created.
 */
package io.valvadex.android.agent.instrumentation.resource;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.Eventually;
import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.instrumentation.resource.cpu.CpuExtractor;
import io.valvadex.android.agent.instrumentation.resource.cpu.CpuMeasure;
import io.valvadex.android.agent.instrumentation.resource.cpu.CpuUsageStore;
import io.valvadex.android.agent.instrumentation.resource.memory.MemoryExtractor;
import io.valvadex.android.agent.instrumentation.resource.memory.MemoryInfo;
import io.valvadex.android.agent.instrumentation.resource.memory.MemoryUsageObserver;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class ResourceExtractorsTest {

    @Test
    public void cpuUsageIsTheCpuColumnOfTheProcessLineOfTopPerCoreMeasuredOffTheCallersThread()
            throws Exception {
        ShadowProcess.setPid(4242);
        // With a one-hour period, only the first sample arrives during the test.
        CpuMeasure measure = new CpuMeasure(1, TimeUnit.HOURS);
        List<Double> measured = new CopyOnWriteArrayList<>();
        measure.addObserver(measured::add);

        measure.start();
        // start returns before any sample exists, so the measuring runs on another thread.
        assertTrue(measured.isEmpty());
        assertTrue(Eventually.holds(() -> !measured.isEmpty()));
        measure.shutdown();

        // The CPU column is divided by the core count. On 4 cores, 41.2 gives 10.3.
        assertEquals(List.of(41.2 / Runtime.getRuntime().availableProcessors()), measured);
    }

    @Test
    public void cpuSamplesReachSpansAndLogsKeepingTheSixNewest() {
        // Seven samples run from 10 to 70. Only the six newest are kept, so 10 is dropped.
        for (int i = 1; i <= 7; i++) {
            CpuUsageStore.getInstance().onCpuUsageMeasured(i * 10.0);
        }
        Span span = new Span("op", "t", "s", null);
        LogRecord record = new LogRecord("log", 1L, null);

        new CpuExtractor().onStart(span);
        new CpuExtractor().onCreate(record);

        double[] expected = {20, 30, 40, 50, 60, 70};
        assertArrayEquals(expected, span.getCpu(), 0);
        assertArrayEquals(expected, record.getCpu(), 0);
    }

    @Test
    public void memorySamplesFillTheSpanArraysPaddedWithZeros() {
        // getInstance is typed as the observer, which is why the cast below is needed to reach
        // onStart.
        MemoryUsageObserver observer = MemoryExtractor.getInstance();
        observer.onMemoryUsageMeasured(new MemoryInfo(100, 200, 300));
        observer.onMemoryUsageMeasured(new MemoryInfo(110, 210, 310));
        Span span = new Span("op", "t", "s", null);

        ((MemoryExtractor) observer).onStart(span);

        // MemoryInfo's three values go to the Dalvik, native and other arrays in that order. Each
        // array holds the two samples followed by four zeros, for a length of six.
        assertArrayEquals(new double[] {100, 110, 0, 0, 0, 0}, span.getMemoryDalvic(), 0);
        assertArrayEquals(new double[] {200, 210, 0, 0, 0, 0}, span.getMemoryNative(), 0);
        assertArrayEquals(new double[] {300, 310, 0, 0, 0, 0}, span.getMemoryOther(), 0);
    }
}
