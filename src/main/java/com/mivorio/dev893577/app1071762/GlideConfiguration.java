/*
 * Plugs into Glide's module setup as a GlideModule: applyOptions adjusts the builder's decode
 * format, and registerComponents leaves Glide's default components as they are.
 */
package com.mivorio.dev893577.app1071762;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule
{

    public GlideConfiguration()
    {
    }

    // Decode images as ARGB_8888.
    public final void applyOptions(Context context, GlideBuilder builder)
    {
        builder.setDecodeFormat(com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888);
    }

    public final void registerComponents(Context context, Glide glide)
    {
    }
}
