/*
 * Mutable holder for the httpclient block's enabled flag, on by default.
 */
package io.valvadex.android.plugin;

public class HttpClientConfigExtension {
    public boolean enabled = true;
}
