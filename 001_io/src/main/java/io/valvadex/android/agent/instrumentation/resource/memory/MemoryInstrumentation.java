/*
 * Starts memory sampling every ten seconds and sends each sample to the MemoryExtractor singleton.
 * MemoryMeasure schedules its first reading, with no delay, in its constructor, so the observer is
 * added after sampling has started.
 */
package io.valvadex.android.agent.instrumentation.resource.memory;

import android.app.Application;

import io.valvadex.android.agent.sdk.AndroidInstrumentation;
import io.valvadex.android.agent.sdk.TelemetrySdk;

import java.util.concurrent.TimeUnit;

public class MemoryInstrumentation implements AndroidInstrumentation {
	
    private static final long DEFAULT_INTERVAL = 10;
    private static final TimeUnit DEFAULT_UNIT = TimeUnit.SECONDS;
    
	@Override
	public void install(Application application, TelemetrySdk telemetrySdk) {
		  MemoryMeasure measure = new MemoryMeasure(DEFAULT_INTERVAL, DEFAULT_UNIT, application);
		  MemoryUsageObserver store = MemoryExtractor.getInstance();
		  measure.addObserver(store);
	}
}
