package io.valvadex.android.agent.instrumentation.activity;

import android.app.Activity;

/**
 * Activity 트레이싱에 필요한 정보를 보관하는 DTO.
 * <p>
 *  - activity  : 현재 어떤 액티비를 가리키고 있는지
 *  - originalClassName  : 트레이스 이름으로 사용할 원본 클래스/화면 이름
 * </p>
 */
public class ActivityTraceInfo {

    private final Activity activity;
    private final String originalClassName;

    /**
     * 필수 정보만 갖고 있는 DTO이므로
     * 1) activity / originalClassName 중 하나라도 null/blank 이면
     * 2) 즉시 IllegalArgumentException 으로 실패한다.
     */
    public ActivityTraceInfo(Activity activity, String originalClassName) {
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null");
        }

        // Only null or empty is rejected; a whitespace-only name passes.
        if (originalClassName == null || originalClassName.isEmpty()) {
            throw new IllegalArgumentException("originalClassName cannot be null or empty");
        }

        this.activity = activity;
        this.originalClassName = originalClassName;
    }

    /** 추적 대상 Activity 반환 */
    public Activity getActivity() {
        return activity;
    }

    /** 트레이스 이름으로 사용할 클래스/화면 명 반환 */
    public String getOriginalClassName() {
        return originalClassName;
    }

    /**
     *  간단히 Activity 인스턴스만 넣으면 생성되는 팩토리 메서드.
     *  simple class name 을 originalClassName 으로 사용한다.
     */
    public static ActivityTraceInfo from(Activity activity) {
        // Checked here because getClass() on null would throw NullPointerException instead of
        // IllegalArgumentException.
        if (activity == null) {
            throw new IllegalArgumentException("activity cannot be null");
        }
        // An anonymous class has an empty simple name, which the constructor rejects.
        return new ActivityTraceInfo(activity, activity.getClass().getSimpleName());
    }

    @Override
    public String toString() {
        // Shows the fully qualified class name, unlike originalClassName.
        return "ActivityTraceInfo{" +
                "activityClass=" + activity.getClass().getName() +
                ", originalClassName='" + originalClassName + '\'' +
                '}';
    }
}
