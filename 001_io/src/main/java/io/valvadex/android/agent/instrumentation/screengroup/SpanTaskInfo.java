package io.valvadex.android.agent.instrumentation.screengroup;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

/**
 * Android Native 타입 태스크 정보 저장
 *
 * SpanTask는 다음과 같은 특성을 가집니다:
 * - 자체 Span 생성 및 End (또는 외부 Span 추적)
 * - 부모 태스크에 newscreen 이벤트 추가
 *
 * Span 타입:
 * 1. Tracer 제공: startTask()에서 spanBuilder로 Span 생성, endTask()에서 end()
 * 2. providedSpan 제공: 외부 Span 사용 - 자체 end 처리 안함
 */
public class SpanTaskInfo implements TaskInfo {

    private static final WLogger logger = WLoggerFactory.getLogger("SpanTaskInfo");

    private final String taskId;
    private final String screenName;  // 예: "http://xxx.com" 또는 "xxx.MainActivity"
    private final String rMtid;
    private final long startTime;
    private Span span;
    private final Tracer tracer;  // startTask()에서 Span 생성에 사용
    private final boolean useProvidedSpan;  // 외부 Span 사용 여부
    private final Span providedSpan;  // 외부에서 제공된 span

    /**
     * 외부에서 제공된 Span을 사용하는 생성자
     */
    public SpanTaskInfo(String taskId, String screenName, String rMtid, Span providedSpan) {
        this.taskId = taskId;
        this.screenName = screenName;
        this.rMtid = rMtid;
        // Using the provided span's start keeps the task duration aligned with that span. A null
        // span falls back to the current time.
        this.startTime = providedSpan != null ? providedSpan.getStartEpochMillis() : System.currentTimeMillis();
        this.span = providedSpan;
        this.providedSpan = providedSpan;
        this.tracer = null;
        // This is true even when providedSpan is null, so such a task never creates or ends a span
        // of its own.
        this.useProvidedSpan = true;
    }

    /**
     * Tracer로 Span을 직접 생성하는 생성자
     *
     * Span 생성은 startTask()까지 지연됩니다.
     *
     * @param taskId 태스크 ID
     * @param screenName 화면 이름
     * @param rMtid R-Mtid
     * @param tracer spanBuilder 사용을 위한 Tracer
     */
    public SpanTaskInfo(String taskId, String screenName, String rMtid, Tracer tracer) {
        this.taskId = taskId;
        this.screenName = screenName;
        this.rMtid = rMtid;
        // This time is taken before startTask creates the span, so it can be earlier than the
        // span's own start.
        this.startTime = System.currentTimeMillis();
        this.tracer = tracer;
        this.providedSpan = null;  // startTask()에서 spanBuilder로 생성
        this.useProvidedSpan = false;
    }

    @Override
    public void startTask() {
        // With a null tracer the span stays null and no attributes are set. Calling startTask
        // twice creates a second span, and the first one is never ended.
        if (!useProvidedSpan && tracer != null) {
            // 외부 Span이 없는 경우 새로운 Span 생성
            String spanName = extractScreenName(screenName);
            this.span = tracer.spanBuilder(spanName).startSpan();
        }

        // 속성 설정
        if (span != null) {
            // These attributes are also written onto provided spans and replace any values already
            // set under the same keys.
            span.setAttribute("task_id", taskId);
            span.setAttribute("screen_name", screenName);
            span.setAttribute("component_type", getComponentType(screenName));
            span.setAttribute("r_mtid", rMtid);
            span.setAttribute("start_type", "normal");
        }
        logger.info("SpanTask started: " + screenName);
    }

    @Override
    public void endTask() {
        if (span != null) {
            // The span's owner is responsible for ending it. Ending a provided span here would end
            // it behind its owner's back.
            if (!useProvidedSpan) {
                // 직접 생성한 Span만 end() 호출
                span.end();
                logger.info("SpanTask ended (own span): " + screenName);
            } else {
                // 외부에서 제공된 Span은 end() 호출 안함
                logger.info("SpanTask ended (external span, no end() call): " + screenName);
            }
        }
    }

    @Override
    public String getScreenName() {
        return screenName;
    }

    @Override
    public String getRMtid() {
        return rMtid;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public boolean shouldAddEventToParent() {
        return true;  // SpanTask는 부모에 newscreen 이벤트 추가
    }

    @Override
    public void setRMtidAttribute(String rMtid) {
        if (span != null) {
            span.setAttribute("r_mtid", rMtid);
        }
    }

    @Override
    public String getTraceId() {
        // For a tracer-built task this is null until startTask has run.
        return span != null ? span.getTraceId() : null;
    }

    public Span getSpan() {
        return span;
    }

    /**
     * 실제 Span 종료 시간 반환
     *
     * Span이 없거나 아직 종료되지 않은 경우
     * 현재 시간을 fallback으로 반환합니다.
     *
     * @return Span의 실제 종료 시간 (없으면 현재 시간)
     */
    public long getEndTime() {
        // An end time of 0 or less is treated as not ended, so the current time is returned
        // instead.
        if (span != null && span.getEndEpochMillis() > 0) {
            return span.getEndEpochMillis();
        }
        return System.currentTimeMillis();  // Fallback to current time
    }

    /**
     * Screen name에서 component_type 추출
     *
     * 규칙:
     * 1. HTTP(S)/file URL 또는 "webkit" 포함 → "webview"
     * 2. "BrowserAgent", "WebViewClient", "ChromeClient" 포함 → "browserAgent"
     * 3. "Fragment" 포함 → "fragment"
     * 4. 그 외 → "activity"
     */
    private String getComponentType(String screenName) {
        if (screenName == null || screenName.isEmpty()) {
            return "activity";
        }

        // HTTP(S)/file URL 또는 webkit → webview
        if (screenName.startsWith("http://") || screenName.startsWith("https://") ||
            screenName.startsWith("file://") ||
            screenName.contains("webkit")) {
            return "webview";
        }

        // WebView 관련 키워드 → browserAgent
        if (screenName.contains("BrowserAgent") ||
            screenName.contains("WebViewClient") ||
            screenName.contains("ChromeClient")) {
            return "browserAgent";
        }

        // Fragment → fragment
        if (screenName.contains("Fragment")) {
            return "fragment";
        }

        // Activity → activity
        if (screenName.contains("Activity")) {
            return "activity";
        }

        // 기본값 → activity
        return "activity";
    }

    /**
     * Screen name에서 Span name 추출
     *
     * HTTP(S) URL의 경우: 전체 URL 반환
     * 그 외의 경우: 마지막 세그먼트만 반환
     * 예: "https://example.com/api/users" → "https://example.com/api/users"
     *     "com.example.app.MainActivity" → "MainActivity"
     */
    private String extractScreenName(String screenName) {
        if (screenName == null) {
            return "unknown";
        }

        // HTTP(S) URL은 전체 URL을 Span name으로 사용
        if (screenName.startsWith("http://") || screenName.startsWith("https://")) {
            return screenName;
        }

        // 그 외의 경우: 마지막 세그먼트만 추출
        if (screenName.contains(".")) {
            // split drops trailing empty parts, so "a.b." gives "b".
            String[] parts = screenName.split("\\.");
            return parts[parts.length - 1];
        }

        return screenName;
    }
}
