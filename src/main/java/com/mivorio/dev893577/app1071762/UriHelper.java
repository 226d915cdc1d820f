/*
 * Stateless helpers that pass a link through unchanged, wrap a phone number as a tel: Uri, or
 * lower-case a link's scheme.
 */
package com.mivorio.dev893577.app1071762;

import android.net.Uri;

/** Builds the addresses that the web-page screens hand to other apps. */
public final class UriHelper {

    private UriHelper() {
    }

    /** The link itself; the int is accepted and carries nothing here. */
    public static Uri buildUri(Uri uri, int code) {
        return uri;
    }

    /** The tel: address that dials the number; the int is accepted and carries nothing here. */
    public static Uri buildUri(String number, int code) {
        // fromParts escapes the number as the scheme-specific part and adds no fragment, so
        // getSchemeSpecificPart gives the number back.
        return Uri.fromParts("tel", number, null);
    }

    /** The link with its scheme in lower case, as other apps match it. */
    public static Uri normalize(Uri uri) {
        return uri.normalizeScheme();
    }
}
