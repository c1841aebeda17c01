/*
 * Records each Apache HttpClient call as one span. onRequest starts the span and parks a
 * per-request State in a thread-local slot, and one of onResponse, onResponseHandled or onError
 * later takes that State back out, so it must be called on the thread that ran onRequest.
 * onResponse emits the upstream event at once; when the response has a body it wraps the entity,
 * so that reaching end of stream, closing, writing out or consuming the body emits the response
 * event and ends the span. With no body it finishes immediately. endSpan's compare-and-set lets
 * only the first of these triggers end the span, and wrap and onRequest refuse to run until init
 * has set the static tracer and screen service.
 */
package io.valvadex.android.agent.instrumentation.httpclient;

import android.app.Application;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;
import io.valvadex.android.agent.sdk.OpenTelemetry;
import io.valvadex.android.agent.sdk.TelemetrySdk;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.HttpEntityWrapper;

/**
 * Apache HttpClient 계측 — 요청 시작/응답/예외 시점에 span을 만들고 이벤트를 기록한다.
 *
 * <p>요청별 상태는 {@link ThreadLocal}에 보관되며, {@link #wrap(HttpClient)} 데코레이터나
 * {@link InstrumentedDefaultHttpClient}의 interceptor가 이 클래스의 훅을 호출한다.
 */
public final class ApacheHttpClientInstrumentation {

    /**
     * Holder of static hooks only; it is never instantiated.
     */
    private ApacheHttpClientInstrumentation() {
    }

    /**
     * Stays null until init finds a global SDK; onRequest uses it to start every span.
     */
    private static Tracer tracer;
    private static VisibleScreenService screenService;
    /**
     * Checked by init so setup runs once, and by wrap and onRequest to reject use before setup.
     */
    private static boolean initialized = false;

    /** 한 요청의 상태 — 스레드별로 보관된다. */
    static final class State {
        Span span;
        /**
         * Wall-clock milliseconds at the end of onRequest; start of the http.upstream event.
         */
        long upstreamStartMs;
        /**
         * Set when the response or handler returns; it also becomes the start time of
         * http.response.
         */
        long upstreamEndMs;
        /**
         * Bytes actually read through the wrapped body stream; reported only when above zero.
         */
        long responseBodyBytes;
        /**
         * Starts at -1 and is set only by onResponse; emitResponseEvent omits it unless it is
         * positive.
         */
        int statusCode = -1;
        /**
         * Keeps http.response to a single event even when end of stream, close and consumeContent
         * all fire for one body.
         */
        boolean responseEmitted;
        /**
         * Flipped by endSpan's compare-and-set, so only the first caller ends the span.
         */
        final AtomicBoolean spanEnded = new AtomicBoolean(false);
    }

    /**
     * Holds at most one State per thread: a second onRequest before completion replaces the first
     * State, which then cannot be completed through these hooks.
     */
    private static final ThreadLocal<State> currentState = new ThreadLocal<State>();

    /**
     * 계측 초기화 — 전역 SDK가 없으면 아무것도 하지 않으며, 한 번만 초기화된다.
     *
     * @param application 현재 화면 추적에 쓰는 Application.
     */
    public static void init(Application application) {
        // Later calls return here, so the first successful init fixes the tracer and screen
        // service for the process.
        if (initialized) return;

        TelemetrySdk sdk = OpenTelemetry.getGlobal();
        // Without a global SDK the flag stays false, so a later init call tries again.
        if (sdk == null) return;

        tracer = sdk.getTracerProvider().getTracer();
        // Started here so that onRequest can read the visible screen name for each request.
        screenService = VisibleScreenService.create(application);
        screenService.start();

        // Set only after the tracer and screen service are assigned.
        initialized = true;
    }

    /**
     * Apache HttpClient를 계측 데코레이터로 감싼다. {@link #init(Application)} 이후에만 호출할 수 있다.
     */
    public static HttpClient wrap(HttpClient delegate) {
        // Fails fast rather than returning a decorator whose onRequest would throw on every call.
        if (!initialized) {
            throw new IllegalStateException("ApacheHttpClientInstrumentation.init(...) 를 먼저 호출하세요");
        }
        return new InstrumentedHttpClient(delegate);
    }

