/*
 * A button that, while locked, paints a half-transparent rounded overlay and a lock icon over its
 * normal drawing, and swallows touches, showing a short toast when a finger lifts. The lock state
 * takes effect only through the touch listener set in init and the early return in onDraw;
 * setLocked is the path that also redraws. The corner radius comes from the LockableButton
 * styleable and shapes the overlay. The icon bitmap is decoded in each constructor and is released
 * and restored as the view leaves and rejoins a window.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatButton;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.ui.common.CustomToast;

public final class LockableButton extends AppCompatButton {
    private final Paint overlayPaint = new Paint();
    private Bitmap iconBitmap;
    /**
     * Assigning this field directly changes touch handling at once but keeps the old drawing until
     * something invalidates; setLocked invalidates.
     */
    public boolean locked;
    private float cornerRadius;

    public LockableButton(final Context context) {
        super(context);
        this.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.baseline_lock_black_24);
        init(context, null, 0);
    }

    public LockableButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.baseline_lock_black_24);
        init(context, attrs, 0);
    }

    public LockableButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.baseline_lock_black_24);
        init(context, attrs, defStyleAttr);
    }

    private void init(Context context, AttributeSet attrs, int defStyleAttr) {
        TypedArray style = context.getTheme().obtainStyledAttributes(attrs, R.styleable.LockableButton, defStyleAttr, 0);
        // Index 0 of the styleable; it is 0 when the attribute is absent, which gives square
        // overlay corners.
        this.cornerRadius = style.getDimension(0, 0.0f);
        style.recycle();
        setOnTouchListener((v, event) -> {
            // Returning false while unlocked or disabled lets normal click handling run. While
            // locked, every event is consumed, so click listeners never fire.
            if (!this.locked || !LockableButton.this.isEnabled()) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_UP) {
                CustomToast.Companion companion = CustomToast.Companion;
                Context context1 = LockableButton.this.getContext();
                // Only ACTION_UP shows the toast, so one tap gives one message rather than one per
                // down or move event.
                companion.showToastShort(context1, "注文の開始を「注文する」にしてください");
            }
            return true;
        });
    }

    public final float getCornerRadius() {
        return this.cornerRadius;
    }

    public final void setCornerRadius(float value) {
        this.cornerRadius = value;
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // This check also covers a constructor decode that returned null.
        if (this.iconBitmap == null || this.iconBitmap.isRecycled()) {
            this.iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.baseline_lock_black_24);
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The bitmap is recycled on detach and decoded again when the same instance is attached
        // again.
        if (this.iconBitmap != null) {
            Bitmap iconBitmap = this.iconBitmap;
            if (!iconBitmap.isRecycled()) {
                this.iconBitmap.recycle();
            }
        }
    }

    @Override
    protected final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!this.locked) {
            return;
        }
        Resources resources = getResources();
        float density = resources.getDisplayMetrics().density;
        // setColor replaces the alpha too, so setAlpha must come after it; 127 of 255 is about
        // half opacity.
        this.overlayPaint.setColor(-1);
        this.overlayPaint.setAlpha(127);
        this.overlayPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, getWidth(), getHeight()), this.cornerRadius, this.cornerRadius, this.overlayPaint);
        float iconPadding = 3.0f * density;
        this.overlayPaint.setColor(-16777216);
        this.overlayPaint.setAlpha(127);
        this.overlayPaint.setStyle(Paint.Style.FILL);
        // The icon is a square fitted to the height minus 3 dp on each side. Example: height 48 px
        // at density 2 gives padding 6 and size 36, so a 48 px bitmap is scaled to 36×36 and drawn
        // at (6, 6), while a bitmap no taller than 36 is drawn unscaled.
        int iconSize = (int) ((((float) getHeight()) - (2.0f * iconPadding)));
        if (iconSize < this.iconBitmap.getHeight()) {
            Bitmap scaledIcon = Bitmap.createScaledBitmap(this.iconBitmap, iconSize, iconSize, true);
            canvas.drawBitmap(scaledIcon, iconPadding, iconPadding, this.overlayPaint);
            // The scaled copy is made on each draw and freed right after it is drawn.
            scaledIcon.recycle();
        } else {
            canvas.drawBitmap(this.iconBitmap, iconPadding, iconPadding, this.overlayPaint);
        }
    }

    public final void setLocked(boolean locked) {
        this.locked = locked;
        invalidate();
    }
}
