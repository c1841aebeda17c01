package io.valvadex.android.agent.instrumentation.screengroup;

import io.valvadex.android.agent.api.Span;

/**
 * ScreenGroup 태스크 생명주기 이벤트 리스너
 */
public interface ScreenGroupListener {

    /**
     * 태스크 시작 시 호출
     *
     * @param screenName 화면 이름
     * @param span 생성된 Span
     * @param taskId 태스크 ID
     */
    void onTaskStarted(String screenName, Span span, String taskId);

    /**
     * 태스크 종료 시 호출
     *
     * @param taskId 태스크 ID
     */
    void onTaskEnded(String taskId);
}
