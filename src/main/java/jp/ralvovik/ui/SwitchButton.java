/*
 * Draws a custom switch on top of SwitchCompat's checked state: a 36 by 16 dp rounded track
 * colored by state and a 24 dp round thumb at its right or left end, all centered in the padded
 * area. Colors are fixed in init, and a lighting filter dims everything while disabled. onMeasure
 * replaces the normal sizing with the exact size or a 36 dp default.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.SwitchCompat;
import jp.ralvovik.util.ColorUtils;

public class SwitchButton extends SwitchCompat {
    private int trackOnColor;
    private int trackOffColor;
    private int checkedColor;
    private int uncheckedColor;
    private int translucentColor;
    private Paint paint;
    private ColorFilter disabledFilter;
    final float knobWidth = 36.0f;

    public SwitchButton(Context context) {
        this(context, null);
        init();
    }

    public SwitchButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        init();
    }

    public SwitchButton(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
        init();
    }

    private void init() {
        this.trackOnColor = Color.parseColor("#DEE8FA");
        this.trackOffColor = Color.parseColor("#A3AFB8");
        this.checkedColor = Color.parseColor("#21B53F");
        this.uncheckedColor = Color.parseColor("#444444");
        this.translucentColor = Color.parseColor("#80444444");
        this.paint = new Paint();
        this.paint.setAntiAlias(true);
        this.paint.setStyle(Paint.Style.FILL);
        // A lighting filter multiplies each drawn color by the first color and adds the second;
        // onDraw sets it on the paint only while disabled.
        this.disabledFilter = new LightingColorFilter(Color.parseColor("#808080"), Color.parseColor("#000000"));
        // Without a background, only the shapes onDraw paints are visible.
        setBackground(null);
        if (this.getTextOn() == null) {
            setTextOn("");
        }
        if (this.getTextOff() == null) {
            setTextOff("");
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        float density = getContext().getResources().getDisplayMetrics().density;
        int width = (getWidth() - (getPaddingLeft() + getPaddingRight())) / 2;
        int height = (getHeight() - (getPaddingTop() + getPaddingBottom())) / 2;
        int paddingLeft = width + getPaddingLeft();
        int paddingTop = height + getPaddingTop();
        Paint p = this.paint;
        ColorFilter colorFilter = isEnabled() ? null : this.disabledFilter;
        p.setColorFilter(colorFilter);
        // Track: 36 dp wide, 16 dp tall, corner radius 8 dp, centered on the content center.
        // Example at density 2: 72 by 32 px with radius 16.
        float f = 8.0f * density;
        float f2 = 16.0f * density;
        float f3 = 36.0f * density;
        RectF rectF = new RectF(((float)paddingLeft) - (f3 / 2.0f), ((float)paddingTop) - (f2 / 2.0f), ((float)paddingLeft) - (f3 / 2.0f) + f3, ((float)paddingTop) - (f2 / 2.0f) + f2);
        int color;
        if (isChecked()) {
            color = checkedColor;
        } else {
            color = uncheckedColor;
        }
        paint.setColor(color);
        canvas.drawRoundRect(rectF, f, f, paint);
        f = 12.0f * density;
        f3 = density * 24.0f;
        // Thumb sits at the right end when checked, at the left end otherwise
        if (isChecked()) {
            // The thumb is 24 dp square with a 12 dp radius, so it is a circle. Checked, it spans
            // from 6 dp left of center to 18 dp right, ending at the track's right end; unchecked,
            // from 18 dp left to 6 dp right.
            f2 = ((float)paddingLeft) + 18.0f * density - f3;
        } else {
            f2 = ((float)paddingLeft) - 18.0f * density;
        }
        RectF rectF2 = new RectF(f2, ((float)paddingTop) - f3 / 2.0f, f2 + f3, (((float)paddingTop) - f3 / 2.0f) + f3);
        // The thumb is drawn twice: first at alpha 128 as a rim, then 1 px smaller on each side in
        // the full color on top.
        if (isChecked()) {
            paint.setColor(ColorUtils.withAlpha(trackOnColor, 128));
        } else {
            paint.setColor(ColorUtils.withAlpha(trackOffColor, 128));
        }
        canvas.drawRoundRect(rectF2, f, f, paint);
        rectF2 = new RectF(rectF2.left + 1.0f, rectF2.top + 1.0f, rectF2.right - 1.0f, rectF2.bottom - 1.0f);
        if (isChecked()) {
            paint.setColor(trackOnColor);
        } else {
            paint.setColor(trackOffColor);
        }
        canvas.drawRoundRect(rectF2, f, f, paint);
    }

    /**
     * Exact specs keep their size; at-most and unspecified specs fall back to 36 dp for either
     * dimension; the result is set directly without the superclass pass. Example at density 3: 108
     * by 108 px.
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int i = 0;
        float density = getContext().getResources().getDisplayMetrics().density;
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            // heightMode is reused to hold the resulting height.
            heightMode = MeasureSpec.getSize(heightMeasureSpec);
        } else if (heightMode == MeasureSpec.AT_MOST || heightMode == MeasureSpec.UNSPECIFIED) {
            heightMode = (int)(density * 36.0f);
        } else {
            heightMode = 0;
        }
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY) {
            i = MeasureSpec.getSize(widthMeasureSpec);
        } else if (widthMode == MeasureSpec.AT_MOST || widthMode == MeasureSpec.UNSPECIFIED) {
            i = (int)(density * 36.0f);
        }
        setMeasuredDimension(i, heightMode);
    }
}
