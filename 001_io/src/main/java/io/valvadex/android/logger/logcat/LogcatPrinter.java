package io.valvadex.android.logger.logcat;

import android.util.Log;

import io.valvadex.android.logger.common.LogLevel;
import io.valvadex.android.logger.common.printer.WLogPrinter;

/**
 * Android Logcat printer implementation
 * Handles log output to Android Logcat with message length limitation
 */
public class LogcatPrinter implements WLogPrinter {
    
    /**
     * Messages longer than this are cut into consecutive pieces of at most this many chars, and
     * each piece becomes its own Logcat entry under the same tag and level.
     */
    private static final int MAX_LOG_LENGTH = 2000; // maximum length per log call
    
    @Override
    public void print(LogLevel logLevel, String tag, String message) {
        // Check message length and handle if exceeds limit
        if (message.length() <= MAX_LOG_LENGTH) {
            log(logLevel, tag, message);
        } else {
            // Split long message
            int start = 0;
            int total = message.length();
            
            while (start < total) {
                // For example, a 4500-char message goes out as chars 0-2000, 2000-4000 and
                // 4000-4500, and only the last piece is shorter.
                int end = Math.min(start + MAX_LOG_LENGTH, total);
                String part = message.substring(start, end);
                log(logLevel, tag, part);
                start = end;
            }
        }
    }
    
    /**
     * Internal method to output to actual Android Logcat
     */
    private void log(LogLevel logLevel, String tag, String message) {
        switch (logLevel) {
            case DEBUG:
                Log.d(tag, message);
                break;
            case INFO:
                Log.i(tag, message);
                break;
            case WARNING:
                Log.w(tag, message);
                break;
            case ERROR:
                Log.e(tag, message);
                break;
            default:
                // Only these four levels map to Logcat. Any other LogLevel constant throws here,
                // and a null level throws NullPointerException at the switch.
                throw new IllegalArgumentException("Unknown log level: " + logLevel);
        }
    }
}
