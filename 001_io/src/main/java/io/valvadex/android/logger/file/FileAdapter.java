package io.valvadex.android.logger.file;

import android.content.Context;
import android.util.Log;

import io.valvadex.android.logger.common.LogLevel;
import io.valvadex.android.logger.common.WLoggerFactory;
import io.valvadex.android.logger.common.adapter.WAdapter;
import io.valvadex.android.logger.common.formatter.SimpleLogFormatter;
import io.valvadex.android.logger.common.formatter.WLogFormatter;
import io.valvadex.android.logger.common.printer.WLogPrinter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

/**
 * FileAdapter는 로그 메시지를 파일로 저장하는 어댑터 클래스입니다.
 *
 * 이 클래스는 로그를 설정된 포맷으로 포맷팅하고,
 * 파일에 저장하는 기능을 수행합니다.
 *
 * 오래된 로그 파일의 정리를 포함하고 있습니다.
 */
public class FileAdapter implements WAdapter {

    private static final String TAG = "FileAdapter";

    private final WLogFormatter formatter;
    private final WLogPrinter printer;
    private final Context context;

    private final static Random random = new Random();
    /**
     * Counts only files ending in ".log". Rotation backups end in ".bak" and are never counted or
     * deleted by manageLogFiles.
     */
    private static final int MAX_LOG_FILES = 3;

    /**
     * FileAdapter 생성자.
     */
    public FileAdapter(Context context) {
        this.formatter = new SimpleLogFormatter();
        this.printer = createFilePrinter(context);
        this.context = context;
    }

    // 파일 프린터를 생성합니다.
    // return WLogPrinter
    private WLogPrinter createFilePrinter(Context context) {
        // This path must match the one in manageLogFiles, which prunes this directory.
        File logsDir = new File(context.getFilesDir(), "valvadex/logs");
        if (!logsDir.exists()) {
            boolean dirCreated = logsDir.mkdirs();
            if (!dirCreated && WLoggerFactory.isDebug()) {
                Log.e(TAG, "Failed to create logs directory: " + logsDir.getAbsolutePath());
            }
        }

        // The date is fixed when the adapter is constructed, so one instance keeps writing to the
        // same file across days.
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date());

        String randomId = generateFileId();

        // The result has the form "<date>_x<base36>.log", for example an id of 35 gives "_xz".
        String fileName = date + "_" + randomId + ".log";
        File logFile = new File(logsDir, fileName);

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

        // 5 * 1024 * 1024 = 5,242,880 bytes. The int product fits before it is widened to long.
        long maxFileSize = 5 * 1024 * 1024; // 5MB
        return new FilePrinter(logFile, maxFileSize);
    }

    /**
     * 로그 메시지를 설정된 포맷으로 만들어서, 파일에 저장합니다.
     *
     * @param level 로그 레벨
     * @param message 로그 메시지
     * @param loggerName 로거 이름
     */
    @Override
    public void execute(LogLevel level, Object message, String loggerName) {

        // 디버그 모드가 아니면 기록하지 않습니다.
        if (!WLoggerFactory.isDebug()) {
            // Checked on every message, so setDebug(false) stops writing without removing the
            // adapter.
            return;
        }

        String logMessage = formatter.format(level, message, loggerName);
        printer.print(level, loggerName, logMessage);
        manageLogFiles();
    }

    // 로그 파일이 MAX_LOG_FILES개를 넘으면 가장 오래된 파일부터 삭제합니다.
    private void manageLogFiles() {
        // Uses the constructor's context, so WLoggerFactory.initialize() is not needed. All
        // FileAdapters share this directory, so their files are counted together.
        File logsDir = new File(context.getFilesDir(), "valvadex/logs");

        if (!logsDir.exists()) {
            return;
        }

        // 이름이 ".log"로 끝나는 파일만 가져옵니다.
        File[] logFiles = logsDir.listFiles((dir, name) -> name.endsWith(".log"));

        if (logFiles != null && logFiles.length > MAX_LOG_FILES) {
            // Oldest first. For example, with 5 files the 2 least recently modified are deleted.
            Arrays.sort(logFiles, Comparator.comparingLong(File::lastModified));

            int filesToDelete = logFiles.length - MAX_LOG_FILES;
            for (int i = 0; i < filesToDelete; i++) {
                File fileToDelete = logFiles[i];
                boolean deleted = fileToDelete.delete();
                if (WLoggerFactory.isDebug()) {
                    if (deleted) {
                        Log.i(TAG, "Deleted old log file: " + fileToDelete.getAbsolutePath());
                    } else {
                        Log.e(TAG, "Failed to delete old log file: " + fileToDelete.getAbsolutePath());
                    }
                }
            }
        }
    }

    // 음수는 "z", 양수는 "x" 접두사를 붙인 36진수 문자열로 파일 ID를 만듭니다.
    private static String generateFileId() {
        // Bounds are ±(2^53 − 1), so negating any value in range cannot overflow a long.
        long minValue = -9007199254740991L;
        long maxValue = 9007199254740991L; // Number.MAX_SAFE_INTEGER

        long range = maxValue - minValue + 1L;
        long randomLong = minValue + (long) (random.nextDouble() * range);

        // Zero would fall to the else branch as "z0". Mapping it to 1 means zero never appears.
        // For example, -36 gives "z10".
        if (randomLong == 0L) {
            randomLong = 1L;
        }

        if (randomLong > 0L) {
            return "x" + Long.toString(randomLong, 36);
        } else {
            return "z" + Long.toString(-randomLong, 36);
        }
    }
}
