/*
 * Static holder for one LoggerProvider. setGlobal rejects null and replaces any earlier provider.
 * getLogger throws until a provider is set, then returns a new logger from that provider on each
 * call.
 */
package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.Logger;

public final class OpenTelemetryLogger {
    private static LoggerProvider globalProvider;

    private OpenTelemetryLogger() {
    }

    public static void setGlobal(LoggerProvider provider) {
        if (provider == null) {
            throw new IllegalArgumentException("LoggerProvider cannot be null");
        }
        globalProvider = provider;
    }

    public static Logger getLogger() {
        if (globalProvider == null) {
            throw new IllegalStateException("Global LoggerProvider is not set. Call setGlobal() first.");
        }
        return globalProvider.getLogger();
    }
}
