/*
 * Holds the valvadex DSL switches that choose which instrumentations run. Each of five features
 * keeps two flags, a top-level boolean and the enabled field of a nested block object. Their
 * setters write both flags, the block methods copy the block's enabled back into the top-level
 * flag, and the is-getters report a feature as on only when both flags are true. Call stack
 * tracing has a top-level flag alone and starts off; every other switch starts on. The bulk
 * helpers change flags only through the same setters.
 */
package io.valvadex.android.plugin;

import groovy.lang.Closure;

import org.gradle.api.Action;
import org.gradle.util.ConfigureUtil;

/**
 * Configuration extension for Valvadex Android Plugin.
 * Allows users to enable/disable specific instrumentations.
 *
 * Example usage:
 * <pre>
 * valvadex {
 *     enabled = true
 *
 *     // Enable/disable specific features
 *     fragment = true
 *     httpclient = false      // Disable Apache HttpClient instrumentation
 *     httpurlconnection = true
 *     okhttp = true
 *     volley = false          // Disable Volley instrumentation
 *     callstacktrace = true
 *
 *     // Fragment specific configuration
 *     fragment {
 *         enabled = true
 *     }
 *
 *     // HttpClient specific configuration
 *     httpclient {
 *         enabled = false
 *     }
 *
 *     // HttpUrlConnection specific configuration
 *     httpurlconnection {
 *         enabled = true
 *     }
 *
 *     // OkHttp specific configuration
 *     okhttp {
 *         enabled = true
 *     }
 *
 *     // Volley specific configuration
 *     volley {
 *         enabled = false
 *     }
 * }
 * </pre>
 */
public class ValvadexConfigExtension {

    // Main feature flags
    private boolean enabled = true;
    /**
     * Top-level half of the fragment switch; fragmentConfig.enabled is the other half, and
     * isFragment needs both.
     */
    private boolean fragment = true;
    private boolean httpclient = true;
    private boolean httpurlconnection = true;
    private boolean okhttp = true;
    private boolean volley = true;
    /**
     * Call stack tracing has no nested object, so this flag alone decides it, and it is the only
     * feature that defaults to off.
     */
    private boolean callstacktrace = false;

    // Nested configuration objects
    private final FragmentConfigExtension fragmentConfig = new FragmentConfigExtension();
    /**
     * The nested block objects are final and created here, so each getter hands out the same
     * instance for the life of the extension.
     */
    private final HttpClientConfigExtension httpclientConfig = new HttpClientConfigExtension();
    private final HttpUrlConnectionConfigExtension httpurlconnectionConfig = new HttpUrlConnectionConfigExtension();
    private final OkHttpConfigExtension okhttpConfig = new OkHttpConfigExtension();
    private final VolleyConfigExtension volleyConfig = new VolleyConfigExtension();

    // Main configuration methods
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isFragment() {
        // Both halves must be on: writing getFragment().enabled = false leaves fragment true, yet
        // this then returns false, because the nested object was changed without syncing back.
        return fragment && fragmentConfig.enabled;
    }

    public void setFragment(boolean fragment) {
        // Writing both halves makes isFragment return exactly this value, even if a nested block
        // had set enabled differently before.
        this.fragment = fragment;
        this.fragmentConfig.enabled = fragment;
    }

    public boolean isHttpclient() {
        return httpclient && httpclientConfig.enabled;
    }

    public void setHttpclient(boolean httpclient) {
        // Same two-flag write as setFragment.
        this.httpclient = httpclient;
        this.httpclientConfig.enabled = httpclient;
    }

    public boolean isHttpurlconnection() {
        // Same AND of both halves as isFragment.
        return httpurlconnection && httpurlconnectionConfig.enabled;
    }

    public void setHttpurlconnection(boolean httpurlconnection) {
        this.httpurlconnection = httpurlconnection;
        this.httpurlconnectionConfig.enabled = httpurlconnection;
    }

    public boolean isOkhttp() {
        return okhttp && okhttpConfig.enabled;
    }

    public void setOkhttp(boolean okhttp) {
        this.okhttp = okhttp;
        this.okhttpConfig.enabled = okhttp;
    }

    public boolean isVolley() {
        return volley && volleyConfig.enabled;
    }

    public void setVolley(boolean volley) {
        this.volley = volley;
        this.volleyConfig.enabled = volley;
    }

    public boolean isCallstacktrace() {
        // No nested half to combine with, unlike the getters for the other five features.
        return callstacktrace;
    }

