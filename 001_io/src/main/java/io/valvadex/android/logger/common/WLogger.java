package io.valvadex.android.logger.common;

import io.valvadex.android.logger.common.adapter.WAdapter;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * WLogger는 로그 메시지를 다양한 어댑터를 통해 처리하기 위한 클래스입니다.
 *
 * 이 클래스는 설정된 로그 어댑터에 따라 로그를 기록하며,
 * WLoggerFactory를 통해 WLogger 인스턴스를 생성하는 것이 좋습니다.
 */
public class WLogger {
    private final List<WAdapter> adapterList;
    private final ExecutorService executorService;
    private String loggerName;

    /**
     * WLogger 생성자.
     *
     * @param adapterList 어댑터 리스트
     * @param executorService 스레드 풀
     * @param name 로거 이름
     */
    WLogger(List<WAdapter> adapterList, ExecutorService executorService, String name) {
        // Copied into a copy-on-write list so log() can iterate while adapters are added or
        // removed. Later changes reach this logger only through addAdapter and removeAdapter.
        this.adapterList = new CopyOnWriteArrayList<>(adapterList);
        this.executorService = executorService;
        this.loggerName = name;
    }

    /**
     * 로그 어댑터를 추가합니다.
     *
     * @param adapter 추가할 어댑터
     */
    public void addAdapter(WAdapter adapter) {
        // contains() uses equals(), so this method never adds the same adapter twice. The
        // constructor copy is not deduplicated.
        if (adapter != null && !adapterList.contains(adapter)) {
            adapterList.add(adapter);
        }
    }

    /**
     * 로그 어댑터를 제거합니다.
     *
     * @param adapter 제거할 어댑터
     */
    public void removeAdapter(WAdapter adapter) {
        if (adapter != null) {
            adapterList.remove(adapter);
        }
    }

    /**
     * 정보 레벨 로그 메시지를 기록합니다.
     *
     * @param message 로그 메시지
     */
    public void info(Object message) {
        log(LogLevel.INFO, message);
    }

    /**
     * 디버그 레벨 로그 메시지를 기록합니다.
     *
     * @param message 로그 메시지
     */
    public void debug(Object message) {
        log(LogLevel.DEBUG, message);
    }

    /**
     * 경고 레벨 로그 메시지를 기록합니다.
     *
     * @param message 로그 메시지
     */
    public void warning(Object message) {
        log(LogLevel.WARNING, message);
    }

    /**
     * 에러 레벨 로그 메시지를 기록합니다.
     *
     * @param message 로그 메시지
     */
    public void error(Object message) {
        log(LogLevel.ERROR, message);
    }

    /**
     * 로그 메시지를 어댑터로 전달합니다.
     *
     * @param level 로그 레벨
     * @param message 로그 메시지
     */
    private void log(LogLevel level, Object message) {
        if (adapterList != null) {
            for (final WAdapter wAdapter : adapterList) {
                // Each adapter gets its own task, so the caller never waits on adapter work.
                // Adapters may receive one message in any order and on different pool threads.
                executorService.execute(new Runnable() {
                    @Override
                    public void run() {
                        wAdapter.execute(level, message, loggerName);
                    }
                });
            }
        }
    }

    /**
     * 로거를 종료할 때 호출합니다.
     * 스레드 풀을 종료하고, 800ms 안에 끝나지 않으면 강제로 종료합니다.
     */
    public void shutdown() {
        // The executor is shared by every logger from WLoggerFactory, so shutting it down here
        // stops delivery for all of them.
        executorService.shutdown();
        try {
            // Waits up to 800 ms for queued messages. shutdownNow then drops tasks that have not
            // started.
            if (!executorService.awaitTermination(800, TimeUnit.MILLISECONDS)) {
                executorService.shutdownNow();
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and drops pending tasks in the same way.
            executorService.shutdownNow();
        }
    }
}
