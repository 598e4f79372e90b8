// Stand-in for the android-wheel library's WheelView: a
// vertical wheel showing visibleItems rows from its adapter with the current item in the middle.
// It scrolls by drag and fling and settles on a row; a non-cyclic wheel stops at its first and last
// item, a cyclic one wraps. Listener lists: changingListeners (current item changed),
// scrollingListeners (scroll came to rest), clickingListeners (row tapped).
package kankan.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.adapters.AbstractWheelTextAdapter;

/**
 * This stub is a ViewGroup that keeps its rows as child views, unlike the library's WheelView,
 * which extends View and draws its item layout onto the canvas itself.
 */
public class WheelView extends ViewGroup {

    /** Listeners told of every change of the current item (addChangingListener). */
    public final List<OnWheelChangedListener> changingListeners = new ArrayList<>();
    /** Listeners told when a scroll has come to rest (addScrollingListener). */
    public final List<OnWheelScrollListener> scrollingListeners = new ArrayList<>();
    /** Listeners told of a tapped row (addClickingListener). */
    public final List<OnWheelClickedListener> clickingListeners = new ArrayList<>();

    private AbstractWheelTextAdapter mAdapter;
    private int mVisibleItems = 5;
    private boolean mCyclic;
    private int mCurrentItem;
    /** How far the rows are moved down from their resting place, in pixels. */
    private int mScrollingOffset;
    private int mItemHeight;
    private final SparseArray<View> mShown = new SparseArray<>();
    private final List<View> mRecycled = new ArrayList<>();
    private Scroller mScroller;
    private int mLastScrollerY;
    private boolean mScrolling;
    private VelocityTracker mVelocityTracker;
    private float mDownY;
    private float mLastY;
    private boolean mDragged;
    private final int mTouchSlop;
    private final Paint mLinePaint = new Paint();

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mLinePaint.setColor(0x80808080);
        mLinePaint.setStrokeWidth(Math.max(1, getResources().getDisplayMetrics().density));
        setWillNotDraw(false);
    }

    /**
     * This stub takes only the text adapter class, unlike the library, whose setViewAdapter takes
     * any WheelViewAdapter.
     */
    public void setViewAdapter(AbstractWheelTextAdapter adapter) {
        mAdapter = adapter;
        removeAllViews();
        mShown.clear();
        mRecycled.clear();
        mItemHeight = 0;
        requestLayout();
        invalidate();
    }

    public void setVisibleItems(int count) {
        mVisibleItems = count;
        requestLayout();
    }

    public void setCyclic(boolean cyclic) {
        mCyclic = cyclic;
        requestLayout();
    }

    public void setInterpolator(Interpolator interpolator) {
        stopScrolling();
        mScroller = new Scroller(getContext(), interpolator);
    }

    public int getCurrentItem() {
        return mCurrentItem;
    }

    public void setCurrentItem(int index) {
        setCurrentItem(index, false);
    }

    /** setCurrentItem(index, animated): moves to the item, scrolling there when animated. */
    public void setCurrentItem(int index, boolean animated) {
        int count = itemCount();
        if (count == 0) return;
        if (index < 0 || index >= count) {
            if (!mCyclic) return;
            index = ((index % count) + count) % count;
        }
        if (index == mCurrentItem && mScrollingOffset == 0) return;
        if (animated && mItemHeight > 0) {
            int itemsToScroll = index - mCurrentItem;
            if (mCyclic) {
                // Take the shorter way round.
                int scroll = count + Math.min(index, mCurrentItem) - Math.max(index, mCurrentItem);
                if (scroll < Math.abs(itemsToScroll)) itemsToScroll = itemsToScroll < 0 ? scroll : -scroll;
            }
            startScroll(-itemsToScroll * mItemHeight - mScrollingOffset);
        } else {
            stopScrolling();
            mScrollingOffset = 0;
            setCurrent(index);
            requestLayout();
            invalidate();
        }
    }

    private int itemCount() {
        return mAdapter == null ? 0 : mAdapter.getItemsCount();
    }

    private void setCurrent(int index) {
        if (index == mCurrentItem) return;
        mCurrentItem = index;
        for (OnWheelChangedListener listener : new ArrayList<>(changingListeners)) {
            listener.onChanged(index);
        }
    }

    private boolean isValid(int index) {
        int count = itemCount();
        return count > 0 && (mCyclic || (index >= 0 && index < count));
    }

    private int wrap(int index) {
        int count = itemCount();
        return ((index % count) + count) % count;
    }

    /** Moves the rows by delta pixels, stepping the current item past every half row crossed. */
    private void scrollBy(int delta) {
        if (mItemHeight == 0 || itemCount() == 0) return;
        int count = itemCount();
        int total = mScrollingOffset + delta;
        int steps = Math.round(total / (float) mItemHeight);
        int pos = mCurrentItem - steps;
        if (!mCyclic) {
            pos = Math.max(0, Math.min(pos, count - 1));
            steps = mCurrentItem - pos;
        }
        int offset = total - steps * mItemHeight;
        // Past the first or last item a non-cyclic wheel does not move further.
        if (!mCyclic && ((pos == 0 && offset > 0) || (pos == count - 1 && offset < 0))) {
            offset = 0;
        }
        mScrollingOffset = offset;
        setCurrent(mCyclic ? wrap(pos) : pos);
        requestLayout();
        invalidate();
    }

    private void startScroll(int distance) {
        mScroller.forceFinished(true);
        mLastScrollerY = 0;
        mScroller.startScroll(0, 0, 0, distance, 400);
        startScrolling();
    }

    private void startScrolling() {
        removeCallbacks(mScrollStep);
        // This stub sends no event when a scroll begins, unlike the library, whose scrolling
        // listeners are told both when scrolling starts and when it finishes.
        mScrolling = true;
        postOnAnimation(mScrollStep);
    }

    private void stopScrolling() {
        removeCallbacks(mScrollStep);
        mScroller.forceFinished(true);
        mScrolling = false;
    }

    /** One animation frame of a fling or an animated move; at the end the wheel settles on a row. */
    private final Runnable mScrollStep = new Runnable() {
        @Override
        public void run() {
            if (!mScrolling) return;
            if (mScroller.computeScrollOffset()) {
                int y = mScroller.getCurrY();
                scrollBy(y - mLastScrollerY);
                mLastScrollerY = y;
                postOnAnimation(this);
            } else if (mScrollingOffset != 0) {
                // Settle on the nearest row.
                startScroll(-mScrollingOffset);
            } else {
                mScrolling = false;
                for (OnWheelScrollListener listener : new ArrayList<>(scrollingListeners)) {
                    listener.onScrollingFinished();
                }
            }
        }
    };

    // Layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
        if (mItemHeight == 0 && itemCount() > 0) {
            View sample = obtainRow(Math.max(0, Math.min(mCurrentItem, itemCount() - 1)), null);
            sample.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            mItemHeight = sample.getMeasuredHeight();
            mRecycled.add(sample);
        }
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
        }
        int wanted = mItemHeight * mVisibleItems + getPaddingTop() + getPaddingBottom();
        int height;
        switch (MeasureSpec.getMode(heightMeasureSpec)) {
            case MeasureSpec.EXACTLY:
                height = MeasureSpec.getSize(heightMeasureSpec);
                break;
            case MeasureSpec.AT_MOST:
                height = Math.min(wanted, MeasureSpec.getSize(heightMeasureSpec));
                break;
            default:
                height = wanted;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int bottom) {
        if (mItemHeight == 0) return;
        int height = bottom - t;
        int centerTop = (height - mItemHeight) / 2;
        int half = (height / mItemHeight) / 2 + 2;
        // Rows that leave the visible range are kept for reuse.
        SparseArray<View> shown = new SparseArray<>();
        for (int k = mCurrentItem - half; k <= mCurrentItem + half; k++) {
            if (!isValid(k)) continue;
            int index = mCyclic ? wrap(k) : k;
            if (shown.get(k) != null) continue;
            View view = mShown.get(k);
            if (view == null) {
                view = obtainRow(index, mRecycled.isEmpty() ? null : mRecycled.remove(mRecycled.size() - 1));
                addViewInLayout(view, -1, view.getLayoutParams(), true);
                view.measure(MeasureSpec.makeMeasureSpec(r - l - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(mItemHeight, MeasureSpec.EXACTLY));
            } else {
                mShown.remove(k);
            }
            shown.put(k, view);
            int top = centerTop + (k - mCurrentItem) * mItemHeight + mScrollingOffset;
            view.layout(getPaddingLeft(), top, getPaddingLeft() + view.getMeasuredWidth(), top + mItemHeight);
        }
        for (int i = 0; i < mShown.size(); i++) {
            View view = mShown.valueAt(i);
            removeViewInLayout(view);
            mRecycled.add(view);
        }
        mShown.clear();
        for (int i = 0; i < shown.size(); i++) {
            mShown.put(shown.keyAt(i), shown.valueAt(i));
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mItemHeight == 0) return;
        // Lines above and below the selected row.
        float top = (getHeight() - mItemHeight) / 2f;
        canvas.drawLine(0, top, getWidth(), top, mLinePaint);
        canvas.drawLine(0, top + mItemHeight, getWidth(), top + mItemHeight, mLinePaint);
    }

    private View obtainRow(int index, View convertView) {
        View view = mAdapter.getItem(index, convertView, this);
        if (view.getLayoutParams() == null) {
            view.setLayoutParams(generateDefaultLayoutParams());
        }
        return view;
    }

    // Touch

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mItemHeight == 0) return false;
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                stopScrolling();
                mDownY = mLastY = event.getY();
                mDragged = false;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragged && Math.abs(event.getY() - mDownY) > mTouchSlop) {
                    mDragged = true;
                    mLastY = event.getY();
                }
                if (mDragged) {
                    scrollBy((int) (event.getY() - mLastY));
                    mLastY = event.getY();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragged && event.getActionMasked() == MotionEvent.ACTION_UP) {
                    int rows = (int) Math.floor((event.getY() - (getHeight() - mItemHeight) / 2f - mScrollingOffset) / mItemHeight);
                    int k = mCurrentItem + rows;
                    if (isValid(k)) {
                        int index = mCyclic ? wrap(k) : k;
                        for (OnWheelClickedListener listener : new ArrayList<>(clickingListeners)) {
                            listener.onItemClicked(this, index);
                        }
                    }
                    if (!mScrolling && mScrollingOffset != 0) startScroll(-mScrollingOffset);
                } else {
                    mVelocityTracker.computeCurrentVelocity(1000);
                    int velocity = (int) mVelocityTracker.getYVelocity();
                    mScroller.forceFinished(true);
                    mLastScrollerY = 0;
                    int max = mCyclic ? Integer.MAX_VALUE / 2 : (mCurrentItem) * mItemHeight;
                    int min = mCyclic ? -Integer.MAX_VALUE / 2 : -(itemCount() - 1 - mCurrentItem) * mItemHeight;
                    mScroller.fling(0, 0, 0, velocity, 0, 0, min, max);
                    startScrolling();
                }
                mVelocityTracker.recycle();
                mVelocityTracker = null;
                return true;
        }
        return true;
    }
}
