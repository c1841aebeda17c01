/*
 * Contract for a component set up with the application and SDK.
 */
package io.valvadex.android.agent.sdk;

import android.app.Application;

public interface AndroidInstrumentation {
    void install(Application application, TelemetrySdk sdk);
}
