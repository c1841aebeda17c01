package io.valvadex.example;

import io.valvadex.android.agent.instrumentation.okhttp.OkHttp3Instrumentation;
import io.valvadex.android.agent.instrumentation.userlog.UserLogger;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Plays the phone's part for the example app under Robolectric: the app starts (and with it the
 * agent), its activity is launched, it makes one HTTP call through the agent's OkHttp hook and
 * prints one user log, then waits for the agent's batches to be sent.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = ExampleApplication.class)
public class PhoneRunner {

    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(PhoneRunner.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runTheApp() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        OkHttpClient client = OkHttp3Instrumentation.wrap(new OkHttpClient());
        try (Response response = client.newCall(
                new Request.Builder().url(ExampleApplication.collectorUrl()).build()).execute()) {
            System.out.println("HTTP call answered " + response.code());
        }

        UserLogger.print("example user log");

        // Spans and logs are sent in batches every 5 seconds.
        Thread.sleep(11_000);
    }
}
