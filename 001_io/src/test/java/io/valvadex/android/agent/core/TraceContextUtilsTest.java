/*
 * Tests the ids made by IdGenerator and DefaultIdGenerator and the tracing headers
 * TraceContextUtils sets on an HttpURLConnection for a span, for a log record and for null. Each
 * header test opens a connection that never connects and reads the request properties back. The
 * traceparent value follows the W3C form 00-traceid-parentid-flags, next to X- headers that carry
 * the same ids one by one.
 */
package io.valvadex.android.agent.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.Span;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TraceContextUtilsTest {

    /**
     * openConnection does not connect, so the address is never contacted and request properties
     * can still be set and read.
     */
    private static HttpURLConnection connection() throws Exception {
        return (HttpURLConnection) new URL("http://127.0.0.1:9/").openConnection();
    }

    @Test
    public void idsAreDistinctPrefixedBase36WithinTheSafeIntegerRange() {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < 1000; i++) {
            // Even turns draw from IdGenerator and odd turns from DefaultIdGenerator's span ids,
            // so both sources share one uniqueness check over 1000 ids.
            String id = i % 2 == 0 ? IdGenerator.generateId() : DefaultIdGenerator.getInstance().generateSpanId();
            assertTrue(id, id.matches("[xz][0-9a-z]{1,11}"));
            // The digits after the prefix must parse in base 36 to at most 2^53 − 1; for x10 the
            // digits 10 give 36, while eleven z digits give 36^11 − 1, about 1.3e17, so the regex
            // length alone does not keep the range.
            assertTrue(Long.parseLong(id.substring(1), 36) <= 9007199254740991L);
            ids.add(id);
        }
        assertEquals(1000, ids.size());
    }

    @Test
    public void aSpanGivesItsTraceParentAndIds() throws Exception {
        HttpURLConnection conn = connection();
        TraceContextUtils.addTraceContextHeaders(conn, new Span("GET", "xtrace", "xspan", "xparent"));

        // The span's trace and span ids fill the middle fields, and the trailing 01 is the
        // trace-flags field.
        assertEquals("00-xtrace-xspan-01", conn.getRequestProperty("traceparent"));
        assertEquals("valvadex=xtrace", conn.getRequestProperty("tracestate"));
        assertEquals("xtrace", conn.getRequestProperty("X-Trace-ID"));
        assertEquals("xspan", conn.getRequestProperty("X-Span-ID"));
        assertEquals("xparent", conn.getRequestProperty("X-Parent-Span-ID"));
    }

    @Test
    public void withoutASpanOrATraceIdAFreshContextIsSent() throws Exception {
        HttpURLConnection conn = connection();
        // The cast selects the Span overload; with null the utility is expected to make a new
        // trace id and span id and send an empty parent id.
        TraceContextUtils.addTraceContextHeaders(conn, (Span) null);

        String[] parts = conn.getRequestProperty("traceparent").split("-");
        assertEquals(4, parts.length);
        assertEquals(parts[1], conn.getRequestProperty("X-Trace-ID"));
        // parts[1] is the trace id and parts[2] the span id, and the two must differ.
        assertNotEquals(parts[1], parts[2]);
        assertEquals("", conn.getRequestProperty("X-Parent-Span-ID"));

        HttpURLConnection logConn = connection();
        // A log record with no trace id set also gets a newly made traceparent.
        TraceContextUtils.addTraceContextHeaders(logConn, new LogRecord("body", 1L, null));
        assertTrue(logConn.getRequestProperty("traceparent").startsWith("00-"));
    }

    @Test
    public void aLogRecordGivesItsTraceAndLogIds() throws Exception {
        LogRecord record = new LogRecord("body", 1L, null);
        record.setTraceId("xtrace");
        record.setLogId("xlog");
        HttpURLConnection conn = connection();
        TraceContextUtils.addTraceContextHeaders(conn, record);

        assertEquals("00-xtrace-xlog-01", conn.getRequestProperty("traceparent"));
        assertEquals("xlog", conn.getRequestProperty("X-Log-ID"));
        // For a log record the log id fills the traceparent's id field and X-Log-ID, and X-Span-ID
        // is not set.
        assertNull(conn.getRequestProperty("X-Span-ID"));
    }
}
