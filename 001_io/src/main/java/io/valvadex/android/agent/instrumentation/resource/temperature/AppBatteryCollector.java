/*
 * Keeps baselines for this process's elapsed CPU time and this UID's received and transmitted
 * bytes. Each collect replaces those baselines with current readings and stores the differences,
 * so every delta covers the time since the previous start or collect. start must run first: it
 * saves the application context and the baselines, and sets the flag that collect checks. A second
 * start is ignored. Both calls also refresh WiFi, mobile and Bluetooth power from a system health
 * snapshot on API 24+, overwriting those absolute values rather than differencing them.
 */
package io.valvadex.android.agent.instrumentation.resource.temperature;

import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.health.HealthStats;
import android.os.health.SystemHealthManager;
import android.os.health.UidHealthStats;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

/**
 * 앱별 배터리 상세 수집기
 *
 * SystemHealthManager.takeMyUidSnapshot (API 24+): WiFi/Mobile/Bluetooth 전력 사용량
 * Process.getElapsedCpuTime + TrafficStats: CPU 시간 및 Network 사용량 delta
 * 측정할 수 없는 값은 0으로 남는다.
 */
public class AppBatteryCollector {
    private static final WLogger logger = WLoggerFactory.getLogger("AppBatteryCollector");
    /**
     * Created eagerly, and the constructor is private, so every caller shares one set of baselines
     * and results.
     */
    private static final AppBatteryCollector INSTANCE = new AppBatteryCollector();

    /**
     * Baselines from the previous start or collect; each collect subtracts them from fresh
     * readings and then overwrites them.
     */
    private volatile long lastCpuTimeMs;
    private volatile long lastRxBytes;
    private volatile long lastTxBytes;
    /**
     * Absolute values from the most recent health snapshot. When a snapshot is skipped or fails,
     * they keep their last value, or zero if none was ever taken.
     */
    private volatile long wifiPowerMams;
    private volatile long mobilePowerMams;
    private volatile long btPowerMams;
    /**
     * Differences computed by the latest collect; they read zero until collect has run once after
     * start.
     */
    private volatile long cpuTimeDeltaMs;
    private volatile long networkRxDeltaBytes;
    private volatile long networkTxDeltaBytes;
    /**
     * Set only at the end of start, so collect does nothing until the baselines exist.
     */
    private boolean initialized = false;

    private android.content.Context appContext;

    private AppBatteryCollector() {}

    public static AppBatteryCollector getInstance() {
        return INSTANCE;
    }

    /**
     * 초기 스냅샷 캡처 (TemperatureInstrumentation에서 호출)
     */
    public void start(Context context) {
        // Repeated start calls keep the first context and the first baselines.
        if (initialized) return;

        // Kept because the no-argument collect reuses it for the health snapshot.
        this.appContext = context.getApplicationContext();

        // CPU 기준점
        lastCpuTimeMs = android.os.Process.getElapsedCpuTime();

        // Network 기준점
        int uid = android.os.Process.myUid();
        lastRxBytes = TrafficStats.getUidRxBytes(uid);
        lastTxBytes = TrafficStats.getUidTxBytes(uid);
        // UNSUPPORTED readings become 0 so the baseline is a defined number; if the first read is
        // unsupported and a later one is 5000, the first rx delta is 5000.
        if (lastRxBytes == TrafficStats.UNSUPPORTED) lastRxBytes = 0;
        if (lastTxBytes == TrafficStats.UNSUPPORTED) lastTxBytes = 0;

        // SystemHealth 초기 스냅샷
        collectHealthStats(context);

        initialized = true;
        logger.info("AppBatteryCollector started - cpu=" + lastCpuTimeMs + "ms, rx=" + lastRxBytes + ", tx=" + lastTxBytes);
    }

    /**
     * 직전 호출 이후의 delta 계산
     */
    public void collect() {
        // Before start the saved context is null, but the overload's initialized check returns
        // before the context is used.
        collect(appContext);
    }
    void collect(Context context) {
        if (!initialized) return;

        // CPU time delta
        long currentCpu = android.os.Process.getElapsedCpuTime();
        // Example: a baseline of 1200 ms and a current reading of 1450 ms give a delta of 250 ms,
        // and 1450 becomes the next baseline.
        cpuTimeDeltaMs = currentCpu - lastCpuTimeMs;
        lastCpuTimeMs = currentCpu;

        // Network delta
        int uid = android.os.Process.myUid();
        long currentRx = TrafficStats.getUidRxBytes(uid);
        long currentTx = TrafficStats.getUidTxBytes(uid);
        if (currentRx == TrafficStats.UNSUPPORTED) currentRx = 0;
        if (currentTx == TrafficStats.UNSUPPORTED) currentTx = 0;
        // Example: an rx baseline of 10000 and a current reading of 14096 give 4096 bytes for this
        // interval.
        networkRxDeltaBytes = currentRx - lastRxBytes;
        networkTxDeltaBytes = currentTx - lastTxBytes;
        lastRxBytes = currentRx;
        lastTxBytes = currentTx;

        // SystemHealth 스냅샷 추출
        collectHealthStats(context);
    }

    /**
     * SystemHealthManager 스냅샷 추출 (API 24+)
     */
    private void collectHealthStats(Context context) {
        // Below API 24 the power fields are left untouched.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;

        try {
            // The service is looked up by its string name; a null manager or a null snapshot
            // leaves the previous power values in place.
            SystemHealthManager shm = (SystemHealthManager) context.getSystemService("systemhealth");
            if (shm == null) return;

            HealthStats stats = shm.takeMyUidSnapshot();
            if (stats == null) return;

            // UidHealthStats 측정 키: WiFi / Mobile / Bluetooth 전력 (mAms)
            wifiPowerMams = safeGetMeasurement(stats, UidHealthStats.MEASUREMENT_WIFI_POWER_MAMS);
            mobilePowerMams = safeGetMeasurement(stats, UidHealthStats.MEASUREMENT_MOBILE_POWER_MAMS);
            btPowerMams = safeGetMeasurement(stats, UidHealthStats.MEASUREMENT_BLUETOOTH_POWER_MAMS);

        } catch (Exception e) {
            // Any failure is logged at debug level and swallowed, so start and collect still
            // complete their CPU and network work.
            logger.debug("SystemHealthManager error: " + e.getMessage());
        }
    }

    /**
     * Returns 0 both for keys the snapshot does not report and for any exception while reading, so
     * missing power data reads as zero use.
     */
    private long safeGetMeasurement(HealthStats stats, int key) {
        try {
            // 측정되지 않은 키는 0으로 처리
            if (!stats.hasMeasurement(key)) return 0;
            return stats.getMeasurement(key);
        } catch (Exception e) {
            return 0;
        }
    }

    // ── Getters ──

    public long getCpuTimeDeltaMs() { return cpuTimeDeltaMs; }
    /**
     * These power getters return absolute snapshot values, unlike the CPU and network getters,
     * which return per-interval deltas.
     */
    public long getWifiPowerMams() { return wifiPowerMams; }
    public long getMobilePowerMams() { return mobilePowerMams; }
    public long getBtPowerMams() { return btPowerMams; }
    public long getNetworkRxDeltaBytes() { return networkRxDeltaBytes; }
    public long getNetworkTxDeltaBytes() { return networkTxDeltaBytes; }
}
