package io.valvadex.android.logger.logcat;

import io.valvadex.android.logger.common.LogLevel;
import io.valvadex.android.logger.common.WLoggerFactory;
import io.valvadex.android.logger.common.adapter.WAdapter;
import io.valvadex.android.logger.common.formatter.SimpleLogFormatter;
import io.valvadex.android.logger.common.formatter.WLogFormatter;
import io.valvadex.android.logger.common.printer.WLogPrinter;

/**
 * Logcat adapter for WAdapter interface
 * Handles Android Log output, only when debug mode is enabled
 */
public class LogcatAdapter implements WAdapter {
    private static final String TAG_PREFIX = "valvadex";
    private final WLogFormatter formatter;
    private final WLogPrinter printer;
    
    public LogcatAdapter() {
        this(new SimpleLogFormatter());
    }
    
    public LogcatAdapter(WLogFormatter formatter) {
        this.formatter = formatter;
        this.printer = new LogcatPrinter();
    }
    
    @Override
    public void execute(LogLevel logLevel, Object message, String name) {
        // 디버그 모드 체크
        if (!WLoggerFactory.isDebug()) {
            return; // 디버그 모드가 아니면 로그 출력하지 않음
        }
        
        // The tag is the prefix joined directly to the name with no separator, so a name of "Net"
        // gives the tag "valvadexNet".
        String tag = TAG_PREFIX + name;
        // Formatting happens only after the debug check, so calls made while debug mode is off
        // cost nothing beyond that check.
        String formattedMessage = formatter.format(logLevel, message, name);
        printer.print(logLevel, tag, formattedMessage);
    }
}
