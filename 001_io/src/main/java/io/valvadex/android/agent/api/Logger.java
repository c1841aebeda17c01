/*
 * Emits from a body string or a ready LogRecord, returning a LogRecord either way; forceFlush
 * takes no arguments.
 */
package io.valvadex.android.agent.api;

public interface Logger {
    LogRecord emit(String body);

    LogRecord emit(LogRecord record);

    void forceFlush();
}
