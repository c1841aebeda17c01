package io.valvadex.android.agent.instrumentation.screengroup;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

/**
 * ChainView API
 *
 * Chain을 수동으로 시작/종료할 수 있는 API를 제공합니다.
 * Chain은 ScreenGroupManager에 태스크로 등록됩니다.
 */
public class ChainView {

    private static final WLogger logger = WLoggerFactory.getLogger("ChainView");

    /**
     * The field is volatile so the double-checked locking in getInstance never hands out an
     * instance that is only partly built.
     */
    private static volatile ChainView instance;
    /**
     * Only the most recently started chain is held here. Starting a second chain overwrites the
     * first one's ID.
     */
    private String currentChainTaskId = null;

    private ChainView() {}

    /**
     * ChainView 싱글톤 인스턴스 반환
     */
    public static ChainView getInstance() {
        if (instance == null) {
            synchronized (ChainView.class) {
                if (instance == null) {
                    instance = new ChainView();
                }
            }
        }
        return instance;
    }

    /**
     * Chain 시작
     *
     * ScreenGroupManager에 Chain을 태스크로 등록합니다.
     *
     * @param chainName Chain 이름 (예: "LoadingChain", "AuthChain")
     * @param taskId 태스크 ID (nullable, null이면 자동 생성)
     */
    public void startChain(String chainName, String taskId) {
        logger.info("🔗 Chain started: " + chainName + " (taskId: " + taskId + ")");

        if (taskId == null) {
            // taskId가 없으면 chainName과 현재 시간으로 생성
            taskId = chainName + "-" + System.currentTimeMillis();
            logger.info("📝 Auto-generated taskId: " + taskId);
        }

        // The ID is recorded before registration, so isChainActive is already true while
        // ScreenGroupManager starts the task.
        currentChainTaskId = taskId;

        // ScreenGroupManager에 Chain 태스크 등록 (부모 Span 없음)
        ScreenGroupManager.getInstance().startTask(chainName, null, taskId);

        logger.info("✅ Chain registered as ScreenGroup marker");
    }

    /**
     * Chain 종료
     *
     * @param taskId 종료할 Chain의 taskId (startChain과 동일한 값)
     */
    public void endChain(String taskId) {
        logger.info("🔚 Chain ending: " + taskId);

        // ScreenGroupManager에서 Chain 태스크 종료
        ScreenGroupManager.getInstance().endTask(taskId);

        // 현재 Chain 태스크 ID 해제
        if (taskId != null && taskId.equals(currentChainTaskId)) {
            currentChainTaskId = null;
        }

        logger.info("✅ Chain ended and cleared");
    }

    /**
     * 현재 활성 Chain 태스크 ID 반환
     *
     * @return 현재 활성 Chain의 taskId, 없으면 null
     */
    public String getCurrentChainTaskId() {
        return currentChainTaskId;
    }

    /**
     * 활성 Chain 여부 확인
     *
     * @return Chain이 활성 상태이면 true
     */
    public boolean isChainActive() {
        return currentChainTaskId != null;
    }
}
