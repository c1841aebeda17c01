/*
 * Declares the parameters shared by the instrumentation factories.
 */
package io.valvadex.android.plugin;

import com.android.build.api.instrumentation.InstrumentationParameters;

import org.gradle.api.provider.Property;
import org.gradle.api.tasks.Input;

/**
 * Base parameters for instrumentation
 */
public interface BaseInstrumentationParameters extends InstrumentationParameters {

    @Input
    Property<Long> getInvalidate();
}
