package io.valvadex.android.agent.instrumentation.httpurlconnection;

import android.app.Application;

import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;
import io.valvadex.android.agent.sdk.OpenTelemetry;
import io.valvadex.android.agent.sdk.TelemetrySdk;

import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

/**
 * HttpURLConnection 계측 — 플러그인이 각 {@code URL.openConnection()} 바로 뒤에 {@link #wrap}
 * 호출을 주입한다. 감싼 연결은 요청마다 하나의 span을 만든다.
 */
public final class HttpUrlConnectionInstrumentation {

    private static Tracer tracer;
    private static VisibleScreenService screenService;
    private static boolean initialized = false;

    private HttpUrlConnectionInstrumentation() {
    }

    /** 전역 SDK의 Tracer 및 화면 서비스 획득 — SDK가 없으면 아무것도 하지 않으며, 한 번만 초기화된다. */
    public static void init(Application application) {
        if (initialized) return;
        TelemetrySdk sdk = OpenTelemetry.getGlobal();
        if (sdk == null) return;
        tracer = sdk.getTracerProvider().getTracer();
        screenService = VisibleScreenService.create(application);
        screenService.start();
        initialized = true;
    }

    /**
     * Before init, and for a connection that is not HTTP (file:, jar:), the connection is returned
     * unchanged. An https connection is wrapped as an HttpsURLConnection, so the app's casts keep
     * working.
     */
    public static URLConnection wrap(URLConnection urlConnection) {
        if (!initialized || !(urlConnection instanceof HttpURLConnection)
                || urlConnection instanceof TracedHttpURLConnection
                || urlConnection instanceof TracedHttpsURLConnection) {
            return urlConnection;
        }
        HttpURLConnection connection = (HttpURLConnection) urlConnection;
        TracedHttpURLConnection traced = new TracedHttpURLConnection(
                connection, new ConnectionSpan(connection, tracer, screenService));
        if (connection instanceof HttpsURLConnection) {
            return new TracedHttpsURLConnection((HttpsURLConnection) connection, traced);
        }
        return traced;
    }
}
