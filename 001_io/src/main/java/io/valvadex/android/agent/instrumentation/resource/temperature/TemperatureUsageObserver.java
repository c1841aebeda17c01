package io.valvadex.android.agent.instrumentation.resource.temperature;

/**
 * Receives readings from the battery broadcast receiver. Only the temperature callback must be
 * implemented.
 */
public interface TemperatureUsageObserver {
    /** Called with the battery temperature in degrees Celsius */
    void onTemperatureMeasured(float temperature);

    /**
     * Additional battery information collection (default no-op)
     * @param level percent 0-100, -1 if unknown
     * @param charging whether charging
     * @param powerSaveMode whether power save mode is enabled
     */
    default void onBatteryMeasured(int level, boolean charging, boolean powerSaveMode) {
    }
}
