/*
 * Turns one LogRecord into a single-record OTLP-like JSON document and posts it. export opens the
 * connection and sets the headers. buildWrappedJson wraps the object built by toJsonObject, which
 * uses arrayToJson for the metric arrays, under meta and resource_logs. compressWithDeflate packs
 * the result, and readStreamFully collects the reply. All configuration is fixed at construction
 * and each call uses its own local connection, so no per-request state is shared between exports.
 */
package io.valvadex.android.agent.exporter.network;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.core.TraceContextUtils;
import io.valvadex.android.agent.exporter.LogExporter;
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
import java.util.Map;
import java.util.zip.Deflater;

import valvadex.android.agent.jsonparser.JSONArray;
import valvadex.android.agent.jsonparser.JSONObject;

/**
 * LogRecord를 HTTP(JSON)로 전송하는 Exporter.
 */
public class HttpLogExporter implements LogExporter {
    /**
     * Sends each record as its own POST on the calling thread, as deflate-compressed, OTLP-style
     * JSON with a meta block. A failed send is logged and thrown to the caller as a
     * RuntimeException, so a buffering processor can keep the record.
     */
    private final URL endpointUrl;
    /**
     * Merged key by key into the meta object of every payload and may be null. Only the reference
     * is stored, so later changes to the caller's map show up in later exports.
     */
    private final Map<String, Object> metaMap;
    /**
     * Passed straight to setConnectTimeout, where 0 means wait without limit.
     */
    private final int connectTimeoutMs;
    /**
     * Passed straight to setReadTimeout, and it bounds the wait in getResponseCode and while
     * reading the reply.
     */
    private final int readTimeoutMs;
    private final WLogger logger = WLoggerFactory.getLogger(HttpLogExporter.class.getName());

    public HttpLogExporter(String endpoint, Map<String, Object> metaMap, int connectTimeoutMs, int readTimeoutMs)
            throws IOException {
        // A malformed endpoint throws MalformedURLException, an IOException, so the problem
        // appears at construction rather than at the first export.
        this.endpointUrl = new URL(endpoint);
        this.metaMap = metaMap;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
    }

