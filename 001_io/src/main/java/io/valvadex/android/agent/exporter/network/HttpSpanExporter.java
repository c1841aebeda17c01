package io.valvadex.android.agent.exporter.network;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.core.TraceContextUtils;
import io.valvadex.android.agent.exporter.SpanExporter;
import io.valvadex.android.agent.session.SessionManager;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;

import valvadex.android.agent.jsonparser.JSONArray;
import valvadex.android.agent.jsonparser.JSONObject;

/**
 * Exports spans one at a time: each export call builds a JSON wrapper for a single span,
 * deflate-compresses it and POSTs it to the configured endpoint on the calling thread. Failures
 * are logged and never thrown to the caller.
 */
public class HttpSpanExporter implements SpanExporter {
    /**
     * Logger shared by every stage of an export; the payload, per-span metrics and ScreenGroup
     * event matching are all logged through it.
     */
    private final WLogger logger = WLoggerFactory.getLogger(HttpSpanExporter.class.getName());
    /**
     * Parsed once in the constructor, so a bad endpoint string fails at construction time rather
     * than on each export.
     */
    private final URL endpointUrl;

    /**
     * The caller's map is held as given, not copied, so entries added to it later appear in the
     * Meta object of later exports.
     */
    private final Map<String, Object> metaMap;

    /**
     * Timeouts are in milliseconds and go straight to HttpURLConnection, where zero means wait
     * indefinitely.
     */
    private final int connectTimeoutMs;
    private final int readTimeoutMs;

