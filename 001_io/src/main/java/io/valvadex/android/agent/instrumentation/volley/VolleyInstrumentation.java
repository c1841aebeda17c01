/*
 * Turns Volley requests into spans. onRequest starts a span named by the HTTP method, adds network
 * attributes, keeps it in a thread-local and adds extras from a Config registered earlier through
 * configure. The matching onResponseExit or onErrorExit on the same thread takes that span, sets
 * status, applies the response extractor, ends it, then clears both the thread-local and the
 * request's Config. init must first find a global SDK, or onRequest does nothing. Each thread
 * holds one open span at a time.
 */
package io.valvadex.android.agent.instrumentation.volley;

import android.app.Application;

import com.android.volley.Request;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.sdk.OpenTelemetry;
import io.valvadex.android.agent.sdk.TelemetrySdk;

import java.util.Map;

/**
 * Manual instrumentation for Volley library.
 *
 * Span <-> Request-Response 매핑 + request별 추가 정보 확장 지원.
 */
public class VolleyInstrumentation {
    /**
     * Links onRequest to the exit hooks. An exit hook running on a different thread finds null and
     * skips all span work.
     */
    private static final ThreadLocal<Span> currentSpan = new ThreadLocal<>();
    private static Tracer tracer;
    /**
     * Set only by init; onRequest returns early until it is true.
     */
    private static boolean initialized = false;

    // Request별 확장 설정 저장. Weak keys let an entry go with its request when no exit call
    // with the request removes it.
    private static final Map<Request<?>, Config> CONFIGS =
            java.util.Collections.synchronizedMap(new java.util.WeakHashMap<Request<?>, Config>());

    private VolleyInstrumentation() {
        // Prevent instantiation
    }

    /**
     * If no global SDK exists yet, it stays uninitialized, so a later call can try again.
     */
    public static void init(Application app) {
        if (initialized) {
            return;
        }
        TelemetrySdk sdk = OpenTelemetry.getGlobal();
        if (sdk == null) {
            return;
        }
        tracer = sdk.getTracerProvider().getTracer();
        initialized = true;
    }

    public static void onRequest(Request<?> request) {
        if (!initialized) {
            return;
        }
        String method;
        // Maps Volley's int method constants to names, and any other value becomes "UNKNOWN". The
        // span is named after the method, so a POST request gives a span "POST".
        switch (request.getMethod()) {
            case Request.Method.GET:
                method = "GET";
                break;
            case Request.Method.POST:
                method = "POST";
                break;
            case Request.Method.PUT:
                method = "PUT";
                break;
            case Request.Method.DELETE:
                method = "DELETE";
                break;
            case Request.Method.HEAD:
                method = "HEAD";
                break;
            case Request.Method.OPTIONS:
                method = "OPTIONS";
                break;
            case Request.Method.TRACE:
                method = "TRACE";
                break;
            case Request.Method.PATCH:
                method = "PATCH";
                break;
            default:
                method = "UNKNOWN";
                break;
        }

        Span span = tracer.spanBuilder(method).startSpan();

        // network_library
        span.setAttribute("network_library", "Volley");

        // http_request_method
        span.setAttribute("http_request_method", method);

        String urlString = request.getUrl();

        // full_url & url_full
        span.setAttribute("full_url", urlString);
        // The same URL is stored under two attribute keys.
        span.setAttribute("url_full", urlString);

        try {
            java.net.URL url = new java.net.URL(urlString);
            span.setAttribute("server_address", url.getHost());
            int port = url.getPort();
            if (port == -1) {
                port = url.getDefaultPort();
            }
            span.setAttribute("server_port", port);
        } catch (java.net.MalformedURLException e) {
            // ignore
        }

        String protocol = urlString.toLowerCase().startsWith("https") ? "HTTPS" : "HTTP";
        // network_protocol_version
        span.setAttribute("network_protocol_version", protocol);

        // thread-local에 보관
        currentSpan.set(span);

        // extras 주입 (request 단위)
        Config config = CONFIGS.get(request);
        // A Config exists only if configure was called for this request before onRequest. Custom
        // extras go in first and extractor output second, so an extractor key overwrites a custom
        // key of the same name. An extractor that throws adds nothing, and the extras already
        // added stay.
        if (config != null) {
            if (!config.customExtras.isEmpty()) {
                putExtrasToSpan(span, config.customExtras);   // 사용자 고정 키/값 주입
            }
            RequestAttributeExtractor ex = config.requestExtractor;
            if (ex != null) {
                try {
                    putExtrasToSpan(span, ex.extract(request)); // 필요 시 Request에서 추출
                } catch (Throwable ignore) {}
            }
        }
    }

    /**
     * The entry hooks do nothing; all response work happens at exit.
     */
    public static void onResponseEnter(Object response) {
        // No action needed on enter
    }

    // Request 없이 호출되는 버전
    public static void onResponseExit(Object response) {
        // Passing null means no response extractor runs and no Config entry is removed.
        onResponseExit(null, response);
    }

