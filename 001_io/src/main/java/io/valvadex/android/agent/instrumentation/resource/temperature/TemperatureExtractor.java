/*
 * Caches the latest temperature and battery readings pushed by TemperatureCollector. It stamps
 * them onto every span when the span starts and onto every log record when it is created, along
 * with the current global metadata as strings. HeartbeatCollector reads the battery getters
 * directly.
 */
package io.valvadex.android.agent.instrumentation.resource.temperature;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.LogRecordExtractor;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanExtractor;
import io.valvadex.android.agent.instrumentation.common.GlobalMetaProvider;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class TemperatureExtractor implements SpanExtractor, LogRecordExtractor, TemperatureUsageObserver {
    
    private static final String ATTR_TEMPERATURE = "device_temperature";
    /**
     * Created lazily under the class lock in getInstance, so all callers share this one cache.
     */
    private static TemperatureExtractor instance;

    /**
     * Null until the first temperature reading, which lets spans and logs leave temperature out
     * instead of reporting a default.
     */
    private final AtomicReference<Float> lastTemperature = new AtomicReference<>();
    /**
     * Until a broadcast arrives, these defaults (-1, false, false) are what gets stamped.
     */
    private volatile int lastBatteryLevel = -1;
    private volatile boolean lastBatteryCharging = false;
    private volatile boolean lastBatteryPowerSave = false;

    public static synchronized TemperatureExtractor getInstance() {
        if (instance == null) {
            instance = new TemperatureExtractor();
        }
        return instance;
    }

    @Override
    public void onTemperatureMeasured(float temperature) {
        lastTemperature.set(temperature);
    }

    @Override
    public void onBatteryMeasured(int level, boolean charging, boolean powerSaveMode) {
        lastBatteryLevel = level;
        lastBatteryCharging = charging;
        lastBatteryPowerSave = powerSaveMode;
    }

    public int getLastBatteryLevel() { return lastBatteryLevel; }
    public boolean isLastBatteryCharging() { return lastBatteryCharging; }
    public boolean isLastBatteryPowerSave() { return lastBatteryPowerSave; }

    @Override
    public void onStart(Span span) {
        Float temp = lastTemperature.get();
        if (temp != null) {
            span.setTemperature(temp);
            span.setAttribute(ATTR_TEMPERATURE, temp);
        }
        // Battery values are set whether or not a reading has arrived, so a span started before
        // any broadcast carries level -1.
        span.setBatteryLevel(lastBatteryLevel);
        span.setBatteryCharging(lastBatteryCharging);
        span.setBatteryPowerSave(lastBatteryPowerSave);

        // Inject global tags
        Map<String, Object> meta = GlobalMetaProvider.getCurrentMeta();
        if (meta != null) {
            for (Map.Entry<String, Object> entry : meta.entrySet()) {
                // Values pass through String.valueOf, so a null value becomes the text "null". A
                // key matching an earlier attribute overwrites it.
                span.setAttribute(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }

    @Override
    public void onEnd(Span span) {
        // No-op
    }

    @Override
    public void onCreate(LogRecord logRecord) {
        Float temp = lastTemperature.get();
        if (temp != null) {
            logRecord.setTemperature(temp);
            // The temperature goes into the attribute map as a Float, unlike the global tags,
            // which are stored as strings.
            logRecord.getAttributes().put(ATTR_TEMPERATURE, temp);
        }
        logRecord.setBatteryLevel(lastBatteryLevel);
        logRecord.setBatteryCharging(lastBatteryCharging);
        logRecord.setBatteryPowerSave(lastBatteryPowerSave);

        // Inject global tags
        Map<String, Object> meta = GlobalMetaProvider.getCurrentMeta();
        // Global tags are skipped when the record has no attribute map.
        if (meta != null && logRecord.getAttributes() != null) {
            for (Map.Entry<String, Object> entry : meta.entrySet()) {
                logRecord.getAttributes().put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }
    }
}
