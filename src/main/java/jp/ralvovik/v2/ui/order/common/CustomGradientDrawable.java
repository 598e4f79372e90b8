/*
 * A GradientDrawable that, on every draw, sets a MULTIPLY colour filter with its fixed tint colour
 * before the base class paints the gradient.
 */
package jp.ralvovik.v2.ui.order.common;

import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;

/**
 * 共通使用する背景クラス
 */
public class CustomGradientDrawable extends GradientDrawable {

	private int mTintColor;

	public CustomGradientDrawable(
            Orientation orientation,
            int[] colors,
            int tintColor ) {
    	super(orientation, colors);
    	
    	mTintColor = tintColor;
	}

	@Override
    public void draw(Canvas canvas){
        setColorFilter(
        		mTintColor, 
        		PorterDuff.Mode.MULTIPLY);
        super.draw(canvas);
    }
}
