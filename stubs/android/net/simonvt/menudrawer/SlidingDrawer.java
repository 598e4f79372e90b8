// Stand-in for the sliding drawer of the menudrawer library (SlidingDrawer): the menu pane lies at the left under the content pane, and the content
// pane slides right by up to the menu width. Depending on the touch mode the menu can be dragged open
// from the left edge (or anywhere); when open, a tap on the content closes it and a drag moves it.
package net.simonvt.menudrawer;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;

public class SlidingDrawer extends MenuDrawer {

    private static final int MAX_ANIMATION_DURATION = 600;

    private float mOffsetPixels;
    private ValueAnimator mAnimator;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mBezelSize;
    private VelocityTracker mVelocityTracker;
    private float mDownX;
    private float mDownY;
    private float mLastX;
    private boolean mIsDragging;
    private boolean mTracking;

    public SlidingDrawer(Activity activity) {
        super(activity);
        ViewConfiguration vc = ViewConfiguration.get(activity);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mBezelSize = (int) (24 * getResources().getDisplayMetrics().density);
        mMenuContainer.setVisibility(View.INVISIBLE);
    }

    @Override
    public void openMenu(boolean animate) {
        if (animate) {
            animateOffsetTo(mMenuWidth);
        } else {
            cancelAnimation();
            setOffsetPixels(mMenuWidth);
            setDrawerState(STATE_OPEN, true);
        }
    }

    @Override
    public void closeMenu() {
        animateOffsetTo(0);
    }

    private void cancelAnimation() {
        if (mAnimator != null) {
            ValueAnimator animator = mAnimator;
            mAnimator = null;
            animator.cancel();
        }
    }

    private void setOffsetPixels(float offset) {
        mOffsetPixels = Math.max(0, Math.min(offset, mMenuWidth));
        // In this stub only the content moves and no drop shadow is drawn along its edge, unlike
        // the library's drawer, which draws one by default.
        mContentContainer.setTranslationX(mOffsetPixels);
        mMenuContainer.setVisibility(mOffsetPixels > 0 ? View.VISIBLE : View.INVISIBLE);
    }

    private void animateOffsetTo(final int target) {
        cancelAnimation();
        if (Math.round(mOffsetPixels) == target) {
            setOffsetPixels(target);
            setDrawerState(target == 0 ? STATE_CLOSED : STATE_OPEN, false);
            return;
        }
        setDrawerState(target == 0 ? STATE_CLOSING : STATE_OPENING, false);
        float distance = Math.abs(target - mOffsetPixels) / Math.max(1, mMenuWidth);
        final ValueAnimator animator = ValueAnimator.ofFloat(mOffsetPixels, target);
        animator.setDuration((long) (MAX_ANIMATION_DURATION * distance));
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator a) {
                setOffsetPixels((Float) a.getAnimatedValue());
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator a) {
                if (mAnimator != animator) {
                    return;
                }
                mAnimator = null;
                setOffsetPixels(target);
                setDrawerState(target == 0 ? STATE_CLOSED : STATE_OPEN, false);
            }
        });
        mAnimator = animator;
        animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        mMenuContainer.measure(MeasureSpec.makeMeasureSpec(Math.min(mMenuWidth, width), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        mContentContainer.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        mMenuContainer.layout(0, 0, mMenuContainer.getMeasuredWidth(), b - t);
        mContentContainer.layout(0, 0, r - l, b - t);
        if (mAnimator == null && mDrawerState == STATE_OPEN) {
            setOffsetPixels(mMenuWidth);
        }
    }

    // Touch

    private boolean isMenuOpenOrMoving() {
        return mOffsetPixels > 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDownY = ev.getY();
                mIsDragging = false;
                if (isMenuOpenOrMoving()) {
                    mTracking = true;
                    // A touch on the visible part of the content belongs to the drawer.
                    if (mDownX > mOffsetPixels) {
                        cancelAnimation();
                        return true;
                    }
                } else {
                    mTracking = mTouchMode == TOUCH_MODE_FULLSCREEN
                            || (mTouchMode == TOUCH_MODE_BEZEL && mDownX <= mBezelSize);
                }
                return false;
            case MotionEvent.ACTION_MOVE:
                if (mTracking && startDragIfMoved(ev)) {
                    return true;
                }
                return false;
            default:
                mTracking = false;
                return false;
        }
    }

    private boolean startDragIfMoved(MotionEvent ev) {
        float dx = ev.getX() - mDownX;
        float dy = ev.getY() - mDownY;
        if (Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy) && (isMenuOpenOrMoving() || dx > 0)) {
            cancelAnimation();
            mIsDragging = true;
            mLastX = ev.getX();
            if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
            setDrawerState(STATE_DRAGGING, false);
            return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTracking && !mIsDragging) {
            return false;
        }
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mIsDragging) {
                    startDragIfMoved(ev);
                }
                if (mIsDragging) {
                    setOffsetPixels(mOffsetPixels + ev.getX() - mLastX);
                    mLastX = ev.getX();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mIsDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    float velocity = mVelocityTracker.getXVelocity();
                    boolean open = Math.abs(velocity) > mMinFlingVelocity ? velocity > 0 : mOffsetPixels > mMenuWidth / 2f;
                    animateOffsetTo(open ? mMenuWidth : 0);
                } else if (isMenuOpenOrMoving() && mDownX > mOffsetPixels && ev.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap on the content of an open drawer closes it.
                    closeMenu();
                }
                mIsDragging = false;
                mTracking = false;
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
        }
        return true;
    }
}
