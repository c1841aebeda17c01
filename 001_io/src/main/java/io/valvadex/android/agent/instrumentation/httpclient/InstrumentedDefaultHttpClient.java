package io.valvadex.android.agent.instrumentation.httpclient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpException;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HttpContext;

/**
 * ValvaDex 계측이 적용된 {@link DefaultHttpClient} drop-in 서브클래스.
 *
 * <p>사용 한 줄:
 * <pre>{@code
 * HttpClient client = new InstrumentedDefaultHttpClient();
 * HttpResponse resp = client.execute(new HttpGet(url));
 * }</pre>
 *
 * <p>이게 하는 일:
 * <ul>
 *   <li>생성 시 request / response interceptor가 자동 등록된다 — 사용자가 별도 등록 불요.</li>
 *   <li>interceptor가 {@link ApacheHttpClientInstrumentation}의 요청/응답 훅을 호출한다.</li>
 *   <li>{@code addAttribute} / {@code addAttributes}로 등록한 값과 추출기 결과가 현재 span의 extras에 들어간다.</li>
 * </ul>
 *
 * @see io.valvadex.android.agent.instrumentation.httpclient.ApacheHttpClientInstrumentation
 * @see io.valvadex.android.agent.instrumentation.httpclient.InstrumentedHttpClient
 */
public class InstrumentedDefaultHttpClient extends DefaultHttpClient {

    /**
     * ConcurrentHashMap rejects null keys and values, which is why the add methods skip nulls.
     */
    private final Map<String, Object> customAttributes = new ConcurrentHashMap<>();
    /**
     * Extractors may be replaced from another thread. Each use reads the field once into a local.
     */
    private volatile RequestAttributeExtractor requestExtractor;
    private volatile ResponseAttributeExtractor responseExtractor;

    /**
     * Request-side attribute extractor — 요청에서 span extras에 넣을 값을 뽑는 콜백.
     */
    public interface RequestAttributeExtractor {
        Map<String, Object> extract(HttpRequest request);
    }

    /**
     * Response-side attribute extractor — 응답에서 span extras에 넣을 값을 뽑는 콜백.
     */
    public interface ResponseAttributeExtractor {
        Map<String, Object> extract(HttpResponse response);
    }

    public InstrumentedDefaultHttpClient() {
        super();
        installInterceptors();
    }

    public InstrumentedDefaultHttpClient(ClientConnectionManager conman) {
        super(conman);
        installInterceptors();
    }

    public InstrumentedDefaultHttpClient(HttpParams params) {
        super(params);
        installInterceptors();
    }

    public InstrumentedDefaultHttpClient(ClientConnectionManager conman, HttpParams params) {
        super(conman, params);
        installInterceptors();
    }

    /**
     * 매 요청의 span extras에 넣을 attribute 하나를 등록한다. key나 value가 null이면 무시된다.
     */
    public InstrumentedDefaultHttpClient addAttribute(String key, Object value) {
        if (key != null && value != null) {
            customAttributes.put(key, value);
        }
        return this;
    }

