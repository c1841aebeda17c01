package io.valvadex.android.logger.file;

import android.util.Log;

import io.valvadex.android.logger.common.LogLevel;
import io.valvadex.android.logger.common.WLoggerFactory;
import io.valvadex.android.logger.common.printer.WLogPrinter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * FilePrinter는 로그 메시지를 파일로 출력하는 클래스입니다.
 *
 * 이 클래스는 로그 메시지를 설정된 최대 파일 크기에 따라 로테이션하며,
 * 파일에 메시지를 기록합니다.
 *
 * 스레드 안전하게 동작하도록 synchronized를 사용합니다.
 */
public class FilePrinter implements WLogPrinter {
    private static final String TAG = "VALVADEX";
    private final File logFile;
    private final long maxFileSize;

    /**
     * FilePrinter 생성자.
     *
     * @param logFile 로그를 기록할 파일
     * @param maxFileSize 로그 파일의 최대 크기 (바이트 단위)
     */
    public FilePrinter(File logFile, long maxFileSize) {
        this.logFile = logFile;
        this.maxFileSize = maxFileSize;
        try {
            if (!logFile.exists()) {
                boolean fileCreated = logFile.createNewFile();
                if (!fileCreated && WLoggerFactory.isDebug()) {
                    Log.e(TAG, "Failed to create log file: " + logFile.getAbsolutePath());
                }
            }
        } catch (IOException e) {
            if (WLoggerFactory.isDebug()) {
                Log.e(TAG, "Error creating log file: " + e.getMessage());
            }
        }
    }

    /**
     * 로그 메시지를 파일에 기록합니다.
     * 만약 파일 크기가 최대 크기를 초과하면 로그 파일을 로테이션합니다.
     *
     * @param level 로그 레벨
     * @param tag 로그 태그
     * @param message 로그 메시지
     */
    @Override
    synchronized public void print(LogLevel level, String tag, String message) {
        // The lock is per printer. Each FileAdapter owns one printer, so writes to one file never
        // interleave.
        try {
            // The check adds the file's byte length to the message's character count. The appended
            // newline is not counted.
            if (logFile.length() + message.length() > maxFileSize) {
                rotateLogFile();
            }

            // Append mode opens the file per message. FileWriter creates the file if rotation left
            // none.
            try (FileWriter writer = new FileWriter(logFile, true)) {
                writer.append(message).append("\n");
            }
        } catch (IOException e) {
            if (WLoggerFactory.isDebug()) {
                Log.e(TAG, "Failed to write log to file: " + e.getMessage());
            }
        }
    }

    // .bak 파일로 로그 파일을 회전시킵니다.
    // 기존 백업 파일이 존재하는 경우 삭제 후 회전을 수행합니다.
    private void rotateLogFile() {
        File backupFile = new File(logFile.getParent(), logFile.getName() + ".bak");
        if (backupFile.exists()) {
            boolean deleted = backupFile.delete();
            if (!deleted) {
                if (WLoggerFactory.isDebug()) {
                    Log.e(TAG, "Failed to delete existing backup file: " + backupFile.getAbsolutePath());
                }
                // The file keeps growing, and the next print tries to rotate again.
                return; // 삭제 실패 시 회전 중지
            }
        }

        // On failure the current file stays in place, and writing continues into it.
        boolean success = logFile.renameTo(backupFile);
        if (!success) {
            if (WLoggerFactory.isDebug()) {
                Log.e(TAG, "Failed to rotate log file.");
            }
            return;
        }

        try {
            // A failure here is tolerated, because the FileWriter in print creates the file when
            // it is missing.
            boolean fileCreated = logFile.createNewFile();
            if (!fileCreated && WLoggerFactory.isDebug()) {
                Log.e(TAG, "Failed to create new log file after rotation.");
            }
        } catch (IOException e) {
            if (WLoggerFactory.isDebug()) {
                Log.e(TAG, "Error creating new log file after rotation: " + e.getMessage());
            }
        }
    }
}
