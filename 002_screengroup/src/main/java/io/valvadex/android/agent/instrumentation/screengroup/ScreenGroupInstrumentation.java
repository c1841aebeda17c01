/*
 * Connects screen-group tracking to SDK installation: on install it takes a tracer from the SDK
 * and hands it to the shared ScreenGroupManager.
 */
package io.valvadex.android.agent.instrumentation.screengroup;

import android.app.Application;
import android.util.Log;

import io.valvadex.android.agent.api.Tracer;
import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.TelemetrySdk;

public class ScreenGroupInstrumentation implements AndroidInstrumentation {
    @Override
    public void install(Application application, TelemetrySdk sdk) {
        Log.i("ScreenGroupInstrumentation", "🚨 ScreenGroupInstrumentation.install() 호출됨!");
        Tracer tracer = sdk.getTracerProvider().getTracer();
        Log.i("ScreenGroupInstrumentation", "🚨 Tracer 획득: " + (tracer != null ? "성공" : "실패"));
        // This also runs, in arrival order, any task calls queued before install; later calls run
        // directly on the caller's thread.
        ScreenGroupManager.getInstance().initialize(tracer);
        Log.i("ScreenGroupInstrumentation", "🚨 ScreenGroupManager.initialize() 호출 완료");
    }
}
