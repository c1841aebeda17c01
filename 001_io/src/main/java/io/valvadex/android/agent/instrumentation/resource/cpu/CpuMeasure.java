package io.valvadex.android.agent.instrumentation.resource.cpu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * 지정된 간격으로 top 명령 출력에서 현재 프로세스의 CPU 사용율을 구해
 * CpuUsageObserver 들에게 알림.
 */
public class CpuMeasure {
    /**
     * A copy-on-write list lets observers be added while the scheduler thread is iterating over
     * it.
     */
    private final List<CpuUsageObserver> observers = new CopyOnWriteArrayList<>();
    private final ScheduledExecutorService scheduler;
    private final String pid;
    private final int coreCount;

    private long interval;
    private TimeUnit unit;

    public CpuMeasure(long interval, TimeUnit unit) {
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.pid = String.valueOf(android.os.Process.myPid());
        this.coreCount = Runtime.getRuntime().availableProcessors();

        this.interval = interval;
        this.unit = unit;
    }

    private void measureCpuUsage() {
        String cpuUsageLine = getTopCpuUsageLine();
        if (cpuUsageLine != null) {
            try {
                String[] cpuData = cpuUsageLine.trim().split("\\s+");
                // The ninth whitespace-separated field (%CPU of PID USER PR NI VIRT RES SHR S %CPU)
                // is read as the value, then divided by the core count. For example, 40.0 on 4
                // cores gives 10.0. A short or non-numeric line throws, and the sample is dropped.
                double rawCpuUsage = Double.parseDouble(cpuData[8]);
                double cpuUsage = rawCpuUsage / coreCount;
                
                // 측정 완료 후 등록된 관찰자에게 직접 알림
                for (CpuUsageObserver observer : observers) {
                    observer.onCpuUsageMeasured(cpuUsage);
                }
            } catch (Exception e) {
                // 파싱 오류 시 무시
            }
        }
    }

    private String getTopCpuUsageLine() {
        Process topProcess = null;
        try {
            topProcess = Runtime.getRuntime().exec("top -n 1");
            BufferedReader reader = new BufferedReader(new InputStreamReader(topProcess.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                // The first output line whose first field is the pid is returned.
                if (line.trim().split("\\s+")[0].equals(pid)) {
                    return line;
                }
            }
        } catch (IOException e) {
            // 읽기 실패 시 null 반환
        } finally {
            if (topProcess != null) {
                // The top process is always destroyed, even after an early return or a read
                // failure.
                topProcess.destroy();
            }
        }
        return null; // CPU 사용량을 읽어올 수 없는 경우
    }

    /**
     * CPU 사용율 관찰자 등록
     */
    public void addObserver(CpuUsageObserver observer) {
        observers.add(observer);
    }

    /**
     * 시작: 즉시 1회 측정 → 이후 interval 간격 반복 측정
     */
    public void start() {
        // 1) 즉시 1회 측정, on the scheduler thread, so the caller does not wait for top
        scheduler.execute(this::measureCpuUsage);

        // 2) 이후 interval 간격으로 반복 실행
        scheduler.scheduleWithFixedDelay(
                this::measureCpuUsage,
                interval,
                interval,
                unit
        );
    }

    /**
     * 스케줄러 종료 (백그라운드 스레드 정리)
     */
    public void shutdown() {
        scheduler.shutdownNow();
    }
}
