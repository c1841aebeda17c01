package io.valvadex.android.agent.instrumentation.resource;

import static org.junit.Assert.assertArrayEquals;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.instrumentation.resource.cpu.CpuExtractor;
import io.valvadex.android.agent.instrumentation.resource.cpu.CpuUsageStore;
import io.valvadex.android.agent.instrumentation.resource.memory.MemoryExtractor;
import io.valvadex.android.agent.instrumentation.resource.memory.MemoryInfo;
import io.valvadex.android.agent.instrumentation.resource.memory.MemoryUsageObserver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceExtractorsTest {

    @Test
    public void cpuSamplesReachSpansAndLogsKeepingTheSixNewest() {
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
        MemoryUsageObserver observer = MemoryExtractor.getInstance();
        observer.onMemoryUsageMeasured(new MemoryInfo(100, 200, 300));
        observer.onMemoryUsageMeasured(new MemoryInfo(110, 210, 310));
        Span span = new Span("op", "t", "s", null);

        ((MemoryExtractor) observer).onStart(span);

        assertArrayEquals(new double[] {100, 110, 0, 0, 0, 0}, span.getMemoryDalvic(), 0);
        assertArrayEquals(new double[] {200, 210, 0, 0, 0, 0}, span.getMemoryNative(), 0);
        assertArrayEquals(new double[] {300, 310, 0, 0, 0, 0}, span.getMemoryOther(), 0);
    }
}
