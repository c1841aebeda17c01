/*
 * Copies the shared CpuUsageStore's six-slot CPU history into each span when it starts and into
 * each log record when it is created; ending a span adds nothing.
 */
package io.valvadex.android.agent.instrumentation.resource.cpu;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.LogRecordExtractor;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanExtractor;

public class CpuExtractor implements SpanExtractor, LogRecordExtractor {

    // 스토어 인스턴스를 필드로 가집니다.
    private final CpuUsageStore store;

    public CpuExtractor() {
        this.store = CpuUsageStore.getInstance();
    }

    /**
     * getCpuUsageArray builds a new array on each call, so spans never share one.
     */
    @Override
    public void onStart(Span span) {
        // 필드의 store 객체를 사용합니다.
        span.setCpu(store.getCpuUsageArray());
    }

    @Override
    public void onEnd(Span span) {
        // No-op
    }

    @Override
    public void onCreate(LogRecord record) {
        // 필드의 store 객체를 사용합니다.
        record.setCpu(store.getCpuUsageArray());
    }

}
