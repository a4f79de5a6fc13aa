package com.Syrefen.Denak.Ayam.Hutan.Offline;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;

public class GlideConfiguration implements a {

	@Override
	public final void a(final f_2 builder) {
		// Decode bitmaps with full ARGB_8888 colour and alpha, at four bytes per pixel.
		builder.g = com.bumptech.glide.load.DecodeFormat.PREFER_ARGB_8888;
	}

}
