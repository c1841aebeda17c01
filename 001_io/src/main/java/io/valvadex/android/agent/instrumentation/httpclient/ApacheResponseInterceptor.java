/*
 * Ends the span that ApacheRequestInterceptor stored in the HttpContext, after recording the
 * response status code.
 */
package io.valvadex.android.agent.instrumentation.httpclient;

import io.valvadex.android.agent.api.Span;

import java.io.IOException;

import org.apache.http.HttpException;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;

/**
 * Response interceptor that ends the HTTP span.
 */
public class ApacheResponseInterceptor implements HttpResponseInterceptor {

    @Override
    public void process(HttpResponse response, HttpContext context) throws HttpException, IOException {
        Object obj = context.getAttribute(ApacheRequestInterceptor.SPAN_KEY);
        // Also false when no span was stored in this context, so the response passes through
        // unrecorded.
        if (obj instanceof Span) {
            Span span = (Span) obj;
            span.setAttribute("http.status_code", response.getStatusLine().getStatusCode());
            // The span ends here, before the caller reads the body.
            span.end();
        }
    }
}
