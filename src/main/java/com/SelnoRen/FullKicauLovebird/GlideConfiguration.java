package com.SelnoRen.FullKicauLovebird;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * GlideConfiguration makes Glide prefer ARGB_8888 bitmaps.
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    /**
     * ARGB_8888 keeps alpha and full colour at 4 bytes per pixel, so bitmaps use more memory.
     */
    @Override
    public final void a(f_2 builder) {
        // prefer ARGB_8888 decoding
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
