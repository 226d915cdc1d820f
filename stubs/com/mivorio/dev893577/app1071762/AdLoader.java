package com.mivorio.dev893577.app1071762;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader, which is not rebuilt here: a load leaves the ad layout
 * empty and only remembers where it was asked for.
 */
public final class AdLoader {
    private static AdSettings.AdPlacement lastPlacement;

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.AdPlacement placement) {
        if (layout != null) {
            layout.removeAllViews();
        }
        lastPlacement = placement;
    }

    /** Forgets the last load. */
    public static void reset() {
        lastPlacement = null;
    }
}
