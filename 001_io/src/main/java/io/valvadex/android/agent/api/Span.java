/*
 * Mutable span record holding the trace, span and parent ids, a name, start and end times, ordered
 * attributes, events, a status string, optional device samples, cumulative app metrics and extras.
 * The start time is read from the wall clock at construction. end() records the end time, merges
 * the global Extras map and hands the span to the SpanProcessor given through setProcessor, so
 * setProcessor must run before end. Attributes and events are exposed only as unmodifiable views.
 * Each nested Event copies its attribute map when built. recordException writes standard exception
 * attributes plus an "exception" event.
 */
package io.valvadex.android.agent.api;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * OpenTelemetry 스타일의 최소 Span 모델(DTO).
 */
public class Span {
    private final String traceId;
    private final String spanId;
    private final String parentSpanId;
    private final String name;

    private final long startEpochMillis;
    /**
     * Stays 0 until end or setEndEpochMillis runs, so toString prints end=0 for an open span.
     */
    private long endEpochMillis;

    // 속성
    private final Map<String, Object> attributes = new LinkedHashMap<>();
    private final List<Event> events = new ArrayList<>();

    // 샘플링 데이터(선택)
    private double[] cpu;
    private double[] memoryDalvic;
    private double[] memoryNative;
    private double[] memoryOther;
    private float temperature;
    private int batteryLevel = -1;             // -1=unknown
    private boolean batteryPowerSave;
    private boolean batteryCharging;

    // 상태
    private String status = STATUS_UNSET; // "OK" | "ERROR" | "CANCELLED" | "UNSET"

    // 확장 데이터(선택)
    private java.util.Map<String, Object> extras;

    /**
     * Reference values only, because setStatus accepts any non-null string, not just these four.
     */
    public static final String STATUS_UNSET = "UNSET";
    public static final String STATUS_OK = "OK";
    public static final String STATUS_ERROR = "ERROR";
    public static final String STATUS_CANCELLED = "CANCELLED";

    public Span(String name, String traceId, String spanId, String parentSpanId) {
        this.name = name;
        this.traceId = traceId;
        this.spanId = spanId;
        this.parentSpanId = parentSpanId;
        // Wall-clock milliseconds at creation; setStartEpochMillis is the only way to move it
        // afterwards.
        this.startEpochMillis = System.currentTimeMillis();
    }

    public String getTraceId() { return traceId; }
    public String getSpanId() { return spanId; }
    public String getParentSpanId() { return parentSpanId; }
    public String getName() { return name; }
    public long getStartEpochMillis() { return startEpochMillis; }
    public long getEndEpochMillis() { return endEpochMillis; }
    public String getStatus() { return status; }
    /**
     * A read-only view over the live map, so later setAttribute calls show through it while
     * callers cannot write to it.
     */
    public Map<String, Object> getAttributes() { return Collections.unmodifiableMap(attributes); }
    public List<Event> getEvents() { return Collections.unmodifiableList(events); }
    public double[] getCpu() { return cpu; }
    public double[] getMemoryDalvic() { return memoryDalvic; }
    public double[] getMemoryNative() { return memoryNative; }
    public double[] getMemoryOther() { return memoryOther; }
    public float getTemperature() { return temperature; }
    public java.util.Map<String, Object> getExtras() { return extras; }
    public void setExtras(java.util.Map<String, Object> extras) { this.extras = extras; }

    /**
     * Putting an existing key replaces its value but keeps the key's first insertion position in
     * the LinkedHashMap; null values are stored as given.
     */
    public void setAttribute(String key, Object value) {
        this.attributes.put(key, value);
    }

    /** 여러 속성을 한번에 설정 */
    public void setAttributes(Map<String, Object> attrs) {
        // A null map is ignored; keys already present are overwritten by the incoming values.
        if (attrs != null) this.attributes.putAll(attrs);
    }

    public void setEndEpochMillis(long endEpochMillis) {
        this.endEpochMillis = endEpochMillis;
    }

    /** 시작 타임스탬프를 강제로 설정 (리플렉션 사용) */
    public void setStartEpochMillis(long startEpochMillis) {
        // Reflection is used because startEpochMillis is final. Any exception from the lookup or
        // the write is swallowed, leaving the constructor's timestamp in place.
        try {
            Field f = Span.class.getDeclaredField("startEpochMillis");
            f.setAccessible(true);
            f.setLong(this, startEpochMillis);
        } catch (Exception ignored) {}
    }

    /** 이벤트를 추가 */
    public void addEvent(String name) {
        // Timestamp is now, hasDuration is false and attributes are an empty map.
        events.add(new Event(name, System.currentTimeMillis(), Collections.emptyMap()));
    }

    /** 속성과 함께 이벤트 추가 */
    public void addEvent(String name, Map<String, Object> attrs) {
        events.add(new Event(name, System.currentTimeMillis(), attrs));
    }
    
    /** 실제 타임스탬프, duration, 속성과 함께 이벤트 추가 */
    public void addEvent(String name, long timestamp, long duration, Map<String, Object> attrs) {
        // The caller's timestamp is kept as is, and hasDuration becomes true even when duration is
        // 0.
        events.add(new Event(name, timestamp, duration, attrs));
    }

    public void setStatus(String status) {
        // Null keeps the previous status, which starts as UNSET; other strings are stored
        // unchecked.
        if (status != null) this.status = status;
    }

