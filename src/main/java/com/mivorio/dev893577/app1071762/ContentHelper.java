/*
 * Keeps one process-wide helper that holds the application context and uses it to have Glide load
 * an asset path into an ImageView.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Context;
import android.widget.ImageView;

import com.bumptech.glide.Glide;

/** Loads the galleries' photos from the app's assets with Glide, which GlideConfiguration sets up. */
public final class ContentHelper {
    private static ContentHelper instance;

    private final Context context;

    private ContentHelper(Context context) {
        this.context = context;
    }

    public static synchronized ContentHelper getInstance(Context context) {
        if (instance == null) {
            // Keeping the application context rather than the caller's keeps the singleton from
            // holding on to a screen after the screen closes.
            instance = new ContentHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** Shows the asset at assetPath, relative to the assets folder, in the image view. */
    public void loadPhoto(String assetPath, ImageView imageView) {
        Glide.with(context).load("file:///android_asset/" + assetPath).into(imageView);
    }
}