    public void setCallstacktrace(boolean callstacktrace) {
        this.callstacktrace = callstacktrace;
    }

    // Utility methods for Gradle DSL
    public void enableAll() {
        // Turns on the five paired features through their setters; call stack tracing and the
        // master enabled flag keep their current values.
        setFragment(true);
        setHttpclient(true);
        setHttpurlconnection(true);
        setOkhttp(true);
        setVolley(true);
    }

    /**
     * Turns off all six feature switches, call stack tracing included; the master enabled flag is
     * left as it is.
     */
    public void disableAll() {
        setFragment(false);
        setHttpclient(false);
        setHttpurlconnection(false);
        setOkhttp(false);
        setVolley(false);
        setCallstacktrace(false);
    }

    public void enableOnly(String... features) {
        // Clearing everything first makes the list exclusive: enableOnly("okhttp", "Volley")
        // leaves only okhttp and volley on, since names are lowercased before matching.
        disableAll();
        for (String feature : features) {
            // Names that match none of the six cases are ignored without error; a null entry
            // throws when it is lowercased.
            switch (feature.toLowerCase()) {
                case "fragment":
                    setFragment(true);
                    break;
                case "httpclient":
                    setHttpclient(true);
                    break;
                case "httpurlconnection":
                    setHttpurlconnection(true);
                    break;
                case "okhttp":
                    setOkhttp(true);
                    break;
                case "volley":
                    setVolley(true);
                    break;
                case "callstacktrace":
                    setCallstacktrace(true);
                    break;
            }
        }
    }

    // Nested configuration methods
    public FragmentConfigExtension getFragment() {
        // Returns the live nested object, so edits through it change what isFragment reads but
        // skip the sync that the block methods do.
        return fragmentConfig;
    }

    public void fragment(Action<? super FragmentConfigExtension> action) {
        // Runs the DSL action on the nested object, then copies its enabled into the top-level
        // flag so both halves agree afterwards.
        action.execute(fragmentConfig);
        this.fragment = fragmentConfig.enabled;
    }

    public void fragment(Closure<?> closure) {
        // Groovy closure form of the block: ConfigureUtil sets properties on the nested object,
        // then the top-level flag is synced in the same way.
        ConfigureUtil.configure(closure, fragmentConfig);
        this.fragment = fragmentConfig.enabled;
    }

    public HttpClientConfigExtension getHttpclient() {
        return httpclientConfig;
    }

    public void httpclient(Action<? super HttpClientConfigExtension> action) {
        // Same action-then-sync pattern as fragment(Action).
        action.execute(httpclientConfig);
        this.httpclient = httpclientConfig.enabled;
    }

    public void httpclient(Closure<?> closure) {
        // Same closure-then-sync pattern as fragment(Closure).
        ConfigureUtil.configure(closure, httpclientConfig);
        this.httpclient = httpclientConfig.enabled;
    }

    public HttpUrlConnectionConfigExtension getHttpurlconnection() {
        return httpurlconnectionConfig;
    }

    public void httpurlconnection(Action<? super HttpUrlConnectionConfigExtension> action) {
        // Same action-then-sync pattern as fragment(Action).
        action.execute(httpurlconnectionConfig);
        this.httpurlconnection = httpurlconnectionConfig.enabled;
    }

    public void httpurlconnection(Closure<?> closure) {
        ConfigureUtil.configure(closure, httpurlconnectionConfig);
        this.httpurlconnection = httpurlconnectionConfig.enabled;
    }

    public OkHttpConfigExtension getOkhttp() {
        return okhttpConfig;
    }

    public void okhttp(Action<? super OkHttpConfigExtension> action) {
        // Same action-then-sync pattern as fragment(Action).
        action.execute(okhttpConfig);
        this.okhttp = okhttpConfig.enabled;
    }

    public void okhttp(Closure<?> closure) {
        ConfigureUtil.configure(closure, okhttpConfig);
        this.okhttp = okhttpConfig.enabled;
    }

    public VolleyConfigExtension getVolley() {
        return volleyConfig;
    }

    public void volley(Action<? super VolleyConfigExtension> action) {
        // Same action-then-sync pattern as fragment(Action).
        action.execute(volleyConfig);
        this.volley = volleyConfig.enabled;
    }

    public void volley(Closure<?> closure) {
        ConfigureUtil.configure(closure, volleyConfig);
        this.volley = volleyConfig.enabled;
    }

    public void callstacktrace(Action<? super Object> action) {

    }

    public void callstacktrace(Closure<?> closure) {

    }
}
