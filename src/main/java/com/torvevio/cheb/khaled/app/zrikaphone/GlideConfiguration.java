package com.torvevio.cheb.khaled.app.zrikaphone;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Custom Glide configuration
 */
public class GlideConfiguration implements com.bumptech.glide.d.a {
    @Override
    public final void a(GlideBuilder builder) {
        // Only this one field is assigned; the rest of the builder is left as given.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
