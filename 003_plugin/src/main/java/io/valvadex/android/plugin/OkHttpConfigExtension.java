/*
 * Mutable holder for the okhttp block's enabled flag, on by default.
 */
package io.valvadex.android.plugin;

public class OkHttpConfigExtension {
    public boolean enabled = true;
}
