/*
 * Contract with two calls: onEmit takes each emitted record, and shutdown ends processing.
 */
package io.valvadex.android.agent.api;

public interface LogRecordProcessor {
    void onEmit(LogRecord logRecord);

    void shutdown();
}
