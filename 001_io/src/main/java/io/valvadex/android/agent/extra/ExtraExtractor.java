package io.valvadex.android.agent.extra;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.LogRecordExtractor;
import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.SpanExtractor;

import java.util.HashMap;
import java.util.Map;

/**
 * ValvadexExtra의 extra를 Span/LogRecord에 자동으로 적용하는 Extractor.
 *
 * <p>동작 방식</p>
 * <ol>
 *   <li>LogRecord는 onCreate 단계에서 ValvadexExtra.getMap()의 데이터를 extras에 추가</li>
 *   <li>Span은 onEnd 단계에서 ValvadexExtra.getMap()의 데이터를 extras에 추가</li>
 * </ol>
 */
public class ExtraExtractor implements SpanExtractor, LogRecordExtractor {

    @Override
    public void onCreate(LogRecord record) {
        // The shared map is read when the record is created, so later set or remove calls do not
        // affect this record.
        Map<String, Object> extraMap = ValvadexExtra.getMap();
        // Copied under the map's lock, so a set or remove on another thread waits for the copy.
        synchronized (extraMap) {
            if (!extraMap.isEmpty()) {
                Map<String, Object> existingExtras = record.getExtras();
                if (existingExtras != null && !existingExtras.isEmpty()) {
                    // Existing extras are copied first, so ValvadexExtra values win when a key appears
                    // in both.
                    HashMap<String, Object> merged = new HashMap<>(existingExtras);
                    merged.putAll(extraMap);
                    record.setExtras(merged);
                } else {
                    // This is a copy, so later changes to ValvadexExtra leave this record unchanged.
                    record.setExtras(new HashMap<>(extraMap));
                }
            }
        }
    }

    @Override
    public void onStart(Span span) {
        // Span 생성 시점에는 extra 주입하지 않음
    }

    @Override
    public void onEnd(Span span) {
        // Span 종료 시점에 extras를 span에 merge
        Map<String, Object> extraMap = ValvadexExtra.getMap();
        // Copied under the map's lock, so a set or remove on another thread waits for the copy.
        synchronized (extraMap) {
            if (!extraMap.isEmpty()) {
                Map<String, Object> existingExtras = span.getExtras();
                // An empty existing map takes the merge branch, which gives the same result as
                // copying.
                if (existingExtras == null) {
                    span.setExtras(new HashMap<>(extraMap));
                } else {
                    HashMap<String, Object> merged = new HashMap<>(existingExtras);
                    merged.putAll(extraMap);
                    span.setExtras(merged);
                }
            }
        }
    }
}
