package io.valvadex.android.plugin;

import org.gradle.internal.build.event.BuildEventListenerFactory;
import org.gradle.internal.service.ServiceRegistration;
import org.gradle.internal.service.scopes.AbstractPluginServiceRegistry;

import java.util.Collections;

/**
 * Test-only: the Android Gradle plugin asks for the build-event listeners that a full Gradle
 * distribution registers and the API jar lacks (Gradle issue 17783); none are needed here.
 */
public class NoBuildEventServices extends AbstractPluginServiceRegistry {
    @Override
    public void registerGlobalServices(ServiceRegistration registration) {
        registration.add(BuildEventListenerFactory.class, (subscriptions, consumer) -> Collections.emptyList());
    }
}
