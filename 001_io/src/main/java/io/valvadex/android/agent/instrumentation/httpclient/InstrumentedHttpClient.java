/*
 * Decorates another HttpClient so that every execute overload runs the same bracket: onRequest
 * before delegating, then onResponse or onResponseHandled on success, or onError before rethrowing
 * an IOException or RuntimeException. Because ApacheHttpClientInstrumentation keeps request state
 * per thread, each bracket completes on the calling thread. Overloads returning HttpResponse hand
 * back the response after onResponse, whose body may now end the span once read or closed; handler
 * overloads end the span as soon as the handler returns. getConnectionManager and getParams pass
 * straight through.
 */
package io.valvadex.android.agent.instrumentation.httpclient;

import java.io.IOException;

import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * {@link HttpClient} 데코레이터 — 모든 {@code execute} 변형을 delegate에 위임하면서 계측 훅을 호출한다.
 *
 * <p>{@code HttpResponse}를 반환하는 변형은 {@link ApacheHttpClientInstrumentation#onResponse}로,
 * {@code ResponseHandler} 변형은 {@code onResponseHandled}로 마무리하고, IOException은 {@code onError}로 기록한다.
 */
public class InstrumentedHttpClient implements HttpClient {

    /**
     * Receives every call; the decorator adds no connection or parameter handling of its own.
     */
    private final HttpClient delegate;

    public InstrumentedHttpClient(HttpClient delegate) {
        this.delegate = delegate;
    }

    @Override
    @SuppressWarnings("unchecked")
    public HttpResponse execute(HttpUriRequest request) throws IOException {
        // Sits outside the try: if it throws, e.g. IllegalStateException before init, the delegate
        // is not called and onError does not run.
        ApacheHttpClientInstrumentation.onRequest(request);
        try {
            HttpResponse resp = delegate.execute(request);
            // Returns the same response object, whose entity may now be the counting wrapper, so
            // the caller must read or close the body for the span to end.
            return ApacheHttpClientInstrumentation.onResponse(resp);
        } catch (IOException | RuntimeException e) {
            ApacheHttpClientInstrumentation.onError(e);
            // Rethrows the original exception, so the caller sees the same failure.
            throw e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public HttpResponse execute(HttpHost target, HttpRequest request) throws IOException {
        // The target host is not passed to onRequest, so the span URL comes only from the request
        // itself.
        ApacheHttpClientInstrumentation.onRequest(request);
        try {
            HttpResponse resp = delegate.execute(target, request);
            return ApacheHttpClientInstrumentation.onResponse(resp);
        } catch (IOException | RuntimeException e) {
            ApacheHttpClientInstrumentation.onError(e);
            throw e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public HttpResponse execute(HttpUriRequest request, HttpContext context) throws IOException {
        // The context is forwarded untouched; span state lives in the thread-local slot, not in
        // the context.
        ApacheHttpClientInstrumentation.onRequest(request);
        try {
            HttpResponse resp = delegate.execute(request, context);
            return ApacheHttpClientInstrumentation.onResponse(resp);
        } catch (IOException | RuntimeException e) {
            ApacheHttpClientInstrumentation.onError(e);
            throw e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public HttpResponse execute(HttpHost target, HttpRequest request, HttpContext context) throws IOException {
        // Same bracket as the target-host overload, with the context forwarded.
        ApacheHttpClientInstrumentation.onRequest(request);
        try {
            HttpResponse resp = delegate.execute(target, request, context);
            return ApacheHttpClientInstrumentation.onResponse(resp);
        } catch (IOException | RuntimeException e) {
            ApacheHttpClientInstrumentation.onError(e);
            throw e;
        }
    }

    // ─── ResponseHandler 변형 — 핸들러가 body를 소비하므로 entity 래핑 없이
    //     onResponseHandled로 span을 마무리한다. ───

    @Override
    @SuppressWarnings("unchecked")
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        ApacheHttpClientInstrumentation.onRequest(request);
        try {
            // The handler runs inside this call, so an exception it throws also reaches onError.
            T result = delegate.execute(request, responseHandler);
            // Runs only after the handler returned; the span ends here rather than through the
            // entity.
            ApacheHttpClientInstrumentation.onResponseHandled();
            return result;
        } catch (IOException | RuntimeException e) {
            ApacheHttpClientInstrumentation.onError(e);
            throw e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T execute(HttpUriRequest request, ResponseHandler<? extends T> responseHandler, HttpContext context)
            throws IOException, ClientProtocolException {
        ApacheHttpClientInstrumentation.onRequest(request);
        try {
            // Same handler bracket, with the context forwarded.
            T result = delegate.execute(request, responseHandler, context);
            ApacheHttpClientInstrumentation.onResponseHandled();
            return result;
        } catch (IOException | RuntimeException e) {
            ApacheHttpClientInstrumentation.onError(e);
            throw e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler)
            throws IOException, ClientProtocolException {
        ApacheHttpClientInstrumentation.onRequest(request);
        try {
            // Target host form; as above, only the request reaches onRequest.
            T result = delegate.execute(target, request, responseHandler);
            ApacheHttpClientInstrumentation.onResponseHandled();
            return result;
        } catch (IOException | RuntimeException e) {
            ApacheHttpClientInstrumentation.onError(e);
            throw e;
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T execute(HttpHost target, HttpRequest request, ResponseHandler<? extends T> responseHandler,
                         HttpContext context) throws IOException, ClientProtocolException {
        ApacheHttpClientInstrumentation.onRequest(request);
        try {
            // Widest overload; same bracket as the other handler variants.
            T result = delegate.execute(target, request, responseHandler, context);
            ApacheHttpClientInstrumentation.onResponseHandled();
            return result;
        } catch (IOException | RuntimeException e) {
            ApacheHttpClientInstrumentation.onError(e);
            throw e;
        }
    }

    // ─── 순수 위임 ────────────────────────────────────────────────────────────

    @Override
    public ClientConnectionManager getConnectionManager() {
        // Not instrumented; returns the delegate's manager.
        return delegate.getConnectionManager();
    }

    @Override
    public HttpParams getParams() {
        // Not instrumented; returns the delegate's parameters.
        return delegate.getParams();
    }
}
