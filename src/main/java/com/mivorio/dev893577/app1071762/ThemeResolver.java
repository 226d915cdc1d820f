/*
 * Gives the app's theme index from the theme_index integer resource and the app's name from its
 * app_name string.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Context;

/** The app's theme: its index among the app's themes and the name the app shows under it. */
public final class ThemeResolver {

    private ThemeResolver() {
    }

    public static int getThemeIndex(Context context) {
        // The value comes from resources, so it can differ by resource qualifier but not at run
        // time.
        return context.getResources().getInteger(R.integer.theme_index);
    }

    public static String getAppName(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }
}