    public HttpSpanExporter(
            String endpoint,
            Map<String, Object> metaMap,
            int connectTimeoutMs,
            int readTimeoutMs
    ) throws IOException {
        // A malformed endpoint makes the URL constructor throw MalformedURLException, a subclass
        // of IOException, which is why the constructor declares IOException.
        this.endpointUrl = new URL(endpoint);
        this.metaMap = metaMap;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    // 각 span마다 전송용 wrapper JSON을 만들어 내보내기
    @Override
    public void export(Span span) {
        // Declared outside the try so the finally block can disconnect it, whether the export
        // succeeds or throws.
        HttpURLConnection conn = null;
        long startTime = System.currentTimeMillis();
        // Kept outside the try so the catch block can log the payload when a later step such as
        // compression or the network write fails.
        String json = null;
        byte[] compressed = null;
        
        try {
            logger.info("🌐 [SpanExporter] Starting export for Span: " + span.getName() + 
                          " (TraceId: " + span.getTraceId() + ", SpanId: " + span.getSpanId() + ")");

            // 최초 로그 - 실제 전송되는 데이터 (상세 버전)
            logger.info("📦 [SpanExporter] Span Data:");
            logger.info("  • Name: " + span.getName());
            logger.info("  • TraceId: " + span.getTraceId());
            logger.info("  • SpanId: " + span.getSpanId());
            logger.info("  • ParentSpanId: " + span.getParentSpanId());
            logger.info("  • Start Time: " + span.getStartEpochMillis());
            logger.info("  • End Time: " + span.getEndEpochMillis());
            logger.info("  • Duration: " + (span.getEndEpochMillis() - span.getStartEpochMillis()) + "ms");
            
            // Attributes 출력 (세부 내용)
            if (!span.getAttributes().isEmpty()) {
                logger.info("  • Attributes (세부 내용):");
                for (Map.Entry<String, Object> attr : span.getAttributes().entrySet()) {
                    logger.info("    - " + attr.getKey() + ": " + attr.getValue());
                }
            }
            
            // Events 출력 (세부 내용)
            if (!span.getEvents().isEmpty()) {
                logger.info("  • Events (상세):");
                for (Span.Event event : span.getEvents()) {
                    logger.info("    - " + event.getName() + " at " + event.getTimestamp());
                }
            }
            
            // 메트릭 정보
            if (span.getCpu() != null) {
                logger.info("  • CPU: " + Arrays.toString(span.getCpu()));
            }
            if (span.getMemoryDalvic() != null) {
                logger.info("  • Memory Dalvik: " + Arrays.toString(span.getMemoryDalvic()));
            }
            if (span.getMemoryNative() != null) {
                logger.info("  • Memory Native: " + Arrays.toString(span.getMemoryNative()));
            }
            if (span.getMemoryOther() != null) {
                logger.info("  • Memory Other: " + Arrays.toString(span.getMemoryOther()));
            }
            
            // Extras 출력
            if (span.getExtras() != null && !span.getExtras().isEmpty()) {
                logger.info("  • Extras: " + span.getExtras());
            }
            
            // openConnection does not contact the server yet; the connection is made when the
            // output stream is first requested below.
            conn = (HttpURLConnection) endpointUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);

            // The body is zlib-format deflate data from compressWithDeflate, which matches what
            // HTTP "deflate" encoding denotes. The receiver must inflate it before parsing the
            // JSON.
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Encoding", "deflate");
            // Trace headers must be set before getOutputStream, because HttpURLConnection rejects
            // request properties once the connection is open.
            TraceContextUtils.addTraceContextHeaders(conn, span);

            // JSON 만들기
            json = buildWrappedJson(span, metaMap);

            // 로그 추가
            logger.info("📤 [SpanExporter] Starting export for Span: " + span.getName());
            logger.info("📦 [SpanExporter] Span Data:");
            logger.info("  • Name: " + span.getName());
            logger.info("  • TraceId: " + span.getTraceId());
            logger.info("  • SpanId: " + span.getSpanId());
            logger.info("  • Duration: " + (span.getEndEpochMillis() - span.getStartEpochMillis()) + "ms");
            logger.info("  • Start Time: " + span.getStartEpochMillis());
            logger.info("  • End Time: " + span.getEndEpochMillis());
            
            // Attributes
            if (span.getAttributes() != null && !span.getAttributes().isEmpty()) {
                logger.info("  • Attributes (총 " + span.getAttributes().size() + "개):");
                for (Map.Entry<String, Object> entry : span.getAttributes().entrySet()) {
                    logger.info("    - " + entry.getKey() + ": " + entry.getValue());
                }
            }
            
            // Events
            if (!span.getEvents().isEmpty()) {
                logger.info("  • Events (상세):");
                for (Span.Event event : span.getEvents()) {
                    logger.info("    - " + event.getName() + " at " + event.getTimestamp());
                }
            }
            
            // 메트릭 정보
            if (span.getCpu() != null) {
                logger.info("  • CPU: " + Arrays.toString(span.getCpu()));
            }
            if (span.getMemoryDalvic() != null) {
                logger.info("  • Memory Dalvik: " + Arrays.toString(span.getMemoryDalvic()));
            }
            if (span.getMemoryNative() != null) {
                logger.info("  • Memory Native: " + Arrays.toString(span.getMemoryNative()));
            }
            if (span.getMemoryOther() != null) {
                logger.info("  • Memory Other: " + Arrays.toString(span.getMemoryOther()));
            }
            
            // Extras
            if (span.getExtras() != null && !span.getExtras().isEmpty()) {
                logger.info("  • Extras:");
                for (Map.Entry<String, Object> entry : span.getExtras().entrySet()) {
                    logger.info("    - " + entry.getKey() + ": " + entry.getValue());
                }
            }
            
            // JSON Deflate 압축 적용
            compressed = compressWithDeflate(json);
            // Content-Length is the size of the compressed body that is actually written, not the
            // length of the JSON text.
            conn.setRequestProperty("Content-Length", String.valueOf(compressed.length));
            
            logger.info("📊 [SpanExporter] Sending " + compressed.length + " bytes to " + endpointUrl + " (Original JSON: " + json.length() + " bytes)");
            
            // JSON 내용 로깅 (처음 3000자만 - 전체 페이로드 확인용)
            if (json.length() <= 3000) {
                logger.info("📨 [SpanExporter] Full JSON payload:");
                logger.info(json);
            } else {
                logger.info("📨 [SpanExporter] JSON payload preview (first 3000 chars):");
                logger.info(json.substring(0, 3000) + "... (truncated)");
            }

            // Try-with-resources closes the stream after writing; the request is complete before
            // getResponseCode reads the reply.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(compressed);
                os.flush();
            }

            // Blocks until the server answers or readTimeoutMs elapses; a timeout surfaces as an
            // exception handled by the catch below.
            int status = conn.getResponseCode();
            long duration = System.currentTimeMillis() - startTime;
            
            // For status 400 and above, getInputStream would throw, so the error stream is read
            // instead. getErrorStream can return null, which readStreamFully turns into an empty
            // string.
            InputStream is  = (status < 400) ? conn.getInputStream() : conn.getErrorStream();
            String response = readStreamFully(is);
            
            // An HTTP error is only logged: the span is not retried or requeued, and export
            // returns normally.
            if (status >= 400) {
                logger.error("❌ [SpanExporter] HTTP " + status + " Error (" + duration + "ms)");
                logger.error("🌐 Request URL: " + endpointUrl);
                logger.error("🌐 Request Size: " + compressed.length + " bytes");
                logger.error("🌐 Span: " + span.getName() + " (" + span.getTraceId() + ")");
                logger.error("🌐 Error Response: " + response);
                
                // JSON 페이로드도 로깅 (에러 분석용, 1000자까지)
                if (json.length() <= 1000) {
                    logger.error("🌐 Request JSON: " + json);
                } else {
                    logger.error("🌐 Request JSON (truncated): " + json.substring(0, 1000) + "...");
                }
            } else {
                logger.info("✅ [SpanExporter] HTTP " + status + " Success (" + duration + "ms)");
                logger.debug("🌐 Response: " + response);
            }

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            logger.error("❌ [SpanExporter] Export failed after " + duration + "ms: " + e.getMessage());
            logger.error("🌐 Failed Span: " + (span != null ? span.getName() + " (" + span.getTraceId() + ")" : "null"));
            // The payload is repeated in the failure log only when it is at most 500 characters;
            // larger payloads were already previewed before sending.
            if (json != null && json.length() <= 500) {
                logger.error("🌐 Failed JSON payload: " + json);
            }
            e.printStackTrace();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
            
            SessionManager.getInstance().getSessionId(); // 세션 ID 확인
        }
    }

    /**
     * Produces {"scopeSpans":[{"attributes":[],"spans":[span]}],"Meta":{...}}, always with exactly
     * one scope entry holding exactly one span.
     */
    private String buildWrappedJson(Span span, Map<String, Object> meta) {
        // 루트 오브젝트
        JSONObject root = new JSONObject();

        // scopeSpans 배열에 단일 아이템
        JSONArray scopeSpansArr = new JSONArray();
        JSONObject scopeEntry   = new JSONObject();

        scopeEntry.put("attributes", new JSONArray());
        // Span 하나
        JSONArray spansArr = new JSONArray();
        spansArr.add(toJsonObject(span));
        scopeEntry.put("spans", spansArr);

        scopeSpansArr.add(scopeEntry);
        root.put("scopeSpans", scopeSpansArr);

        // Meta
        JSONObject metaObj = new JSONObject();
        // Meta entries are copied first and agent_version is put afterwards, so a caller-supplied
        // agent_version key is overwritten.
        for (Map.Entry<String,Object> e : meta.entrySet()) {
            metaObj.put(e.getKey(), e.getValue());
        }
        // agent_version 추가
        metaObj.put("agent_version", "2.2.7");
        root.put("Meta", metaObj);

        return root.toJSONString();
    }

    // Span 하나 JSON 오브젝트로
    private JSONObject toJsonObject(Span span) {
        // Builds the per-span object with attributes, timestamps, duration, name, trace_id, events
        // and metrics. Every metrics key is always present, even when the span has no data for it.
        JSONObject obj = new JSONObject();

        // screen-group span 디버그 로그
        if ("screen-group".equals(span.getName())) {
            logger.error("🔍 [SCREEN-GROUP] Span Debug:");
            logger.error("🔍 [SCREEN-GROUP] name: " + span.getName());
            logger.error("🔍 [SCREEN-GROUP] trace_id: " + span.getTraceId());
            logger.error("🔍 [SCREEN-GROUP] attributes: " + span.getAttributes());
        }

        // 1) attributes 배열 래핑
        JSONArray attrsArr = new JSONArray();

        // screen_name 속성을 먼저 찾기 (activity_name에 사용)
        String screenNameValue = null;
        // First pass only looks up screen_name so its value is known before the attributes are
        // emitted; the map holds at most one entry per key.
        for (Map.Entry<String,Object> e : span.getAttributes().entrySet()) {
            if ("screen_name".equals(e.getKey())) {
                screenNameValue = String.valueOf(e.getValue());
                break;
            }
        }

        // 기존 속성들을 추가
        boolean hasActivityName = false;
        // Every attribute value is stringified, so the number 5 becomes "5" and a null value
        // becomes the text "null".
        for (Map.Entry<String,Object> e : span.getAttributes().entrySet()) {
            JSONObject a = new JSONObject();
            a.put("key", e.getKey());
            a.put("value", String.valueOf(e.getValue()));
            attrsArr.add(a);

            // activity_name 속성이 이미 있는지 확인
            if ("activity_name".equals(e.getKey())) {
                hasActivityName = true;
            }
        }

        // activity_name 속성이 없다면 screen_name으로 추가
        if (screenNameValue != null && !hasActivityName) {
            JSONObject activityNameAttr = new JSONObject();
            activityNameAttr.put("key", "activity_name");
            activityNameAttr.put("value", screenNameValue);
            attrsArr.add(activityNameAttr);
        }

        // device_temperature 속성 추가
        JSONObject tempAttr = new JSONObject();
        // device_temperature is appended to every span, even though the same reading also goes
        // into metrics.temperature as a number.
        tempAttr.put("key", "device_temperature");
        tempAttr.put("value", String.valueOf(span.getTemperature()));
        attrsArr.add(tempAttr);

        obj.put("attributes", attrsArr);

        // 2) timestamps
        obj.put("start_time_unix_milli", span.getStartEpochMillis());
        obj.put("end_time_unix_milli",   span.getEndEpochMillis());
        // timestamp_unix_milli repeats the start time; the event merging below uses the same field
        // name for start instants.
        obj.put("timestamp_unix_milli",  span.getStartEpochMillis());

        // 3) duration - 확실하게 기본 필드 추가
        long duration = span.getEndEpochMillis() - span.getStartEpochMillis();
        obj.put("duration", duration);

        // 4) name & ids
        obj.put("name",     span.getName());
        obj.put("trace_id", span.getTraceId());

        // 5) events 배열 - ScreenGroup accurate duration 처리
        JSONArray eventsArr = new JSONArray();
        
        // ScreenGroup span 여부 확인
        boolean isScreenGroupSpan = isScreenGroupSpan(span);
        
        // ScreenGroup spans have their -start/-end event pairs merged; other spans emit each event
        // unchanged through createEventJson.
        if (isScreenGroupSpan) {
            // ScreenGroup span: -start/-end 이벤트 쌍 처리
            JSONArray processedEvents = processScreenGroupEvents(span.getEvents());
            for (int i = 0; i < processedEvents.size(); i++) {
                eventsArr.add(processedEvents.get(i));
            }
        } else {
            // 일반 span: 기존 로직 사용
            for (Span.Event ev : span.getEvents()) {
                eventsArr.add(createEventJson(ev));
            }
        }
        obj.put("events", eventsArr);

        // 6) metrics 객체 채우기
        JSONObject metricsObj = new JSONObject();
        
        // 백그라운드 관련 메트릭 추가
        metricsObj.put("battery_power_save", span.isBatteryPowerSave() ? 1 : 0);
        metricsObj.put("battery_level", span.getBatteryLevel());
        metricsObj.put("battery_charging", span.isBatteryCharging() ? 1 : 0);
        metricsObj.put("app_cpu_time_ms", span.getAppCpuTimeMs());
        metricsObj.put("app_wifi_power_mams", span.getAppWifiPowerMams());
        metricsObj.put("app_mobile_power_mams", span.getAppMobilePowerMams());
        metricsObj.put("app_bt_power_mams", span.getAppBtPowerMams());
        metricsObj.put("app_network_rx_bytes", span.getAppNetworkRxBytes());
        metricsObj.put("app_network_tx_bytes", span.getAppNetworkTxBytes());

        // CPU 데이터 추가
        if (span.getCpu() != null) {
            logger.debug("[METRICS DEBUG] CPU data available: " + Arrays.toString(span.getCpu()));
            metricsObj.put("cpu", arrayToJson(span.getCpu()));
        } else {
            logger.debug("[METRICS DEBUG] CPU data is NULL - adding empty array");
            metricsObj.put("cpu", new JSONArray());
        }

        // Memory Dalvik 데이터 추가
        if (span.getMemoryDalvic() != null) {
            logger.debug("[METRICS DEBUG] Memory Dalvik data available: " + Arrays.toString(span.getMemoryDalvic()));
            metricsObj.put("memory_dalvic", arrayToJson(span.getMemoryDalvic()));
        } else {
            logger.debug("[METRICS DEBUG] Memory Dalvik data is NULL - adding empty array");
            metricsObj.put("memory_dalvic", new JSONArray());
        }

        if (span.getMemoryNative() != null) {
            metricsObj.put("memory_native", arrayToJson(span.getMemoryNative()));
        } else {
            metricsObj.put("memory_native", new JSONArray());
        }
        if (span.getMemoryOther() != null) {
            metricsObj.put("memory_other", arrayToJson(span.getMemoryOther()));
        } else {
            metricsObj.put("memory_other", new JSONArray());
        }
        metricsObj.put("temperature", span.getTemperature());

        // Extras 데이터 → JSONObject 생성
        JSONObject extrasJson = new JSONObject();
        if (span.getExtras() != null) {
            for (Map.Entry<String,Object> e : span.getExtras().entrySet()) {
                String key   = e.getKey();
                Object value = e.getValue();
                // Integer values keep their numeric type under a suffixed key, so {"fps": 60}
                // becomes "fpsint": 60. Any other type is stringified under its own key, so a Long
                // 5 becomes "fps": "5".
                if (value instanceof Integer) {
                    extrasJson.put(key + "int", value);
                } else {
                    extrasJson.put(key, String.valueOf(value));
                }
            }
        }
        metricsObj.put("extras", extrasJson);

        logger.debug("[METRICS DEBUG] Adding metrics object to span JSON: " + metricsObj.toJSONString());
        
        obj.put("metrics", metricsObj);

        return obj;
    }

    /**
     * Each double is narrowed to int, which truncates toward zero: 12.9 becomes 12 and -0.7
     * becomes 0. Values beyond the int range clamp to Integer.MAX_VALUE or MIN_VALUE.
     */
    private JSONArray arrayToJson(double[] arr) {
        JSONArray a = new JSONArray();
        for (double v : arr) a.add((int)v);
        return a;
    }

    /**
     * Span이 ScreenGroup span인지 확인
     * - name이 "screen-group", "Created", "Started", "Resumed", "WebViewPage"이거나
     *   "Activity"/"Fragment"를 포함하는 경우, 또는 component_type이 "screengroup"인 경우
     */
    private boolean isScreenGroupSpan(Span span) {
        String name = span.getName();
        Map<String, Object> attrs = span.getAttributes();
        // The cast assumes component_type is a String; any other type throws ClassCastException,
        // which ends the export in its catch block.
        String componentType = attrs != null ? (String) attrs.get("component_type") : null;
        
        // The name checks mix exact matches with substring tests, so "MainActivity" or
        // "HomeFragment" qualify. A component_type of "screengroup" qualifies any name, including
        // null.
        boolean isScreenGroup = (name != null && (
            name.equals("screen-group") ||
            name.equals("Created") ||
            name.equals("Started") ||
            name.equals("Resumed") ||
            name.contains("Activity") ||
            name.contains("Fragment") ||
            name.equals("WebViewPage")
        )) || "screengroup".equals(componentType);
        
        if (isScreenGroup) {
            logger.info("🎯 [ScreenGroup] Detected ScreenGroup span: " + name + " (component_type: " + componentType + ")");
        }
        return isScreenGroup;
    }
    
    /**
     * ScreenGroup span의 이벤트들을 처리하여 -start/-end 쌍을 매칭하고 정확한 duration 계산
     */
    private JSONArray processScreenGroupEvents(List<Span.Event> events) {
        logger.info("🔍 [ScreenGroup] Processing " + events.size() + " events for matching");
        
        // 디버깅용: 모든 이벤트 이름 출력
        logger.info("📋 [ScreenGroup] Event names in span:");
        for (Span.Event ev : events) {
            logger.info("  - " + ev.getName() + " at " + ev.getTimestamp());
        }
        
        JSONArray processedEvents = new JSONArray();
        // Pending start events keyed by base name. A second "-start" for the same base before its
        // "-end" replaces the first, so only the latest start is matched.
        Map<String, JSONObject> startEvents = new HashMap<>();
        
        for (Span.Event ev : events) {
            String eventName = ev.getName();
            
            // 기본 "Created" 이벤트 제외
            if (eventName.equals("Created") || eventName.endsWith(" Created")) {
                continue;
            }
            
            logger.info("🔍 [ScreenGroup] Processing event: " + eventName);
            
            if (eventName.endsWith("-start")) {
                // start 이벤트 저장
                String baseEventName = eventName.substring(0, eventName.length() - 6); // "-start" 제거
                JSONObject startEvent = createEventJson(ev);
                startEvent.put("name", baseEventName); // 원본 이벤트 이름으로 변경
                startEvents.put(baseEventName, startEvent);
                logger.info("✅ [ScreenGroup] Stored start event: " + baseEventName);
                
            } else if (eventName.endsWith("-end")) {
                // end 이벤트와 매칭되는 start 찾기
                String baseEventName = eventName.substring(0, eventName.length() - 4); // "-end" 제거
                JSONObject startEvent = startEvents.get(baseEventName);
                
                if (startEvent != null) {
                    // 매칭 성공: 정확한 duration 계산
                    long startTime = ((Number) startEvent.get("timestamp_unix_milli")).longValue();
                    long endTime = ev.getTimestamp();
                    long duration = endTime - startTime;
                    
                    logger.info("✅ [ScreenGroup] Matched pair: " + baseEventName + ", duration=" + duration + "ms");
                    
                    // 병합된 이벤트 생성 (end 이벤트 기반)
                    JSONObject endEvent = createEventJson(ev);
                    endEvent.put("name", baseEventName);
                    // The computed pair duration overrides any duration that createEventJson
                    // lifted from the end event's own attributes.
                    endEvent.put("duration", duration); // display 필드에 정확한 duration
                    endEvent.put("timestamp_unix_milli", startTime); // start_time 유지
                    
                    // 기존 duration 속성 제거
                    JSONArray attributes = (JSONArray) endEvent.get("attributes");
                    if (attributes != null) {
                        JSONArray newAttributes = new JSONArray();
                        for (Object attrObj : attributes) {
                            JSONObject attr = (JSONObject) attrObj;
                            String key = (String) attr.get("key");
                            if (!"duration".equals(key)) {
                                newAttributes.add(attr);
                            }
                        }
                        endEvent.put("attributes", newAttributes);
                    }
                    
                    // The merged event takes the position where the "-end" appeared in the list,
                    // and its pending start is removed so a later "-end" of the same base goes
                    // unmatched.
                    processedEvents.add(endEvent);
                    
                    // 처리된 start 이벤트 제거
                    startEvents.remove(baseEventName);
                    
                } else {
                    // end 이벤트만 있는 경우 (start 없음) - 이벤트 전송하지 않음
                    logger.warning("⚠️ [ScreenGroup] Unmatched end event removed: " + baseEventName);
                }
                
            } else {
                // 일반 이벤트는 개별 전송
                JSONObject jsonEvent = createEventJson(ev);
                processedEvents.add(jsonEvent);
            }
        }
        
        // start만 있고 end가 없는 이벤트들도 그대로 전송
        for (JSONObject startEvent : startEvents.values()) {
            processedEvents.add(startEvent);
        }
        
        return processedEvents;
    }
    
    /**
     * Span.Event를 JSON Object로 변환
     */
    private JSONObject createEventJson(Span.Event ev) {
        // Converts one event: every attribute except "duration" becomes a stringified key/value
        // pair. A "duration" attribute is promoted to a top-level field and keeps its original
        // type.
        JSONObject je = new JSONObject();
        je.put("name", ev.getName());
        je.put("timestamp_unix_milli", ev.getTimestamp());

        JSONArray eventAttrsArr = new JSONArray();
        Object durationFromAttrs = null;
        
        for (Map.Entry<String,Object> attr : ev.getAttributes().entrySet()) {
            String key = attr.getKey();
            Object value = attr.getValue();
            
            if ("duration".equals(key)) {
                durationFromAttrs = value;
            } else {
                JSONObject attrObj = new JSONObject();
                attrObj.put("key", key);
                attrObj.put("value", String.valueOf(value));
                eventAttrsArr.add(attrObj);
            }
        }
        
        je.put("attributes", eventAttrsArr);
        
        // duration 처리
        if (durationFromAttrs != null) {
            je.put("duration", durationFromAttrs);
        } else if (ev.hasDuration()) {
            je.put("duration", ev.getDuration());
        }
        
        return je;
    }

    // Deflate 압축 메서드
    public static byte[] compressWithDeflate(String data) {
        // nowrap=false makes the output carry the zlib header and checksum, the form expected by
        // HTTP "deflate" encoding.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, false);
        deflater.setInput(data.getBytes(StandardCharsets.UTF_8));
        // finish must be called before the loop, otherwise deflate would keep waiting for more
        // input and finished() would never become true.
        deflater.finish();

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[1024];
            // Output is drained in 1024-byte chunks until the compressor reports that all input
            // has been emitted.
            while (!deflater.finished()) {
                int cnt = deflater.deflate(buf);
                baos.write(buf, 0, cnt);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Deflate 압축 실패", e);
        } finally {
            // end releases the compressor's native memory; it sits in finally so this also happens
            // when an exception escapes.
            deflater.end();
        }
    }
    
    /**
     * Reads the response as UTF-8 lines and ends each one with '\n', so "ok" becomes "ok\n" and
     * CRLF line endings are normalized.
     */
    private String readStreamFully(InputStream is) throws IOException {
        if (is == null) {
            return "";
        }
        
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

    /**
     * Nothing is held between exports: each call opens and disconnects its own connection, so
     * shutdown has nothing to release.
     */
    @Override
    public void shutdown() {
        // no-op
    }
}
