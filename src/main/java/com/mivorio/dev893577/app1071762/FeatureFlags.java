/*
 * Collects small helpers the screens share: a fixed wallpaper switch, a launcher that turns a
 * link's host into one of the app's own activities, an SMS intent builder and a browser opener.
 * tryLaunchUri asks the PackageManager whether the activity resolves before starting it, so a bad
 * link yields false instead of a crash.
 */
package com.mivorio.dev893577.app1071762;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/** Switches and link helpers that the screens share. */
public final class FeatureFlags {
    /** Set-as-wallpaper is offered by the galleries unless this is true. */
    private static final boolean WALLPAPER_DISABLED = false;

    private FeatureFlags() {
    }

    public static boolean isWallpaperDisabled() {
        return WALLPAPER_DISABLED;
    }

    /**
     * Opens the app's own screen that a link mivorio://&lt;activity class name&gt; names (the class
     * name with or without the app's package). Returns false where the app has no such screen.
     */
    public static boolean tryLaunchUri(Activity activity, Uri uri) {
        String name = uri.getHost();
        if (name == null || name.length() == 0) {
            return false;
        }
        // A host without a dot is taken as a bare class name: "GalleryActivity" becomes
        // <package>.GalleryActivity, while a dotted name is used as written.
        if (name.indexOf('.') < 0) {
            name = activity.getPackageName() + "." + name;
        }
        Intent intent = new Intent().setClassName(activity, name);
        // setClassName ties the component to this app's package, so only the app's own activities
        // resolve here.
        if (activity.getPackageManager().resolveActivity(intent, 0) == null) {
            return false;
        }
        activity.startActivity(intent);
        return true;
    }

    /** The intent that opens messaging for an sms: or smsto: link (scheme is the link's scheme). */
    public static Intent buildIntent(Uri uri, String scheme) {
        // The scheme argument is not read; the link goes into the intent as it is.
        return new Intent(Intent.ACTION_SENDTO, uri);
    }

    /** Opens the address in a browser; throws ActivityNotFoundException where there is none. */
    public static void openInBrowser(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        context.startActivity(intent);
    }
}
