package io.valvadex.android.agent.instrumentation.activity;

import android.app.Activity;

/**
 * Activity에 대한 {@link ActivityTracer} 생성을 담당하는 팩토리 함수형 인터페이스.
 */
@FunctionalInterface
public interface ActivityTracerFactory {
    /**
     * Builds the tracer for the given activity; each call may return a new instance.
     */
    ActivityTracer create(Activity activity);
}
