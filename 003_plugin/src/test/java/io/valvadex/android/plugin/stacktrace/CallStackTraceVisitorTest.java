package io.valvadex.android.plugin.stacktrace;

import static org.junit.Assert.assertEquals;

import io.valvadex.android.plugin.AgentHooks;
import io.valvadex.android.plugin.stacktrace.visitor.CallStackTraceVisitorHelper;

import java.io.IOException;
import java.util.List;

import org.junit.Test;

public class CallStackTraceVisitorTest {

    private static final String TRACER = "io/valvadex/android/agent/instrumentation/stacktrace/CallStackTracer";

    /** An app class with one plain method. */
    static class Caller {
        int next(int value) {
            return value + 1;
        }
    }

    @Test
    public void aPlainMethodReportsItsEntryAndExitToTheFullerTracer() throws IOException {
        byte[] rewritten = new CallStackTraceVisitorHelper().transformClass(AgentHooks.bytesOf(Caller.class));

        assertEquals(List.of(
                TRACER + ".onEnter (Ljava/lang/String;Ljava/lang/String;)V",
                TRACER + ".onExit (Ljava/lang/String;Ljava/lang/String;)V"), AgentHooks.resolvedAgentCalls(rewritten));
    }
}