    @Override
    public void export(LogRecord record) {
        HttpURLConnection conn = null;
        // Used for the elapsed time reported in both the success and failure logs.
        long startTime = System.currentTimeMillis();
        // json and compressed are declared outside the try so the catch block can log the payload
        // that failed.
        String json = null;
        byte[] compressed = null;
        
        try {
            logger.info("📤 [LogExporter] Starting export for LogRecord: " + record.getName());
            
            // 1. LogRecord 기본 정보 로깅
            logger.info("📦 [LogExporter] LogRecord Data:");
            logger.info("  • Name: " + record.getName());
            logger.info("  • Body: " + record.getBody());
            logger.info("  • Timestamp: " + record.getTimestamp());
            logger.info("  • Attributes: " + record.getAttributes());

            // 2. 시스템 메트릭 정보 로깅
            if (record.getCpu() != null) logger.info("  • CPU: " + Arrays.toString(record.getCpu()));
            if (record.getMemoryDalvic() != null) logger.info("  • Memory Dalvik: " + Arrays.toString(record.getMemoryDalvic()));
            if (record.getMemoryNative() != null) logger.info("  • Memory Native: " + Arrays.toString(record.getMemoryNative()));
            if (record.getMemoryOther() != null) logger.info("  • Memory Other: " + Arrays.toString(record.getMemoryOther()));
            
            // 3. Extras 정보 로깅
            if (record.getExtras() != null && !record.getExtras().isEmpty()) {
                logger.info("  • Extras: " + record.getExtras());
            }

            // openConnection does not contact the server yet, so the method and headers can still
            // be set. They must all be set before getOutputStream below.
            conn = (HttpURLConnection) endpointUrl.openConnection();
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setConnectTimeout(connectTimeoutMs);
            conn.setReadTimeout(readTimeoutMs);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.setRequestProperty("Content-Encoding", "deflate");

            // 4. 트레이스 컨텍스트 헤더 추가
            TraceContextUtils.addTraceContextHeaders(conn, record);

            // The JSON is built and compressed before any header that depends on its size is set.
            json = buildWrappedJson(record, metaMap);
            compressed = compressWithDeflate(json);

            // Content-Length counts compressed bytes, not JSON characters. For example, a
            // 3000-character payload that deflates to 700 bytes sends 700.
            conn.setRequestProperty("Content-Length", String.valueOf(compressed.length));
            
            logger.info("📊 [LogExporter] Sending " + compressed.length + " bytes to " + endpointUrl + " (Original JSON: " + json.length() + " bytes)");
            
            // 5. JSON 페이로드 로깅 (길이 제한 적용)
            if (json.length() <= 2000) {
                logger.info("📨 [LogExporter] Full JSON payload:");
                logger.info(json);
            } else {
                logger.info("📨 [LogExporter] JSON payload preview (first 2000 chars):");
                logger.info(json.substring(0, 2000) + "... (truncated)");
            }

            // Opening the output stream connects and starts the request, and try-with-resources
            // closes it before the status is read.
            try (OutputStream os = conn.getOutputStream()) {
                os.write(compressed);
                os.flush();
            }

            int status = conn.getResponseCode();
            long duration = System.currentTimeMillis() - startTime;
            
            // For an error status getInputStream throws, so the error stream is read instead. If
            // that stream is null, readStreamFully returns an empty string.
            InputStream is = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            String response = readStreamFully(is);
            
            // An error status is only logged and does not throw. The catch below handles only
            // exceptions from connecting, writing, reading or building the payload.
            if (status >= 400) {
                logger.error("❌ [LogExporter] HTTP " + status + " Error (" + duration + "ms)");
                logger.error("📤 Request URL: " + endpointUrl);
                logger.error("📤 Request Size: " + compressed.length + " bytes");
                logger.error("📤 Error Response: " + response);
                
                // 디버깅을 위해 JSON의 처음 1000자 로깅
                if (json.length() <= 1000) {
                    logger.error("📤 Request JSON: " + json);
                } else {
                    logger.error("📤 Request JSON (truncated): " + json.substring(0, 1000) + "...");
                }
            } else {
                logger.info("✅ [LogExporter] HTTP " + status + " Success (" + duration + "ms)");
                logger.debug("📤 Response: " + response);
            }
            
        } catch (Exception e) {
            // The payload is logged only when it is 500 characters or shorter, to keep failure
            // logs short.
            long duration = System.currentTimeMillis() - startTime;
            logger.error("❌ [LogExporter] Export failed after " + duration + "ms: " + e.getMessage());
            if (json != null && json.length() <= 500) {
                logger.error("📤 Failed JSON payload: " + json);
            }
            // The cause is wrapped and rethrown, and the finally block still runs to disconnect.
            throw new RuntimeException("Log export failed", e);
        } finally {
            // conn stays null when openConnection was never reached, hence the check.
            if (conn != null) conn.disconnect();
            
            // 세션 ID 조회 (결과는 사용하지 않음)
            SessionManager.getInstance().getSessionId();
        }
    }

    /**
     * Nothing to release, because each export opens and disconnects its own connection.
     */
    @Override
    public void shutdown() {
    }

