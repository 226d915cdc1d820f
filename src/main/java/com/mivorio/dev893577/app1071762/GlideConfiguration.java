package com.mivorio.dev893577.app1071762;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a
{

    public GlideConfiguration()
    {
    }

    // Decode images as ARGB_8888.
    public final void a(f_2 builder)
    {
        // The only option set here. Everything else keeps the builder's defaults.
        builder.g = com.bumptech.glide.load.a_2.PREFER_ARGB_8888;
    }
}
