/*
 * loadAd ignores activity and placement and skips a null layout.
 */
package com.mivorio.dev893577.app1071762;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network's loader, which is not rebuilt here: a load leaves the ad layout
 * empty.
 */
public final class AdLoader {

    private AdLoader() {
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.AdPlacement placement) {
        if (layout != null) {
            layout.removeAllViews();
        }
    }

    /** The audio screen calls it when it goes; a loader that keeps nothing has nothing to forget. */
    public static void reset() {
    }
}
