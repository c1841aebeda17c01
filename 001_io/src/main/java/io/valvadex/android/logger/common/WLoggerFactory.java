package io.valvadex.android.logger.common;

import android.content.Context;

import io.valvadex.android.logger.common.adapter.WAdapter;
import io.valvadex.android.logger.file.FileAdapter;
import io.valvadex.android.logger.logcat.LogcatAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * WLoggerFactory는 WLogger 인스턴스를 생성하고 관리하는 팩토리 클래스입니다.
 *
 * 이 클래스는 로그 어댑터와 스레드 풀을 관리하며,
 * 각 로거 이름별로 WLogger 인스턴스를 생성합니다.
 *
 * 주의:
 * -로그 사용전에 Application에서 WLoggerFactory.initialize(context) 를 호출하는 것을 권장합니다.
 *
 * --사용 예시 =
 * WLoggerFactory.setDebug(BuildConfig.DEBUG);
 * WLoggerFactory.enableFileLogging(context);
 *
 * WLogger logger = WLoggerFactory.getLogger("VALVADEX");
 * logger.info("message");
 *
 * 종료 시에는 WLoggerFactory.clearLoggers(); 를 호출해 스레드 풀을 정리합니다.
 */
public class WLoggerFactory {
    private static final ConcurrentHashMap<String, WLogger> loggers;
    private static Context appContext;
    private static volatile Boolean debug;
    private static volatile ExecutorService executorService;
    private static List<WAdapter> adapters;

    static {
        // Defaults to true, so FileAdapter writes to disk until setDebug(false) is called.
        debug = true;
        loggers = new ConcurrentHashMap<>();
        // Two threads are shared by every logger. clearLoggers replaces the pool it shuts down.
        executorService = Executors.newFixedThreadPool(2);
        // Copy-on-write, so getLogger and addAdapter may run on several threads at once.
        adapters = new CopyOnWriteArrayList<>();
    }

    private WLoggerFactory() {
    }

    /**
     * 사용자가 직접 로그 어댑터를 추가합니다.
     * @param adapter WAdapter
     */
    public static void addAdapter(WAdapter adapter) {
        // Updates the list used for loggers created later and also every existing logger. There is
        // no duplicate check here, unlike WLogger.addAdapter.
        if (adapter != null) {
            adapters.add(adapter);
            for (WLogger logger : loggers.values()) {
                logger.addAdapter(adapter);
            }
        }
    }

    /**
     * 등록된 로그 어댑터를 삭제합니다.
     * @param adapter WAdapter
     */
    public static void removeAdapter(WAdapter adapter) {
        if (adapter != null) {
            adapters.remove(adapter);
            for (WLogger logger : loggers.values()) {
                logger.removeAdapter(adapter);
            }
        }
    }

    /**
     * 등록된 로그 어댑터 목록을 반환합니다.
     * 외부에서 변경되지 않도록 복사본으로 전달합니다.
     *
     * @return 등록된 로그 어댑터 목록
     */
    public static List<WAdapter> getAdapters() {
        return new ArrayList<>(adapters);
    }

    /**
     * 로깅 디버그 여부를 반환합니다.
     *
     * @return 로깅 디버그 여부
     */
    public static Boolean isDebug() {
        return debug;
    }

    /**
     * 로깅 디버그 여부를 설정합니다.
     * 디버그가 true 일때에만 파일 기록 등의 로깅 작업을 수행합니다.
     *
     * @param debug 로깅 디버그 여부
     */
    public static void setDebug(Boolean debug) {
        WLoggerFactory.debug = debug;
    }

    /**
     * 로거 사용 전에 호출되어야 합니다. (예: Application 클래스의 onCreate()에서)
     * 전달받은 컨텍스트의 ApplicationContext를 저장하며,
     * WLoggerFactory.getAppContext(); 로 가져올 수 있습니다.
     *
     * @param context 애플리케이션 컨텍스트
     */
    public static void initialize(Context context) {
        // Keeps the application context rather than the one passed in. context must not be null.
        // FileAdapter.manageLogFiles reads this value on every write.
        appContext = context.getApplicationContext();
    }

    /**
     * 로컬 파일 기록을 사용합니다.
     * 파일 어댑터를 만들어 addAdapter까지 처리합니다.
     *
     * @param context 애플리케이션 컨텍스트
     */
    public static void enableFileLogging(Context context) {
        if (context != null) {
            // Each call builds a new FileAdapter, which creates a new randomly named file.
            FileAdapter fileAdapter = new FileAdapter(context.getApplicationContext());
            addAdapter(fileAdapter);
        }
    }

    /**
     * 로그를 파일에 저장하지 않으려면, 이 메서드를 호출하여 파일 어댑터를 제거할 수 있습니다.
     */
    public static void disableFileLogging() {
        // Matches are collected first and removed afterwards through removeAdapter, which also
        // takes them from every logger.
        List<WAdapter> toRemove = new ArrayList<>();
        for (WAdapter adapter : adapters) {
            if (adapter instanceof FileAdapter) {
                toRemove.add(adapter);
            }
        }
        for (WAdapter adapter : toRemove) {
            removeAdapter(adapter);
        }
    }

    /**
     * @return 애플리케이션에서 등록(initialize)시 전달받은 Context를 리턴
     */
    public static Context getAppContext() {
        return appContext;
    }

    /**
     * 주어진 로거 이름에 해당하는 WLogger 인스턴스를 반환합니다.
     * 로거가 없으면 새로 생성합니다.
     * getLogger()시 리스트가 비어있으면 LogcatAdapter를 기본 출력 정책으로 추가합니다.
     *
     * @param loggerName 로거 이름
     * @return WLogger 인스턴스 (nonNull)
     */
    public static WLogger getLogger(String loggerName) {
        // 기본 어댑터가 없으면 LogcatAdapter와, 초기화되어 있다면 FileAdapter 추가
        synchronized (WLoggerFactory.class) {
            if (adapters.isEmpty()) {
                // Defaults apply whenever the list is empty, including after every adapter has
                // been removed. A FileAdapter is added only if initialize() ran first.
                adapters.add(new LogcatAdapter());
                if (appContext != null) {
                    adapters.add(new FileAdapter(appContext));
                }
            }
        }

        WLogger wLogger = loggers.get(loggerName);
        if (wLogger != null) {
            return wLogger;
        }

        WLogger newLogger = new WLogger(adapters, executorService, loggerName);
        // putIfAbsent settles races. If another thread stored a logger under this name first, that
        // logger is returned and newLogger is discarded. loggerName must not be null, because
        // ConcurrentHashMap rejects null keys.
        WLogger existingLogger = loggers.putIfAbsent(loggerName, newLogger);
        return existingLogger != null ? existingLogger : newLogger;
    }

    /**
     * 등록된 로거 목록을 초기화하고 스레드 풀을 종료합니다.
     * 애플리케이션 종료 시 호출하세요.
     */
    public static void clearLoggers() {
        // All loggers share one pool, so the first shutdown ends it for all of them.
        for (WLogger logger : loggers.values()) {
            logger.shutdown();
        }
        // The adapters list is kept, so loggers created after this call get the same adapters, and
        // a new pool, since the old one is shut down.
        loggers.clear();
        executorService = Executors.newFixedThreadPool(2);
    }
}
