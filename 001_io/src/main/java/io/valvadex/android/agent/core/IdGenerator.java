package io.valvadex.android.agent.core;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.Random;

/**
 * ID 생성기 (HMAC 사용하지 않음)
 */
public class IdGenerator {
    // Logger 인스턴스
    private static final WLogger logger = WLoggerFactory.getLogger("IdGenerator");
    
    /**
     * One Random instance is shared by every caller and thread of this class.
     */
    private static final Random random = new Random();
    
    /**
     * 새로운 ID를 생성합니다.
     * JavaScript의 Number 안전 정수 범위를 초과하지 않는 값을 사용합니다.
     */
    public static String generateId() {
        // JavaScript Number.MAX_SAFE_INTEGER / Number.MIN_SAFE_INTEGER
        long maxSafe = 9007199254740991L;
        long minSafe = -9007199254740991L;
        // The range is 2^54 - 1. It fits in a long, and the results stay within plus or minus 2^53
        // - 1.
        long range = maxSafe - minSafe + 1L;
        
        // 안전한 범위 내에서 long 생성
        long value = minSafe + (long) (random.nextDouble() * range);
        
        // 0이면 1로 변환
        if (value == 0L) {
            // Without this mapping, zero would fail the positive check below and become "z0".
            value = 1L;
        }
        
        // The absolute value is at most 2^53 - 1, which is at most 11 base-36 digits, so IDs are
        // at most 12 characters long. For example, 36 becomes "x10" and -35 becomes "zz". Negating
        // is within range because the value is never below minSafe.
        if (value > 0) {
            // 양수는 'x' 접두사, 36진수로 변환
            return "x" + Long.toString(value, 36);
        } else {
            // 음수는 'z' 접두사, 절댓값을 36진수로 변환
            return "z" + Long.toString(-value, 36);
        }
    }
    
    /*
     * 테스트용: ID 샘플을 여러 개 생성
     */
    public static void printSamples() {
        logger.debug("=== ID Generator Samples ===");
        for (int i = 0; i < 5; i++) {
            String id = generateId();
            logger.debug("Sample " + (i + 1) + ": " + id);
        }
        logger.debug("===============================");
    }
}
