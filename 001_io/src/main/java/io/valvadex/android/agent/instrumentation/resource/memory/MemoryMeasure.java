package io.valvadex.android.agent.instrumentation.resource.memory;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Android 프로세스의 PSS(Proportional Set Size) 메모리 사용량을 특정 간격으로 측정하고
 * 등록된 관찰자(Observer)들에게 알리는 스케줄러 기반 클래스입니다.
 *
 * <p>사용 예:
 * <pre>{@code
 *   MemoryMeasure meter = new MemoryMeasure(5, TimeUnit.SECONDS, context);
 *   meter.addObserver(info -> {
 *       // 필요 시 스냅샷 처리
 *   });
 * }</pre>
 */
public class MemoryMeasure {

    private final Context context;
    private final ScheduledExecutorService scheduler;
    private final List<MemoryUsageObserver> observers = new CopyOnWriteArrayList<>();

    /**
     * @param interval 측정 간격 값
     * @param unit     간격 단위
     * @param context  애플리케이션 컨텍스트 (null 불가)
     */
    public MemoryMeasure(long interval, TimeUnit unit, Context context) {
        // The application context is kept rather than the one passed in. A null context throws
        // here.
        this.context = context.getApplicationContext();
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run has zero delay and starts in the constructor, so observers added
        // afterwards may miss it. Later runs wait one interval after the previous run finishes.
        this.scheduler.scheduleWithFixedDelay(this::measureMemoryUsage, 0, interval, unit);
    }

    /** 관찰자 등록 */
    public void addObserver(MemoryUsageObserver observer) {
        observers.add(observer);
    }

    /* ────────────────────────────────────────────────────────────── */
    /* private                                                       */
    /* ────────────────────────────────────────────────────────────── */

    private void measureMemoryUsage() {
        ActivityManager am = (ActivityManager)
                context.getSystemService(Context.ACTIVITY_SERVICE);

        int pid = android.os.Process.myPid();
        // Exactly one pid is passed in, so index 0 is the only entry in the result.
        Debug.MemoryInfo mi = am.getProcessMemoryInfo(new int[]{pid})[0];

        MemoryInfo info = new MemoryInfo(
                mi.dalvikPss,
                mi.nativePss,
                mi.otherPss
        );

        // Every observer receives the same MemoryInfo instance.
        for (MemoryUsageObserver o : observers) {
            o.onMemoryUsageMeasured(info);
        }
    }
}
