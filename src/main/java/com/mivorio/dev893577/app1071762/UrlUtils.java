/*
 * Stateless checks that sort a Uri by its scheme into app links, web links or neither, and read a
 * tel: number or display text from one.
 */
package com.mivorio.dev893577.app1071762;

import android.net.Uri;

/** Reads the kind and the parts of a link that a web-page screen follows. */
public final class UrlUtils {
    /** The scheme of links to the app's own screens. */
    private static final String APP_SCHEME = "mivorio";

    private UrlUtils() {
    }

    public static boolean isAppUrl(Uri uri) {
        // The scheme match is exact and case-sensitive. A Uri with no scheme has a null scheme,
        // which gives false here and in isWebUrl.
        return APP_SCHEME.equals(uri.getScheme());
    }

    public static boolean isWebUrl(Uri uri) {
        return "http".equals(uri.getScheme()) || "https".equals(uri.getScheme());
    }

    /** The number of a tel: link, decoded. */
    public static String getPhoneNumber(Uri uri) {
        return uri.getSchemeSpecificPart();
    }

    /** The link as a user reads it, with its escapes decoded. */
    public static String toDisplayString(Uri uri) {
        return Uri.decode(uri.toString());
    }

    public static String formatForDisplay(String text) {
        // Only leading and trailing whitespace is removed. A null text throws
        // NullPointerException.
        return text.trim();
    }
}
