package io.valvadex.android.plugin.httpurlconnection;

import static org.junit.Assert.assertEquals;

import io.valvadex.android.plugin.AgentHooks;
import io.valvadex.android.plugin.httpurlconnection.visitor.HttpUrlConnectionVisitorHelper;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

import org.junit.Test;

public class HttpUrlConnectionVisitorTest {

    /** An app class that opens a connection. */
    static class Caller {
        URLConnection open(URL url) throws IOException {
            return url.openConnection();
        }
    }

    @Test
    public void openConnectionIsFollowedByTheAgentsWrap() throws IOException {
        byte[] rewritten = new HttpUrlConnectionVisitorHelper().transformClass(AgentHooks.bytesOf(Caller.class));

        assertEquals(List.of("io/valvadex/android/agent/instrumentation/httpurlconnection/HttpUrlConnectionInstrumentation"
                        + ".wrap (Ljava/net/HttpURLConnection;)Ljava/net/HttpURLConnection;"),
                AgentHooks.resolvedAgentCalls(rewritten));
    }
}
