/*
 * Mutable holder for the volley block's enabled flag, on by default.
 */
package io.valvadex.android.plugin;

public class VolleyConfigExtension {
    public boolean enabled = true;
}
