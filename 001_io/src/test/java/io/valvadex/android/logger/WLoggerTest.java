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

@RunWith(RobolectricTestRunner.class)
public class WLoggerTest {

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

        logger.warning("socket slow");
        assertTrue(Eventually.holds(() -> ShadowLog.getLogsForTag("valvadexNet").stream()
                .anyMatch(l -> l.type == Log.WARN && l.msg.contains("socket slow"))));

        WLoggerFactory.initialize(context);
        WLoggerFactory.enableFileLogging(context);
        logger.error("socket closed");
        assertTrue(Eventually.holds(() -> {
            try {
                return logFiles(context).contains("socket closed");
            } catch (Exception e) {
                return false;
            }
        }));
    }
}
