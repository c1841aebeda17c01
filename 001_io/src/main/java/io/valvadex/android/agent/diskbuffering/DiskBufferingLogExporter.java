/*
 * Buffers log records in memory and appends them to a file as one JSON object per line, writing a
 * batch whenever the queue reaches flushThreshold records and draining whatever is left on
 * shutdown. export, shutdown and the private flush share the queue and the single writer, guarded
 * by the object's monitor through the synchronized public methods. Example: with a threshold of 3,
 * the first two exports only queue, and the third writes three lines. shutdown closes the writer,
 * so it is meant to be the last call.
 */
package io.valvadex.android.agent.diskbuffering;

import io.valvadex.android.agent.api.LogRecord;
import io.valvadex.android.agent.exporter.LogExporter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;

import valvadex.android.agent.jsonparser.JSONValue;

public class DiskBufferingLogExporter implements LogExporter {
    private final File bufferFile;
    private final Queue<LogRecord> queue = new ArrayDeque<>();
    private BufferedWriter writer;
    /**
     * A value of 1 or less makes every export write at once, because the size check runs after the
     * record is added.
     */
    private final int flushThreshold;

    public DiskBufferingLogExporter(File bufferFile, int flushThreshold) {
        this.bufferFile = bufferFile;
        this.flushThreshold = flushThreshold;
        try {
            // append=true keeps lines from earlier runs, and a file that cannot be opened makes
            // the constructor throw an unchecked exception.
            writer = new BufferedWriter(new FileWriter(bufferFile, true));
        } catch (IOException e) {
            throw new RuntimeException("버퍼 파일 열기 실패", e);
        }
    }

    @Override
    public synchronized void export(LogRecord record) {
        queue.add(record);

        if (queue.size() >= flushThreshold) {
            flush();
        }
    }


    @Override
    public synchronized void shutdown() {
        try {
            flush();
        } finally {
            // Closed even when the final write fails, for example on a full disk.
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private void flush() {
        try {
            // Each record is removed from the queue as it is written, so one flush writes the
            // whole backlog in arrival order.
            while (!queue.isEmpty()) {
                LogRecord rec = queue.poll();
                // 간단히 JSON 형태로 직렬화 (수동)
                String json = toJson(rec);
                writer.write(json);
                writer.newLine();
            }
            // Pushes the buffered characters to the file once per batch rather than once per line.
            writer.flush();
        } catch (IOException e) {
            throw new RuntimeException("디스크 버퍼링 중 오류", e);
        }
    }

    /**
     * The timestamp goes out as a bare number, while the body and every attribute value go out as
     * escaped strings, so an attribute count=42 becomes "count":"42".
     */
    private String toJson(LogRecord rec) {
        StringBuilder sb = new StringBuilder();
        sb.append("{")
                .append("\"timestamp\":").append(rec.getTimestamp()).append(",")
                .append("\"body\":").append("\"").append(JSONValue.escape(rec.getBody())).append("\"");
        // The trailing-comma trim further down relies on at least one entry having been appended,
        // and this emptiness check guarantees that.
        if (!rec.getAttributes().isEmpty()) {
            sb.append(",\"attributes\":{");
            for (Map.Entry<String, Object> entry : rec.getAttributes().entrySet()) {
                String k = entry.getKey();
                Object v = entry.getValue();
                sb.append("\"").append(JSONValue.escape(k)).append("\":\"").append(JSONValue.escape(String.valueOf(v))).append("\",");
            }
            // 마지막 쉼표 제거
            sb.setLength(sb.length() - 1);
            sb.append("}");
        }
        sb.append("}");
        return sb.toString();
    }
}
