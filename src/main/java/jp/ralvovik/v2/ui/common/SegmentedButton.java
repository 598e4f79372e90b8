/*
 * Radio button that paints itself entirely in onDraw. When checked, it draws a top-to-bottom
 * gradient whose rounded corners depend on its position. It also draws an optional white-tinted
 * bitmap, taken from its original background and centered, and centered text colored by enabled
 * and checked state. Colors come from the activity's ThemeManager at construction. Corner choice
 * asks the parent CustomSegmentedGroup for this button's index, its later visible siblings and the
 * group's orientation. The setters and setChecked invalidate so the next draw uses the new state.
 */
package jp.ralvovik.v2.ui.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import androidx.core.content.ContextCompat;

import java.util.Arrays;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.theme.ThemeManager;
import jp.ralvovik.v2.ui.order.common.OrderUtils;

/**
 * This class represent a single segmented button.
 */
@SuppressLint("DrawAllocation")
public class SegmentedButton extends RadioButton {

	/**
	 * Stays null, and every color field stays 0, when the context is not a MainActivity.
	 */
	protected ThemeManager mThemeManager = null;

	// color
	protected int mBaseNormalColor;
	protected int mBaseDisableColor;
	protected int mBaseSelectedColor;

	protected int mTextNormalColor;
	protected int mTextSelectedColor;
	protected int mTextDisableColor;
	protected int mShadowColor;

	protected int mStrokeNormalColor;
	protected int mStrokeDisableColor;
	protected int mStrokeSelectedColor;

	protected float mX;

	/**
	 * Drawable taken from the view's background at construction; when it is a BitmapDrawable,
	 * onDraw paints it as a centered icon.
	 */
	private Drawable background = null;

	public SegmentedButton(final Context context) {
		super(context);
		initThemeManager();
	}

