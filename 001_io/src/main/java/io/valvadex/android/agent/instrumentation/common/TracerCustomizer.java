package io.valvadex.android.agent.instrumentation.common;

import io.valvadex.android.agent.api.Tracer;

/**
 * 트레이서에 커스텀 속성을 설정하기 위한 함수형 인터페이스
 */
@FunctionalInterface
public interface TracerCustomizer {
    
    /**
     * 트레이서를 커스터마이징합니다.
     * 
     * @param tracer 원본 트레이서
     * @return 커스터마이징된 트레이서
     */
    Tracer customize(Tracer tracer);
}
