/*
 * Layout that captures the device's maximum hardware bitmap size on its first draw and stores it
 * in TextureLimits. After that it turns drawing back off so onDraw is not called again.
 */
package com.SolviLin.Ringtones.Mobile.Legends.Offline;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class MaxTextureSizeLinearLayout extends LinearLayout {

	public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// A LinearLayout skips onDraw by default, so drawing is enabled to get one canvas to
		// inspect.
		setWillNotDraw(false);
	}

	public MaxTextureSizeLinearLayout(final Context context, final AttributeSet attrs,
	                                  final int defStyle) {
		super(context, attrs, defStyle);
		setWillNotDraw(false);
	}

	@Override
	public void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		// Canvas.getMaximumBitmapWidth and getMaximumBitmapHeight need API 14.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			if (canvas.isHardwareAccelerated()) {
				TextureLimits.maxBitmapWidth = canvas.getMaximumBitmapWidth();
				TextureLimits.maxBitmapHeight = canvas.getMaximumBitmapHeight();
			}
		}
		// Runs after every first draw, even an unaccelerated one, so the limits are recorded only
		// if that first canvas was hardware accelerated.
		setWillNotDraw(true);
	}
}
