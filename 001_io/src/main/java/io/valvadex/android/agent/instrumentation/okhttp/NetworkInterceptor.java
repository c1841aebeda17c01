/*
 * Wraps each OkHttp call in a span named by the HTTP method and tags it with the URL, host, port
 * and visible screen. It then adds the status code and protocol from the response, or error
 * details on failure. The span is bound to the Call while proceed runs, so NetworkEventListener
 * can attach phase events to it, and on every exit path it is unbound and ended in finally. An
 * optional config adds fixed extras and attributes from request and response extractors.
 */
package io.valvadex.android.agent.instrumentation.okhttp;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NetworkInterceptor implements Interceptor {

    private final Tracer tracer;
    private final VisibleScreenService screenService;
    private final OkHttp3Instrumentation.Config config;

    public NetworkInterceptor(Tracer tracer, VisibleScreenService screenService) {
        // Leaves config null, which skips every extras and extractor step.
        this(tracer, screenService, null);
    }

    public NetworkInterceptor(Tracer tracer, VisibleScreenService screenService,
                              OkHttp3Instrumentation.Config config) {
        this.tracer = tracer;
        this.screenService = screenService;
        this.config = config;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request original = chain.request();
        String method = original.method();
        String url = original.url().toString();
        String host = original.url().host();
        // OkHttp's port() returns the scheme default when the URL names none, for example 443 for
        // an https URL with no port.
        int port = original.url().port();

        Span span = tracer.spanBuilder(method)
                .setAttribute("http_method", method)
                .setAttribute("http_url", url)
                .setAttribute("screen_name", screenService.getCurrentlyVisibleScreen())
                .setAttribute("activity_name", screenService.getCurrentlyVisibleScreen())
                .setAttribute("http_request_method", method)
                .setAttribute("full_url", url)
                .setAttribute("url_full", url)
                .setAttribute("server_address", host)
                .setAttribute("server_port", port)
                .startSpan();

        // Bind this span to the Call so NetworkEventListener phase events
        // (http.dns / http.tcp / http.tls / server-wait / response-stream)
        // get attached as span events on this enclosing HTTP span.
        NetworkEventListener.bindSpan(chain.call(), span);
        // Extras are written after binding and before proceed, so they are on the span even when
        // the request fails.
        if (config != null) {
            if (!config.customExtras.isEmpty()) {
                OkHttp3Instrumentation.putExtrasToSpan(span, config.customExtras);
            }
            if (config.requestExtractor != null) {
                // A throw from the extractor is swallowed, and the request proceeds without those
                // attributes.
                try {
                    Map<String, Object> attrs = config.requestExtractor.extract(original);
                    OkHttp3Instrumentation.putExtrasToSpan(span, attrs);
                } catch (Throwable ignored) {}
            }
        }

        try {
            Response response = chain.proceed(original);

            int statusCode = response.code();

            String protocol = response.protocol().toString();

            span.setAttribute("http_response_status_code", statusCode);
            span.setAttribute("status_code", statusCode);
            span.setAttribute("network_protocol_version", protocol);

            // Extract and set custom attributes from the response (if configured)
            if (config != null && config.responseExtractor != null) {
                try {
                    Map<String, Object> attrs = config.responseExtractor.extract(response);
                    OkHttp3Instrumentation.putExtrasToSpan(span, attrs);
                } catch (Throwable ignored) {
                }
            }

            return response;
        } catch (Exception exception) {
            // Failures are recorded as an ERROR status with the exception and a status code of 0,
            // then rethrown unchanged so the caller still sees the original exception.
            span.setAttribute("http_error", true);
            span.setAttribute("http_error_message", exception.getMessage());
            span.setStatus("ERROR");
            span.recordException(exception, null);
            span.setAttribute("http_response_status_code", 0);
            span.setAttribute("status_code", 0);
            throw exception;
        } finally {
            // After unbinding, spanOf returns null for this call, so listener events that arrive
            // later are not added to a span that has ended.
            NetworkEventListener.unbindSpan(chain.call());
            span.end();
        }
    }

}
