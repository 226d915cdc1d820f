/*
 * Holds only a two-value placement enum.
 */
package com.mivorio.dev893577.app1071762;

/** Stand-in for the ad network's settings: where on a screen an ad goes. */
public final class AdSettings {
    private AdSettings() {
    }

    public enum AdPlacement {
        DEFAULT,
        CONTENT
    }
}
