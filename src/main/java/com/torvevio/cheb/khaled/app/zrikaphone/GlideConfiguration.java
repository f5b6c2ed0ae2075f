package com.torvevio.cheb.khaled.app.zrikaphone;

import android.content.Context;
import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Custom Glide configuration
 */
public class GlideConfiguration implements com.bumptech.glide.module.GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Only this one option is set; the rest of the builder is left as given.
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
