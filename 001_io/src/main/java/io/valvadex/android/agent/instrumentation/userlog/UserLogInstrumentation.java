/*
 * Hooks user logging into setup: install hands the application and SDK to UserLogger.init, which
 * keeps only the first setup.
 */
package io.valvadex.android.agent.instrumentation.userlog;

import android.app.Application;

import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.TelemetrySdk;

public class UserLogInstrumentation implements AndroidInstrumentation {
    @Override
    public void install(Application app, TelemetrySdk sdk) {
        UserLogger.init(app, sdk);
    }
}
