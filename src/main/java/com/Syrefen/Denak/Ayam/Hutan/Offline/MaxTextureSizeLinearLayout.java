/*
 * LinearLayout that, when drawn on a hardware-accelerated canvas, stores that canvas's maximum
 * bitmap width and height in MaxTextureSize's static fields.
 */
package com.Syrefen.Denak.Ayam.Hutan.Offline;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// Needed so that onDraw runs at all; otherwise LinearLayout skips drawing itself.
		setWillNotDraw(false);
	}

	@SuppressWarnings("unused")
	public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && canvas.isHardwareAccelerated()) {
			MaxTextureSize.width = canvas.getMaximumBitmapWidth();
			MaxTextureSize.height = canvas.getMaximumBitmapHeight();
		}
		// Turns drawing back off, so the limits are read on the first draw only.
		setWillNotDraw(true);
	}
}
