package io.valvadex.android.plugin.okhttp;

import static org.junit.Assert.assertEquals;

import io.valvadex.android.plugin.AgentHooks;
import io.valvadex.android.plugin.okhttp.visitor.OkHttpVisitorHelper;

import java.io.IOException;
import java.util.List;

import okhttp3.OkHttpClient;

import org.junit.Test;

public class OkHttpVisitorTest {

    /** An app class that builds a client. */
    static class Caller {
        OkHttpClient client() {
            return new OkHttpClient.Builder().build();
        }
    }

    @Test
    public void builtClientsPassThroughTheAgentsWrap() throws IOException {
        byte[] rewritten = new OkHttpVisitorHelper().transformClass(AgentHooks.bytesOf(Caller.class));

        assertEquals(List.of("io/valvadex/android/agent/instrumentation/okhttp/OkHttp3Instrumentation"
                        + ".wrap (Lokhttp3/OkHttpClient;)Lokhttp3/OkHttpClient;"),
                AgentHooks.resolvedAgentCalls(rewritten));
    }
}
