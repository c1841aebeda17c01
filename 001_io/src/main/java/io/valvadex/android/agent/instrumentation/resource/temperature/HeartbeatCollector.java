/*
 * Sends a "heartbeat" span from one background thread. The first is sent after five seconds, then
 * each after a fixed delay (30 s by default) measured from the end of the previous run. Each run
 * computes CPU-time and per-UID rx/tx deltas against baselines set in the constructor and advanced
 * every run. It writes those deltas both as attributes and through the span's dedicated setters.
 * It then adds screen name, battery values cached by TemperatureExtractor, network transport
 * detail, and screen, location, Bluetooth and audio state before ending the span. Each helper
 * catches its own exceptions, so a failing source only leaves out its own attributes.
 */
package io.valvadex.android.agent.instrumentation.resource.temperature;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.TrafficStats;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import io.valvadex.android.agent.api.Span;
import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.instrumentation.common.VisibleScreenService;
import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Heartbeat 수집기 — 기본 30초 주기로 독립 heartbeat span 전송.
 *
 * 매 heartbeat마다 현재 CPU, Network 사용량을 다른 정보들과 함께 캡처하여
 * span으로 전송한다. 정상적으로 동작 중임을 서버에 알림과 동시에
 * 앱 성능 정보 & 단말 정보 공유.
 */
public class HeartbeatCollector {
    private static final WLogger logger = WLoggerFactory.getLogger("HeartbeatCollector");
    /**
     * Spacing between the end of one heartbeat and the start of the next, because scheduling uses
     * a fixed delay.
     */
    private static final long DEFAULT_INTERVAL_MS = 30_000L;

    /**
     * Application context, which collectScreenName casts to Application.
     */
    private final Context appContext;
    private final Tracer tracer;
    /**
     * A single thread runs every heartbeat, so runs never overlap; each run reads and advances the
     * baselines left by the previous one.
     */
    private final ScheduledExecutorService scheduler;

    // Network tracking
    private long lastRxBytes;
    private long lastTxBytes;
    // CPU tracking
    private long lastCpuTimeMs;

    /**
     * Baselines are captured here, so the first heartbeat's deltas cover the time from
     * construction to that run, not just one interval.
     */
    public HeartbeatCollector(Context context, Tracer tracer) {
        this.appContext = context.getApplicationContext();
        this.tracer = tracer;
        this.scheduler = Executors.newSingleThreadScheduledExecutor();

        // 초기 기준점
        int uid = android.os.Process.myUid();
        lastRxBytes = TrafficStats.getUidRxBytes(uid);
        lastTxBytes = TrafficStats.getUidTxBytes(uid);
        // Unsupported counters are treated as 0, matching how each run treats its readings.
        if (lastRxBytes == TrafficStats.UNSUPPORTED) lastRxBytes = 0;
        if (lastTxBytes == TrafficStats.UNSUPPORTED) lastTxBytes = 0;
        lastCpuTimeMs = android.os.Process.getElapsedCpuTime();
    }

    public void start() {
        start(DEFAULT_INTERVAL_MS);
    }

    /**
     * Every call adds another repeating task to the same executor, so it should be called once per
     * instance. After stop, the executor rejects new tasks, so the instance cannot be started
     * again.
     */
    public void start(long intervalMs) {
        // 첫 heartbeat은 5초 후
        scheduler.scheduleWithFixedDelay(this::collectAndSend, 5_000L, intervalMs, TimeUnit.MILLISECONDS);
        logger.info("Heartbeat started (interval: " + intervalMs + "ms)");
    }

