package io.valvadex.android.agent.instrumentation.resource.memory;

/**
 * PSS 메모리 사용량 변경 통지를 위한 간단한 콜백 인터페이스.
 */
public interface MemoryUsageObserver {
    /**
     * Called on the measuring thread for each sample. The same object is passed to all observers.
     */
    void onMemoryUsageMeasured(MemoryInfo memoryInfo);
}
