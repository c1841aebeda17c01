/*
 * Adds tracing to OkHttp clients. init takes the tracer from the global SDK and starts a
 * visible-screen service, once. wrap then returns a rebuilt client with a NetworkInterceptor and a
 * NetworkEventListener for each call. wrap only instruments after init has succeeded; before that,
 * clients pass through unchanged. Config holds fixed extras and optional request and response
 * extractors, which are handed to the interceptor, and the putExtras helpers merge key-value pairs
 * into a span's extras.
 */
package io.valvadex.android.agent.instrumentation.okhttp;

import android.app.Application;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;
import io.valvadex.android.agent.sdk.OpenTelemetry;
import io.valvadex.android.agent.sdk.TelemetrySdk;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttp3Instrumentation {
    /**
     * Set only after the tracer and screen service are in place; wrap reads it to decide whether
     * to instrument a client.
     */
    private static boolean initialized = false;
    private static final WLogger logger = WLoggerFactory.getLogger(OkHttp3Instrumentation.class.getName());
    private static Tracer tracer;
    private static VisibleScreenService screenService;

    private OkHttp3Instrumentation() {}

    /** SDK 초기화 시 한 번만 호출 – 전역 SDK의 Tracer 및 화면 서비스 획득 */
    public static void init(Application application) {
        if (initialized) return;
        TelemetrySdk sdk = OpenTelemetry.getGlobal();
        // Returns without setting initialized, so init can be called again once the global SDK
        // exists.
        if (sdk == null) return;  // SDK 미초기화 상태
        tracer = sdk.getTracerProvider().getTracer();
        screenService = VisibleScreenService.create(application);
        screenService.start();
        // Set last, so an early return above leaves the class uninitialized.
        initialized = true;
    }

    /** Network Interceptor + EventListener 추가 (Config 없음) */
    public static OkHttpClient wrap(OkHttpClient client) {
        return wrap(client, null);
    }

    /** Network Interceptor + EventListener 추가 (Config 포함) */
    public static OkHttpClient wrap(OkHttpClient client, Config config) {
        logger.debug("[Valvadex OkHttp] HttpWrap");
        // Until init has succeeded, tracer and screenService are null, so the client is returned
        // as is rather than wired to them.
        if (!initialized) {
            logger.debug("[Valvadex OkHttp] Not initialized, returning original client");
            return client;
        }
        
        // 이미 NetworkInterceptor가 존재하는지 확인
        boolean hasNetworkInterceptor = false;
        // The interceptor is added with addInterceptor, so it is searched for in interceptors().
        // Wrapping an already wrapped client therefore returns that client instead of tracing each
        // request twice.
        for (Interceptor i : client.interceptors()) {
            if (i instanceof NetworkInterceptor) {
                hasNetworkInterceptor = true;
                break;
            }
        }
        
        if (hasNetworkInterceptor) {
            logger.debug("[Valvadex OkHttp] Already wrapped, skip");
            return client;
        }

        // newBuilder starts from the client's current settings; build() makes a new client and
        // leaves the original unchanged.
        OkHttpClient.Builder builder = client.newBuilder();
        builder.addInterceptor(new NetworkInterceptor(tracer, screenService, config));
        // Setting the factory replaces any event listener factory the client already had; every
        // call gets its own NetworkEventListener, and all of them share the one tracer.
        builder.eventListenerFactory(new EventListener.Factory() {
            @Override public EventListener create(Call call) {
                return new NetworkEventListener(tracer);
            }
        });

        return builder.build();
    }

    /* ============================================================
       Config / RequestAttributeExtractor / ResponseAttributeExtractor
       ============================================================ */

    @FunctionalInterface
    public interface RequestAttributeExtractor {
        Map<String, Object> extract(Request request);
    }

    @FunctionalInterface
    public interface ResponseAttributeExtractor {
        Map<String, Object> extract(Response response);
    }

    public static final class Config {
        /**
         * ConcurrentHashMap rejects null keys and values, which is why the add methods skip null
         * entries.
         */
        final Map<String, Object> customExtras = new ConcurrentHashMap<>();
        /**
         * Volatile so that an extractor set on one thread is seen by requests running on other
         * threads.
         */
        volatile RequestAttributeExtractor requestExtractor;
        volatile ResponseAttributeExtractor responseExtractor;

        public Config addAttribute(String key, Object value) {
            // A null key or value is ignored, and an existing key is overwritten; returning this
            // allows chained calls.
            if (key != null && value != null) customExtras.put(key, value);
            return this;
        }

        /**
         * A null map is ignored, and entries with a null key or value are skipped one by one while
         * the rest are still added.
         */
        public Config addAttributes(Map<String, Object> attrs) {
            if (attrs != null) {
                for (Map.Entry<String, Object> e : attrs.entrySet()) {
                    if (e.getKey() != null && e.getValue() != null) {
                        customExtras.put(e.getKey(), e.getValue());
                    }
                }
            }
            return this;
        }

        public Config removeAttribute(String key) {
            if (key != null) customExtras.remove(key);
            return this;
        }

        public Config setRequestAttributeExtractor(RequestAttributeExtractor extractor) {
            this.requestExtractor = extractor;
            return this;
        }

        public Config setResponseAttributeExtractor(ResponseAttributeExtractor extractor) {
            this.responseExtractor = extractor;
            return this;
        }
    }

    /* ----------------------- extras 추가 유틸 ----------------------- */

    public static void putExtrasToSpan(Span span, Map<String, Object> kv) {
        if (span == null || kv == null || kv.isEmpty()) return;
        Map<String, Object> e = span.getExtras();
        // With no extras yet, a LinkedHashMap copy of kv is stored, which keeps kv's order and
        // does not share kv itself. Otherwise entries are merged in place, so extras {a=1} with kv
        // {a=2, b=3} become {a=2, b=3}.
        if (e == null) {
            e = new LinkedHashMap<String, Object>(kv);
            span.setExtras(e);
        } else {
            e.putAll(kv);
        }
    }

    public static void putExtrasToCallSpan(Call call, Map<String, Object> kv) {
        if (call == null || kv == null || kv.isEmpty()) return;
        // The span is looked up by call; if spanOf yields null, putExtrasToSpan returns without
        // doing anything.
        Span s = NetworkEventListener.spanOf(call);
        putExtrasToSpan(s, kv);
    }
}
