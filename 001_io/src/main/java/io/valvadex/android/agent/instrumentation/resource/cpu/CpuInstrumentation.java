package io.valvadex.android.agent.instrumentation.resource.cpu;

import android.app.Application;

import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.TelemetrySdk;

import java.util.concurrent.TimeUnit;

public class CpuInstrumentation implements AndroidInstrumentation {

    private static CpuMeasure measure;

    @Override
    public void install(Application application, TelemetrySdk telemetrySdk) {
        // The field is static, so repeated installs on any instance start only one measuring
        // thread.
        if (measure != null) {
            // 이미 설치된 경우 중복 설치하지 않음
            return;
        }

        // 1) CpuMeasure 생성 (10초 간격으로 측정)
        measure = new CpuMeasure(
            10,                // 측정 간격
            TimeUnit.SECONDS   // 시간 단위
        );

        // 2) CpuUsageStore를 관찰자로 등록
        CpuUsageStore store = CpuUsageStore.getInstance();
        // The store is registered before start(), because start() takes its first sample right
        // away and that sample would otherwise be lost.
        measure.addObserver(store);

        // 3) 측정 시작
        measure.start();
    }

}
