/*
 * Glide module that makes decoding prefer ARGB_8888 bitmaps and adds no components of its own.
 */
package com.SelnoRen.FullKicauLovebird;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

/**
 * GlideConfiguration makes Glide prefer ARGB_8888 bitmaps.
 */
public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // prefer ARGB_8888 decoding
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide keeps its default components.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
