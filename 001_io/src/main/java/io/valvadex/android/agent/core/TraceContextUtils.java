package io.valvadex.android.agent.core;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.net.HttpURLConnection;

/**
 * Trace 컨텍스트 관련 유틸리티 클래스
 * Trace ID, Span ID 생성 및 전파 헤더 관리
 */
public class TraceContextUtils {

    // Logger 인스턴스
    private static final WLogger logger = WLoggerFactory.getLogger("TraceContextUtils");

    /**
     * HTTP 연결에 trace 컨텍스트 전파 헤더를 추가
     * Span이 있으면 그 정보를 사용하고, 없으면 새로 생성
     *
     * @param conn HTTP 연결 객체
     * @param span 현재 활성화된 Span (없으면 null)
     */
    public static void addTraceContextHeaders(HttpURLConnection conn, Span span) {
        // Any exception is logged and swallowed, so the request goes ahead. Headers set before the
        // failure stay on the connection.
        try {
            if (span != null) {
                // 현재 활성화된 Span이 있으면 해당 Span 정보로 트레이스 컨텍스트 생성
                addTraceContextHeadersFromSpan(conn, span);
            } else {
                // 현재 활성화된 Span이 없으면 새로운 트레이스 컨텍스트 생성
                addNewTraceContextHeaders(conn);
            }
        } catch (Exception e) {
            // Only the message is logged, not the stack trace.
            logger.error("Failed to add trace context headers: " + e.getMessage());
        }
    }

    /**
     * HTTP 연결에 trace 컨텍스트 전파 헤더를 추가 (LogRecord 기반)
     * LogRecord의 traceId, logId 등을 참조
     *
     * @param conn HTTP 연결 객체
     * @param record 참조할 LogRecord
     */
    public static void addTraceContextHeaders(HttpURLConnection conn, LogRecord record) {
        try {
            // A null record, or a null or empty traceId, leads to a fresh context. An empty logId
            // does not; it is handled later.
            if ( ( record != null ) && (record.getTraceId() != null) && ( !record.getTraceId().isEmpty()) ){
              // LogRecord 정보로 트레이스 컨텍스트 생성
              addTraceContextHeadersFromLogRecord(conn, record);
            } else {
              // LogRecord 정보가 없으면 새로운 트레이스 컨텍스트 생성
              addNewTraceContextHeaders(conn);
            }

        } catch (Exception e) {
          logger.error("Failed to add trace context headers: " + e.getMessage());
        }
    }

    /**
     * HTTP 연결에 새로운 trace 컨텍스트 전파 헤더를 추가
     *
     * @param conn HTTP 연결 객체
     */
    public static void addTraceContextHeaders(HttpURLConnection conn) {
        try {
            // 새로운 trace 컨텍스트 생성
            addNewTraceContextHeaders(conn);


        } catch ( Exception e) {
            logger.error("Failed to add trace context headers: " + e.getMessage());
        }
    }

    /**
     * 현재 활성화된 Span 정보로부터 trace 컨텍스트 헤더 추가
     */
    private static void addTraceContextHeadersFromSpan(HttpURLConnection conn, Span span)
    {
        // 현재 Span 정보 추출
        String traceId = span.getTraceId();
        // A null spanId is replaced by sixteen zeros in traceparent. An empty spanId is passed
        // through as it is.
        String spanId = span.getSpanId();

        if (traceId != null && !traceId.isEmpty()) {
            // traceparent 헤더 생성: format version-trace_id-parent_id-trace_flags
            String traceFlags = "01";
            String traceparent = String.format("00-%s-%s-%s",
                traceId,
                spanId != null ? spanId : "0000000000000000", // spanId가 없으면 기본값
                traceFlags);

            // tracestate 헤더 생성 (W3C 표준)
            String tracestate = String.format("valvadex=%s",
                traceId);

            // HTTP 헤더 추가
            conn.setRequestProperty("traceparent", traceparent);
            conn.setRequestProperty("tracestate", tracestate);
            // X-Trace-ID repeats the same traceId used in traceparent and tracestate.
            conn.setRequestProperty("X-Trace-ID", traceId);

            // X-Span-ID is left out when spanId is null or empty, even though traceparent still
            // carries a value.
            if (spanId != null && !spanId.isEmpty()) {
              conn.setRequestProperty("X-Span-ID",  spanId);
            }
            // X-Parent-Span-ID is always set, as an empty string when the span has no parent.
            conn.setRequestProperty("X-Parent-Span-ID", span.getParentSpanId() != null ? span.getParentSpanId() : "");
            logger.debug("Added trace context headers from span - traceparent: " + traceparent);
        } else {
          // Span에 유효한 traceId가 없으면 새로 생성
          addNewTraceContextHeaders(conn);
        }
    }