    public static void onRequest(HttpRequest request) {
        if (!initialized) {
            throw new IllegalStateException("ApacheHttpClientInstrumentation.init(...) 먼저 호출하세요");
        }
        // Starts from the request line; for an HttpUriRequest the full URI replaces it, and any
        // failure reading that URI keeps the request-line value.
        String method = request.getRequestLine().getMethod();
        String fullUrl = request.getRequestLine().getUri();
        try {
            if (request instanceof HttpUriRequest) {
                fullUrl = ((HttpUriRequest) request).getURI().toString();
            }
        } catch (Exception ignore) {
        }

        String serverAddress = null;
        int serverPort = -1;
        String networkProtocol = fullUrl.toLowerCase().startsWith("https") ? "HTTPS" : "HTTP";
        try {
            URI uri = new URI(fullUrl);
            serverAddress = uri.getHost();
            serverPort = uri.getPort() != -1 ? uri.getPort() : (networkProtocol.equals("HTTPS") ? 443 : 80);
        } catch (URISyntaxException e) {
            // URI 파싱 실패 시 server_address / server_port 없이 진행한다.
        }

        // The span is named by the HTTP method, e.g. GET.
        Span span = tracer.spanBuilder(method).startSpan();
        span.setAttribute("network_library", "ApacheHttpClient");
        span.setAttribute("http_request_method", method);
        span.setAttribute("http_method", method);
        span.setAttribute("http_url", fullUrl);
        span.setAttribute("full_url", fullUrl);
        span.setAttribute("url_full", fullUrl);
        if (serverAddress != null) span.setAttribute("server_address", serverAddress);
        if (serverPort != -1) span.setAttribute("server_port", serverPort);
        span.setAttribute("network_protocol", networkProtocol);
        // Receives the same HTTP/HTTPS string, not a protocol version number.
        span.setAttribute("network_protocol_version", networkProtocol);
        // The visible screen is read at request start, not at completion.
        span.setAttribute("screen_name", screenService.getCurrentlyVisibleScreen());
        span.setAttribute("activity_name", screenService.getCurrentlyVisibleScreen());

        // All timings come from wall-clock samples taken inside the hooks.
        span.setAttribute("http.measurement.precision", "approximate");

        State s = new State();
        s.span = span;
        // Taken after span setup, so upstream duration runs from here.
        s.upstreamStartMs = System.currentTimeMillis();
        // Left in place for the completing hook on this thread.
        currentState.set(s);
    }

    /** 정상 응답 — raw {@code execute()} 경로가 도달. body가 있으면 소비 완료 시점에 emit. */
    public static HttpResponse onResponse(HttpResponse response) {
        // No State means onRequest did not run on this thread or the request already completed;
        // the response passes through untouched.
        State s = currentState.get();
        if (s == null) return response;
        // Removed first, so later hooks on this thread see no request even while the body is still
        // unread; the body wrapper keeps its own reference to the State.
        currentState.remove();
        s.upstreamEndMs = System.currentTimeMillis();
        s.statusCode = response.getStatusLine().getStatusCode();
        s.span.setAttribute("status_code", s.statusCode);
        s.span.setAttribute("http_response_status_code", s.statusCode);
        // A 4xx or 5xx marks the span ERROR with the reason phrase; lower codes mark it OK.
        if (s.statusCode >= 400) {
            s.span.setAttribute("http_error", true);
            s.span.setAttribute("http_error_message", response.getStatusLine().getReasonPhrase());
            s.span.setStatus("ERROR");
        } else {
            s.span.setStatus("OK");
        }

        // upstream 구간은 즉시 emit.
        Map<String, Object> upAttrs = new LinkedHashMap<String, Object>();
        upAttrs.put("precision", "approximate");
        // Clamped to zero so a wall clock that steps backward cannot produce a negative duration.
        s.span.addEvent("http.upstream", s.upstreamStartMs,
                Math.max(0L, s.upstreamEndMs - s.upstreamStartMs), upAttrs);

        HttpEntity entity = response.getEntity();
        // With a body, the span stays open until the wrapper sees end of stream, close, writeTo or
        // consumeContent; if the caller does none of these, the span is not ended.
        if (entity != null) {
            response.setEntity(new InstrumentedEntity(entity, s));
        } else {
            // body 없는 응답 — upstream 종료 시점을 response 시작으로 보고 바로 종료.
            emitResponseEvent(s, s.upstreamEndMs);
            endSpan(s);
        }
        return response;
    }

