package io.valvadex.android.agent.sdk;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanBuilder;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.HashMap;
import java.util.Map;

/**
 * ValvadexUserTracer
 *
 * 사용자 정의 트레이스를 위한 래퍼 클래스
 * OTEL Tracer/Span API를 사용하여 일관성 있는 추적 제공
 *
 * 사용 예시:
 * <pre>
 * ValvadexUserTracer tracer = ValvadexUserTracer.start("API_CALL");
 * tracer.setAttribute("api.endpoint", "/user/profile");
 * tracer.setAttribute("api.method", "GET");
 *
 * // API 호출...
 *
 * tracer.setAttribute("api.status_code", 200);
 * tracer.end();
 * </pre>
 */
public class ValvadexUserTracer implements AutoCloseable {
    private static final WLogger logger = WLoggerFactory.getLogger("ValvadexUserTracer");

    private final String traceName;
    private final Span span;
    private final long startTime;
    private boolean ended = false;

    /**
     * When the global SDK, provider or tracer is missing, span stays null and every later call
     * only logs. Any exception while building the span is rethrown, so start() fails instead of
     * returning an inert tracer.
     */
    private ValvadexUserTracer(String traceName, Map<String, Object> attributes) {
        this.traceName = traceName;
        // Read before the SDK lookup, so it is set even when span ends up null.
        this.startTime = System.currentTimeMillis();

        try {
            TelemetrySdk sdk = OpenTelemetry.getGlobal();
            if (sdk == null) {
                logger.warning("TelemetrySdk is not initialized. Tracer will not function.");
                this.span = null;
                return;
            }

            TracerProvider tp = sdk.getTracerProvider();
            if (tp == null) {
                logger.warning("TracerProvider is null. Tracer will not function.");
                this.span = null;
                return;
            }

            Tracer tracer = tp.getTracer();
            if (tracer == null) {
                logger.warning("Tracer is null. Span will not be created.");
                this.span = null;
                return;
            }

            // Span 생성
            SpanBuilder spanBuilder = tracer.spanBuilder("Created")
                    .setAttribute("component_type", "user_trace")
                    .setAttribute("trace_type", "custom")
                    .setAttribute("activity_name", traceName)
                    .setAttribute("screen_name", traceName)
                    .setAttribute("start_time", startTime);

            // 초기 속성 설정
            if (attributes != null && !attributes.isEmpty()) {
                for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                    String key = entry.getKey();
                    Object value = entry.getValue();

                    // Integer is widened to long and Float to double. Any other type, null
                    // included, is stored through String.valueOf, so a null value becomes "null".
                    if (value instanceof String) {
                        spanBuilder.setAttribute(key, (String) value);
                    } else if (value instanceof Long) {
                        spanBuilder.setAttribute(key, ((Long) value).longValue());
                    } else if (value instanceof Integer) {
                        spanBuilder.setAttribute(key, ((Integer) value).longValue());
                    } else if (value instanceof Double) {
                        spanBuilder.setAttribute(key, ((Double) value).doubleValue());
                    } else if (value instanceof Float) {
                        spanBuilder.setAttribute(key, ((Float) value).doubleValue());
                    } else if (value instanceof Boolean) {
                        spanBuilder.setAttribute(key, ((Boolean) value).booleanValue());
                    } else {
                        // 기타 타입은 문자열로 변환
                        spanBuilder.setAttribute(key, String.valueOf(value));
                    }
                }
            }

            // Network attributes are added after the span starts, onto the live span.
            this.span = spanBuilder.startSpan();

            // 네트워크 상태 정보 수집 및 추가
            addNetworkAttributes(span);

            logger.info("🚀 User trace started: " + traceName);

        } catch (Exception e) {
            logger.error("Failed to create user trace: " + e.getMessage() + ": " + e);
            throw new RuntimeException("Failed to create ValvadexUserTracer", e);
        }
    }

    /**
     * 트레이스 시작 (팩토리 메서드)
     *
     * @param traceName 트레이스 이름 (예: "API_CALL", "DATABASE_QUERY", "FILE_UPLOAD")
     * @return ValvadexUserTracer 인스턴스
     */
    public static ValvadexUserTracer start(String traceName) {
        // Blank names such as "  " are rejected, but an accepted name is kept untrimmed.
        if (traceName == null || traceName.trim().isEmpty()) {
            throw new IllegalArgumentException("traceName cannot be null or empty");
        }
        return new ValvadexUserTracer(traceName, null);
    }

    /**
     * 트레이스 시작 (초기 속성 포함)
     *
     * @param traceName 트레이스 이름
     * @param attributes 초기 속성 맵
     * @return ValvadexUserTracer 인스턴스
     */
    public static ValvadexUserTracer start(String traceName, Map<String, Object> attributes) {
        if (traceName == null || traceName.trim().isEmpty()) {
            throw new IllegalArgumentException("traceName cannot be null or empty");
        }
        return new ValvadexUserTracer(traceName, attributes);
    }

    /**
     * 속성 추가
     *
     * @param key 속성 키
     * @param value 속성 값
     * @return 체이닝을 위한 자기 자신
     */
    public ValvadexUserTracer setAttribute(String key, Object value) {
        // Calls after end, or when no span was created, are ignored without a log.
        if (span != null && !ended) {
            try {
                // The raw Object is passed on here, without the type mapping the constructor
                // applies to initial attributes.
                span.setAttribute(key, value);
            } catch (Exception e) {
                logger.warning("Failed to set attribute: " + key + " = " + value + ": " + e);
            }
        }
        return this;
    }

    /**
     * 트레이스 종료 (성공 상태)
     */
    public void end() {
        end("success", null);
    }

    /**
     * 트레이스 종료 (상태 지정)
     *
     * @param status 상태 ("success", "failed", "cancelled" 등)
     */
    public void end(String status) {
        end(status, null);
    }

    /**
     * 트레이스 종료 (에러 발생)
     *
     * @param error 발생한 에러
     */
    public void endWithError(Throwable error) {
        // A null error still ends as "failed", but without the error attributes.
        if (error == null) {
            logger.warning("endWithError called with null error, using default 'failed' status");
            end("failed", null);
        } else {
            end("failed", error);
        }
    }

    /**
     * 트레이스 종료 (내부 구현)
     */
    private void end(String status, Throwable error) {
        // A second end only logs. It never changes the span.
        if (ended) {
            logger.warning("Trace already ended: " + traceName);
            return;
        }

        if (span == null) {
            logger.warning("Span is null, cannot end trace: " + traceName);
            // Marked ended so close() does not try again.
            ended = true;
            return;
        }

        try {
            // Wall-clock difference: a start of 1,000 and an end of 1,250 gives 250. A clock
            // change during the trace can make it negative.
            long duration = System.currentTimeMillis() - startTime;

            // 최종 속성 추가
            span.setAttribute("duration_ms", duration);
            // A null status is stored as "completed". The log line below still prints the raw
            // null.
            span.setAttribute("status", status != null ? status : "completed");
            // Read separately from duration, so end_time minus startTime can differ from
            // duration_ms by a few milliseconds.
            span.setAttribute("end_time", System.currentTimeMillis());

            // 에러 정보 추가
            if (error != null) {
                span.setAttribute("error_type", error.getClass().getSimpleName());
                // A null message becomes "unknown error" here, while exception.message below keeps
                // null.
                span.setAttribute("error_message", error.getMessage() != null ? error.getMessage() : "unknown error");

                // 예외 기록
                Map<String, Object> exceptionAttrs = new HashMap<>();
                exceptionAttrs.put("exception.type", error.getClass().getName());
                exceptionAttrs.put("exception.message", error.getMessage());
                span.recordException(error, exceptionAttrs);

                logger.info("❌ User trace ended with error: " + traceName +
                    " (duration: " + duration + "ms, error: " + error.getClass().getSimpleName() + ")");
            } else {
                logger.info("✅ User trace ended: " + traceName +
                    " (duration: " + duration + "ms, status: " + status + ")");
            }

            // Span 종료
            span.end();
            // Reached only when span.end() returns normally. The catch below also sets ended, so
            // any call that gets past the null checks leaves the tracer ended.
            ended = true;

        } catch (Exception e) {
            logger.error("Failed to end trace: " + traceName + ": " + e);
            ended = true; // 에러가 발생해도 종료 상태로 표시
        }
    }

    /**
     * AutoCloseable 구현
     * try-with-resources 사용 가능
     *
     * <pre>
     * try (ValvadexUserTracer tracer = ValvadexUserTracer.start("API_CALL")) {
     *     tracer.setAttribute("api.endpoint", "/user/profile");
     *     // API 호출...
     *     // 자동으로 end() 호출됨
     * }
     * </pre>
     */
    @Override
    public void close() {
        // Does nothing after an explicit end, so no duplicate-end warning is logged.
        if (!ended) {
            end(); // 기본 상태(success)로 종료
        }
    }

    /**
     * 트레이스가 종료되었는지 확인
     *
     * @return 종료 여부
     */
    public boolean isEnded() {
        return ended;
    }

    /**
     * 트레이스 이름 반환
     *
     * @return 트레이스 이름
     */
    public String getTraceName() {
        return traceName;
    }

    /**
     * 시작 시간 반환
     *
     * @return 시작 시간 (밀리초)
     */
    public long getStartTime() {
        return startTime;
    }

    /**
     * 네트워크 상태 정보를 트레이스 속성에 추가
     */
    private void addNetworkAttributes(Span span) {
        try {
            // NetworkMeasure를 통한 현재 네트워크 상태 수집
            Class<?> networkMeasureClass = Class.forName("io.valvadex.android.agent.instrumentation.network.NetworkMeasure");
            Object networkMeasure = networkMeasureClass.getMethod("getInstance").invoke(null);
            Object currentInfo = networkMeasureClass.getMethod("getCurrentInfo").invoke(networkMeasure);

            // NetworkInfo 필드 접근
            Class<?> infoClass = Class.forName("io.valvadex.android.agent.instrumentation.network.NetworkMeasure$NetworkInfo");
            // All three fields are read before any attribute is set, so a failure here leaves only
            // the fallback values.
            String state = (String) infoClass.getField("state").get(currentInfo);
            String type = (String) infoClass.getField("type").get(currentInfo);
            String subType = (String) infoClass.getField("subType").get(currentInfo);

            // 네트워크 상태 속성 추가
            span.setAttribute("network_state", state);
            span.setAttribute("network_connection_type", type);
            // network_subtype is left out when null or empty.
            if (subType != null && !subType.isEmpty()) {
                span.setAttribute("network_subtype", subType);
            }

            logger.debug("Added network attributes - state: " + state + ", type: " + type);

        } catch (Exception e) {
            // 네트워크 정보 수집 실패 시 기본값 사용
            logger.warning("Failed to add network attributes: " + e.getMessage());
            // The fallback sets only state and type, never a subtype.
            span.setAttribute("network_state", "unknown");
            span.setAttribute("network_connection_type", "unknown");
        }
    }
}
