package com.ixlevan.usanewyork;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Only the builder's g field is set, and every other builder setting is left unchanged.
 */
public class GlideConfiguration implements a
{
    @Override
    public final void a(GlideBuilder builder)
    {
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
