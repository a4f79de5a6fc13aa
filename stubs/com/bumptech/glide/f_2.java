package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

/**
 * Stand-in for Glide's settings builder, with the decode format that modules set.
 */
public final class f_2 {
    public DecodeFormat g = DecodeFormat.PREFER_RGB_565;
}