    /**
     * LogRecord 정보로부터 trace 컨텍스트 헤더 추가
     */
    private static void addTraceContextHeadersFromLogRecord(HttpURLConnection conn, LogRecord record) {
        // LogRecord에서 정보 추출
        String traceId = record.getTraceId();
        // The logId takes the parent-id position in traceparent. This path sets X-Log-ID instead
        // of X-Span-ID and never sets X-Parent-Span-ID.
        String logId = record.getLogId(); // LogRecord의 logId를 spanId로 사용

        // traceparent 헤더 생성: format version-trace_id-parent_id-trace_flags
        String traceFlags = "01"; // 기본적으로 샘플링됨
        String traceparent = String.format("00-%s-%s-%s",
          traceId,
          logId != null ? logId : "0000000000000000", // logId가 없으면 기본값
          traceFlags);

        // tracestate 헤더 생성 (W3C 표준)
        String tracestate = String.format("valvadex=%s",
          traceId);

        // HTTP 헤더 추가
        conn.setRequestProperty("traceparent", traceparent);
        conn.setRequestProperty("tracestate", tracestate);
        conn.setRequestProperty("X-Trace-ID", traceId);

        if (logId != null && !logId.isEmpty()) {
          conn.setRequestProperty("X-Log-ID", logId);

        }

        logger.debug("Added trace context headers from log record - traceparent: " + traceparent);
    }

    /**
     * 새로운 trace 컨텍스트 헤더 생성
     */
    private static void addNewTraceContextHeaders(HttpURLConnection conn) {
        // The trace and span IDs are drawn independently. A fresh context has no parent, so
        // X-Parent-Span-ID is sent empty.
        String newTraceId = generateTraceId();
        String newSpanId = generateSpanId();
        String traceFlags = "01";

        // For example, a trace ID "x10" and span ID "zz" give "00-x10-zz-01". The IDs are in
        // prefixed base-36 form.
        String traceparent = String.format("00-%s-%s-%s",
            newTraceId,
            newSpanId,
            traceFlags);

        String tracestate = String.format("valvadex=%s",
            newTraceId);

        conn.setRequestProperty("traceparent", traceparent);
        conn.setRequestProperty("tracestate", tracestate);
        conn.setRequestProperty("X-Trace-ID", newTraceId);
        conn.setRequestProperty("X-Span-ID", newSpanId);
        conn.setRequestProperty("X-Parent-Span-ID",  "");

        logger.debug("Generated new trace context headers - traceparent: " + traceparent);
    }

    /**
     * traceparent 헤더 값을 생성
     * @param span 사용할 Span 객체 (null이거나 traceId가 없으면 새로 생성)
     * @return traceparent 문자열
     */
    public static String generateTraceparent(Span span) {
        try {
            if (span != null) {
                String traceId = span.getTraceId();
                String spanId = span.getSpanId();
                if (traceId != null && !traceId.isEmpty()) {
                    String traceFlags = "01";
                    return String.format("00-%s-%s-%s",
                        traceId,
                        spanId != null ? spanId : "0000000000000000",
                        traceFlags);
                }
            }

            String newTraceId = generateTraceId();
            String newSpanId = generateSpanId();
            String traceFlags = "01";
            return String.format("00-%s-%s-%s",
                newTraceId,
                newSpanId,
                traceFlags);

        } catch (Exception e) {
            logger.error("Failed to generate traceparent: " + e.getMessage());
            // Failure returns null here, whereas generateTracestate returns an empty string.
            return null;
        }
    }

    /**
     * tracestate 헤더 값을 생성
     * @param span 사용할 Span 객체 (null이면 새로 생성)
     * @return tracestate 문자열
     */
    public static String generateTracestate(Span span) {
        try {
            String traceId;

            if (span != null) {
                traceId = span.getTraceId();
                // A missing traceId is replaced with a fresh one that has no link to the span.
                if (traceId == null || traceId.isEmpty()) {
                    traceId = generateTraceId();
                }
            } else {
                traceId = generateTraceId();
            }

            return String.format("valvadex=%s",
                traceId);

        } catch (Exception e) {
            logger.error("Failed to generate tracestate: " + e.getMessage());
            return "";
        }
    }


    /**
     * 새로운 trace ID 생성
     * @return 새로운 trace ID
     */
    public static String generateTraceId() {
        // Each call returns a new ID. For a null span, generateTraceparent and generateTracestate
        // therefore carry different trace IDs.
        return  IdGenerator.generateId();
    }

    /**
     * 새로운 span ID 생성
     * @return 새로운 span ID
     */
    public static String generateSpanId() {
        return  IdGenerator.generateId();
    }

  
  /**
   * 현재 활성화된 Span 가져오기
   * @return 현재 활성화된 Span, 없으면 null
   */
  public static Span getCurrentActiveSpan() {
    return null;
  }
}
