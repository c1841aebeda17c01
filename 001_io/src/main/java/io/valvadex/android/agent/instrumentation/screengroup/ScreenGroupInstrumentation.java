/*
 * On install, fetches the tracer from the SDK's tracer provider and passes it to the
 * ScreenGroupManager singleton's initialize call, so screen-group tracking can use the same tracer
 * as the rest of the SDK.
 */
package io.valvadex.android.agent.instrumentation.screengroup;

import android.app.Application;

import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.TelemetrySdk;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

/**
 * ScreenGroup Instrumentation.
 * install 시 ScreenGroupManager를 초기화.
 */
public class ScreenGroupInstrumentation implements AndroidInstrumentation {

    private static final WLogger logger = WLoggerFactory.getLogger("ScreenGroupInstrumentation");

    @Override
    public void install(Application application, TelemetrySdk sdk) {
        logger.info("🚨 ScreenGroupInstrumentation.install() 호출됨!");

        // Tracer 획득
        Tracer tracer = sdk.getTracerProvider().getTracer();
        // A null tracer is only logged as a failure; it is still passed to initialize below and
        // install carries on.
        logger.info("🚨 Tracer 획득: " + (tracer != null ? "성공" : "실패"));

        // ScreenGroupManager 초기화
        ScreenGroupManager.getInstance().initialize(tracer);
        logger.info("🚨 ScreenGroupManager.initialize() 호출 완료");
    }
}
