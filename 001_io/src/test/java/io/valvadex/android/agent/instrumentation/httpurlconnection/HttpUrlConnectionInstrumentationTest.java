package io.valvadex.android.agent.instrumentation.httpurlconnection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;



import com.sun.net.httpserver.HttpServer;

import io.valvadex.android.agent.RecordingSdk;
import io.valvadex.android.agent.RecordingSpanProcessor;
import io.valvadex.android.agent.api.Span;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpUrlConnectionInstrumentationTest {

    private HttpServer server;
    private RecordingSpanProcessor processor;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        processor = new RecordingSdk().spans;
        HttpUrlConnectionInstrumentation.init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    @Test
    public void wrappedConnectionGivesItsSpanWithStatus() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/items";
        HttpURLConnection connection =
                HttpUrlConnectionInstrumentation.wrap((HttpURLConnection) new URL(url).openConnection());

        assertEquals(200, connection.getResponseCode());
        connection.disconnect();

        Span span = processor.named("GET");
        assertNotNull(span);
        assertEquals(200, span.getAttributes().get("status_code"));
        assertEquals("HttpURLConnection", span.getAttributes().get("network_library"));
        assertEquals(url, span.getAttributes().get("http_url"));
        assertEquals(1, processor.ended.size());
    }
}
