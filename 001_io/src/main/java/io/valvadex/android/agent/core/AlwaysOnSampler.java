package io.valvadex.android.agent.core;

import io.valvadex.android.agent.api.Sampler;

/**
 * AlwaysOnSampler - 항상 샘플링하는 기본 구현체
 * 
 * 모든 요청을 샘플링 대상으로 간주합니다.
 * 이 샘플러는 모든 trace를 수집합니다.
 */
public class AlwaysOnSampler implements Sampler {
    
    /**
     * 항상 true를 반환하여 모든 요청을 샘플링합니다.
     * 
     * @param traceId 추적 식별자
     * @param name 스팬 이름
     * @return 항상 true
     */
    @Override
    public boolean shouldSample(String traceId, String name) {
        // Both arguments are ignored, so a null traceId or name still yields true.
        return true;
    }
}
