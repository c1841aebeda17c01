/*
 * Single callback, onCreate, that receives a LogRecord when one is created.
 */
package io.valvadex.android.agent.api;

public interface LogRecordExtractor {
    void onCreate(LogRecord logRecord);
}
