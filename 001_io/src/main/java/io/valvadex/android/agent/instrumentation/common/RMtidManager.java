package io.valvadex.android.agent.instrumentation.common;

import android.app.Activity;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Activity별 r_mtid를 관리하는 매니저
 * 각 화면(Activity)의 고유한 r_mtid를 추적
 */
public class RMtidManager {
    
    private static final WLogger logger = WLoggerFactory.getLogger("RMtidManager");
    
    // Activity별 r_mtid 저장소 (Activity 클래스명 + identityHashCode를 키로 사용)
    private final Map<String, String> activityRMtidMap = new ConcurrentHashMap<>();
    
    // 싱글톤 인스턴스
    private static volatile RMtidManager instance;
    
    private RMtidManager() {
        // 싱글톤 패턴
    }
    
    /**
     * Double-checked locking: the volatile field keeps another thread from seeing a partly built
     * instance.
     */
    public static RMtidManager getInstance() {
        if (instance == null) {
            synchronized (RMtidManager.class) {
                if (instance == null) {
                    instance = new RMtidManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 특정 Activity의 r_mtid 설정
     * @param activity 대상 Activity
     * @param rMtid 설정할 r_mtid
     */
    public void setActivityRMtid(Activity activity, String rMtid) {
        // A null activity or a null rMtid is ignored, since ConcurrentHashMap rejects null values.
        if (activity != null && rMtid != null) {
            // The key combines the class name and the identity hash, so two live instances of one
            // Activity class get separate entries. get and remove must build the key the same way.
            String activityKey = activity.getClass().getName() + "@" + System.identityHashCode(activity);
            activityRMtidMap.put(activityKey, rMtid);
            logger.info("\ud83c\udd94 Registered r_mtid for " + activity.getClass().getSimpleName() + 
                       ": " + rMtid);
        }
    }
    
    /**
     * 특정 Activity의 r_mtid 조회
     * @param activity 대상 Activity
     * @return 해당 Activity의 r_mtid, 없으면 null
     */
    public String getActivityRMtid(Activity activity) {
        if (activity == null) {
            return null;
        }
        
        String activityKey = activity.getClass().getName() + "@" + System.identityHashCode(activity);
        // Returns null when nothing was registered for this instance or the entry was already
        // removed.
        String rMtid = activityRMtidMap.get(activityKey);
        logger.info("\ud83d\udd0d Retrieved r_mtid for " + activity.getClass().getSimpleName() + 
                       ": " + rMtid);
        return rMtid;
    }
    
    /**
     * 특정 Activity의 r_mtid 제거
     * @param activity 대상 Activity
     */
    public void removeActivityRMtid(Activity activity) {
        if (activity != null) {
            String activityKey = activity.getClass().getName() + "@" + System.identityHashCode(activity);
            // Nothing is logged when no entry existed.
            String removedRMtid = activityRMtidMap.remove(activityKey);
            if (removedRMtid != null) {
                logger.info("\ud83d\uddd1\ufe0f Removed r_mtid for " + activity.getClass().getSimpleName() + 
                           ": " + removedRMtid);
            }
        }
    }
}
