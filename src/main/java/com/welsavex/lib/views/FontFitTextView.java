/*
 * Fits a TextView's text into one line by adjusting the font size to the view's width minus
 * horizontal padding. Measuring, width changes and text changes each call autoSizeText. It
 * binary-searches between two dimension resources using a scratch Paint, then sets the chosen size
 * in pixels.
 */
package com.welsavex.lib.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import com.welsavex.lib.AppResources;

public class FontFitTextView extends TextView {

	/**
	 * Scratch copy of the view's paint, so trial sizes during the search never alter the paint
	 * used for drawing.
	 */
	private Paint paint;

	public FontFitTextView(Context context) {
		super(context);
		initPaint();
	}

	public FontFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint() {
		paint = new Paint();
		paint.set(this.getPaint());
	}

	/**
	 * Resize the font so the specified text fits in the text box assuming the text box is the specified width.
	 */
	private void autoSizeText(String strToDraw, int textWidth) {
		// getWidth() is zero before the first layout, so text changes made that early skip
		// resizing here.
		if (textWidth <= 0)
			return;
		int targetWidth = textWidth - this.getPaddingLeft() - this.getPaddingRight();

		float current_size_fact = getResources().getDimensionPixelSize(AppResources.DimenResources.resize_tv_high);
		float last_size_fact = getResources().getDimensionPixelSize(AppResources.DimenResources.resize_tv_low);
		paint.set(this.getPaint());

		/* calc paint size when draw Text */
		while ((current_size_fact - last_size_fact) > 0.5f) {
			float size_fact = (current_size_fact + last_size_fact) / 2.0f;
			paint.setTextSize(size_fact);
			float width = paint.measureText(strToDraw);
			if (width >= targetWidth) {
				current_size_fact = size_fact;
			} else {
				last_size_fact = size_fact;
			}
		}
		// The lower end is applied, which stays resize_tv_low itself when no tested size fits,
		// including when padding exceeds the width.
		this.setTextSize(TypedValue.COMPLEX_UNIT_PX, last_size_fact);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = getMeasuredHeight();
		autoSizeText(getText().toString(), width);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		if (w != oldw) {
			autoSizeText(getText().toString(), w);
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before, final int after) {
		autoSizeText(text.toString(), getWidth());
	}

}
