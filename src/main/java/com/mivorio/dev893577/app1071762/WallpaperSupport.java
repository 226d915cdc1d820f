/*
 * Asks the package manager whether any activity answers the wallpaper intents, and starts the
 * system picker. Both checks build an intent and pass it to isAnswered. isAnswered takes its
 * package manager from the application instance, so either check gives false until that instance
 * exists.
 */
package com.mivorio.dev893577.app1071762;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * What the device offers for setting a wallpaper: the "set as" chooser for an image, and as the
 * fallback the system's own wallpaper picker.
 */
public final class WallpaperSupport {

    private WallpaperSupport() {
    }

    /** Whether some app takes an image through the "set as" (ATTACH_DATA) chooser. */
    public static boolean isChooserSupported() {
        return isAnswered(new Intent(Intent.ACTION_ATTACH_DATA).setType("image/*"));
    }

    /** Whether the system wallpaper picker is there to fall back on. */
    public static boolean hasFallback() {
        return isAnswered(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    /** Opens the system wallpaper picker. */
    public static void launchFallback(Activity activity) {
        // Nothing is checked here, so call hasFallback first: startActivity throws
        // ActivityNotFoundException when no activity answers.
        activity.startActivity(new Intent(Intent.ACTION_SET_WALLPAPER));
    }

    private static boolean isAnswered(Intent intent) {
        Context context = MivorioApplication.getInstance();
        // A null application instance counts as unanswered, so the check gives false instead of
        // throwing.
        return context != null && intent.resolveActivity(context.getPackageManager()) != null;
    }
}
