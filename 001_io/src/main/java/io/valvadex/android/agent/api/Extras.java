/*
 * Keeps one static, process-wide map of extras; clearExtra replaces it with a new map, so maps
 * returned by earlier getExtra calls keep their old entries.
 */
package io.valvadex.android.agent.api;

import java.util.HashMap;
import java.util.Map;

public class Extras {
    private static Map<String, Object> extras = new HashMap<>();

    public static void putExtra(String key, Object value) {
        extras.put(key, value);
    }

    public static void clearExtra() {
        extras = new HashMap<>();
    }

    public static Map<String, Object> getExtra() {
        return extras;
    }
}
