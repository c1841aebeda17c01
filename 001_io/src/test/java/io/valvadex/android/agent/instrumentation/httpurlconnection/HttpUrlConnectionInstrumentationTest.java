/*
 * Checks HttpUrlConnectionInstrumentation.wrap before and after init, and the spans it gives for a
 * success, a 404 and a refused connection. All cases sit in one test method, and their order
 * matters because wrap returns its argument unchanged until init has run. Each case drives the
 * connection until it ends: the first reads and closes the stream, the second gets
 * FileNotFoundException from getInputStream, and the third gets an IOException from
 * getResponseCode once the server is closed.
 */
package io.valvadex.android.agent.instrumentation.httpurlconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.LocalServer;
import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.api.Span;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlConnectionInstrumentationTest {

    private LocalServer server;
    private RecordingSdk recording;

    @Before
    public void setUp() throws Exception {
        server = new LocalServer();
        recording = new RecordingSdk();
    }

    @After
    public void tearDown() {
        // The test closes the server early to get a refused connection, so this is a second close
        // of the same server.
        server.close();
    }

    private HttpURLConnection open(String url) throws Exception {
        // The cast holds only while wrap returns an HttpURLConnection for http URLs.
        return (HttpURLConnection) HttpUrlConnectionInstrumentation.wrap(new URL(url).openConnection());
    }

    // init happens once per process, so the cases share one test.
    @Test
    public void wrappedConnectionsGiveOneSpanEachWithTheirStatus() throws Exception {
        HttpURLConnection plain = (HttpURLConnection) new URL(server.url("/items")).openConnection();
        assertSame(plain, HttpUrlConnectionInstrumentation.wrap(plain));
        HttpUrlConnectionInstrumentation.init(RuntimeEnvironment.getApplication());
        // Only the returned type is checked, so nothing connects to port 9.
        assertTrue(open("https://127.0.0.1:9/secure") instanceof HttpsURLConnection);

        HttpURLConnection ok = open(server.url("/items"));
        assertEquals(200, ok.getResponseCode());
        ok.getInputStream().close();
        ok.disconnect();

        HttpURLConnection missing = open(server.url("/missing"));
        try {
            missing.getInputStream();
        } catch (FileNotFoundException expected) {
        }

        // This is the same URL as the first request, which is why the first span's http_url is
        // compared with deadUrl.
        String deadUrl = server.url("/items");
        server.close();
        HttpURLConnection dead = open(deadUrl);
        try {
            dead.getResponseCode();
        } catch (IOException expected) {
        }

        assertEquals(3, recording.spans.ended.size());
        Span span = recording.spans.ended.get(0);
        assertEquals("GET", span.getName());
        assertEquals(200, span.getAttributes().get("status_code"));
        assertEquals("HttpURLConnection", span.getAttributes().get("network_library"));
        assertEquals(deadUrl, span.getAttributes().get("http_url"));
        assertEquals(Span.STATUS_OK, span.getStatus());
        Span notFound = recording.spans.ended.get(1);
        assertEquals(404, notFound.getAttributes().get("status_code"));
        assertEquals(Span.STATUS_ERROR, notFound.getStatus());
        Span failed = recording.spans.ended.get(2);
        // A request that never got a response records status_code 0, error status, and an
        // exception event as its first event.
        assertEquals(0, failed.getAttributes().get("status_code"));
        assertEquals(Span.STATUS_ERROR, failed.getStatus());
        assertEquals("exception", failed.getEvents().get(0).getName());

        // A file: URL is not HTTP, so wrap hands it back as is. openConnection does not read the
        // file, so the file need not exist.
        URLConnection file = new File("build.txt").toURI().toURL().openConnection();
        assertSame(file, HttpUrlConnectionInstrumentation.wrap(file));
        for (String url : new String[] {deadUrl, "https://127.0.0.1:9/secure"}) {
            HttpURLConnection real = (HttpURLConnection) new URL(url).openConnection();
            URLConnection traced = HttpUrlConnectionInstrumentation.wrap(real);
            // Setters called on the wrapper must reach the real connection, for plain and HTTPS
            // URLs alike.
            traced.setIfModifiedSince(1_000L);
            traced.setAllowUserInteraction(true);
            assertEquals(1_000L, real.getIfModifiedSince());
            assertTrue(real.getAllowUserInteraction());
        }
    }
}