    /**
     * key-value Map을 한 번에 일괄 등록한다. null key / value 항목은 건너뛴다.
     */
    public InstrumentedDefaultHttpClient addAttributes(Map<String, Object> attrs) {
        if (attrs != null) {
            for (Map.Entry<String, Object> e : attrs.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    customAttributes.put(e.getKey(), e.getValue());
                }
            }
        }
        return this;
    }

    /**
     * 등록한 attribute 단일 키 제거.
     */
    public InstrumentedDefaultHttpClient removeAttribute(String key) {
        if (key != null) customAttributes.remove(key);
        return this;
    }

    /**
     * 요청 추출기 등록. 매 HTTP 요청 시 호출되며 반환된 Map이 span extras에 들어간다.
     */
    public InstrumentedDefaultHttpClient setRequestAttributeExtractor(RequestAttributeExtractor x) {
        this.requestExtractor = x;
        return this;
    }

    /**
     * 응답 추출기 등록. 매 HTTP 응답 시 호출되며 반환된 Map이 span extras에 들어간다.
     */
    public InstrumentedDefaultHttpClient setResponseAttributeExtractor(ResponseAttributeExtractor x) {
        this.responseExtractor = x;
        return this;
    }

    private void applyCustomAttributes() {
        if (!customAttributes.isEmpty()) {
            ApacheHttpClientInstrumentation.putExtrasToCurrentSpan(customAttributes);
        }
    }

    private void extractAndApplyRequestAttributes(org.apache.http.HttpRequest request) {
        // Read once so the null check and the call use the same extractor.
        RequestAttributeExtractor ex = requestExtractor;
        if (ex == null) return;
        try {
            // A null or empty result is ignored by putExtrasToCurrentSpan. Any throwable from the
            // extractor is swallowed so the request continues.
            Map<String, Object> attrs = ex.extract(request);
            ApacheHttpClientInstrumentation.putExtrasToCurrentSpan(attrs);
        } catch (Throwable ignore) {
        }
    }

    private void extractAndApplyResponseAttributes(HttpResponse response) {
        ResponseAttributeExtractor ex = responseExtractor;
        if (ex == null) return;
        try {
            Map<String, Object> attrs = ex.extract(response);
            ApacheHttpClientInstrumentation.putExtrasToCurrentSpan(attrs);
        } catch (Throwable ignore) {
        }
    }

    // ─────────────────────────────────────────────────────────────────────
    // 내부 interceptor — 사용자가 등록 안 해도 자동 attach된다.
    // ─────────────────────────────────────────────────────────────────────

    private final HttpRequestInterceptor valvadexRequestInterceptor = new HttpRequestInterceptor() {
        @Override
        public void process(org.apache.http.HttpRequest request, HttpContext context)
                throws HttpException, IOException {
            // onRequest throws IllegalStateException before init. It is caught here, so the
            // request still runs, just without a span; the later hooks find no State.
            try {
                ApacheHttpClientInstrumentation.onRequest(request);

                // 대상 호스트와 요청 URI로 전체 URL을 만들어 span attribute에 넣는다.
                Object hostObj = context.getAttribute("http.target_host");
                if (hostObj instanceof HttpHost) {
                    HttpHost host = (HttpHost) hostObj;
                    String pathAndQuery = request.getRequestLine().getUri();
                    String fullUrl = host.toURI() + (pathAndQuery != null ? pathAndQuery : "");
                    Map<String, Object> urlAttrs = new HashMap<>();
                    urlAttrs.put("http_url", fullUrl);
                    urlAttrs.put("full_url", fullUrl);
                    urlAttrs.put("url_full", fullUrl);
                    urlAttrs.put("server_address", host.getHostName());
                    // The port is -1 when not given explicitly. When present it is stored as a
                    // string and replaces the numeric value set by onRequest.
                    if (host.getPort() > 0) {
                        urlAttrs.put("server_port", String.valueOf(host.getPort()));
                    }
                    ApacheHttpClientInstrumentation.addAttributesToCurrentSpan(urlAttrs);
                }

                // 적용 순서: 등록된 customAttributes → requestExtractor 결과.
                applyCustomAttributes();
                extractAndApplyRequestAttributes(request);
            } catch (Throwable ignore) {
                // 계측 실패가 사용자 요청을 막아서는 안 된다.
            }
        }
    };

    private final HttpResponseInterceptor valvadexResponseInterceptor = new HttpResponseInterceptor() {
        @Override
        public void process(HttpResponse response, HttpContext context)
                throws HttpException, IOException {
            try {
                // Must run before onResponse, which removes this thread's State. After that,
                // extras would have no span to land on.
                extractAndApplyResponseAttributes(response);
                ApacheHttpClientInstrumentation.onResponse(response);
            } catch (Throwable ignore) {
            }
        }
    };

    private void installInterceptors() {
        try {
            // Field initializers run after super() and before this constructor body, so both
            // interceptor fields are already non-null here.
            addRequestInterceptor(valvadexRequestInterceptor);
            addResponseInterceptor(valvadexResponseInterceptor);
        } catch (Throwable ignore) {
            // 등록에 실패해도 클라이언트 자체는 동작한다.
        }
    }
}