    /**
     * 메타 정보와 함께 OTLP 포맷으로 JSON 변환
     */
    private String buildWrappedJson(LogRecord record, Map<String, Object> meta) {
        // 최상위 JSONObject
        JSONObject root = new JSONObject();
        
        // meta 설정
        JSONObject metaObj = new JSONObject();
        // A null meta map is allowed, and then meta holds only agent_version.
        if (meta != null) {
            for (Map.Entry<String, Object> e : meta.entrySet()) {
                metaObj.put(e.getKey(), e.getValue());
            }
        }
        // Set after the loop, so it overrides any agent_version key supplied in the meta map.
        metaObj.put("agent_version", "2.2.7");
        root.put("meta", metaObj);

        // resource_logs 배열 구성
        JSONArray resourceLogsArr = new JSONArray();
        
        // resource 정보
        JSONObject resourceLogEntry = new JSONObject();
        JSONObject resourceObj = new JSONObject();
        // The resource level always has an empty attribute list and a zero dropped count, because
        // no resource data is sent.
        resourceObj.put("attributes", new JSONArray());
        resourceObj.put("dropped_attributes_count", 0);
        resourceLogEntry.put("resource", resourceObj);
        
        // scope_logs 배열
        JSONArray scopeLogsArr = new JSONArray();
        JSONObject scopeLogEntry = new JSONObject();
        
        // log_records 배열 (toJsonObject 활용)
        JSONArray logRecordsArr = new JSONArray();
        // Each request carries exactly one log record. Several events travel inside that record's
        // events array instead.
        logRecordsArr.add(toJsonObject(record));
        scopeLogEntry.put("log_records", logRecordsArr);
        scopeLogEntry.put("schema_url", null);
        
        // scope 정보
        JSONObject scopeObj = new JSONObject();
        scopeObj.put("attributes", new JSONArray());
        scopeObj.put("dropped_attributes_count", 0);
        // The scope name comes from record.getName(), while the log record's own name field is
        // filled from the body in toJsonObject.
        scopeObj.put("name", record.getName());
        scopeObj.put("version", null);
        scopeLogEntry.put("scope", scopeObj);
        
        scopeLogsArr.add(scopeLogEntry);
        resourceLogEntry.put("scope_logs", scopeLogsArr);
        resourceLogsArr.add(resourceLogEntry);
        
        root.put("resource_logs", resourceLogsArr);

        String jsonString = root.toJSONString();
        
        // 배치 처리된 이벤트가 있는 경우 상세 로깅
        if (record.getEvents() != null && record.getEvents().size() > 1) {
            // This extra logging happens only when the record carries more than one event.
            logger.info("Sending JSON with " + record.getEvents().size() + " batched events");
            logger.debug(jsonString);
        }

        return jsonString;
    }

