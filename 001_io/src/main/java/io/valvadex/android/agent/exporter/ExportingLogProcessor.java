package io.valvadex.android.agent.exporter;

import io.valvadex.android.agent.api.Extras;
import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.api.LogRecordProcessor;

/**
 * LogExporter를 사용하여 LogRecord를 처리하는 LogRecordProcessor 구현체
 * onEmit() 호출 시 전달받은 exporter에게 record를 넘겨줍니다.
 * shutdown() 호출 시 exporter도 함께 shutdown 처리합니다.
 */
public class ExportingLogProcessor implements LogRecordProcessor {
    private final LogExporter exporter;

    public ExportingLogProcessor(LogExporter exporter) {
        this.exporter = exporter;
    }

    @Override
    public void onEmit(LogRecord record) {
        // Extras are attached before export so that exporters can serialize them with the record.
        record.setExtras(Extras.getExtra());
        exporter.export(record);
    }

    @Override
    public void shutdown() {
        // Shutdown is only passed on, because the processor holds no resources of its own.
        exporter.shutdown();
    }
}