    /**
     * {@code ResponseHandler} 경로 — 핸들러가 body를 직접 소비하므로 entity 래핑이 불가하다.
     * execute 전체 구간을 {@code http.upstream}으로 기록하고 길이 0의 {@code http.response}를 남긴 뒤 span을 끝낸다.
     */
    public static void onResponseHandled() {
        State s = currentState.get();
        if (s == null) return;
        currentState.remove();
        // Taken after the handler returned, so the upstream event covers both transfer and handler
        // work.
        s.upstreamEndMs = System.currentTimeMillis();
        Map<String, Object> upAttrs = new LinkedHashMap<String, Object>();
        upAttrs.put("precision", "approximate");
        upAttrs.put("note", "ResponseHandler consumed body");
        s.span.addEvent("http.upstream", s.upstreamStartMs,
                Math.max(0L, s.upstreamEndMs - s.upstreamStartMs), upAttrs);
        // body 소비는 사용자 핸들러 내부라 측정할 수 없다.
        s.span.addEvent("http.response", s.upstreamEndMs, 0L, Collections.<String, Object>emptyMap());
        // Recorded as emitted so emitResponseEvent cannot add a second response event.
        s.responseEmitted = true;
        if (s.span.getStatus().equals("UNSET")) s.span.setStatus("OK");
        endSpan(s);
    }

    /** 예외 경로 — execute 중 IOException 발생 시. */
    public static void onError(Exception e) {
        // Reached for IOException and RuntimeException from execute, including any thrown inside a
        // ResponseHandler.
        State s = currentState.get();
        if (s == null) return;
        currentState.remove();
        // Phase is always "upstream" here; the body-reading phase has no error hook.
        recordError(s, "upstream", e);
        endSpan(s);
    }

    /**
     * Applies to this thread's in-flight span only; null or empty input, or no request in progress
     * (including after onResponse removed the State), makes it do nothing.
     */
    public static void addAttributesToCurrentSpan(Map<String, Object> attrs) {
        if (attrs == null || attrs.isEmpty()) return;
        State s = currentState.get();
        if (s == null) return;
        s.span.setAttributes(attrs);
    }

    /**
     * Merges into the span's extras, so on a repeated key the later value wins.
     */
    public static void putExtrasToCurrentSpan(Map<String, Object> kv) {
        if (kv == null || kv.isEmpty()) return;
        State s = currentState.get();
        if (s == null) return;
        Map<String, Object> e = s.span.getExtras();
        if (e == null) {
            // Copying keeps later changes to the caller's map, such as a client-wide attribute
            // map, from reaching this span.
            e = new LinkedHashMap<String, Object>(kv);
            s.span.setExtras(e);
        } else {
            e.putAll(kv);
        }
    }

    // ─── 내부 emit/헬퍼 ──────────────────────────────────────────────────────

    private static void emitResponseEvent(State s, long startMs) {
        // Returns early on any repeat call, so each State gets at most one response event.
        if (s.responseEmitted) return;
        long endMs = System.currentTimeMillis();
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        // Values are stored as strings; for 1024 bytes read with status 200 the attributes are
        // body_bytes "1024" and status_code "200".
        if (s.responseBodyBytes > 0L) attrs.put("body_bytes", String.valueOf(s.responseBodyBytes));
        if (s.statusCode > 0) attrs.put("status_code", String.valueOf(s.statusCode));
        s.span.addEvent("http.response", startMs, Math.max(0L, endMs - startMs), attrs);
        s.responseEmitted = true;
    }

