/*
 * Tracing configuration whose defaults are enabled, full sampling, batches of 50 spans or 500 ms,
 * a buffer of 1000 and foreground only. Values are set through Builder, whose setters check ranges
 * and throw IllegalArgumentException when a value is out of range. build substitutes a default
 * MethodTraceOption when none was given. shouldTrace applies the enabled flag and then the
 * sampling rate on each call.
 */
package io.valvadex.android.agent.api;

/**
 * 트레이싱 전략 설정 옵션
 * MethodTraceOption과 함께 사용하여 세부 설정 지원
 */
public class TraceOption {
    
    private boolean enabled = true;
    /**
     * At 1.0, shouldTrace returns true without drawing a random number.
     */
    private float samplingRate = 1.0f;  // 100% 샘플링
    private int maxBatchSize = 50;
    private long batchTimeoutMs = 500;
    private int maxBufferSize = 1000;
    private boolean onlyDuringScreenLoading = false;
    private boolean onlyInForeground = true;
    private MethodTraceOption methodTraceOption;
    
    /**
     * Private, so instances come only from Builder.
     */
    private TraceOption() {
        // private constructor - use Builder
    }
    
    public boolean isEnabled() {
        return enabled;
    }
    
    public float getSamplingRate() {
        return samplingRate;
    }
    
    public int getMaxBatchSize() {
        return maxBatchSize;
    }
    
    public long getBatchTimeoutMs() {
        return batchTimeoutMs;
    }
    
    public int getMaxBufferSize() {
        return maxBufferSize;
    }
    
    public boolean isOnlyDuringScreenLoading() {
        return onlyDuringScreenLoading;
    }
    
    public boolean isOnlyInForeground() {
        return onlyInForeground;
    }
    
    public MethodTraceOption getMethodTraceOption() {
        return methodTraceOption;
    }
    
    public static class Builder {
        /**
         * Each builder wraps one instance and build returns that same object, so setter calls made
         * after build still change the option already returned.
         */
        private final TraceOption option = new TraceOption();
        
        /**
         * 트레이싱 활성화/비활성화
         */
        public Builder enabled(boolean enabled) {
            option.enabled = enabled;
            return this;
        }
        
        /**
         * 샘플링 비율 설정 (0.0 ~ 1.0)
         * 1.0 = 모든 요청 추적
         * 0.1 = 10%의 요청만 추적
         */
        public Builder samplingRate(float rate) {
            // The range is inclusive, so both 0.0 and 1.0 are accepted; NaN also passes, because
            // both comparisons are false for it.
            if (rate < 0.0f || rate > 1.0f) {
                throw new IllegalArgumentException("Sampling rate must be between 0.0 and 1.0");
            }
            option.samplingRate = rate;
            return this;
        }
        
        /**
         * 배치 전송 시 최대 Span 수
         */
        public Builder maxBatchSize(int size) {
            // Zero is rejected along with negative sizes.
            if (size <= 0) {
                throw new IllegalArgumentException("Max batch size must be positive");
            }
            option.maxBatchSize = size;
            return this;
        }
        
        /**
         * 배치 전송 타임아웃 (밀리초)
         */
        public Builder batchTimeoutMs(long timeoutMs) {
            if (timeoutMs <= 0) {
                throw new IllegalArgumentException("Batch timeout must be positive");
            }
            option.batchTimeoutMs = timeoutMs;
            return this;
        }
        
        /**
         * 최대 버퍼 크기
         */
        public Builder maxBufferSize(int size) {
            if (size <= 0) {
                throw new IllegalArgumentException("Max buffer size must be positive");
            }
            option.maxBufferSize = size;
            return this;
        }
        
        /**
         * 스크린 로딩 중에만 추적
         */
        public Builder onlyDuringScreenLoading(boolean only) {
            option.onlyDuringScreenLoading = only;
            return this;
        }
        
        /**
         * 포그라운드에서만 추적
         */
        public Builder onlyInForeground(boolean only) {
            option.onlyInForeground = only;
            return this;
        }
        
        /**
         * MethodTraceOption 설정
         */
        public Builder methodTraceOption(MethodTraceOption methodOption) {
            option.methodTraceOption = methodOption;
            return this;
        }
        
        public TraceOption build() {
            // MethodTraceOption이 설정되지 않았으면 기본값 사용
            if (option.methodTraceOption == null) {
                // Filled only when null, so an explicit option is kept, and passing null to
                // methodTraceOption also yields the default.
                option.methodTraceOption = MethodTraceOption.builder().build();
            }
            return option;
        }
    }
    
    public static Builder builder() {
        return new Builder();
    }
    
    /**
     * 기본 옵션 반환
     */
    public static TraceOption getDefault() {
        // Builds a fresh instance on every call, so callers never share one default object.
        return builder().build();
    }
    
    /**
     * 샘플링 여부 결정
     */
    public boolean shouldTrace() {
        // A disabled option returns false whatever the rate.
        if (!enabled) return false;
        if (samplingRate >= 1.0f) return true;
        // Example: at rate 0.25, Math.random() in [0,1) falls below 0.25 on about a quarter of
        // calls, with each call drawing independently. A NaN rate fails every comparison,
        // including the last one, so it never traces.
        if (samplingRate <= 0.0f) return false;
        
        // 랜덤 샘플링
        return Math.random() < samplingRate;
    }
    
    @Override
    public String toString() {
        return "TraceOption{" +
                "enabled=" + enabled +
                ", samplingRate=" + samplingRate +
                ", maxBatchSize=" + maxBatchSize +
                ", batchTimeoutMs=" + batchTimeoutMs +
                ", maxBufferSize=" + maxBufferSize +
                ", onlyDuringScreenLoading=" + onlyDuringScreenLoading +
                ", onlyInForeground=" + onlyInForeground +
                ", methodTraceOption=" + methodTraceOption +
                '}';
    }
}
