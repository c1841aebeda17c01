package io.valvadex.android.agent.instrumentation.screengroup;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

/**
 * Chain 시작/종료 수동 관리
 *
 * Chain은 다음과 같은 특성을 가집니다:
 * - 부모 없음 (독립적으로 시작)
 * - Span 생성 안 함
 * - 현재 Chain 태스크 ID만 추적
 */
public class UserChainView {

    private static final WLogger logger = WLoggerFactory.getLogger("UserChainView");

    /**
     * The field is volatile so the double-checked locking in getInstance never hands out an
     * instance that is only partly built.
     */
    private static volatile UserChainView instance;
    /**
     * Only the ID is tracked. Unlike ChainView, nothing is registered with ScreenGroupManager, and
     * a new start overwrites the old ID.
     */
    private String currentChainTaskId = null;

    private UserChainView() {}

    public static UserChainView getInstance() {
        if (instance == null) {
            synchronized (UserChainView.class) {
                if (instance == null) {
                    instance = new UserChainView();
                }
            }
        }
        return instance;
    }

    /**
     * Chain 시작
     *
     * @param chainName Chain 이름 (예: "LoadingChain", "AuthChain")
     * @param taskId 태스크 ID (nullable, null이면 자동 생성)
     */
    public void startUserChain(String chainName, String taskId) {
        logger.info("User Chain started: " + chainName + " (taskId: " + taskId + ")");

        if (taskId == null) {
            // This uses the same format as ChainView, e.g. "LoadingChain-1700000000000". Calls
            // with the same name in the same millisecond produce the same ID.
            taskId = chainName + "-" + System.currentTimeMillis();
            logger.info("Auto-generated taskId: " + taskId);
        }

        // Chain은 독립적으로 시작 (부모 없음)
        currentChainTaskId = taskId;

        logger.info("User Chain registered: " + taskId);
    }

    /**
     * Chain 종료
     *
     * @param taskId 종료할 Chain의 taskId
     */
    public void endUserChain(String taskId) {
        logger.info("User Chain ending: " + taskId);

        // 현재 Chain 초기화
        if (taskId != null && taskId.equals(currentChainTaskId)) {
            currentChainTaskId = null;
        }

        logger.info("User Chain ended and cleared");
    }

    /**
     * 현재 활성 Chain 태스크 ID 반환
     */
    public String getCurrentChainTaskId() {
        return currentChainTaskId;
    }

    /**
     * 활성 Chain 여부 확인
     */
    public boolean isChainActive() {
        return currentChainTaskId != null;
    }
}
