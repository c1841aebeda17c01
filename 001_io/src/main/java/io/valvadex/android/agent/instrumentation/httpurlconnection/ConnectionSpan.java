package io.valvadex.android.agent.instrumentation.httpurlconnection;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.core.TraceContextUtils;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The span of one HttpURLConnection request: started before the connection first reaches the
 * network (so the trace headers can still be set), ended once when the response arrives, the
 * request fails or the connection is disconnected.
 */
final class ConnectionSpan {

    interface IoCall<T> {
        T call() throws IOException;
    }

    private final HttpURLConnection connection;
    private final Tracer tracer;
    private final VisibleScreenService screenService;
    private Span span;
    private boolean ended = false;

    ConnectionSpan(HttpURLConnection connection, Tracer tracer, VisibleScreenService screenService) {
        this.connection = connection;
        this.tracer = tracer;
        this.screenService = screenService;
    }

    void start() {
        if (span != null) return;
        String method = connection.getRequestMethod();
        URL url = connection.getURL();
        int port = url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
        String screenName = screenService.getCurrentlyVisibleScreen();
        span = tracer.spanBuilder(method).startSpan();
        span.setAttribute("network_library", "HttpURLConnection");
        span.setAttribute("http_method", method);
        span.setAttribute("http_request_method", method);
        span.setAttribute("http_url", url.toString());
        span.setAttribute("url_full", url.toString());
        span.setAttribute("server_address", url.getHost());
        span.setAttribute("server_port", port);
        span.setAttribute("screen_name", screenName);
        span.setAttribute("activity_name", screenName);
        TraceContextUtils.addTraceContextHeaders(connection, span);
    }

    /** Runs a call that sends the request; a failure ends the span with an error. */
    <T> T request(IoCall<T> call) throws IOException {
        start();
        try {
            return call.call();
        } catch (IOException e) {
            fail(e);
            throw e;
        }
    }

    /** Runs a call that reads the response; the span ends with the response's status. */
    <T> T response(IoCall<T> call) throws IOException {
        T result = request(call);
        responseReceived();
        return result;
    }

    /** For the header accessors, which report no IOException of their own. */
    <T> T responseQuietly(IoCall<T> call) {
        start();
        T result = null;
        try {
            result = call.call();
            responseReceived();
        } catch (IOException e) {
            fail(e);
        }
        return result;
    }

    void disconnected() {
        end();
    }

    private void responseReceived() throws IOException {
        if (ended) return;
        int statusCode = connection.getResponseCode();
        span.setAttribute("status_code", statusCode);
        span.setAttribute("http_response_status_code", statusCode);
        if (statusCode >= 400) {
            span.setAttribute("http_error", true);
            span.setAttribute("http_error_message", connection.getResponseMessage());
            span.setStatus(Span.STATUS_ERROR);
        } else {
            span.setStatus(Span.STATUS_OK);
        }
        end();
    }

    private void fail(IOException e) {
        if (ended) return;
        // A 4xx/5xx makes getInputStream throw, while the status is still there to read.
        try {
            responseReceived();
            return;
        } catch (IOException ignored) {
        }
        span.setAttribute("http_error", true);
        span.setAttribute("http_error_message", e.getMessage());
        span.setAttribute("status_code", 0);
        span.setStatus(Span.STATUS_ERROR);
        span.recordException(e, null);
        end();
    }

    private void end() {
        if (ended || span == null) return;
        ended = true;
        span.end();
    }
}