    /**
     * Adds a zero-length http.error event, then marks the span as failed with status_code 0 to
     * show no HTTP status arrived.
     */
    private static void recordError(State s, String phase, Exception e) {
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        attrs.put("phase", phase);
        attrs.put("exception_type", e.getClass().getName());
        if (e.getMessage() != null) attrs.put("message", e.getMessage());
        s.span.addEvent("http.error", System.currentTimeMillis(), 0L, attrs);

        // 에러 정보를 span attribute로도 기록한다.
        s.span.setAttribute("http_error", true);
        if (e.getMessage() != null) {
            s.span.setAttribute("http_error_message", e.getMessage());
        }
        s.span.setAttribute("status_code", 0);
        s.span.setAttribute("http_response_status_code", 0);
        s.span.setStatus("ERROR");

        s.span.recordException(e, null);
    }

    private static void endSpan(State s) {
        // Only the first caller passes; later triggers return without touching the span.
        if (!s.spanEnded.compareAndSet(false, true)) return;
        // UNSET becomes OK, while ERROR from a 4xx, 5xx or exception is kept.
        if (s.span.getStatus().equals("UNSET")) s.span.setStatus("OK");
        s.span.end();
    }

    /**
     * 응답 body 래핑 — 스트림 소비 완료(read==-1) 또는 close 시 response 이벤트 기록 + span.end.
     */
    private static final class InstrumentedEntity extends HttpEntityWrapper {
        private final State state;
        private final long responseStartMs;

        InstrumentedEntity(HttpEntity wrapped, State state) {
            super(wrapped);
            this.state = state;
            // Response time starts at upstream end, not at first read, so http.response includes
            // any delay before the caller reads the body.
            this.responseStartMs = state.upstreamEndMs;
        }

        @Override
        public InputStream getContent() throws IOException {
            // Each call wraps a new stream from the wrapped entity, but byte counts from all
            // streams add into the one shared State.
            final InputStream raw = wrappedEntity.getContent();
            return new FilterInputStream(raw) {
                @Override
                public int read() throws IOException {
                    int v = in.read();
                    // -1 means end of stream; further reads at the end call emit again, and both
                    // guards make that a no-op.
                    if (v == -1) emit();
                    else state.responseBodyBytes += 1L;
                    return v;
                }

                @Override
                public int read(byte[] b, int off, int len) throws IOException {
                    // A zero-length read returns 0 and adds nothing to the count.
                    int n = in.read(b, off, len);
                    if (n == -1) emit();
                    else state.responseBodyBytes += n;
                    return n;
                }

                @Override
                public void close() throws IOException {
                    // The finally block ends the span even when closing the underlying stream
                    // throws.
                    try {
                        in.close();
                    } finally {
                        emit();
                    }
                }

                private void emit() {
                    emitResponseEvent(state, responseStartMs);
                    endSpan(state);
                }
            };
        }

        @Override
        public boolean isStreaming() {
            // Delegated unchanged, so repeatable entities still report themselves as such.
            return wrappedEntity.isStreaming();
        }

        /**
         * Writes through getContent, so the body is counted and the span ends as when it is read.
         */
        @Override
        public void writeTo(OutputStream out) throws IOException {
            // Copies in 4096-byte chunks; try-with-resources closes the stream even when a write
            // fails, which emits and ends the span.
            try (InputStream in = getContent()) {
                byte[] buffer = new byte[4096];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            }
        }

        /**
         * Releasing the body ends the span as closing its stream does.
         */
        @Override
        public void consumeContent() throws IOException {
            try {
                // Ends the span in finally, so it ends even when releasing the body throws.
                super.consumeContent();
            } finally {
                emitResponseEvent(state, responseStartMs);
                endSpan(state);
            }
        }
    }
}
