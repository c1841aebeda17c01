/*
 * Installs crash reporting. It keeps the handler already set for uncaught exceptions, picks a
 * logger and starts screen tracking. It then installs a handler that logs each crash before
 * passing it on to the kept handler.
 */
package io.valvadex.android.agent.instrumentation.crash;

import android.app.Application;

import io.valvadex.android.agent.api.Logger;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;
import io.valvadex.android.agent.sdk.CrashLoggerHolder;
import io.valvadex.android.agent.sdk.TelemetrySdk;

public final class CrashReporter {

    private CrashReporter() {
    }

    public static void register(Application application, TelemetrySdk telemetrySdk) {
        Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The crash logger from CrashLoggerHolder is used when available; otherwise the SDK's own
        // logger is used.
        Logger logger = CrashLoggerHolder.isAvailable()
                ? CrashLoggerHolder.getCrashLogger() : telemetrySdk.getLoggerProvider().getLogger();

        VisibleScreenService visibleScreenService = VisibleScreenService.create(application);
        visibleScreenService.start();

        Thread.setDefaultUncaughtExceptionHandler(
          new CrashReportingExceptionHandler(logger, visibleScreenService, telemetrySdk, defaultHandler)
        );
    }
}
