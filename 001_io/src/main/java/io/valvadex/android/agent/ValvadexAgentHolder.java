package io.valvadex.android.agent;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

/**
 * ValvadexAgent 인스턴스를 전역적으로 관리하는 홀더 클래스
 * 
 * 애플리케이션에서 ValvadexAgent 인스턴스를 쉽게 접근할 수 있도록 제공
 */
public class ValvadexAgentHolder {
    private static final WLogger logger = WLoggerFactory.getLogger(ValvadexAgentHolder.class.getSimpleName());
    
    private static final String TAG = "ValvadexAgentHolder";
    /**
     * Null until a build succeeds, and changed only through setValvadexAgent.
     */
    private static ValvadexAgent valvadexAgent = null;
    private static boolean warningLogged = false;
    
    private ValvadexAgentHolder() {
        // 유틸리티 클래스 - 인스턴스 생성 방지
    }
    
    public static ValvadexAgent getValvadexAgent() {
        // Warns once per process. A later null read stays silent, even after the agent has been
        // cleared.
        if (valvadexAgent == null && !warningLogged) {
            logger.warning("⚠️ ValvadexAgent가 초기화되지 않았습니다! Application.onCreate()에서 ValvadexAgent.Builder.newBuilder().build(this)를 호출하세요. 현재는 null을 반환하여 NPE가 발생할 수 있습니다.");
            warningLogged = true;
        }
        return valvadexAgent;
    }
    
    /**
     * Accepts null, which clears the agent without logging.
     */
    public static void setValvadexAgent(ValvadexAgent agent) {
        valvadexAgent = agent;
        if (agent != null) {
            logger.info("✅ ValvadexAgent가 성공적으로 초기화되었습니다.");
        }
    }
    
    public static boolean isInitialized() {
        return valvadexAgent != null;
    }
    
    /**
     * ValvadexAgent가 null인 경우 안전하게 처리하는 유틸리티 메서드
     * @param action ValvadexAgent를 사용하는 람다 함수
     */
    public static void safeExecute(Runnable action) {
        // The action is skipped silently when no agent is set. Exceptions are logged and
        // swallowed, while Errors still propagate.
        if (valvadexAgent != null) {
            try {
                action.run();
            } catch (Exception e) {
                logger.error("ValvadexAgent 동작 중 오류 발생: " + e);
            }
        }
    }
}