	public SegmentedButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initThemeManager();
	}

	public SegmentedButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initThemeManager();
	}

	private void initThemeManager() {
		final Context ctx = getContext();
		if (ctx instanceof MainActivity) {
			mThemeManager = ((MainActivity) ctx).getThemeManager();

			mBaseNormalColor = mThemeManager.getColorFromKey("SEGMENTEDCONTROL_BACKGROUND_COLOR");
			mBaseDisableColor = mThemeManager.getColorFromKey("SEGMENTEDCONTROL_DISABLED_COLOR");
			mBaseSelectedColor = mThemeManager.getColorFromKey("SEGMENTEDCONTROL_SELECTED_TINT_COLOR");

			mTextNormalColor = mThemeManager.getColorFromKey("SEGMENTEDCONTROL_TITLE_COLOR");
			mTextSelectedColor = mThemeManager.getColorFromKey("SEGMENTEDCONTROL_TITLE_SELECTED_COLOR");
			mTextDisableColor = mThemeManager.getColorFromKey("SEGMENTEDCONTROL_TITLE_DISABLED_COLOR");
			mShadowColor = mThemeManager.getColorFromKey("SEGMENTEDCONTROL_TITLE_SHADOW_COLOR");

			mStrokeNormalColor = mThemeManager.getColorFromKey("SEGMENTEDCONTROL_BACKGROUND_COLOR");
			mStrokeDisableColor = mThemeManager.getColorFromKey("SEGMENTEDCONTROL_DISABLED_COLOR");
			mStrokeSelectedColor = mThemeManager.getColorFromKey("SEGMENTEDCONTROL_SELECTED_TINT_COLOR");

		}
		// Text and icon are placed by hand from the full width and height, so padding is cleared.
		setPadding(0, 0, 0, 0);
		if (getBackground() != null) {
			background = getBackground();
			// Removing the background stops the view from stretching it behind the button; onDraw
			// paints it itself instead.
			setBackground(null);
		}
	}

	private boolean isFirst() {
		// The parent must be a CustomSegmentedGroup or these casts throw ClassCastException. Only
		// child index 0 counts as first, so if that child is hidden, the first visible button
		// still gets no leading rounded corners.
		final CustomSegmentedGroup parent = (CustomSegmentedGroup) getParent();
		return parent.indexOfChild(this) == 0;
	}

	private boolean isHorizontal() {
		final CustomSegmentedGroup parent = (CustomSegmentedGroup) getParent();
		return parent.getOrientation() == LinearLayout.HORIZONTAL;
	}

	private boolean isLast() {
		final CustomSegmentedGroup parent = (CustomSegmentedGroup) getParent();

		// A button counts as last when every later sibling is invisible or gone, so hiding
		// trailing buttons moves the rounded end corners onto the last visible one.
		for (int i = parent.indexOfChild(this) + 1; i < parent.getChildCount(); i++) {
			if (parent.getChildAt(i).getVisibility() == View.VISIBLE) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Padding is zeroed again here to keep the hand-placed text and icon centered.
		setPadding(0, 0, 0, 0);
	}

	/**
	 * super.onDraw is not called, so the radio button's own indicator and text are never drawn;
	 * everything visible comes from this method.
	 */
	@Override
	public void onDraw(final Canvas canvas) {
		// Draw background color
		if (isChecked()) {

			// The radii are four x/y pairs for top-left, top-right, bottom-right and bottom-left.
			// A sole visible button is rounded on all corners. In a horizontal group the first
			// button rounds its left corners and the last its right; in a vertical group the first
			// rounds its top and the last its bottom. Middle buttons stay square.
			final float[] radii = new float[8];
			final int radius = getResources().getDimensionPixelSize(R.dimen.custom_segment_corner_radius);
			if (isFirst() && isLast()) {
				Arrays.fill(radii, radius);
			} else if (isFirst()) {
				if (isHorizontal()) {
					radii[0] = radius;
					radii[1] = radius;
					radii[2] = 0;
					radii[3] = 0;
					radii[4] = 0;
					radii[5] = 0;
					radii[6] = radius;
					radii[7] = radius;
				} else {
					radii[0] = radius;
					radii[1] = radius;
					radii[2] = radius;
					radii[3] = radius;
					radii[4] = 0;
					radii[5] = 0;
					radii[6] = 0;
					radii[7] = 0;
				}
			} else if (isLast()) {
				if (isHorizontal()) {
					radii[0] = 0;
					radii[1] = 0;
					radii[2] = radius;
					radii[3] = radius;
					radii[4] = radius;
					radii[5] = radius;
					radii[6] = 0;
					radii[7] = 0;
				} else {
					radii[0] = 0;
					radii[1] = 0;
					radii[2] = 0;
					radii[3] = 0;
					radii[4] = radius;
					radii[5] = radius;
					radii[6] = radius;
					radii[7] = radius;
				}
			} else {
				Arrays.fill(radii, 0);
			}

			// adjustBrightness adds factor minus 1 to the HSV value, so a selected color with
			// value 0.5 gives a gradient from 0.9 at the top to 0.45 at the bottom.
			final int begin = UIUtils.adjustBrightness(mBaseSelectedColor, 1.4f);
			final int end = UIUtils.adjustBrightness(mBaseSelectedColor, 0.95f);

			final GradientDrawable drawable = new GradientDrawable(Orientation.TOP_BOTTOM, new int[] { begin, end });
			drawable.setBounds(0, 0, getWidth(), getHeight());
			drawable.setShape(GradientDrawable.RECTANGLE);
			drawable.setCornerRadii(radii);
			drawable.draw(canvas);
		} else {
			// Unchecked buttons get a transparent background color, so only the icon and text are
			// painted.
			final int c = ContextCompat.getColor(getContext(), android.R.color.transparent);
			setBackgroundColor(c);
		}
		// Draw icon
		if (background instanceof BitmapDrawable) {
			final BitmapDrawable globalBitmapDrawable = (BitmapDrawable) background;
			// The icon is tinted white over its own opaque pixels and centered; for a
			// 100-pixel-wide button and a 40-pixel bitmap, x is 30.
			globalBitmapDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
			final Bitmap bitmap = globalBitmapDrawable.getBitmap();
			final int y = (getHeight() - bitmap.getHeight()) / 2;
			final int x = (getWidth() - bitmap.getWidth()) / 2;
			globalBitmapDrawable.setBounds(x, y, x + bitmap.getWidth(), y + bitmap.getHeight());
			globalBitmapDrawable.draw(canvas);
		}
		// Draw text
		final String text = getText().toString();
		final Paint pTxt = new Paint();
		pTxt.setAntiAlias(true);
		// Disabled takes precedence over checked, so a disabled checked button still uses the
		// disabled text color and normal weight.
		if (!isEnabled()) {
			pTxt.setColor(mTextDisableColor);
		} else if (isChecked()) {
			pTxt.setColor(mTextSelectedColor);
			pTxt.setTypeface(Typeface.DEFAULT_BOLD);
		} else {
			pTxt.setColor(mTextNormalColor);
		}
		final Rect rect = new Rect();
		pTxt.setTextSize(getTextSize());
		pTxt.getTextBounds(text, 0, text.length(), rect);
		final int textHeight = rect.height();

		pTxt.setTextAlign(Align.CENTER);
		pTxt.setShadowLayer(1, 0, OrderUtils.getShadowOffset(mShadowColor), mShadowColor);
		// Both terms are ints, so the division truncates. For a 40-pixel view and 14-pixel text
		// the baseline lands at 27, which centers the text block vertically.
		final float y_calib = (getHeight() + textHeight) / 2;
		pTxt.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
		// mX is half the width, set in onSizeChanged, and center alignment makes it the text's
		// horizontal midpoint; before the first size change it is 0.
		canvas.drawText(text, mX, y_calib, pTxt);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		mX = 0.5f * w;
	}

	/**
	 * Replaces the theme's selected tint used for the checked gradient and redraws.
	 */
	public void setBaseSelectedColor(final int baseSelectedColor) {
		mBaseSelectedColor = baseSelectedColor;
		invalidate();
	}

	@Override
	public void setChecked(boolean checked) {
		// Invalidating makes the checked gradient and bold text appear or vanish at once.
		super.setChecked(checked);
		invalidate();
	}

	public void setTextNormalColor(final int textNormalColor) {
		mTextNormalColor = textNormalColor;
		invalidate();
	}
}
