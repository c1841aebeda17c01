package io.valvadex.android.agent.session;

import android.content.Context;
import android.content.SharedPreferences;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

public class SessionManager {

    private final WLogger logger = WLoggerFactory.getLogger(SessionManager.class.getName());

    /**
     * Used only for session ids. The sampling draw uses ThreadLocalRandom.
     */
    private static final Random random = new Random();

    private static final String PREFS_NAME = "otel_rum_session_prefs";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_START_TS = "session_start_ts";
    private static final String KEY_LAST_TS = "session_last_ts";
    private static final String KEY_SHOULD_SAMPLE = "should_sample";
    private static final String KEY_SAMPLING_RATE = "sampling_rate";

    // 4 hours
    private static final long MAX_SESSION_DURATION = 4 * 60 * 60 * 1000;
    // 15 minutes
    private static final long IDLE_TIMEOUT = 15 * 60 * 1000;

    private final SharedPreferences prefs;
    private static SessionManager instance;

    /**
     * Only the application context is used, so the singleton keeps no reference to the caller's
     * Activity.
     */
    private SessionManager(Context ctx) {
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The first Context wins. Later arguments are ignored.
     */
    public static synchronized SessionManager getInstance(Context ctx) {
        if (instance == null) {
            instance = new SessionManager(ctx);
        }
        return instance;
    }

    /**
     * Get existing SessionManager instance.
     * Returns null if not initialized via getInstance(Context).
     *
     * @return SessionManager instance or null
     */
    public static synchronized SessionManager getInstance() {
        // Null until getInstance(Context) has been called once.
        return instance;
    }

    /**
     * 세션 ID를 반환하고 수명 유지
     *
     * @param samplingRate 샘플링 비율 (0.0 ~ 1.0)
     * @return 세션 ID
     */
    public String getSessionId(double samplingRate) {
        long now = System.currentTimeMillis();
        SharedPreferences.Editor editor = prefs.edit();

        String id = prefs.getString(KEY_SESSION_ID, null);
        // On first use both timestamps are 0, so both expiry checks are true.
        long startTs = prefs.getLong(KEY_START_TS, 0);
        long lastTs = prefs.getLong(KEY_LAST_TS, 0);

        // A session that started 1 hour ago with its last call 16 minutes ago expires on idle. A
        // clock set backwards gives negative gaps and no expiry.
        boolean expiredByDuration = (now - startTs) >= MAX_SESSION_DURATION;
        boolean expiredByIdle = (now - lastTs) >= IDLE_TIMEOUT;

        if (expiredByDuration || expiredByIdle) {
            logger.debug("session expired");
        }

        // A sampling decision is drawn only with a new id. For a live session the rate argument is
        // ignored and the stored flag kept.
        if (id == null || expiredByDuration || expiredByIdle) {
            logger.debug("generate new session (with samplingRate=" + samplingRate + ")");

            id = generateSessionId();
            startTs = now;

            // 샘플링 플래그도 함께 자동 저장
            boolean shouldSample = ThreadLocalRandom.current().nextDouble() < samplingRate;
            editor.putBoolean(KEY_SHOULD_SAMPLE, shouldSample)
                    .putFloat(KEY_SAMPLING_RATE, (float) samplingRate);
        }

        // Every call refreshes the last timestamp, so simply reading the id extends the idle
        // window. apply() writes asynchronously.
        editor.putString(KEY_SESSION_ID, id)
                .putLong(KEY_START_TS, startTs)
                .putLong(KEY_LAST_TS, now)
                .apply();

        return id;
    }

    /**
     * 저장된 세션 ID 반환
     * 세션이 없으면 기본 샘플링 비율(0.1)로 생성
     *
     * @return 세션 ID
     */
    public String getSessionId() {
        // 기본 샘플링 비율 또는 저장된 비율 사용
        float savedRate = prefs.getFloat(KEY_SAMPLING_RATE, 0.1f);
        return getSessionId(savedRate);
    }

    /**
     * 새 세션 강제 생성 (샘플링 플래그 포함)
     *
     * @param samplingRate 샘플링 비율 (0.0 ~ 1.0)
     * @return 새로 생성된 세션 ID
     */
    public String createNewSession(double samplingRate) {
        long now = System.currentTimeMillis();
        logger.debug("Force creating new session (samplingRate=" + samplingRate + ")");

        String id = generateSessionId();
        boolean shouldSample = ThreadLocalRandom.current().nextDouble() < samplingRate;

        prefs.edit()
                .putString(KEY_SESSION_ID, id)
                .putLong(KEY_START_TS, now)
                .putLong(KEY_LAST_TS, now)
                .putBoolean(KEY_SHOULD_SAMPLE, shouldSample)
                .putFloat(KEY_SAMPLING_RATE, (float) samplingRate)
                .apply();

        logger.info("New session created: " + id + " (shouldSample=" + shouldSample + ")");
        return id;
    }

    /**
     * 현재 세션의 샘플링 여부 반환
     *
     * @return 샘플링 여부 (기본값: false)
     */
    public boolean shouldSample() {
        // False until a session has been created.
        boolean result = prefs.getBoolean(KEY_SHOULD_SAMPLE, false);
        logger.info("shouldSample() - " + result);
        return result;
    }

    /**
     * 고유한 세션 ID 생성
     * 양수는 "x", 음수는 "z" 접두사 뒤에 36진수 절댓값을 붙입니다.
     */
    private static String generateSessionId() {
        long max = 9007199254740991L; // Number.MAX_SAFE_INTEGER
        long min = -9007199254740991L; // Number.MIN_SAFE_INTEGER
        long range = max - min + 1;
        // n falls within ±9007199254740991. For example, 35 gives "xz" and -36 gives "z10".
        long n = min + (long) (random.nextDouble() * range);
        // Zero would produce "z0", so it is mapped to 1, giving "x1".
        if (n == 0)
            n = 1;
        return (n > 0 ? "x" : "z") + Long.toString(n > 0 ? n : -n, 36);
    }

}
