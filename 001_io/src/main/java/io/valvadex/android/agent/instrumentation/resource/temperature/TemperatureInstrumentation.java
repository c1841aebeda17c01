/*
 * Installs battery instrumentation once per process. It adds the TemperatureExtractor singleton as
 * an observer of a new TemperatureCollector and then starts that collector. It also starts the
 * AppBatteryCollector baselines and launches a HeartbeatCollector when the SDK supplies a tracer.
 */
package io.valvadex.android.agent.instrumentation.resource.temperature;

import android.app.Application;

import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.TelemetrySdk;

public class TemperatureInstrumentation implements AndroidInstrumentation {
    private static TemperatureCollector collector;

    @Override
    public void install(Application application, TelemetrySdk telemetrySdk) {
        // The field is static, so later install calls return immediately, even for another
        // TelemetrySdk.
        if (collector != null) return; // Prevent duplicate initialization
        collector = new TemperatureCollector();

        // The observer is added before start so that the sticky battery intent reaches it right
        // away.
        collector.addObserver(TemperatureExtractor.getInstance());
        collector.start(application);

        // 앱별 배터리 상세 수집기 (SystemHealthManager + CPU time + Network)
        AppBatteryCollector.getInstance().start(application);

        // Heartbeat: 30초 주기로 배터리/CPU/Network/화면이름을 span으로 전송
        try {
            // Any failure while getting the tracer silently skips the heartbeat; the other
            // collectors are already running.
            Tracer tracer = telemetrySdk.getTracerProvider().getTracer();
            if (tracer != null) {
                new HeartbeatCollector(application, tracer).start();
            }
        } catch (Exception ignored) {
        }
    }
}