    private void collectAndSend() {
        // This outer catch matters: with scheduleWithFixedDelay, an exception escaping the task
        // would suppress every later heartbeat.
        try {
            // ── CPU delta ──
            long currentCpu = android.os.Process.getElapsedCpuTime();
            // Example: a baseline of 3000 ms and a current reading of 3420 ms give 420 ms. The
            // baseline moves to 3420 before the span is built, so a failure later in the run does
            // not fold this interval into the next one.
            long cpuDelta = currentCpu - lastCpuTimeMs;
            lastCpuTimeMs = currentCpu;

            // ── Network delta ──
            int uid = android.os.Process.myUid();
            long currentRx = TrafficStats.getUidRxBytes(uid);
            long currentTx = TrafficStats.getUidTxBytes(uid);
            if (currentRx == TrafficStats.UNSUPPORTED) currentRx = 0;
            if (currentTx == TrafficStats.UNSUPPORTED) currentTx = 0;
            // Example: an rx baseline of 50000 and a current reading of 62000 give 12000 bytes for
            // this heartbeat.
            long rxDelta = currentRx - lastRxBytes;
            long txDelta = currentTx - lastTxBytes;
            lastRxBytes = currentRx;
            lastTxBytes = currentTx;

            // ── Span 생성 ──
            Span span = tracer.spanBuilder("heartbeat")
                    .setAttribute("component_type", "heartbeat")
                    .startSpan();

            // CPU & Network
            span.setAttribute("app_cpu_time_ms", cpuDelta);
            span.setAttribute("app_network_rx_bytes", rxDelta);
            span.setAttribute("app_network_tx_bytes", txDelta);
            // The exporter sends the span's metrics from these fields.
            span.setAppCpuTimeMs(cpuDelta);
            // These setters carry the same delta values as the attributes above, so a change to
            // one delta should be made in both places.
            span.setAppNetworkRxBytes(rxDelta);
            span.setAppNetworkTxBytes(txDelta);

            // 현재 화면 이름
            collectScreenName(span);

            // 배터리 (기존 TemperatureExtractor 값 활용)
            collectBatteryAttributes(span);

            // 네트워크 상세
            collectNetworkDetail(span);

            // 화면 상태
            collectScreenState(span);

            // 위치 상태
            collectLocationState(span);

            // 블루투스 상태
            collectBluetoothState(span);

            // 오디오 재생 상태
            collectAudioState(span);

            // span 종료
            span.end();

        } catch (Exception e) {
            // Errors only reach a debug log, and the schedule continues with the next heartbeat.
            logger.debug("Heartbeat collect error: " + e.getMessage());
        }
    }

    /**
     * Reads the values TemperatureCollector last pushed into the TemperatureExtractor singleton;
     * before any battery broadcast these are level -1 and both flags false.
     */
    private void collectBatteryAttributes(Span span) {
        try {
            TemperatureExtractor ext = TemperatureExtractor.getInstance();
            span.setAttribute("battery_level", ext.getLastBatteryLevel());
            span.setAttribute("battery_charging", ext.isLastBatteryCharging());
            span.setAttribute("battery_power_save", ext.isLastBatteryPowerSave());
        } catch (Exception ignored) {
        }
    }