    private JSONObject toJsonObject(LogRecord rec) {
        JSONObject obj = new JSONObject();
        
        // attributes 배열 구성
        JSONArray attrsArr = new JSONArray();
        // Attribute values are flattened to strings, so an Integer 42 is sent as "42".
        if (rec.getAttributes() != null) {
            for (Map.Entry<String, Object> e : rec.getAttributes().entrySet()) {
                JSONObject attr = new JSONObject();
                attr.put("key", e.getKey());
                attr.put("value", String.valueOf(e.getValue()));
                attrsArr.add(attr);
            }
        }
        
        // device_temperature를 attributes에 추가
        JSONObject tempAttr = new JSONObject();
        // device_temperature is always appended, so the attributes array is never empty, even for
        // a record without attributes. The raw value also appears under metrics.temperature.
        tempAttr.put("key", "device_temperature");
        tempAttr.put("value", String.valueOf(rec.getTemperature()));
        attrsArr.add(tempAttr);
        
        obj.put("attributes", attrsArr);
        
        // events 배열 추가
        if (rec.getEvents() != null && !rec.getEvents().isEmpty()) {
            // Each event map is copied key by key into its own JSON object, in the order of the
            // record's events list.
            JSONArray eventsArr = new JSONArray();
            for (Map<String, Object> event : rec.getEvents()) {
                JSONObject eventObj = new JSONObject();
                for (Map.Entry<String, Object> e : event.entrySet()) {
                    eventObj.put(e.getKey(), e.getValue());
                }
                eventsArr.add(eventObj);
            }
            obj.put("events", eventsArr);
            
            // 이벤트 배열 상세 로깅
            if (rec.getEvents().size() > 1) {
                logger.debug("Batched events JSON: " + eventsArr.toJSONString());
            }
        }
        
        // body 구성 (string 형태로)
        JSONObject bodyObj = new JSONObject();
        // The body is nested as {"value": body} rather than placed as a plain string.
        bodyObj.put("value", rec.getBody());
        obj.put("body", bodyObj);
        
        // 나머지 필드들
        long ts = rec.getTimestamp();
        // The same timestamp fills both the event time and the observed time.
        obj.put("time_unix_milli", ts);
        obj.put("observed_time_unix_milli", ts);
        // The record's name field repeats the body. record.getName() is used only for the scope
        // name.
        obj.put("name", rec.getBody());
        obj.put("severity_text", null);
        obj.put("trace_id", rec.getTraceId());
        obj.put("flags", 0);
        obj.put("dropped_attributes_count", 0);
        
        // metrics 구성
        JSONObject metrics = new JSONObject();
        // Booleans are encoded as 1 or 0, not as JSON true or false.
        metrics.put("battery_power_save", rec.isBatteryPowerSave() ? 1 : 0);
        metrics.put("battery_level", rec.getBatteryLevel());
        metrics.put("battery_charging", rec.isBatteryCharging() ? 1 : 0);
        metrics.put("app_cpu_time_ms", rec.getAppCpuTimeMs());
        metrics.put("app_wifi_power_mams", rec.getAppWifiPowerMams());
        metrics.put("app_mobile_power_mams", rec.getAppMobilePowerMams());
        metrics.put("app_bt_power_mams", rec.getAppBtPowerMams());
        metrics.put("app_network_rx_bytes", rec.getAppNetworkRxBytes());
        metrics.put("app_network_tx_bytes", rec.getAppNetworkTxBytes());
        // A null metric array becomes an empty array, so these four keys are always present.
        metrics.put("cpu", rec.getCpu() != null ? arrayToJson(rec.getCpu()) : new JSONArray());
        metrics.put("memory_dalvic", rec.getMemoryDalvic() != null ? arrayToJson(rec.getMemoryDalvic()) : new JSONArray());
        metrics.put("memory_native", rec.getMemoryNative() != null ? arrayToJson(rec.getMemoryNative()) : new JSONArray());
        metrics.put("memory_other", rec.getMemoryOther() != null ? arrayToJson(rec.getMemoryOther()) : new JSONArray());
        metrics.put("temperature", rec.getTemperature());
        
        // extras 객체 추가
        JSONObject extrasJson = new JSONObject();
        if (rec.getExtras() != null) {
            for (Map.Entry<String, Object> e : rec.getExtras().entrySet()) {
                // Every extras key gets a ".c" suffix, so "cpu" becomes "cpu.c".
                String key = e.getKey() + ".c";
                Object value = e.getValue();
                // Only Integer values stay numeric. Every other type, including Long and Double,
                // is stringified, so 5L is sent as "5".
                if (value instanceof Integer) {
                    extrasJson.put(key, value);
                } else {
                    extrasJson.put(key, String.valueOf(value));
                }
            }
        }
        metrics.put("extras", extrasJson);
        
        obj.put("metrics", metrics);

        return obj;
    }

    private JSONArray arrayToJson(double[] arr) {
        JSONArray a = new JSONArray();
        // The cast truncates toward zero, so 12.7 becomes 12 and -3.9 becomes -3.
        for (double v : arr) a.add((int) v);
        return a;
    }

    /**
     * Deflate(zlib) 알고리즘으로 문자열 압축
     */
    public static byte[] compressWithDeflate(String data) {
        // nowrap=false writes the zlib wrapper, which is the format the HTTP "deflate"
        // Content-Encoding refers to.
        Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION, false); // nowrap=false → zlib 헤더 포함
        deflater.setInput(data.getBytes(StandardCharsets.UTF_8));
        deflater.finish();

        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[1024];
            // finish() has already been called, so looping until finished() drains all output in
            // 1024-byte chunks, however large the result.
            while (!deflater.finished()) {
                int cnt = deflater.deflate(buf);
                baos.write(buf, 0, cnt);
            }
            return baos.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException("Deflate 압축 실패", e);
        } finally {
            // end() releases the Deflater's native memory even if copying the output fails.
            deflater.end();
        }
    }

    private String readStreamFully(InputStream is) throws IOException {
        // Covers a null error stream, so callers always get a string.
        if (is == null) return "";
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8))) {
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                // Every line, including the last, gets a '\n' ending, so the reply's original line
                // endings (for example CRLF) are replaced.
                sb.append(line).append('\n');
            }
            return sb.toString();
        }
    }

}
