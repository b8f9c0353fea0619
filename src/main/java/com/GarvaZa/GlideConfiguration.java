package com.GarvaZa;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    @Override
    public final void a(GlideBuilder builder) {
        // Decoded images prefer the 32-bit ARGB_8888 pixel format.
        builder.decodeFormat = DecodeFormat.PREFER_ARGB_8888;
    }

}
