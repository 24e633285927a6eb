package com.mivorio.dev897117.app1034306;

import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * The overridden glide configuration
 */
public class GlideConfiguration implements com.bumptech.glide.d.a_2 {

    @Override
    public final void a(f_2 builder) {
        // Prefer 32-bit ARGB_8888 decoding, which trades memory for image quality.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
