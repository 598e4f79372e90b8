/*
 * A horizontal brightness slider: it paints a gradient of the current hue and saturation, running
 * from full brightness on the left to zero on the right, with a rounded cursor at the current
 * brightness, and it reports each new brightness to a listener as the user touches or drags.
 * onLayout builds the gradient and border rectangles from the view size. onDraw rebuilds the
 * shader and the cursor from hue, saturation and brightness on every frame. onTouchEvent turns the
 * touch x into a brightness through moveCursor, while setColor and setHueAndSaturation change the
 * state from code and only request a redraw, without calling the listener.
 */
package jp.ralvovik.v2.ui.dialogs;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.view.MotionEventCompat;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BrightnessPickerView
        extends View {
    /**
     * Refilled on every draw from the current brightness, so no rectangle is allocated per frame.
     */
    private final RectF cursorRect = new RectF();

    /**
     * Display density, used to scale every dp-based size in this view.
     */
    private final float density;

    /**
     * Inset of the gradient from each edge of the view, 10 dp; it is also the full width of the
     * cursor, which extends half of it to each side of its centre.
     */
    private final float margin;

    @NotNull
    private final Paint cursorPaint = new Paint();

    private final RectF borderRect = new RectF();

    /**
     * Thickness of the border ring: borderRect is gradientRect grown by this much on every side
     * and is filled before the gradient, so only this ring stays visible.
     */
    private final float borderWidth;

    @NotNull
    private final Paint borderPaint = new Paint();

    private final RectF gradientRect = new RectF();

    @NotNull
    private final Paint gradientPaint = new Paint();

    private float hue;

    private float saturation;

    /**
     * Kept in the range 0..1 by moveCursor's clamping; 1 puts the cursor at the left edge of the
     * gradient and 0 at the right edge.
     */
    private float brightness;

    /**
     * Scratch HSV arrays that onDraw refills on each frame for the two gradient end colours.
     */
    private float[] startColorHSV = new float[3];

    private float[] endColorHSV = new float[3];

    @Nullable
    private BrightnessPickerView.OnColorChangedListener listener;

    /**
     * All three constructors repeat the same setup, so any change to sizes or paints must be made
     * in each of them.
     */
    public BrightnessPickerView(@NotNull Context context) {
        super(context);
        Resources resources = this.getContext().getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
        this.density = (float) resources.getDisplayMetrics().density;
        this.margin = this.density * (float) 10;
        this.borderWidth = this.density * (float) 1;
        this.cursorPaint.setColor(-7829368);
        this.cursorPaint.setStyle(Style.STROKE);
        this.cursorPaint.setStrokeWidth(this.density * (float) 1);
        this.cursorPaint.setAntiAlias(true);
        this.borderPaint.setColor(-16777216);
    }

    public BrightnessPickerView(@NotNull Context context,
            @NotNull AttributeSet attrs) {
        super(context, attrs);
        Resources resources = this.getContext().getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
        this.density = (float) resources.getDisplayMetrics().density;
        this.margin = this.density * (float) 10;
        this.borderWidth = this.density * (float) 1;
        this.cursorPaint.setColor(-7829368);
        this.cursorPaint.setStyle(Style.STROKE);
        this.cursorPaint.setStrokeWidth(this.density * (float) 1);
        this.cursorPaint.setAntiAlias(true);
        this.borderPaint.setColor(-16777216);
    }

    public BrightnessPickerView(@NotNull Context context,
            @NotNull AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        Resources resources = this.getContext().getResources();
        Intrinsics.checkExpressionValueIsNotNull(resources, "context.resources");
        this.density = (float) resources.getDisplayMetrics().density;
        this.margin = this.density * (float) 10;
        this.borderWidth = this.density * (float) 1;
        this.cursorPaint.setColor(-7829368);
        this.cursorPaint.setStyle(Style.STROKE);
        this.cursorPaint.setStrokeWidth(this.density * (float) 1);
        this.cursorPaint.setAntiAlias(true);
        this.borderPaint.setColor(-16777216);
    }

    // Maps an x position on the gradient to a brightness (left edge 1, right edge 0).
    private final float centerX2Brightness(float x) {
        // This subtracts margin where gradientRect.left is meant, which works because onLayout
        // sets left to margin; e.g. margin 10 and width 200 give span 180, and x = 100 yields 1 -
        // 90/180 = 0.5.
        return 1.0F - (x - this.margin) / (this.gradientRect.right - this.gradientRect.left);
    }

    /**
     * Only the x coordinate is used, and it is clamped to the gradient first, so a finger outside
     * the bar still yields a brightness between 0 and 1; the listener then receives the stored
     * value.
     */
    private final void moveCursor(PointF point) {
        this.brightness = this.centerX2Brightness(Math
                .max(this.gradientRect.left, Math.min(this.gradientRect.right, point.x)));
        BrightnessPickerView.OnColorChangedListener listener = this.listener;
        if (listener != null) {
            listener.onColorChanged(this.brightness);
        }

    }

    @Override
    protected final void onDraw(@Nullable Canvas canvas) {
        super.onDraw(canvas);
        // A null canvas throws a NullPointerException here instead of drawing.
        if(canvas == null){
            Intrinsics.throwNpe();
        }
        // The border is filled first, and the gradient drawn over it covers everything except the
        // ring around it.
        canvas.drawRect(this.borderRect, this.borderPaint);
        this.startColorHSV[0] = this.hue;
        this.startColorHSV[1] = this.saturation;
        // Value 1 for the left end and value 0 for the right end make the bar run from the full
        // colour to black at the same hue and saturation.
        this.startColorHSV[2] = 1.0F;
        int startColor = Color.HSVToColor(this.startColorHSV);
        this.endColorHSV[0] = this.hue;
        this.endColorHSV[1] = this.saturation;
        this.endColorHSV[2] = 0.0F;
        int endColor = Color.HSVToColor(this.endColorHSV);
        // Both points share the top y, so the gradient is purely horizontal, and CLAMP repeats the
        // end colours past the ends; it is rebuilt on each draw so that hue and saturation changes
        // show up.
        Shader shader = (Shader) (new LinearGradient(this.gradientRect.left,
                this.gradientRect.top,
                this.gradientRect.right,
                this.gradientRect.top,
                startColor,
                endColor,
                TileMode.CLAMP));
        this.gradientPaint.setShader(shader);
        canvas.drawRect(this.gradientRect, this.gradientPaint);
        // This is the inverse of centerX2Brightness: with brightness 0.5, span 180 and margin 10,
        // cursorX = 0.5 * 180 + 10 = 100.
        float x = (float) 1 - this.brightness;
        float cursorX = x * (this.gradientRect.right - this.gradientRect.left) + this.margin;
        this.cursorRect.left = cursorX - this.margin / (float) 2;
        // The cursor runs the full view height minus 3 dp at the top and the bottom, so it sticks
        // out above and below the gradient, which is inset by the whole margin.
        this.cursorRect.top = this.density * (float) 3;
        this.cursorRect.right = cursorX + this.margin / (float) 2;
        this.cursorRect.bottom = (float) this.getBottom() - (float) this.getTop() - this.density
                * (float) 3;
        canvas.drawRoundRect(this.cursorRect, this.density * (float) 5, this.density * (float) 5,
                this.cursorPaint);
    }

    @Override
    protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The layout bounds are in parent coordinates, so width and height come from right - left
        // and bottom - top, and the rectangles are set in the view's own coordinates.
        this.gradientRect.left = this.margin;
        this.gradientRect.top = this.margin;
        this.gradientRect.right = (float) right - (float) left - this.margin;
        this.gradientRect.bottom = (float) bottom - (float) top - this.margin;
        this.borderRect.left = this.gradientRect.left - this.borderWidth;
        this.borderRect.top = this.gradientRect.top - this.borderWidth;
        this.borderRect.right = this.gradientRect.right + this.borderWidth;
        this.borderRect.bottom = this.gradientRect.bottom + this.borderWidth;
    }

    @Override
    public final boolean onTouchEvent(@NotNull MotionEvent event) {
        if(event == null){
            Intrinsics.throwNpe();
        }
        PointF point;
        // The four action codes handled here all take the same path; any other action goes to
        // View's default handling and skips the cursor update.
        switch (MotionEventCompat.getActionMasked(event)){
            case 0:
                point = new PointF(event.getX(), event.getY());
                break;
            case 1:
                point = new PointF(event.getX(), event.getY());
                break;
            case 2:
                point = new PointF(event.getX(), event.getY());
                break;
            case 3:
                point = new PointF(event.getX(), event.getY());
                break;
            default:
                return super.onTouchEvent(event);
        }
        this.moveCursor(point);
        // Redraws the cursor at the new brightness; returning true consumes the event so that the
        // rest of the gesture keeps arriving here.
        this.invalidate();
        return true;
    }

    /**
     * All three HSV parts are taken from the colour, including brightness, and the listener is not
     * called, so setting a colour from code does not echo back as a change.
     */
    public final void setColor(int color) {
        float[] hsb = ColorPickerUtil.Companion.getHSB(color);
        this.hue = hsb[0];
        this.saturation = hsb[1];
        this.brightness = hsb[2];
        this.invalidate();
    }

    /**
     * The current brightness is kept, so only the gradient colours change and the cursor stays
     * where it is.
     */
    public final void setHueAndSaturation(float hue, float saturation) {
        this.hue = hue;
        this.saturation = saturation;
        this.invalidate();
    }

    /**
     * A null listener throws here, so a listener, once set, cannot be cleared.
     */
    public final void setOnColorChangedListener(@NotNull BrightnessPickerView.OnColorChangedListener listener) {
        Intrinsics.checkParameterIsNotNull(listener, "listener");
        this.listener = listener;
    }

    public interface OnColorChangedListener {
        void onColorChanged(float brightness);
    }
}
