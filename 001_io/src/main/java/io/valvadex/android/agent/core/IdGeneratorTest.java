/*
 * Runs a hand-rolled check suite against IdGenerator.generateId that reports results only through
 * debug and error log lines, never by throwing or returning a status. runAllTests calls five
 * checks in a fixed order: the prefix, the full pattern, uniqueness over 1000 IDs, the timing of
 * 10000 calls, and a sample dump via printSamples. Each check draws fresh random IDs, so results
 * can differ between runs. The static logger is the only shared state.
 */
package io.valvadex.android.agent.core;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * ID Generator Test Suite
 * HMAC 사용하지 않는 ID 생성기 테스트
 */
public class IdGeneratorTest {
    // Logger 인스턴스
    private static final WLogger logger = WLoggerFactory.getLogger("IdGeneratorTest");
    
    /**
     * A failing check does not stop the ones after it, so the caller has to read the whole log to
     * learn the outcome.
     */
    public static void runAllTests() {
        logger.debug("===== IdGenerator 테스트 시작 =====");
        
        testBasicGeneration();
        testFormatValidation();
        testUniqueness();
        testPerformance();
        testSamples();
        
        logger.debug("===== IdGenerator 테스트 완료 =====");
    }
    
    /*
     * 테스트 1: 기본 ID 생성
     */
    public static void testBasicGeneration() {
        logger.debug("[TEST] 기본 ID 생성 테스트");
        
        for (int i = 0; i < 10; i++) {
            String id = IdGenerator.generateId();
            // Only the first character is checked here; testFormatValidation checks the rest of
            // the ID.
            boolean valid = id.startsWith("x") || id.startsWith("z");
            logger.debug("Generated ID " + (i + 1) + ": " + id + " (valid: " + valid + ")");
            if (!valid) {
                logger.error("❌ FAIL: Invalid prefix for ID: " + id);
                // Returning on the first bad ID skips the PASS line, so a failed run logs the
                // error with no PASS after it.
                return;
            }
        }
        logger.debug("✅ PASS: 기본 ID 생성 테스트");
    }
    
    /*
     * 테스트 2: ID 형식 검증
     */
    public static void testFormatValidation() {
        logger.debug("[TEST] ID 형식 검증 테스트");
        
        // Matches generateId output: an x or z sign prefix followed by base-36 digits, which
        // Long.toString writes in lower case, for example x1a2b.
        Pattern pattern = Pattern.compile("^[xz][0-9a-z]+$");
        int validCount = 0;
        int totalCount = 100;
        
        for (int i = 0; i < totalCount; i++) {
            String id = IdGenerator.generateId();
            if (pattern.matcher(id).matches()) {
                validCount++;
            } else {
                logger.error("❌ Invalid format: " + id);
            }
        }
        
        logger.debug("형식 검증 결과: " + validCount + "/" + totalCount + " 유효");
        if (validCount == totalCount) {
            logger.debug("✅ PASS: ID 형식 검증 테스트");
        } else {
            logger.debug("❌ FAIL: ID 형식 검증 테스트");
        }
    }
    
    /*
     * 테스트 3: ID 유니크성 테스트
     */
    public static void testUniqueness() {
        logger.debug("[TEST] ID 유니크성 테스트");
        
        Set<String> generatedIds = new HashSet<String>();
        int totalCount = 1000;
        int duplicateCount = 0;
        
        for (int i = 0; i < totalCount; i++) {
            String id = IdGenerator.generateId();
            // A repeated ID is counted but not added again, so three equal IDs give duplicateCount
            // 2 and a summary of 998/1000.
            if (generatedIds.contains(id)) {
                duplicateCount++;
                logger.error("❌ Duplicate ID found: " + id);
            } else {
                generatedIds.add(id);
            }
        }
        
        logger.debug("유니크성 결과: " + (totalCount - duplicateCount) + "/" + totalCount + " 유니크");
        if (duplicateCount == 0) {
            logger.debug("✅ PASS: ID 유니크성 테스트");
        } else {
            logger.debug("❌ FAIL: ID 유니크성 테스트 (" + duplicateCount + " 중복)");
        }
    }
    
    /*
     * 테스트 4: 성능 테스트
     */
    public static void testPerformance() {
        logger.debug("[TEST] 성능 테스트");
        
        int count = 10000;
        // currentTimeMillis is wall-clock time, so a clock change or other load on the device can
        // skew the measured duration.
        long startTime = System.currentTimeMillis();
        
        for (int i = 0; i < count; i++) {
            IdGenerator.generateId();
        }
        
        long endTime = System.currentTimeMillis();
        long duration = endTime - startTime;
        // If the loop finishes within one millisecond, duration is 0 and this double division
        // yields Infinity instead of throwing.
        double idsPerSecond = (count * 1000.0) / duration;
        
        logger.debug("" + count + "개 ID 생성 시간: " + duration + "ms");
        logger.debug("초당 생성 속도: " + String.format("%.2f", idsPerSecond) + " IDs/sec");
        
        // The pass limit is an average under 0.1 ms per ID: 10000 IDs must finish in less than
        // 1000 ms.
        if (duration < 1000) { // 1초 이내
            logger.debug("✅ PASS: 성능 테스트");
        } else {
            logger.debug("❌ FAIL: 성능 테스트 (너무 느림)");
        }
    }
    
    /*
     * 테스트 5: 샘플 출력
     */
    public static void testSamples() {
        logger.debug("[TEST] 샘플 ID 출력");
        IdGenerator.printSamples();
    }
    
    /*
     * 테스트 6: 접두사 분포 테스트
     */
    public static void testPrefixDistribution() {
        // With 1000 draws, 487 x and 513 z give 48.7% and 51.3%, both inside the 40 to 60 percent
        // band, so the check passes; generateId maps a zero value to 1, which counts as x.
        logger.debug("[TEST] 접두사 분포 테스트");
        
        int xCount = 0;
        int zCount = 0;
        int totalCount = 1000;
        
        for (int i = 0; i < totalCount; i++) {
            String id = IdGenerator.generateId();
            if (id.startsWith("x")) {
                xCount++;
            } else if (id.startsWith("z")) {
                zCount++;
            }
        }
        
        double xRatio = (double) xCount / totalCount * 100.0;
        double zRatio = (double) zCount / totalCount * 100.0;
        
        logger.debug("접두사 분포:");
        logger.debug("x (양수): " + xCount + " (" + String.format("%.1f", xRatio) + "%)");
        logger.debug("z (음수): " + zCount + " (" + String.format("%.1f", zRatio) + "%)");
        
        // 양쪽이 비슷하게 나오는지 확인 (40-60% 범위)
        if (xRatio >= 40 && xRatio <= 60 && zRatio >= 40 && zRatio <= 60) {
            logger.debug("✅ PASS: 접두사 분포 테스트");
        } else {
            logger.debug("❌ FAIL: 접두사 분포 테스트 (불균형)");
        }
    }
}
