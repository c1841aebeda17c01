/*
 * Checks that a client returned by OkHttp3Instrumentation.wrap records a GET span with its status
 * and its TCP and server phase events. It also checks that a failed call still ends a span, with
 * status_code 0 and error status. The dead URL is taken while the server runs and called after the
 * server closes, so that call fails to connect.
 */
package io.valvadex.android.agent.instrumentation.okhttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.LocalServer;
import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.Span;

import java.io.IOException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OkHttp3InstrumentationTest {

    @Test
    public void aWrappedClientGivesAGetSpanWithItsPhasesAndAFailureGivesAnErrorSpan() throws Exception {
        RecordingSdk recording = new RecordingSdk();
        OkHttp3Instrumentation.init(RuntimeEnvironment.getApplication());
        OkHttpClient client = OkHttp3Instrumentation.wrap(new OkHttpClient());
        String deadUrl;

        try (LocalServer server = new LocalServer()) {
            deadUrl = server.url("/gone");
            // Closing the response ends the first span before the server stops.
            try (Response response = client.newCall(new Request.Builder().url(server.url("/items")).build()).execute()) {
                assertEquals("hello", response.body().string());
            }
        }
        try {
            client.newCall(new Request.Builder().url(deadUrl).build()).execute();
        } catch (IOException expected) {
        }

        // Two calls give two spans, in call order.
        assertEquals(2, recording.spans.ended.size());
        Span ok = recording.spans.ended.get(0);
        assertEquals("GET", ok.getName());
        assertEquals(200, ok.getAttributes().get("status_code"));
        assertTrue(ok.getEvents().stream().anyMatch(e -> e.getName().equals("http.tcp")));
        assertTrue(ok.getEvents().stream().anyMatch(e -> e.getName().equals("http.server")));
        Span failed = recording.spans.ended.get(1);
        // The failed call never got a response, so status_code is 0.
        assertEquals(0, failed.getAttributes().get("status_code"));
        assertEquals(Span.STATUS_ERROR, failed.getStatus());
    }
}
