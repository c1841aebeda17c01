/*
 * Creates the process-wide NetworkMeasure when the SDK installs this instrumentation; the sdk
 * argument is not used.
 */
package io.valvadex.android.agent.instrumentation.network;

import android.app.Application;

import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.TelemetrySdk;

public final class NetworkInstrumentation implements AndroidInstrumentation {
	@Override
	public void install(Application application, TelemetrySdk sdk) {
		NetworkMeasure.init(application);
	}
}
