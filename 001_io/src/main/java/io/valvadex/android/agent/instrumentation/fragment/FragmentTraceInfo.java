/*
 * Pairs a fragment object with a non-empty class name, checked at construction. Neither field can
 * change afterwards. The factory takes the name from the fragment's simple class name.
 */
package io.valvadex.android.agent.instrumentation.fragment;

/**
 * Fragment 현재 Activity를 추적하기 위한 정보를 담는 Wrapper 클래스
 */
public class FragmentTraceInfo {

    private final Object fragment;
    private final String originalClassName;

    public FragmentTraceInfo(Object fragment, String originalClassName) {
        // Both checks throw IllegalArgumentException, so an instance never holds a null fragment
        // or a null or empty name.
        if (fragment == null) {
            throw new IllegalArgumentException("fragment cannot be null");
        }
        if (originalClassName == null || originalClassName.isEmpty()) {
            throw new IllegalArgumentException("originalClassName cannot be null or empty");
        }

        this.fragment = fragment;
        this.originalClassName = originalClassName;
    }

    /**
     * Fragment 인스턴스 반환
     */
    public Object getFragment() {
        return fragment;
    }

    /**
     * 원본 프래그먼트 클래스명 반환
     */
    public String getOriginalClassName() {
        return originalClassName;
    }

    /**
     * 팩토리 메서드: Fragment 객체로부터 정보 추출
     */
    public static FragmentTraceInfo from(Object fragment) {
        if (fragment == null) {
            throw new IllegalArgumentException("fragment cannot be null");
        }

        // getSimpleName returns an empty string for an anonymous class, so such a fragment makes
        // the constructor throw. A class Home nested in Main gives Home.
        return new FragmentTraceInfo(fragment, fragment.getClass().getSimpleName());
    }

    @Override
    public String toString() {
        // Shows the fully qualified runtime class next to the stored name, for example a.b.Home
        // beside Home.
        return "FragmentTraceInfo{" +
                "fragmentClass=" + fragment.getClass().getName() +
                ", originalClassName='" + originalClassName + '\'' +
                '}';
    }
}
