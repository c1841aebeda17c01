/*
 * Lists the four levels that a log call carries to each adapter, and formatters print the
 * constant's name.
 */
package io.valvadex.android.logger.common;

public enum LogLevel {
    INFO,
    DEBUG,
    WARNING,
    ERROR
}
