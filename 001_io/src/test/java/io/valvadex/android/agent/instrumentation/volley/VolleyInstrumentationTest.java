/*
 * Checks VolleyInstrumentation's hooks: onRequest opens a span for a request, and onResponseExit
 * or onErrorExit ends it. The calls are paired in order, and the exit hooks are not passed the
 * request.
 */
package io.valvadex.android.agent.instrumentation.volley;

import static org.junit.Assert.assertEquals;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.Span;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VolleyInstrumentationTest {

    @Test
    public void aRequestSpanEndsWithItsResponseOrWithItsErrorStatus() {
        RecordingSdk recording = new RecordingSdk();
        VolleyInstrumentation.init(RuntimeEnvironment.getApplication());

        VolleyInstrumentation.onRequest(new StringRequest(Request.Method.GET, "http://api.example.test/items", r -> { }, e -> { }));
        // Ends the span opened just above; the response value itself is not checked.
        VolleyInstrumentation.onResponseExit("body");
        VolleyInstrumentation.onRequest(new StringRequest(Request.Method.POST, "http://api.example.test:8080/orders", r -> { }, e -> { }));
        // The 503 in the error's NetworkResponse becomes the status_code of the second span.
        VolleyInstrumentation.onErrorExit(new VolleyError(
                new NetworkResponse(503, new byte[0], Collections.emptyMap(), false)));

        // Two requests give two spans, in the order they ended.
        assertEquals(2, recording.spans.ended.size());
        Span ok = recording.spans.ended.get(0);
        assertEquals("GET", ok.getName());
        assertEquals("Volley", ok.getAttributes().get("network_library"));
        Span error = recording.spans.ended.get(1);
        assertEquals("POST", error.getName());
        // The port is taken from the URL and stored as an Integer.
        assertEquals(8080, error.getAttributes().get("server_port"));
        assertEquals(503, error.getAttributes().get("status_code"));
    }
}
