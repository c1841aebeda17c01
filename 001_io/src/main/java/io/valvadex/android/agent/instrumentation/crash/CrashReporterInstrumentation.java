/*
 * Plugs crash reporting into the SDK's instrumentation set by handing the application and SDK to
 * CrashReporter.register when installed.
 */
package io.valvadex.android.agent.instrumentation.crash;

import android.app.Application;

import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.TelemetrySdk;

/**
 * An installation for instrumenting crash reporter
 */
public final class CrashReporterInstrumentation implements AndroidInstrumentation {

    @Override
    public void install(Application application, TelemetrySdk telemetrySdk) {
        CrashReporter.register(application, telemetrySdk);
    }
}
