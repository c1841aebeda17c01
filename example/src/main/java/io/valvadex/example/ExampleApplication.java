package io.valvadex.example;

import android.app.Application;

import io.valvadex.android.agent.ValvadexAgent;

/**
 * The example app: it starts the agent in onCreate, pointed at the collector that the
 * "valvadex.collector" setting names.
 */
public class ExampleApplication extends Application {

    static String collectorUrl() {
        return System.getProperty("valvadex.collector", "http://127.0.0.1:4318");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ValvadexAgent.Builder.newBuilder()
                .setProjectKey("example")
                .setServerUrl(collectorUrl())
                .build(this);
    }
}
