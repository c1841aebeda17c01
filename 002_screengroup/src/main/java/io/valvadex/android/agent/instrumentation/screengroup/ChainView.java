package io.valvadex.android.agent.instrumentation.screengroup;

import android.util.Log;

/**
 * Chain View는 이제 ScreenGroupManager의 얇은 어댑터 역할만 수행
 * 모든 태스크 관리와 span 조절은 ScreenGroupManager가 담당
 */
public class ChainView {
    /**
     * Tracks one chain only; starting another chain replaces this id without ending the earlier
     * chain's task.
     */
    private String currentChainTaskId = null;
    
    /**
     * Chain 시작 - ScreenGroupManager에 위임
     */
    public void startChain(String chainName, String taskId) {
        Log.i("ChainView", "🔗 Chain started: " + chainName + " (taskId: " + taskId + ")");
        
        // taskId가 null이면 자동 생성
        if (taskId == null) {
            // For example, chain "cart" at 1700000000000 ms gives "cart-1700000000000", which the
            // manager stores as "cart1700000000000". endChain must be given the same raw id.
            taskId = chainName + "-" + System.currentTimeMillis();
            Log.i("ChainView", "📝 Auto-generated taskId: " + taskId);
        }
        
        currentChainTaskId = taskId;
        
        // ScreenGroupManager에 전체 chain을 하나의 태스크로 등록
        // 이 chain 전체가 동일한 r_mtid를 가짐
        ScreenGroupManager.getInstance().startTask(chainName, null, taskId);
        
        Log.i("ChainView", "✅ Chain registered as ScreenGroup marker");
    }
    
    /**
     * Chain 종료 - ScreenGroupManager에 위임
     */
    public void endChain(String taskId) {
        Log.i("ChainView", "🔚 Chain ending: " + taskId);
        
        // ScreenGroupManager에서 이 chain 태스크 종료
        ScreenGroupManager.getInstance().endTask(taskId);
        
        // Ending some other chain leaves the current id in place.
        if (taskId != null && taskId.equals(currentChainTaskId)) {
            currentChainTaskId = null;
        }
        
        Log.i("ChainView", "✅ Chain ended and cleared");
    }
    
    /**
     * 현재 활성 chain taskId 반환
     */
    public String getCurrentChainTaskId() {
        return currentChainTaskId;
    }
    
    /**
     * Chain이 활성 상태인지 확인
     */
    public boolean isChainActive() {
        return currentChainTaskId != null;
    }
}
