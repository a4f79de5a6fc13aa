package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

/**
 * Stand-in for Glide's GlideModule: lets an app change Glide's settings builder.
 */
public interface a {
    void a(f_2 builder);
}
