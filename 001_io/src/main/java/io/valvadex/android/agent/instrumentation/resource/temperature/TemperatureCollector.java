/*
 * Listens for battery-changed broadcasts and passes each one to the registered observers.
 * Observers first get the temperature converted to Celsius, then battery percent, charging state
 * and power-save mode. start registers the receiver and feeds it the sticky intent returned by
 * registration, so observers get current values without waiting for the next change.
 */
package io.valvadex.android.agent.instrumentation.resource.temperature;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.PowerManager;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TemperatureCollector {
    private static final WLogger logger = WLoggerFactory.getLogger("TemperatureCollector");
    /**
     * Copy-on-write, so adding an observer during a broadcast does not disturb the loop that is
     * notifying the others.
     */
    private final List<TemperatureUsageObserver> observers = new CopyOnWriteArrayList<>();

    public void addObserver(TemperatureUsageObserver observer) {
        if (observer != null) {
            observers.add(observer);
        }
    }

    /**
     * Observers must be added before this call to receive the initial sticky values. Nothing here
     * unregisters the receiver from the given context.
     */
    public void start(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        
        // The sticky intent returned on registration carries the current battery state
        Intent stickyIntent = context.registerReceiver(receiver, filter);
        if (stickyIntent != null) {
            receiver.onReceive(context, stickyIntent);
        }
    }

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) return;

            int temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);
            // A missing temperature extra skips only the temperature callback; battery values are
            // still sent below.
            if (temperature != -1) {
                // Android battery temperature has a unit of tenth of a degree Celsius (e.g., 254 -> 25.4 C)
                float temp = temperature / 10.0f;
                for (TemperatureUsageObserver observer : observers) {
                    observer.onTemperatureMeasured(temp);
                }
            }

            // Additional Battery collection
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
            // Example: level 45 and scale 50 give 45*100/50 = 90 percent; a missing level or a
            // non-positive scale gives -1.
            int batteryPercent = (level >= 0 && scale > 0) ? (level * 100 / scale) : -1;

            int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // A full battery counts as charging; any other status, including unknown, counts as
            // not charging.
            boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                    || status == BatteryManager.BATTERY_STATUS_FULL;

            boolean powerSave = false;
            // If power-save mode cannot be read, it is reported as false and the battery callback
            // still runs.
            try {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                if (pm != null) {
                    powerSave = pm.isPowerSaveMode();
                }
            } catch (Exception ignored) {
            }

            for (TemperatureUsageObserver observer : observers) {
                observer.onBatteryMeasured(batteryPercent, charging, powerSave);
            }
        }
    };
}
