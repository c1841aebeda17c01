/*
 * Carries one log entry (body, timestamp and attribute map, plus optional device metrics, extras,
 * events and trace and log ids) and converts it to and from a JSON string. toJson nests the cpu
 * and memory arrays, temperature and extras under a "metrics" object, and fromJson reads that same
 * layout back, so key names in the two methods must stay in step. toJson does not write name,
 * battery, app cpu time, power or network fields, so those do not survive a round trip through
 * JSON.
 */
package io.valvadex.android.agent.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.android.agent.jsonparser.JSONArray;
import valvadex.android.agent.jsonparser.JSONObject;
import valvadex.android.agent.jsonparser.parser.JSONParser;
import valvadex.android.agent.jsonparser.parser.ParseException;

public class LogRecord {
    private String name;
    private String body;
    private long timestamp;
    private Map<String, Object> attributes;
    private double[] cpu;
    private double[] memoryDalvic;
    private double[] memoryNative;
    private double[] memoryOther;
    private float temperature;
    /**
     * Starts at -1 and keeps that value until setBatteryLevel is called; toJson does not write it.
     */
    private int batteryLevel = -1;
    private boolean batteryPowerSave;
    private boolean batteryCharging;

    private long appCpuTimeMs;
    private long appWifiPowerMams;
    private long appMobilePowerMams;
    private long appBtPowerMams;
    private long appNetworkRxBytes;
    private long appNetworkTxBytes;
    /**
     * May stay null; toJson then writes an empty "extras" object under metrics.
     */
    private Map<String, Object> extras;
    private String traceId;
    private String logId;
    /**
     * Each map becomes one JSON object in the "events" array; a null or empty list leaves the key
     * out entirely.
     */
    private List<Map<String, Object>> events;


    public LogRecord(String body, long timestamp, Map<String, Object> attributes) {
        this.body = body;
        this.timestamp = timestamp;
        // A null argument becomes an empty map so toJson can iterate attributes without a null
        // check; a non-null map is stored as given, so later changes by the caller show up in this
        // record.
        this.attributes = attributes != null ? attributes : new HashMap<String, Object>();
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }

    public String getLogId() {
        return logId;
    }

    public void setLogId(String logId) {
        this.logId = logId;
    }

