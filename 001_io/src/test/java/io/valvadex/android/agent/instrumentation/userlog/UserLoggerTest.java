/*
 * Checks that UserLogger.print, once UserLogInstrumentation is installed, emits a userLog record
 * for plain text and another for a map.
 */
package io.valvadex.android.agent.instrumentation.userlog;

import static org.junit.Assert.assertEquals;

import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.LogRecord;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserLoggerTest {

    @Test
    public void printEmitsAUserLogForATextAndForAMap() {
        RecordingSdk recording = new RecordingSdk();
        new UserLogInstrumentation().install(RuntimeEnvironment.getApplication(), recording.sdk);

        UserLogger.print("cart opened");
        Map<Object, Object> fields = new LinkedHashMap<>();
        fields.put("items", 3);
        UserLogger.print(fields);

        // There is one record per print call, in call order.
        assertEquals(2, recording.logs.size());
        LogRecord text = recording.logs.get(0);
        assertEquals("userLog", text.getBody());
        // The text goes under messages.c, with userLog as the body.
        assertEquals("cart opened", text.getAttributes().get("messages.c"));
        LogRecord map = recording.logs.get(1);
        assertEquals("userLog", map.getAttributes().get("event_name"));
        // Each map key gets a .c suffix, and the value keeps its Integer type.
        assertEquals(3, map.getAttributes().get("items.c"));
    }
}
