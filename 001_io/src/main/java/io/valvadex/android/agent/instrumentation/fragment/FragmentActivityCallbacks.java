/*
 * Watches activity creation and asks each activity, by reflection, for a support fragment manager.
 * If a non-null manager comes back, it passes it to a registration step that only logs. A nested
 * invocation handler turns AndroidX fragment-lifecycle callback names into calls on the shared
 * FragmentCallback, reading the fragment from the second argument. Every other activity lifecycle
 * method is empty, apart from a log line on destroy.
 */
package io.valvadex.android.agent.instrumentation.fragment;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import io.valvadex.android.logger.common.WLogger;
import io.valvadex.android.logger.common.WLoggerFactory;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class FragmentActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    private static final WLogger logger = WLoggerFactory.getLogger("FragmentActivityCallbacks");

    /**
     * Receives every translated fragment event. FragmentLifecycleInstrumentation passes
     * FragmentCallback.INSTANCE here.
     */
    private final FragmentCallback fragmentCallback;

    public FragmentActivityCallbacks(FragmentCallback fragmentCallback) {
        this.fragmentCallback = fragmentCallback;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logger.info("🏗️ onActivityCreated: " + activity.getClass().getSimpleName());

        // AndroidX Fragment 지원 확인
        try {
            // FragmentActivity인지 확인 (AndroidX Fragment 지원)
            Method getSupportFragmentManagerMethod = activity.getClass()
                    .getMethod("getSupportFragmentManager");
            // getMethod finds only public methods, inherited ones included. A plain Activity has
            // no getSupportFragmentManager, so getMethod throws NoSuchMethodException, which is
            // logged in the catch below and not rethrown. A failure inside the invoked method is
            // also caught there, wrapped in InvocationTargetException.
            Object fragmentManager = getSupportFragmentManagerMethod.invoke(activity);

            // A null manager skips registration with no log line.
            if (fragmentManager != null) {
                logger.info("✅ Registering Fragment lifecycle callbacks for: " + activity.getClass().getSimpleName());

                registerFragmentLifecycleCallbacks(fragmentManager);
            }
        } catch (Exception e) {
            // FragmentActivity가 아닌 경우 (기본 Activity)
            logger.info("⚠️ Activity doesn't support Fragment tracking: " + activity.getClass().getSimpleName());
        }
    }

    /**
     * Fragment Lifecycle 런타임 콜백 등록은 비활성화되어 있으며, 로그만 남긴다.
     * Fragment span은 ASM 바이트코드 계측으로 생성된다.
     */
    private void registerFragmentLifecycleCallbacks(Object fragmentManager) {
        logger.info("⚠️ Runtime Fragment lifecycle callbacks disabled - using ASM instrumentation instead");
        logger.info("📝 Fragment spans will be generated via bytecode injection in Fragment methods");
    }

    /**
     * FragmentLifecycleCallbacks를 위한 InvocationHandler
     */
    private class FragmentLifecycleCallbacksHandler implements InvocationHandler {

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
            String methodName = method.getName();

            // Calls with fewer than two arguments are ignored. Every path returns null to the
            // proxy caller.
            if (args != null && args.length >= 2) {
                Object fragment = args[1]; // 두 번째 인자가 Fragment

                handleCallback(methodName, fragment);
            }

            return null;
        }

        public void handleCallback(String methodName, Object fragment) {
            // fragment must be non-null, or getClass throws a NullPointerException out of invoke.
            logger.info("📱 Fragment lifecycle: " + methodName + " for " + fragment.getClass().getSimpleName());

            // Names are matched exactly, so unlisted callbacks such as onFragmentStarted or
            // onFragmentViewDestroyed make no call. The mapping shifts phases. For example,
            // onFragmentPreCreated drives onStartEnter and onFragmentViewCreated drives
            // onResumeEnter. Pause and stop each fire their enter and exit hooks back to back.
            switch (methodName) {
                case "onFragmentPreAttached":
                    fragmentCallback.onCreateEnter(fragment);
                    break;
                case "onFragmentAttached":
                    fragmentCallback.onCreateExit(fragment);
                    break;
                case "onFragmentPreCreated":
                    fragmentCallback.onStartEnter(fragment);
                    break;
                case "onFragmentCreated":
                    fragmentCallback.onStartExit(fragment);
                    break;
                case "onFragmentViewCreated":
                    fragmentCallback.onResumeEnter(fragment);
                    break;
                case "onFragmentResumed":
                    fragmentCallback.onResumeExit(fragment);
                    break;
                case "onFragmentPaused":
                    fragmentCallback.onPauseEnter(fragment);
                    fragmentCallback.onPauseExit(fragment);
                    break;
                case "onFragmentStopped":
                    fragmentCallback.onStopEnter(fragment);
                    fragmentCallback.onStopExit(fragment);
                    break;
                case "onFragmentDestroyed":
                    fragmentCallback.onDestroyEnter(fragment);
                    break;
                case "onFragmentDetached":
                    fragmentCallback.onDestroyExit(fragment);
                    break;
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        logger.info("💀 onActivityDestroyed: " + activity.getClass().getSimpleName());
    }
}
