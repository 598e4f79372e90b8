// Stand-in for androidx.recyclerview.widget.RecyclerView (AndroidX RecyclerView): a vertically
// scrolling list that makes one view holder per adapter position, binds it, lets its layout manager
// place the item views, leaves room for and draws its item decorations, and hands touches to an
// attached ItemTouchHelper. Lists in this app are short, so every position keeps its holder.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;
    public static final long NO_ID = -1;

    private Adapter mAdapter;
    private LayoutManager mLayout;
    private boolean mHasFixedSize;
    final List<ViewHolder> mHolders = new ArrayList<>();
    final List<ItemDecoration> mItemDecorations = new ArrayList<>();
    ItemTouchHelper mItemTouchHelper;

    private int mContentHeight;
    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop;
    private final int mMinFlingVelocity;
    private final int mMaxFlingVelocity;
    private boolean mIsBeingDragged;
    private float mLastTouchY;
    float mDownX;
    float mDownY;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFlingVelocity = vc.getScaledMinimumFlingVelocity();
        mMaxFlingVelocity = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        setVerticalScrollBarEnabled(true);
    }

    public void setHasFixedSize(boolean hasFixedSize) {
        // The flag is only stored, unlike AndroidX, where a fixed size lets adapter content
        // changes skip a full relayout.
        mHasFixedSize = hasFixedSize;
    }

    public void setLayoutManager(LayoutManager layout) {
        // The same manager may be set on several lists here, unlike AndroidX, which throws
        // IllegalArgumentException when the manager is already attached to another RecyclerView.
        mLayout = layout;
        requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return mLayout;
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mRecyclerView = null;
        }
        removeAllViews();
        mHolders.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
        }
        // Holders are made and bound at once here, unlike AndroidX, which defers rebinding to the
        // next layout pass.
        onDataSetChanged();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    public void addItemDecoration(ItemDecoration decor) {
        mItemDecorations.add(decor);
        setWillNotDraw(false);
        requestLayout();
    }

    /** Makes or rebinds a holder for every position; holders of a changed view type are replaced. */
    @SuppressWarnings("unchecked")
    void onDataSetChanged() {
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        for (int position = 0; position < count; position++) {
            int viewType = mAdapter.getItemViewType(position);
            ViewHolder holder = position < mHolders.size() ? mHolders.get(position) : null;
            if (holder == null || holder.mItemViewType != viewType) {
                if (holder != null) {
                    removeView(holder.itemView);
                }
                holder = mAdapter.onCreateViewHolder(this, viewType);
                holder.mItemViewType = viewType;
                addView(holder.itemView);
                if (position < mHolders.size()) {
                    mHolders.set(position, holder);
                } else {
                    mHolders.add(holder);
                }
            }
            holder.mPosition = position;
            holder.mItemId = mAdapter.hasStableIds() ? mAdapter.getItemId(position) : NO_ID;
            mAdapter.onBindViewHolder(holder, position);
        }
        while (mHolders.size() > count) {
            ViewHolder holder = mHolders.remove(mHolders.size() - 1);
            holder.mPosition = NO_POSITION;
            removeView(holder.itemView);
        }
        requestLayout();
        invalidate();
    }

    /** Moves the holder to its new position and places every item view again at once. */
    void onItemMoved(int fromPosition, int toPosition) {
        ViewHolder holder = mHolders.remove(fromPosition);
        mHolders.add(toPosition, holder);
        for (int i = 0; i < mHolders.size(); i++) {
            mHolders.get(i).mPosition = i;
        }
        placeChildren();
        invalidate();
    }

    ViewHolder findContainingViewHolder(View child) {
        for (ViewHolder holder : mHolders) {
            if (holder.itemView == child) {
                return holder;
            }
        }
        return null;
    }

    /** Space the decorations ask for around one item view. */
    Rect getItemDecorInsets(View child) {
        Rect insets = new Rect();
        Rect tmp = new Rect();
        for (ItemDecoration decoration : mItemDecorations) {
            tmp.setEmpty();
            decoration.getItemOffsets(tmp, child, this);
            insets.left += tmp.left;
            insets.top += tmp.top;
            insets.right += tmp.right;
            insets.bottom += tmp.bottom;
        }
        return insets;
    }

    /** Measures an item view to the given width; its height follows its layout params. */
    void measureItem(View child, int width) {
        LayoutParams lp = child.getLayoutParams();
        int heightSpec;
        if (lp != null && lp.height >= 0) {
            heightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
        } else {
            heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        }
        // The width is always exact here, and layout params widths and margins are ignored, unlike
        // AndroidX, which builds the specs from the params and leaves room for margins.
        child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width), MeasureSpec.EXACTLY), heightSpec);
    }

    int getContentWidth() {
        return getMeasuredWidth() - getPaddingLeft() - getPaddingRight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            width = getSuggestedMinimumWidth();
        }
        setMeasuredDimension(width, 0);
        mContentHeight = mLayout == null ? 0 : mLayout.measureItems(this, getContentWidth());
        int wanted = mContentHeight + getPaddingTop() + getPaddingBottom();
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
        setMeasuredDimension(width, Math.max(height, getSuggestedMinimumHeight()));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        placeChildren();
        // Scrolling here moves the view's scrollY while items stay laid out in content
        // coordinates, unlike AndroidX, which offsets the child views and whose scrollTo does
        // nothing.
        scrollTo(0, clampScroll(getScrollY()));
    }

    private void placeChildren() {
        if (mLayout != null) {
            mLayout.placeItems(this, getPaddingLeft(), getPaddingTop());
        }
    }

    @Override
    protected void onDraw(Canvas c) {
        super.onDraw(c);
        for (ItemDecoration decoration : mItemDecorations) {
            decoration.onDraw(c, this);
        }
    }

    // Scrolling

    int getMaxScroll() {
        return Math.max(0, mContentHeight + getPaddingTop() + getPaddingBottom() - getHeight());
    }

    private int clampScroll(int y) {
        return Math.max(0, Math.min(y, getMaxScroll()));
    }

    @Override
    public void scrollBy(int x, int y) {
        // The x distance is ignored here, unlike AndroidX, which scrolls horizontally when the
        // layout manager allows it.
        scrollTo(0, clampScroll(getScrollY() + y));
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(getHeight(), mContentHeight + getPaddingTop() + getPaddingBottom());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            scrollTo(0, clampScroll(mScroller.getCurrY()));
            postInvalidateOnAnimation();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (mItemTouchHelper != null && mItemTouchHelper.onInterceptTouchEvent(ev)) {
            return true;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = ev.getY();
                mIsBeingDragged = !mScroller.isFinished();
                mScroller.forceFinished(true);
                trackVelocity(ev);
                break;
            case MotionEvent.ACTION_MOVE:
                trackVelocity(ev);
                if (!mIsBeingDragged && Math.abs(ev.getY() - mLastTouchY) > mTouchSlop && getMaxScroll() > 0) {
                    mIsBeingDragged = true;
                    mLastTouchY = ev.getY();
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                recycleVelocityTracker();
                break;
        }
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mItemTouchHelper != null && mItemTouchHelper.onTouchEvent(ev)) {
            return true;
        }
        trackVelocity(ev);
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mLastTouchY = ev.getY();
                mScroller.forceFinished(true);
                return true;
            case MotionEvent.ACTION_MOVE: {
                float dy = mLastTouchY - ev.getY();
                if (!mIsBeingDragged && Math.abs(dy) > mTouchSlop) {
                    mIsBeingDragged = true;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    dy = 0;
                    mLastTouchY = ev.getY();
                }
                if (mIsBeingDragged) {
                    scrollBy(0, (int) dy);
                    mLastTouchY -= (int) dy;
                }
                return true;
            }
            case MotionEvent.ACTION_UP:
                if (mIsBeingDragged && mVelocityTracker != null) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFlingVelocity);
                    int velocity = (int) mVelocityTracker.getYVelocity();
                    if (Math.abs(velocity) > mMinFlingVelocity) {
                        mScroller.fling(0, getScrollY(), 0, -velocity, 0, 0, 0, getMaxScroll());
                        postInvalidateOnAnimation();
                    }
                }
                // fall through
            case MotionEvent.ACTION_CANCEL:
                mIsBeingDragged = false;
                recycleVelocityTracker();
                return true;
        }
        return true;
    }

    private void trackVelocity(MotionEvent ev) {
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
    }

    private void recycleVelocityTracker() {
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    // Nested types

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;
        private boolean mHasStableIds;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public long getItemId(int position) {
            return NO_ID;
        }

        public void setHasStableIds(boolean hasStableIds) {
            // This can be changed at any time here, unlike AndroidX, which throws
            // IllegalStateException while the adapter has registered observers.
            mHasStableIds = hasStableIds;
        }

        public final boolean hasStableIds() {
            return mHasStableIds;
        }

        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) {
                mRecyclerView.onDataSetChanged();
            }
        }

        public final void notifyItemMoved(int fromPosition, int toPosition) {
            if (mRecyclerView != null) {
                mRecyclerView.onItemMoved(fromPosition, toPosition);
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;
        int mItemViewType;
        long mItemId = NO_ID;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return mPosition;
        }

        public final int getItemViewType() {
            return mItemViewType;
        }

        public final long getItemId() {
            return mItemId;
        }
    }

    /** Measures and places the item views of a RecyclerView. */
    public abstract static class LayoutManager {

        /** Measures every item view for the given content width and returns the content height. */
        abstract int measureItems(RecyclerView parent, int width);

        /** Lays every item view out from the given content origin, using the measured sizes. */
        abstract void placeItems(RecyclerView parent, int left, int top);
    }

    public abstract static class ItemDecoration {

        public void onDraw(Canvas c, RecyclerView parent) {
        }

        public void getItemOffsets(Rect outRect, View view, RecyclerView parent) {
            outRect.set(0, 0, 0, 0);
        }
    }
}
