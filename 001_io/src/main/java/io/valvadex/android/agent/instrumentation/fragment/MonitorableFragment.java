package io.valvadex.android.agent.instrumentation.fragment;

/**
 * Fragment 추적을 위한 인터페이스
 */
public interface MonitorableFragment {

    /**
     * FragmentCallback을 설정합니다.
     *
     * @param fragmentCallback Fragment lifecycle callback handler
     */
    void setFragmentCallback(FragmentCallback fragmentCallback);
}