    private void collectScreenName(Span span) {
        try {
            // VisibleScreenService.create is called on every heartbeat. If the cast or the lookup
            // fails, or no screen is visible, screen_name is simply left off.
            VisibleScreenService screenService = VisibleScreenService.create((Application) appContext);
            String currentScreen = screenService.getCurrentlyVisibleScreen();
            if (currentScreen != null) {
                span.setAttribute("screen_name", currentScreen);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * ConnectivityManager를 사용한 네트워크 상세 정보.
     */
    private void collectNetworkDetail(Span span) {
        try {
            ConnectivityManager cm = (ConnectivityManager)
                    appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) return;

            // With no active network, the transport is recorded as none and no bandwidth
            // attributes are added.
            Network network = cm.getActiveNetwork();
            if (network == null) {
                span.setAttribute("network_transport", "none");
                return;
            }

            NetworkCapabilities caps = cm.getNetworkCapabilities(network);
            // Without capabilities, nothing about the network is recorded.
            if (caps == null) return;

            // Transport type
            if (caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                span.setAttribute("network_transport", "wifi");
                collectWifiDetail(span);
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                span.setAttribute("network_transport", "cellular");
                collectCellularDetail(span);
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                span.setAttribute("network_transport", "ethernet");
            } else if (caps.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                span.setAttribute("network_transport", "bluetooth");
            } else {
                span.setAttribute("network_transport", "other");
            }

            // Bandwidth 추정치 (API 21+)
            int downKbps = caps.getLinkDownstreamBandwidthKbps();
            int upKbps = caps.getLinkUpstreamBandwidthKbps();
            if (downKbps > 0) span.setAttribute("network_bandwidth_down_kbps", downKbps);
            if (upKbps > 0) span.setAttribute("network_bandwidth_up_kbps", upKbps);

        } catch (Exception e) {
        }
    }

    /**
     * WiFi 상세 정보 — RSSI, 주파수, 링크 속도.
     */
    private void collectWifiDetail(Span span) {
        try {
            WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
            if (wm == null) return;

            WifiInfo info = wm.getConnectionInfo();
            if (info == null) return;

            // RSSI (dBm)
            int rssi = info.getRssi();
            // INVALID_RSSI means the signal is unknown, so both the RSSI and the derived level are
            // left off.
            if (rssi != WifiInfo.INVALID_RSSI) {
                span.setAttribute("wifi_rssi", rssi);
                // 신호 강도 레벨 0~4
                int level = WifiManager.calculateSignalLevel(rssi, 5);
                span.setAttribute("wifi_signal_level", level);
            }

            // 주파수 (MHz)
            int freq = info.getFrequency();
            // A non-positive frequency is treated as unknown and skipped; link speed below follows
            // the same rule.
            if (freq > 0) span.setAttribute("wifi_frequency_mhz", freq);

            // 링크 속도 (Mbps)
            int linkSpeed = info.getLinkSpeed();
            if (linkSpeed > 0) span.setAttribute("wifi_link_speed_mbps", linkSpeed);

        } catch (Exception e) {
        }
    }

    /**
     * Cellular 상세 정보 — 네트워크 유형, 세대, 로밍 여부.
     */
    private void collectCellularDetail(Span span) {
        try {
            TelephonyManager tm = (TelephonyManager)
                    appContext.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm == null) return;

            // 로밍 여부
            span.setAttribute("cellular_roaming", tm.isNetworkRoaming());

            // Network type (2G/3G/4G/5G)
            int networkType;
            try {
                // getDataNetworkType is tried first. On a SecurityException the older
                // getNetworkType is tried. If that also throws, neither cellular_type nor
                // cellular_generation is set.
                networkType = tm.getDataNetworkType();
            } catch (SecurityException e) {
                try {
                    networkType = tm.getNetworkType();
                } catch (SecurityException e2) {
                    return; // READ_PHONE_STATE 권한 없음
                }
            }

            // Codes not listed in the mapping produce UNKNOWN(n) for the type and unknown for the
            // generation.
            String typeName = networkTypeToString(networkType);
            span.setAttribute("cellular_type", typeName);
            span.setAttribute("cellular_generation", networkTypeToGeneration(networkType));

        } catch (Exception e) {
        }
    }

    /**
     * 화면 ON 상태, 밝기 수준.
     */
    private void collectScreenState(Span span) {
        try {
            // 화면 ON/OFF (API 20+)
            PowerManager pm = (PowerManager) appContext.getSystemService(Context.POWER_SERVICE);
            if (pm != null) {
                // The result of isInteractive is what gets recorded as screen_on.
                span.setAttribute("screen_on", pm.isInteractive());
            }

            // 화면 밝기 (0~255)
            int brightness = Settings.System.getInt(
                    appContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, -1);
            // -1 is the fallback passed to getInt, so only a brightness that was actually read is
            // recorded.
            if (brightness >= 0) {
                span.setAttribute("screen_brightness", brightness);
            }

            // 자동 밝기 모드
            int autoBrightness = Settings.System.getInt(
                    appContext.getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS_MODE, -1);
            if (autoBrightness >= 0) {
                // True only for the automatic mode constant; any other mode that was read is
                // recorded as false.
                span.setAttribute("screen_auto_brightness",
                        autoBrightness == Settings.System.SCREEN_BRIGHTNESS_MODE_AUTOMATIC);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * GPS 활성화 상태.
     * 권한 요청 없이 활성화 여부만 확인.
     */
    private void collectLocationState(Span span) {
        try {
            LocationManager lm = (LocationManager)
                    appContext.getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return;

            // Each provider check has its own try, so a failure leaves that one flag false. Once a
            // LocationManager exists, both attributes are set.
            boolean gpsEnabled = false;
            boolean networkLocEnabled = false;
            try {
                gpsEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
            } catch (Exception ignored) {}
            try {
                networkLocEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            } catch (Exception ignored) {}

            span.setAttribute("gps_enabled", gpsEnabled);
            span.setAttribute("network_location_enabled", networkLocEnabled);
        } catch (Exception ignored) {
        }
    }

    /**
     * Bluetooth ON 상태.
     * 권한 요청 없이 어댑터 상태만 확인.
     */
    private void collectBluetoothState(Span span) {
        try {
            BluetoothManager btManager = (BluetoothManager)
                    appContext.getSystemService(Context.BLUETOOTH_SERVICE);
            if (btManager == null) return;

            // A null adapter leaves bluetooth_enabled unset rather than recording false.
            BluetoothAdapter adapter = btManager.getAdapter();
            if (adapter != null) {
                span.setAttribute("bluetooth_enabled", adapter.isEnabled());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * 오디오 재생 상태 — 음악 재생 중인지 여부.
     */
    private void collectAudioState(Span span) {
        try {
            AudioManager am = (AudioManager)
                    appContext.getSystemService(Context.AUDIO_SERVICE);
            if (am != null) {
                // isMusicActive reports whether any music is playing on the device, not only this
                // app's audio.
                span.setAttribute("audio_playing", am.isMusicActive());
            }
        } catch (Exception ignored) {
        }
    }

    // ── Network type 변환 ──

    private static String networkTypeToString(int type) {
        // Maps telephony network type codes to labels. Codes not listed, including 1xRTT, EHRPD
        // and IDEN, which the generation mapping does handle, become UNKNOWN with the numeric code
        // appended.
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_LTE: return "LTE";
            case TelephonyManager.NETWORK_TYPE_NR: return "NR";
            case TelephonyManager.NETWORK_TYPE_HSPAP: return "HSPA+";
            case TelephonyManager.NETWORK_TYPE_HSPA: return "HSPA";
            case TelephonyManager.NETWORK_TYPE_HSUPA: return "HSUPA";
            case TelephonyManager.NETWORK_TYPE_HSDPA: return "HSDPA";
            case TelephonyManager.NETWORK_TYPE_UMTS: return "UMTS";
            case TelephonyManager.NETWORK_TYPE_EDGE: return "EDGE";
            case TelephonyManager.NETWORK_TYPE_GPRS: return "GPRS";
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return "EVDO_0";
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return "EVDO_A";
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return "EVDO_B";
            case TelephonyManager.NETWORK_TYPE_CDMA: return "CDMA";
            case TelephonyManager.NETWORK_TYPE_IWLAN: return "IWLAN";
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return "TD-SCDMA";
            default: return "UNKNOWN(" + type + ")";
        }
    }

    /**
     * IWLAN is grouped with LTE as 4G. Any code not listed, including NETWORK_TYPE_UNKNOWN, maps
     * to unknown.
     */
    private static String networkTypeToGeneration(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2G";
            default:
                return "unknown";
        }
    }

    public void stop() {
        // shutdownNow interrupts a running heartbeat and cancels future ones. The executor cannot
        // be reused, so resuming needs a new HeartbeatCollector.
        scheduler.shutdownNow();
        logger.info("Heartbeat stopped");
    }
}
