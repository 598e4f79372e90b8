/*
 * An ImageView that skips drawing when its BitmapDrawable holds a recycled bitmap, logging an
 * error instead. Any exception raised while drawing is swallowed, so a failed draw stops that pass
 * without crashing.
 */
package com.welsavex.lib.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

/**
 * Caution: "onDraw" may be called with recycled bitmap
 *
 */
public class ImageViewAvoidRecycled extends ImageView {

	public ImageViewAvoidRecycled(Context context) {
		this(context, null);
	}

	public ImageViewAvoidRecycled(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public ImageViewAvoidRecycled(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		try {
			Drawable drawable = getDrawable();
			// Only BitmapDrawable is checked; every other drawable, or none, goes straight to the
			// normal ImageView drawing.
			if (drawable != null && drawable instanceof BitmapDrawable) {
				Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
				if (bitmap != null && bitmap.isRecycled()) {
					Log.e(getClass().getSimpleName() + "", "Bitmap is recycled, cancel drawing of Imageview...");
					return;
				}
			}
			super.onDraw(canvas);
		} catch (Exception e) {
		}
	}
}
