/*
 * Mutable holder for the fragment block's enabled flag, on by default.
 */
package io.valvadex.android.plugin;

public class FragmentConfigExtension {
    public boolean enabled = true;
}
