/*
 * Reuses HttpLogExporter unchanged and passes every constructor argument through, so a bad
 * endpoint fails here with the same IOException.
 */
package io.valvadex.android.agent.exporter.network;

import java.io.IOException;
import java.util.Map;

public class CrashLogExporter extends HttpLogExporter {

    public CrashLogExporter(String endpoint, Map<String, Object> metaMap, int connectTimeoutMs, int readTimeoutMs) throws IOException {
        super(endpoint, metaMap, connectTimeoutMs, readTimeoutMs);
    }
}