    public void setCpu(double[] cpu) { this.cpu = cpu; }
    public void setMemoryDalvic(double[] v) { this.memoryDalvic = v; }
    public void setMemoryNative(double[] v) { this.memoryNative = v; }
    public void setMemoryOther(double[] v) { this.memoryOther = v; }
    public void setTemperature(float c) { this.temperature = c; }
    public void setBatteryLevel(int level) { this.batteryLevel = level; }
    public int getBatteryLevel() { return batteryLevel; }
    public void setBatteryPowerSave(boolean ps) { this.batteryPowerSave = ps; }
    public boolean isBatteryPowerSave() { return batteryPowerSave; }
    public void setBatteryCharging(boolean ch) { this.batteryCharging = ch; }
    public boolean isBatteryCharging() { return batteryCharging; }

    // ── 앱 수준 누적 메트릭 ──
    private long appCpuTimeMs;
    private long appWifiPowerMams;
    private long appMobilePowerMams;
    private long appBtPowerMams;
    private long appNetworkRxBytes;
    private long appNetworkTxBytes;

    public void setAppCpuTimeMs(long ms) { this.appCpuTimeMs = ms; }
    public long getAppCpuTimeMs() { return appCpuTimeMs; }
    public void setAppWifiPowerMams(long v) { this.appWifiPowerMams = v; }
    public long getAppWifiPowerMams() { return appWifiPowerMams; }
    public void setAppMobilePowerMams(long v) { this.appMobilePowerMams = v; }
    public long getAppMobilePowerMams() { return appMobilePowerMams; }
    public void setAppBtPowerMams(long v) { this.appBtPowerMams = v; }
    public long getAppBtPowerMams() { return appBtPowerMams; }
    public void setAppNetworkRxBytes(long v) { this.appNetworkRxBytes = v; }
    public long getAppNetworkRxBytes() { return appNetworkRxBytes; }
    public void setAppNetworkTxBytes(long v) { this.appNetworkTxBytes = v; }
    public long getAppNetworkTxBytes() { return appNetworkTxBytes; }

    /** 예외 기록 (속성/이벤트 표준화) */
    public void recordException(Throwable t, Map<String, Object> attrs) {
        if (t == null) return;
        // getMessage() may return null, and it is stored as a null value.
        setAttribute("exception.type", t.getClass().getName());
        setAttribute("exception.message", t.getMessage());
        if (attrs != null) {
            for (Map.Entry<String, Object> e : attrs.entrySet()) {
                // Values are flattened with String.valueOf, so a null value becomes "null", while
                // the event added below keeps the original objects in its own copy.
                setAttribute(e.getKey(), String.valueOf(e.getValue()));
            }
        }
        addEvent("exception", attrs != null ? attrs : Collections.emptyMap());
    }

    // Processor 콜백 연결
    private SpanProcessor processor;

    public void end() {
        end(System.currentTimeMillis());
    }

    public void end(long endEpochMillis) {
        // Overwrites any earlier end time; calling end twice also calls the processor twice.
        this.endEpochMillis = endEpochMillis;
        // 글로벌 Extras를 모두 포함하도록 병합
        java.util.Map<String, Object> all = Extras.getExtra();
        // With no extras of its own, the span adopts the map returned by Extras.getExtra()
        // directly; otherwise non-empty global entries are merged in and override span keys with
        // the same name.
        if (this.extras == null) {
            this.setExtras(all);
        } else if (all != null && !all.isEmpty()) {
            this.extras.putAll(all);
        }
        // Called unconditionally, so the processor must have been set beforehand.
        this.processor.onEnd(this);
    }

    @Override
    public String toString() {
        return "Span{" +
                "traceId='" + traceId + '\'' +
                ", spanId='" + spanId + '\'' +
                ", parentSpanId='" + parentSpanId + '\'' +
                ", name='" + name + '\'' +
                ", start=" + startEpochMillis +
                ", end=" + endEpochMillis +
                ", status='" + status + '\'' +
                ", attributes=" + attributes +
                ", events=" + events +
                '}';
    }

    /**
     * Name, timestamp and attributes are fixed at construction; duration is the only mutable part,
     * and hasDuration tells a real 0 apart from an unset one.
     */
    public static class Event {
        private final String name;
        private final long timestamp;
        private final Map<String, Object> attributes;
        
        // 추가 필드 (선택사항)
        private long duration = 0L;
        private boolean hasDuration = false;
        
        /**
         * The attributes are copied into a new LinkedHashMap and wrapped read-only, so later
         * changes to the caller's map do not reach the event; null gives an empty map.
         */
        public Event(String name, long timestamp, Map<String, Object> attributes) {
            this.name = name;
            this.timestamp = timestamp;
            this.attributes = attributes != null ? 
                    Collections.unmodifiableMap(new LinkedHashMap<>(attributes)) : 
                    Collections.emptyMap();
        }
        
        public Event(String name, long timestamp, long duration, Map<String, Object> attributes) {
            this.name = name;
            this.timestamp = timestamp;
            this.duration = duration;
            this.hasDuration = true;
            this.attributes = attributes != null ? 
                    Collections.unmodifiableMap(new LinkedHashMap<>(attributes)) : 
                    Collections.emptyMap();
        }
        
        public String getName() { return name; }
        public long getTimestamp() { return timestamp; }
        public long getDuration() { return duration; }
        public boolean hasDuration() { return hasDuration; }
        public Map<String, Object> getAttributes() { return attributes; }
        
        /**
         * Setting any value, including 0, marks the duration as present.
         */
        public void setDuration(long duration) { 
            this.duration = duration; 
            this.hasDuration = true;
        }

        @Override
        public String toString() {
            // Duration is left out of this text form.
            return "Event{" +
                    "name='" + name + '\'' +
                    ", timestamp=" + timestamp +
                    ", attrs=" + attributes +
                    '}';
        }
    }
    public void setProcessor(SpanProcessor processor) {
        this.processor = processor;
    }
}
