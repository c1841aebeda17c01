package io.valvadex.android.plugin.volley;

import static org.junit.Assert.assertEquals;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.valvadex.android.plugin.AgentHooks;
import io.valvadex.android.plugin.volley.visitor.VolleyVisitorHelper;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class VolleyVisitorTest {

    private static final String HOOKS = "io/valvadex/android/agent/instrumentation/volley/VolleyInstrumentation";

    /** An app class that queues a request and hands results to its listeners. */
    static class Caller {
        void send(RequestQueue queue, Request<String> request) {
            queue.add(request);
        }

        void deliver(Response.Listener<String> listener, Response.ErrorListener errors, VolleyError error) {
            listener.onResponse("ok");
            errors.onErrorResponse(error);
        }
    }

    @Test
    public void queuedRequestsAndTheirListenersReportToTheAgent() throws IOException {
        byte[] rewritten = new VolleyVisitorHelper().transformClass(AgentHooks.bytesOf(Caller.class));

        assertEquals(List.of(
                HOOKS + ".onRequest (Lcom/android/volley/Request;)V",
                HOOKS + ".onResponseEnter (Ljava/lang/Object;)V",
                HOOKS + ".onResponseExit (Ljava/lang/Object;)V",
                HOOKS + ".onErrorEnter (Ljava/lang/Object;)V",
                HOOKS + ".onErrorExit (Ljava/lang/Object;)V"), AgentHooks.resolvedAgentCalls(rewritten));
    }
}
