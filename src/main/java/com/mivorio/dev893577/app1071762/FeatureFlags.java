package com.mivorio.dev893577.app1071762;

/** Switches and link helpers that the screens share. */
public final class FeatureFlags {
    /** Set-as-wallpaper is offered by the galleries unless this is true. */
    private static final boolean WALLPAPER_DISABLED = false;

    private FeatureFlags() {
    }

    public static boolean isWallpaperDisabled() {
        return WALLPAPER_DISABLED;
    }
}