    // Request를 함께 받는 버전
    public static void onResponseExit(Request<?> request, Object response) {
        Span span = currentSpan.get();
        if (span != null) {
            // The success path always records 200, whatever the response.
            span.setAttribute("status_code", 200);
            span.setAttribute("http_response_status_code", 200);
            // 응답에서 추출기 적용 (있으면)
            applyResponseExtractor(request, response, span);
            // The span is ended before the slot is cleared. After this, a second exit on the same
            // thread without a new onRequest finds no span.
            span.end();
            currentSpan.remove();
        }
        // Removed even when no span was found. The one-argument overload passes null, which
        // leaves a configured entry in CONFIGS until its request is collected.
        if (request != null) CONFIGS.remove(request);
    }

    public static void onErrorEnter(Object response) {
        // No action needed on enter
    }

    // Request 없이 호출되는 버전
    public static void onErrorExit(Object response) {
        onErrorExit(null, response);
    }

    // Request를 함께 받는 버전
    public static void onErrorExit(Request<?> request, Object response) {
        Span span = currentSpan.get();
        if (span != null) {
            // Status is recorded only for a VolleyError that carries a networkResponse. Any other
            // error object adds no status attributes.
            if (response instanceof com.android.volley.VolleyError) {
                com.android.volley.VolleyError err = (com.android.volley.VolleyError) response;
                if (err.networkResponse != null) {
                    int statusCode = err.networkResponse.statusCode;
                    span.setAttribute("status_code", statusCode);
                    span.setAttribute("http_response_status_code", statusCode);
                }
            }
            applyResponseExtractor(request, response, span); // 에러 응답에서도 메타 추출
            span.end();
            currentSpan.remove();
        }
        if (request != null) CONFIGS.remove(request);
    }

    /**
     * Must run before the exit hooks remove the request's Config, or it would find nothing to
     * apply.
     */
    private static void applyResponseExtractor(Request<?> request, Object response, Span span) {
        if (request == null) return;
        Config config = CONFIGS.get(request);
        if (config == null) return;
        ResponseAttributeExtractor ex = config.responseExtractor;
        if (ex != null) {
            try {
                putExtrasToSpan(span, ex.extract(response));
            } catch (Throwable ignore) {}
        }
    }

    /* =========================
       확장 유틸리티
       ========================= */

    public static final class Config {
        /**
         * Concurrent because configure can hand one Config to several threads. ConcurrentHashMap
         * rejects null keys and values, which is why the add methods skip nulls.
         */
        final java.util.concurrent.ConcurrentHashMap<String, Object> customExtras =
                new java.util.concurrent.ConcurrentHashMap<>();
        /**
         * Volatile so an extractor set on one thread is seen by the thread that runs onRequest or
         * the exit hook.
         */
        volatile RequestAttributeExtractor requestExtractor;
        volatile ResponseAttributeExtractor responseExtractor;


        public Config addAttribute(String key, Object value) {
            if (key != null && value != null) customExtras.put(key, value);
            return this;
        }
        /**
         * Entries with a null key or value are skipped silently, and the rest are still added.
         */
        public Config addAttributes(java.util.Map<String, Object> attrs) {
            if (attrs != null) {
                for (java.util.Map.Entry<String, Object> e : attrs.entrySet())
                    if (e.getKey() != null && e.getValue() != null) customExtras.put(e.getKey(), e.getValue());
            }
            return this;
        }
        public Config removeAttribute(String key) {
            if (key != null) customExtras.remove(key);
            return this;
        }
        public Config setRequestAttributeExtractor(RequestAttributeExtractor extractor) {
            this.requestExtractor = extractor; return this;
        }
        public Config setResponseAttributeExtractor(ResponseAttributeExtractor extractor) {
            this.responseExtractor = extractor; return this;
        }
    }

    /**
     * A null or empty result adds nothing, because putExtrasToSpan returns early.
     */
    public interface RequestAttributeExtractor { Map<String, Object> extract(Request<?> request); }
    public interface ResponseAttributeExtractor { Map<String, Object> extract(Object response); }

    /** API로 사용자 Request를 설정. 체이닝 가능 */
    public static Config configure(com.android.volley.Request<?> request) {
        // A null request gets a fresh Config that is never stored, so its settings have no effect.
        // Otherwise the lookup and putIfAbsent return whichever Config was stored first, so
        // concurrent callers share one instance.
        if (request == null) return new Config();
        Config existing = CONFIGS.get(request);
        if (existing != null) return existing;
        Config c = new Config();
        Config prev = CONFIGS.putIfAbsent(request, c);
        return prev != null ? prev : c;
    }


    /**
     * When the span has no extras, a LinkedHashMap copy of kv is set on it. Otherwise kv is put
     * into the map that getExtras returned, and later keys overwrite. Example: extras {a=1} plus
     * {a=2, b=3} gives {a=2, b=3}.
     */
    public static void putExtrasToSpan(Span span, Map<String, Object> kv) {
        if (span == null || kv == null || kv.isEmpty()) return;
        Map<String, Object> e = span.getExtras();
        if (e == null) { e = new java.util.LinkedHashMap<>(kv); span.setExtras(e); }
        else { e.putAll(kv); }
    }
    /**
     * Uses the thread-local, so it acts only on a thread between onRequest and its exit hook;
     * elsewhere it does nothing.
     */
    public static void putExtrasToCurrentSpan(Map<String, Object> kv) {
        Span s = currentSpan.get(); if (s != null) putExtrasToSpan(s, kv);
    }
}
