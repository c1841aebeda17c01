/*
 * Tests the loggers that WLoggerFactory hands out. Messages go to logcat under the tag "valvadex"
 * followed by the logger's name. Once file logging is enabled, they also go to files under
 * filesDir/valvadex/logs, where only the newest three .log files are kept. A logger made after
 * clearLoggers still works. Eventually polls because log output may arrive late.
 */
package io.valvadex.android.logger;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import io.valvadex.android.agent.Eventually;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WLoggerTest {

    /**
     * Joins the text of every file in the log folder; listFiles gives null when the folder is
     * missing, which yields "".
     */
    private static String logFiles(Context context) throws Exception {
        StringBuilder text = new StringBuilder();
        File[] files = new File(context.getFilesDir(), "valvadex/logs").listFiles();
        if (files != null) {
            for (File file : files) {
                text.append(new String(Files.readAllBytes(file.toPath())));
            }
        }
        return text.toString();
    }

    @Test
    public void messagesGoToLogcatUnderThePrefixedTagAndToAFileOnceEnabled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        WLogger logger = WLoggerFactory.getLogger("Net");

        // Logged before initialize, so logcat output needs no initialization.
        logger.warning("socket slow");
        assertTrue(Eventually.holds(() -> ShadowLog.getLogsForTag("valvadexNet").stream()
                .anyMatch(l -> l.type == Log.WARN && l.msg.contains("socket slow"))));

        WLoggerFactory.initialize(context);
        WLoggerFactory.enableFileLogging(context);
        logger.error("socket closed");
        // An IO error while reading counts as "not yet" instead of failing the poll.
        assertTrue(Eventually.holds(() -> {
            try {
                return logFiles(context).contains("socket closed");
            } catch (Exception e) {
                return false;
            }
        }));
    }

    @Test
    public void fileLoggingAsInTheExampleKeepsTheNewestThreeFiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Resets the factory's static appContext, which other tests in this JVM may have set, so
        // enableFileLogging runs here without an earlier initialize.
        ReflectionHelpers.setStaticField(WLoggerFactory.class, "appContext", null);
        File dir = new File(context.getFilesDir(), "valvadex/logs");
        dir.mkdirs();
        // Four old files whose modification times rise with their names: 1_000_000 to 4_000_000
        // ms.
        for (int i = 0; i < 4; i++) {
            File old = new File(dir, "2026-01-0" + (i + 1) + "_old.log");
            old.createNewFile();
            old.setLastModified(1_000_000L * (i + 1));
        }

        WLoggerFactory.enableFileLogging(context);
        WLoggerFactory.getLogger("Files").info("pruned");
        // After the new message is written, the count of .log files settles at three, so older
        // files were pruned.
        assertTrue(Eventually.holds(() -> dir.list((d, name) -> name.endsWith(".log")).length == 3));
        assertTrue(logFiles(context).contains("pruned"));
    }

    @Test
    public void aLoggerMadeAfterClearLoggersStillLogs() throws Exception {
        // clearLoggers drops the loggers made so far; a logger created after it must still reach
        // logcat.
        WLoggerFactory.clearLoggers();
        WLoggerFactory.getLogger("Later").info("after clear");
        assertTrue(Eventually.holds(() -> ShadowLog.getLogsForTag("valvadexLater").stream()
                .anyMatch(l -> l.msg.contains("after clear"))));
    }
}
