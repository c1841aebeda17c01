/*
 * Callback through which CpuMeasure hands each core-averaged CPU reading to listeners.
 */
package io.valvadex.android.agent.instrumentation.resource.cpu;

public interface CpuUsageObserver {
    void onCpuUsageMeasured(double cpuUsage);
}
