/*
 * Wraps content in a FrameLayout and lays a half-transparent overlay with a small lock icon over
 * it; while locked, the overlay swallows touches and shows a toast on release instead of letting
 * them reach the content. onMeasure sizes the overlay to the largest other child. The overlay's
 * own measure and layout pass place a 24dp icon at the corner chosen by lockIconPosition, and
 * handleTouch decides whether a touch is consumed. Lock state is nothing but the overlay's
 * visibility, read and written by isLocked and setLocked.
 */
package jp.ralvovik.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import jp.co.okasan_online.activefx.demo.R;
import jp.ralvovik.v2.ui.common.CustomToast;

/**
 * ロック可能ボタンビュー.
 */
@Deprecated
public class LockableView extends FrameLayout {
    private LockIconPosition lockIconPosition = LockIconPosition.LEFT_TOP;
    /**
     * Overlay holding the lock icon as its only child; both its measure and layout passes treat
     * child 0 as that icon.
     */
    final ViewGroup lockView = new ViewGroup(getContext()) {
        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            if (getChildCount() > 0) {
                float density = getResources().getDisplayMetrics().density;
                View innerView = getChildAt(0);
                // The icon is measured at exactly 24dp square, e.g. 48px on a density-2 screen.
                int size = (int)(24 * density);
                measureChild(innerView, View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY),
                                  View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY));
            }
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (getChildCount() > 0) {
                View innerView = getChildAt(0);
                float density = getResources().getDisplayMetrics().density;
                int padding = (int)(3 * density);
                // The icon keeps 3dp of padding; with density 2 and a 40px-tall overlay, dimHeight
                // is min(40 - 12, 48) = 28 and dim is min(28, 48) = 28, so the icon shrinks to
                // fit.
                int dimHeight = Math.min(bottom - top - padding * 2, innerView.getMeasuredHeight());
                int dim = Math.min(dimHeight, innerView.getMeasuredWidth());
                switch (lockIconPosition) {
                case LEFT_TOP: {
                        int l = left + padding, t = top + padding;
                        innerView.layout(l, t, l + dim, t + dimHeight);
                    }
                    break;
                case RIGHT_TOP: {
                        // Right alignment subtracts the full measured width, while the laid-out
                        // width is dim.
                        int l = right - padding - innerView.getMeasuredWidth();
                        int t = top + padding;
                        innerView.layout(l, t, l + dim, t + dimHeight);
                    }
                    break;
                }
            }
        }
    };

    public LockableView(Context context) {
        this(context, null);
    }

    public LockableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LockableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The overlay, not the content, receives these touches; handleTouch returning true
        // consumes them.
        lockView.setOnTouchListener((v, event) -> { return handleTouch(v, event); });

        setCornerRadius(0);
        setLocked(false);

        ImageView image = new ImageView(getContext());
        image.setImageResource(R.drawable.baseline_lock_black_24);
        image.setAlpha(0.5f);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        lockView.addView(image);
        addView(lockView);
    }

    enum LockIconPosition {
        LEFT_TOP, RIGHT_TOP,
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = 0, height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            // The overlay is excluded so its own size is never fed back into the measurement.
            if (!childView.equals(lockView)) {
                width = Math.max(width, childView.getMeasuredWidth());
                height = Math.max(height, childView.getMeasuredHeight());
            }
        }
        // With no sized content, each dimension falls back to the size carried by the parent's
        // spec.
        if (width == 0) {
            width = View.MeasureSpec.getSize(widthMeasureSpec);
        }
        if (height == 0) {
            height = View.MeasureSpec.getSize(heightMeasureSpec);
        }
        measureChild(lockView, View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                     View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        setMeasuredDimension(width, height);
    }

    /**
     * ロックのタッチ処理.
     */
    private boolean handleTouch(View v, MotionEvent event) {
        boolean shouldHandle = false;
        // For a RateButtonView only its own enabled state counts; otherwise every child, the
        // overlay included, must be enabled.
        if (this instanceof RateButtonView) {
            shouldHandle = isEnabled();
        } else {
            shouldHandle = true;
            for (int i = 0; i < getChildCount(); i++) {
                shouldHandle = shouldHandle && getChildAt(i).isEnabled();
            }
        }
        // When the view is disabled, the touch falls through unconsumed and no toast appears.
        if (! shouldHandle) {
            return false;
        }
        if (lockView.getVisibility() == View.VISIBLE) {
            // Every event of the gesture is consumed, but the toast fires only once, on ACTION_UP.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                CustomToast.showToastShort(getContext(), "注文の開始を「注文する」にしてください");
            }
            return true;
        } else {
            return false;
        }
    }

    public void setCornerRadius(float radius) {
        GradientDrawable gd = new GradientDrawable();
        gd.setCornerRadius(radius);
        gd.setColor(Color.parseColor("#7fffffff"));
        lockView.setBackground(gd);
    }
    /**
     * GONE rather than INVISIBLE takes the overlay out of touch dispatch while unlocked.
     */
    public void setLocked(boolean locked) {
        lockView.setVisibility(locked ? View.VISIBLE : View.GONE);
    }
    public boolean isLocked() {
        return lockView.getVisibility() == View.VISIBLE;
    }
    public void setLockIconPosition(LockIconPosition position) {
        this.lockIconPosition = position;
    }
}
