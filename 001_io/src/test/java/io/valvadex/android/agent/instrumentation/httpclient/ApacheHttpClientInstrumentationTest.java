/*
 * Checks that Apache HttpClient requests become spans, both through a DefaultHttpClient passed to
 * ApacheHttpClientInstrumentation.wrap and through InstrumentedDefaultHttpClient. Four GET
 * requests go to a LocalServer, and each finishes its body a different way: read to a string,
 * consumed, written to a stream, or released with consumeContent. The assertions read
 * recording.spans.ended by index, so span order is the order in which the bodies are finished.
 */
package io.valvadex.android.agent.instrumentation.httpclient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.LocalServer;
import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.Span;

import java.io.ByteArrayOutputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApacheHttpClientInstrumentationTest {

    @Test
    public void aWrappedClientAndTheInstrumentedClientGiveTheirSpansWithStatusAndBodyEvents() throws Exception {
        RecordingSdk recording = new RecordingSdk();
        ApacheHttpClientInstrumentation.init(RuntimeEnvironment.getApplication());

        try (LocalServer server = new LocalServer()) {
            HttpClient wrapped = ApacheHttpClientInstrumentation.wrap(new DefaultHttpClient());
            HttpResponse ok = wrapped.execute(new HttpGet(server.url("/items")));
            assertEquals("hello", EntityUtils.toString(ok.getEntity()));

            // The /missing path answers 404, which gives the error span at index 1.
            HttpResponse missing = new InstrumentedDefaultHttpClient().execute(new HttpGet(server.url("/missing")));
            EntityUtils.consume(missing.getEntity());

            // A body written out, and a body released unread, end their spans as well.
            ByteArrayOutputStream written = new ByteArrayOutputStream();
            wrapped.execute(new HttpGet(server.url("/items"))).getEntity().writeTo(written);
            assertEquals("hello", written.toString());
            wrapped.execute(new HttpGet(server.url("/items"))).getEntity().consumeContent();
        }

        // There is one span per request. Index 2 is the writeTo request, which must still carry
        // the http.response event.
        assertEquals(4, recording.spans.ended.size());
        assertTrue(recording.spans.ended.get(2).getEvents().stream().anyMatch(e -> e.getName().equals("http.response")));
        Span span = recording.spans.ended.get(0);
        assertEquals("GET", span.getName());
        // The literal 200 boxes to Integer, so this holds only if status_code is stored as an
        // Integer and not a Long.
        assertEquals(200, span.getAttributes().get("status_code"));
        assertTrue(span.getEvents().stream().anyMatch(e -> e.getName().equals("http.upstream")));
        assertTrue(span.getEvents().stream().anyMatch(e -> e.getName().equals("http.response")));
        Span error = recording.spans.ended.get(1);
        assertEquals(404, error.getAttributes().get("status_code"));
        assertEquals(Span.STATUS_ERROR, error.getStatus());
    }
}
