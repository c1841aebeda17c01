package io.valvadex.android.agent.instrumentation.common;

/**
 * 화면(Activity/Fragment) 객체에서 화면 이름을 추출하는 함수형 인터페이스
 */
@FunctionalInterface
public interface ScreenNameExtractor {

    /**
     * The {@link RumScreenName} value when the class carries one, otherwise the simple class name.
     */
    ScreenNameExtractor DEFAULT = instance -> {
        RumScreenName rumScreenName = instance.getClass().getAnnotation(RumScreenName.class);
        if (rumScreenName != null) {
            return rumScreenName.value();
        }
        return instance.getClass().getSimpleName();
    };

    String extract(Object instance);
}
