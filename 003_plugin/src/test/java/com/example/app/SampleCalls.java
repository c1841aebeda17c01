/*
 * Compiled sample classes for the plugin's rewrite tests, one construct per nested class. The
 * constructs are an annotated monitor target, a class named like a fragment but not one, an OkHttp
 * client builder, URL.openConnection, Apache DefaultHttpClient creation returned as the interface
 * and as the concrete type, and Volley's queue add and listener callbacks. PlainCaller uses none
 * of them.
 */
package com.example.app;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import io.valvadex.android.agent.instrumentation.fragment.FragmentMonitor;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;

import okhttp3.OkHttpClient;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

/** Sample app classes, each using one target of the plugin's rewrites. */
public final class SampleCalls {
    private SampleCalls() {
    }

    /**
     * FragmentMonitor marks a class that extends no Fragment; its onResume is empty and only gives
     * a lifecycle-named method to look at.
     */
    @FragmentMonitor
    public static class SettingsFragment {
        public void onResume() {
        }
    }

    /** Named like a fragment, but none, as a library's dialog class may be. */
    public static class HelpFragment {
    }

    public static class OkHttpCaller {
        OkHttpClient client() {
            return new OkHttpClient.Builder().build();
        }
    }

    public static class UrlCaller {
        URLConnection open(URL url) throws IOException {
            return url.openConnection();
        }
    }

    public static class ApacheCaller {
        HttpClient client() {
            return new DefaultHttpClient();
        }

        /**
         * The same constructor as client(), but returned as the concrete type, so the method's
         * descriptor differs.
         */
        DefaultHttpClient concrete() {
            return new DefaultHttpClient();
        }
    }

    public static class VolleyCaller {
        void send(RequestQueue queue, Request<String> request) {
            queue.add(request);
        }

        /**
         * Calls both Volley callbacks directly: a success with "ok" and an error with the given
         * VolleyError.
         */
        void deliver(Response.Listener<String> listener, Response.ErrorListener errors, VolleyError error) {
            listener.onResponse("ok");
            errors.onErrorResponse(error);
        }
    }

    public static class PlainCaller {
        /**
         * Plain arithmetic with no call at all.
         */
        int next(int value) {
            return value + 1;
        }
    }
}
