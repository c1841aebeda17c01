/*
 * Starts a span named by the request method and stores it in the HttpContext under SPAN_KEY, where
 * ApacheResponseInterceptor finds it and ends it. No thread-local state is involved, and the
 * attribute keys are dotted, unlike ApacheHttpClientInstrumentation's.
 */
package io.valvadex.android.agent.instrumentation.httpclient;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.RequestLine;
import org.apache.http.protocol.HttpContext;

/**
 * Request interceptor that starts an HTTP span.
 */
public class ApacheRequestInterceptor implements HttpRequestInterceptor {

    /**
     * Both interceptors must use this same context key.
     */
    static final String SPAN_KEY = "valvadex.httpclient.span";

    private final Tracer tracer;

    public ApacheRequestInterceptor(Tracer tracer) {
        this.tracer = tracer;
    }

    @Override
    public void process(HttpRequest request, HttpContext context) throws HttpException, IOException {
        RequestLine requestLine = request.getRequestLine();
        Span span = tracer.spanBuilder(requestLine.getMethod()).startSpan();
        span.setAttribute("http.method", requestLine.getMethod());
        // The request-line URI, which may be just a path without a host.
        span.setAttribute("http.url", requestLine.getUri());

        context.setAttribute(SPAN_KEY, span);
    }
}
