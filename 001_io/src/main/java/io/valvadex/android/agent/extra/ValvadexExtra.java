package io.valvadex.android.agent.extra;

import android.content.Context;

import io.valvadex.android.agent.instrumentation.common.GlobalMetaProvider;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Span/LogRecord 생성상에 데이터를 추가하기 위한 Extra Map
 */
public class ValvadexExtra {
    private static final WLogger logger = WLoggerFactory.getLogger("ValvadexExtra");
    public static final String USER_ID = "userId";
    /**
     * Synchronized, so set and remove on one thread and ExtraExtractor's copies on another do not
     * meet; the copies hold the map's lock while they read it.
     */
    private static final Map<String, Object> _MAP = Collections.synchronizedMap(new HashMap<>());
    public static Map<String,Object> getMap(){
        return _MAP;
    }

    public static void set(String key, Object value) {
        // A null value is still stored here, but updateUserId ignores it.
        _MAP.put(key, value);

        // userId/user_id 설정 시 meta와 SharedPreferences 업데이트
        if (USER_ID.equals(key) || "user_id".equals(key)) {
            // Either key spelling updates the meta and the saved preference.
            updateUserId(value);
        }
    }

    public static void remove(String key){
        // Removing the user id leaves the meta entry and the saved preference as they were.
        _MAP.remove(key);
    }

    /**
     * userId를 변경하면 meta와 SharedPreferences를 업데이트.
     *
     * @param value userId 값
     */
    private static void updateUserId(Object value) {
        if (value == null) {
            return;
        }

        // Non-string values are stored as text, e.g. the Integer 42 becomes "42".
        String userId = String.valueOf(value);

        // 1. meta 업데이트
        Map<String, Object> currentMeta = GlobalMetaProvider.getCurrentMeta();
        if (currentMeta != null) {
            // The meta key is "user_id", while the preferences key is "userId".
            currentMeta.put("user_id", userId);
            logger.info("user_id updated in meta: " + userId);
        }

        // 2. SharedPreferences 업데이트
        try {
            Context context = WLoggerFactory.getAppContext();
            if (context != null) {
                context.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putString("userId", userId)
                        .apply();
            }
        } catch (Exception e) {
            // Only the preference write is affected; the map and meta updates already made stay in
            // place.
            logger.debug("Failed to update userId in SharedPreferences: " + e.getMessage());
        }
    }
}