    public String getBody() {
        return body;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public void setName(String name) {
        this.name = name;
    }
    public String getName() {
        return name;
    }

    public void setCpu(double[] cpu) {
        this.cpu = cpu;
    }

    public void setMemoryDalvic(double[] memoryDalvic) {
        this.memoryDalvic = memoryDalvic;
    }

    public void setMemoryNative(double[] memoryNative) {
        this.memoryNative = memoryNative;
    }

    public void setMemoryOther(double[] memoryOther) {
        this.memoryOther = memoryOther;
    }

    public void setTemperature(float temperature) {
        this.temperature = temperature;
    }

    public double[] getCpu() {
        return cpu;
    }

    public double[] getMemoryDalvic() {
        return memoryDalvic;
    }

    public double[] getMemoryNative() {
        return memoryNative;
    }

    public double[] getMemoryOther() {
        return memoryOther;
    }

    public float getTemperature() {
        return temperature;
    }

    public void setBatteryLevel(int level) {
        this.batteryLevel = level;
    }

    public int getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryPowerSave(boolean powerSave) {
        this.batteryPowerSave = powerSave;
    }

    public boolean isBatteryPowerSave() {
        return batteryPowerSave;
    }

    public void setBatteryCharging(boolean charging) {
        this.batteryCharging = charging;
    }

    public boolean isBatteryCharging() {
        return batteryCharging;
    }

    public void setAppCpuTimeMs(long appCpuTimeMs) {
        this.appCpuTimeMs = appCpuTimeMs;
    }

    public long getAppCpuTimeMs() {
        return appCpuTimeMs;
    }

    public void setAppWifiPowerMams(long wifiPowerMams) {
        this.appWifiPowerMams = wifiPowerMams;
    }

    public long getAppWifiPowerMams() {
        return appWifiPowerMams;
    }

    public void setAppMobilePowerMams(long mobilePowerMams) {
        this.appMobilePowerMams = mobilePowerMams;
    }

    public long getAppMobilePowerMams() {
        return appMobilePowerMams;
    }

    public void setAppBtPowerMams(long btPowerMams) {
        this.appBtPowerMams = btPowerMams;
    }

    public long getAppBtPowerMams() {
        return appBtPowerMams;
    }

    public void setAppNetworkRxBytes(long rxBytes) {
        this.appNetworkRxBytes = rxBytes;
    }

    public long getAppNetworkRxBytes() {
        return appNetworkRxBytes;
    }

    public void setAppNetworkTxBytes(long txBytes) {
        this.appNetworkTxBytes = txBytes;
    }

    public long getAppNetworkTxBytes() {
        return appNetworkTxBytes;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, Object> extras) {
        this.extras = extras;
    }

    public List<Map<String, Object>> getEvents() {
        return events;
    }

    public void setEvents(List<Map<String, Object>> events) {
        this.events = events;
    }

    /**
     * Builds the JSON text in the layout fromJson expects; trace_id and log_id are left out when
     * null rather than written as null.
     */
    public String toJson() {
        JSONObject root = new JSONObject();
        root.put("body", body);
        root.put("timestamp", timestamp);
        if (traceId != null) root.put("trace_id", traceId);
        if (logId != null) root.put("log_id", logId);
        // metrics
        JSONObject metrics = new JSONObject();
        // Each metric array is written as integers, and a null array as [], so metrics always has
        // all four keys; for example {12.7, 30.2} is written as [12,30].
        metrics.put("cpu", cpu != null ? arrayToIntJson(cpu) : new JSONArray());
        metrics.put("memory_dalvic", memoryDalvic != null ? arrayToIntJson(memoryDalvic) : new JSONArray());
        metrics.put("memory_native", memoryNative != null ? arrayToIntJson(memoryNative) : new JSONArray());
        metrics.put("memory_other", memoryOther != null ? arrayToIntJson(memoryOther) : new JSONArray());
        // Temperature is always written, as 0.0 if setTemperature was never called.
        metrics.put("temperature", temperature);

        // extras, keys get a ".c" suffix
        JSONObject extrasObj = new JSONObject();
        if (extras != null && !extras.isEmpty()) {
            for (Map.Entry<String, Object> e : extras.entrySet()) {
                // Appending ".c" turns a key such as "fps" into "fps.c"; fromJson strips exactly
                // one such suffix back off.
                String key = e.getKey() + ".c";
                extrasObj.put(key, e.getValue());
            }
        }
        // The extras object is always present under metrics, empty when the map is null or empty.
        metrics.put("extras", extrasObj);
        root.put("metrics", metrics);


        // attributes
        JSONObject attrObj = new JSONObject();
        for (Map.Entry<String, Object> e : attributes.entrySet()) {
            attrObj.put(e.getKey(), e.getValue());
        }
        root.put("attributes", attrObj);

        // events
        if (events != null && !events.isEmpty()) {
            JSONArray eventsArray = new JSONArray();
            for (Map<String, Object> event : events) {
                JSONObject eventObj = new JSONObject();
                for (Map.Entry<String, Object> e : event.entrySet()) {
                    eventObj.put(e.getKey(), e.getValue());
                }
                eventsArray.add(eventObj);
            }
            root.put("events", eventsArray);
        }

        return root.toJSONString();
    }

    /**
     * Parses text in the toJson layout; a root that is not an object, a missing timestamp or a
     * field of the wrong JSON type fails with ClassCastException or NullPointerException, while
     * ParseException comes only from the parser.
     */
    public static LogRecord fromJson(String json) throws ParseException {
        JSONParser parser = new JSONParser();
        JSONObject root = (JSONObject) parser.parse(json);

        // A missing body yields null rather than an error.
        String body = (String) root.get("body");
        long timestamp = ((Number) root.get("timestamp")).longValue();

        JSONObject attrObj = (JSONObject) root.get("attributes");
        Map<String, Object> attrs = new HashMap<>();
        if (attrObj != null) {
            for (Object key : attrObj.keySet()) {
                attrs.put((String) key, attrObj.get(key));
            }
        }
        LogRecord record = new LogRecord(body, timestamp, attrs);

        // containsKey is checked rather than a null value, so an explicit null still calls the
        // setter with null, the same as the unset state.
        if (root.containsKey("trace_id")) {
            record.setTraceId((String) root.get("trace_id"));
        }
        if (root.containsKey("log_id")) {
            record.setLogId((String) root.get("log_id"));
        }

        JSONObject metrics = (JSONObject) root.get("metrics");
        if (metrics != null) {
            if (metrics.containsKey("temperature")) {
                // The number is narrowed to float, so an integer 36 reads back as 36.0f.
                record.setTemperature(((Number) metrics.get("temperature")).floatValue());
            }
            // Support both snake_case and camelCase
            if (metrics.containsKey("cpu")) {
                // cpu is read only under this snake_case key; unlike the memory arrays it has no
                // camelCase fallback.
                record.setCpu(intJsonToDoubleArray((JSONArray) metrics.get("cpu")));
            }
            // When both spellings are present the snake_case key wins, since the camelCase branch
            // is only an else.
            if (metrics.containsKey("memory_dalvic")) {
                record.setMemoryDalvic(intJsonToDoubleArray((JSONArray) metrics.get("memory_dalvic")));
            } else if (metrics.containsKey("memoryDalvic")) {
                record.setMemoryDalvic(intJsonToDoubleArray((JSONArray) metrics.get("memoryDalvic")));
            }
            if (metrics.containsKey("memory_native")) {
                record.setMemoryNative(intJsonToDoubleArray((JSONArray) metrics.get("memory_native")));
            } else if (metrics.containsKey("memoryNative")) {
                record.setMemoryNative(intJsonToDoubleArray((JSONArray) metrics.get("memoryNative")));
            }
            if (metrics.containsKey("memory_other")) {
                record.setMemoryOther(intJsonToDoubleArray((JSONArray) metrics.get("memory_other")));
            } else if (metrics.containsKey("memoryOther")) {
                record.setMemoryOther(intJsonToDoubleArray((JSONArray) metrics.get("memoryOther")));
            }
            JSONObject extrasObj = (JSONObject) metrics.get("extras");
            // 'extras' is optional: missing or empty both allowed
            if (extrasObj != null && !extrasObj.isEmpty()) {
                // An empty extras object leaves the record's extras null, so an empty map does not
                // come back as an empty map.
                Map<String, Object> extras = new HashMap<>();
                for (Object key : extrasObj.keySet()) {
                    String keyStr = (String) key;
                    // Exactly one trailing ".c" is removed, so "fps.c" becomes "fps" and "a.c.c"
                    // becomes "a.c"; keys without the suffix are kept unchanged.
                    if (keyStr.endsWith(".c")) keyStr = keyStr.substring(0, keyStr.length() - 2);
                    // If both "fps" and "fps.c" are present they map to the same key and the one
                    // met later in key iteration order wins.
                    extras.put(keyStr, extrasObj.get(key));
                }
                record.setExtras(extras);
            }
        }

        if (root.containsKey("events")) {
            JSONArray eventsArray = (JSONArray) root.get("events");
            // A null or empty array leaves events null, matching toJson, which omits the key for
            // an empty list.
            if (eventsArray != null && !eventsArray.isEmpty()) {
                List<Map<String, Object>> events = new ArrayList<>();
                for (Object eventObj : eventsArray) {
                    // Every array element must be a JSON object; any other element throws
                    // ClassCastException.
                    JSONObject event = (JSONObject) eventObj;
                    Map<String, Object> eventMap = new HashMap<>();
                    for (Object key : event.keySet()) {
                        eventMap.put((String) key, event.get(key));
                    }
                    events.add(eventMap);
                }
                record.setEvents(events);
            }
        }
        return record;
    }


    /**
     * Numbers are truncated toward zero and widened, so 4.9 becomes 4.0 and -2.5 becomes -2.0;
     * other values are parsed from their text, so "7" becomes 7.0 while "7.5" or "abc" becomes
     * 0.0, and a null element throws NullPointerException at toString.
     */
    private static double[] intJsonToDoubleArray(JSONArray arr) {
        double[] result = new double[arr.size()];
        for (int i = 0; i < arr.size(); i++) {
            Object o = arr.get(i);
            if (o instanceof Number) {
                result[i] = ((Number) o).intValue();
            } else {
                try {
                    result[i] = Integer.parseInt(o.toString());
                } catch (NumberFormatException ex) {
                    result[i] = 0.0;
                }
            }
        }
        return result;
    }

    /**
     * The int cast truncates each value, so 99.9 becomes 99, NaN becomes 0 and values beyond the
     * int range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
     */
    private JSONArray arrayToIntJson(double[] arr) {
        JSONArray ja = new JSONArray();
        for (double v : arr) ja.add((int)v);
        return ja;
    }
}
