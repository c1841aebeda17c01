/*
 * Keeps one process-wide logger that init builds once from the SDK's logger provider. Each print
 * overload reads it and turns a string or a map into a "userLog" LogRecord. Each record gets an
 * event_name attribute, new trace and log ids, and extras merged from two optional static sources
 * found by reflection, and is then emitted. init must run before any print, or print throws
 * IllegalStateException.
 */
package io.valvadex.android.agent.instrumentation.userlog;

import android.app.Application;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.Logger;
import io.valvadex.android.agent.core.IdGenerator;
import io.valvadex.android.agent.sdk.TelemetrySdk;

import java.util.Map;

public final class UserLogger {
    /**
     * Volatile because print reads it without a lock; it is assigned only after internalInit has
     * set the logger, so a reader never sees a half-built instance.
     */
    private static volatile UserLogger instance;
    private Logger logger;
    private TelemetrySdk telemetrySdk;

    private UserLogger() {}

    public static void init(Application application, TelemetrySdk sdk) {
        // Double-checked locking: the outer check skips the lock once set up, and the inner check
        // stops two racing threads from both building an instance. A later init with a different
        // SDK is ignored.
        if (instance == null) {
            synchronized (UserLogger.class) {
                if (instance == null) {
                    UserLogger ul = new UserLogger();
                    ul.internalInit(application, sdk);
                    instance = ul;
                }
            }
        }
    }

    private void internalInit(Application application, TelemetrySdk sdk) {
        this.telemetrySdk = sdk;
        this.logger = sdk.getLoggerProvider().getLogger();
    }

    public static void print(String message) {
        // Read once into a local so the null check and the call use the same reference.
        UserLogger ul = instance;
        if (ul == null) {
            throw new IllegalStateException("UserLogger is not initialized. Call UserLogger.init() first.");
        }
        ul.printMessage(message);
    }

    public static void print(Map<Object, Object> mapMessage) {
        UserLogger ul = instance;
        if (ul == null) {
            throw new IllegalStateException("UserLogger is not initialized. Call UserLogger.init() first.");
        }
        ul.printMessage(mapMessage);
    }

    /**
     * Keys are turned into strings with toString. "event_name" and "messages" are kept as they
     * are, and every other key gets a ".c" suffix. Example: {screen=home, messages=hi, 7=x} gives
     * {event_name=userLog, screen.c=home, messages=hi, 7.c=x}. A map key "event_name" replaces the
     * preset "userLog" value.
     */
    @SuppressWarnings("rawtypes")
    private void printMessage(Map mapMessage) {
        Map<String, Object> attrs = new java.util.HashMap<>();
        attrs.put("event_name", "userLog");

        for (Object entryObj : mapMessage.entrySet()) {
            @SuppressWarnings("rawtypes")
            Map.Entry entry = (Map.Entry) entryObj;
            String key = entry.getKey().toString();
            if (key.equals("event_name") || key.equals("messages")) {
                attrs.put(key, entry.getValue());
            } else {
                attrs.put(key + ".c", entry.getValue());
            }
        }

        LogRecord record = new LogRecord(
                "userLog",
                System.currentTimeMillis(),
                attrs
        );

        // Set trace_id and log_id
        String traceId = IdGenerator.generateId();
        // The trace id and the log id come from two separate generateId calls.
        record.setTraceId(traceId);
        String logId = IdGenerator.generateId();
        record.setLogId(logId);

        // Set name
        record.setName("userLog");

        // Set extras - combine both API sources
        java.util.Map<String, Object> mergedExtras = new java.util.HashMap<>();

        // ValvadexExtra.getMap() values
        try {
            // If the class or the method is absent, or the call throws, the exception is swallowed
            // and the record is still emitted without these extras.
            Class<?> valvadexExtraClass = Class.forName("io.valvadex.android.agent.extra.ValvadexExtra");
            java.lang.reflect.Method getMapMethod = valvadexExtraClass.getMethod("getMap");
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> valvadexExtras = (java.util.Map<String, Object>) getMapMethod.invoke(null);
            if (valvadexExtras != null && !valvadexExtras.isEmpty()) {
                mergedExtras.putAll(valvadexExtras);
            }
        } catch (Exception e) {
            // Silent fail
        }

        // Extras.getExtra() values
        try {
            // Merged after the ValvadexExtra values, so on a shared key this source's value wins.
            Class<?> extrasClass = Class.forName("io.valvadex.android.agent.api.Extras");
            java.lang.reflect.Method getExtraMethod = extrasClass.getMethod("getExtra");
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> apiExtras = (java.util.Map<String, Object>) getExtraMethod.invoke(null);
            if (apiExtras != null && !apiExtras.isEmpty()) {
                mergedExtras.putAll(apiExtras);
            }
        } catch (Exception e) {
            // Silent fail
        }

        // Extras are set only when at least one source gave entries, so a record never carries an
        // empty extras map from here.
        if (!mergedExtras.isEmpty()) {
            record.setExtras(mergedExtras);
        }
        // Emitted only after every field is set.
        logger.emit(record);
    }

    /**
     * Unlike the map overload, the text always goes under "messages.c". Example: print("hi") gives
     * {event_name=userLog, messages.c=hi}.
     */
    private void printMessage(String message) {
        Map<String, Object> attrs = new java.util.HashMap<>();
        attrs.put("event_name", "userLog");
        attrs.put("messages.c", message);

        LogRecord record = new LogRecord(
                "userLog",
                System.currentTimeMillis(),
                attrs
        );

        // Set trace_id and log_id
        String traceId = IdGenerator.generateId();
        record.setTraceId(traceId);
        String logId = IdGenerator.generateId();
        record.setLogId(logId);

        // Set name
        record.setName("userLog");

        // Set extras - combine both API sources
        java.util.Map<String, Object> mergedExtras = new java.util.HashMap<>();

        // ValvadexExtra.getMap() values
        try {
            Class<?> valvadexExtraClass = Class.forName("io.valvadex.android.agent.extra.ValvadexExtra");
            java.lang.reflect.Method getMapMethod = valvadexExtraClass.getMethod("getMap");
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> valvadexExtras = (java.util.Map<String, Object>) getMapMethod.invoke(null);
            if (valvadexExtras != null && !valvadexExtras.isEmpty()) {
                mergedExtras.putAll(valvadexExtras);
            }
        } catch (Exception e) {
            // Silent fail
        }

        // Extras.getExtra() values
        try {
            // As in the map overload, this source is merged second, so its value wins on a shared
            // key.
            Class<?> extrasClass = Class.forName("io.valvadex.android.agent.api.Extras");
            java.lang.reflect.Method getExtraMethod = extrasClass.getMethod("getExtra");
            @SuppressWarnings("unchecked")
            java.util.Map<String, Object> apiExtras = (java.util.Map<String, Object>) getExtraMethod.invoke(null);
            if (apiExtras != null && !apiExtras.isEmpty()) {
                mergedExtras.putAll(apiExtras);
            }
        } catch (Exception e) {
            // Silent fail
        }

        if (!mergedExtras.isEmpty()) {
            record.setExtras(mergedExtras);
        }

        // Emitted only after ids, name and any extras are set.
        logger.emit(record);
    }
}
