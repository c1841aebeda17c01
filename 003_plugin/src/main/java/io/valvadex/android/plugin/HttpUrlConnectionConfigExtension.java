/*
 * Mutable holder for the httpurlconnection block's enabled flag, on by default.
 */
package io.valvadex.android.plugin;

public class HttpUrlConnectionConfigExtension {
    public boolean enabled = true;
}
