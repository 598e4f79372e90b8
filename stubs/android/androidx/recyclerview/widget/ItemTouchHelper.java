// Stand-in for androidx.recyclerview.widget.ItemTouchHelper (AndroidX RecyclerView): drag-to-reorder
// for a RecyclerView. A drag starts with startDrag (or a long press when the callback allows it); the
// row follows the finger, onMove is asked each time it passes a neighbour's middle, and the list
// scrolls when the finger nears its top or bottom edge. Swiping is not supported.
package androidx.recyclerview.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class ItemTouchHelper {

    public static final int UP = 1;
    public static final int DOWN = 1 << 1;
    public static final int LEFT = 1 << 2;
    public static final int RIGHT = 1 << 3;

    public static final int ACTION_STATE_IDLE = 0;
    public static final int ACTION_STATE_SWIPE = 1;
    public static final int ACTION_STATE_DRAG = 2;

    private final Callback mCallback;
    private RecyclerView mRecyclerView;
    private RecyclerView.ViewHolder mSelected;
    /** Finger position in content coordinates (scroll included) when the drag started. */
    private float mStartContentY;
    /** Top of the dragged row when the drag started. */
    private int mStartTop;
    private float mLastY;
    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            View child = findChildUnder(mRecyclerView.mDownX, mRecyclerView.mDownY);
            RecyclerView.ViewHolder holder = child == null ? null : mRecyclerView.findContainingViewHolder(child);
            if (holder != null) {
                // The next move is intercepted by the list, which takes the touch from the row.
                startDrag(holder);
            }
        }
    };

    public ItemTouchHelper(Callback callback) {
        mCallback = callback;
    }

    public void attachToRecyclerView(RecyclerView recyclerView) {
        if (mRecyclerView != null) {
            mRecyclerView.mItemTouchHelper = null;
        }
        mRecyclerView = recyclerView;
        if (recyclerView != null) {
            recyclerView.mItemTouchHelper = this;
        }
    }

    public void startDrag(RecyclerView.ViewHolder viewHolder) {
        if (mRecyclerView == null || viewHolder.itemView.getParent() != mRecyclerView || mSelected != null) {
            return;
        }
        mSelected = viewHolder;
        mStartContentY = mRecyclerView.mDownY + mRecyclerView.getScrollY();
        mLastY = mRecyclerView.mDownY;
        mStartTop = viewHolder.itemView.getTop();
        // The lift is a fixed 8dp translationZ here, unlike AndroidX, which raises the row's
        // elevation just above its highest sibling.
        viewHolder.itemView.setTranslationZ(8 * mRecyclerView.getResources().getDisplayMetrics().density);
        if (mRecyclerView.getParent() != null) mRecyclerView.getParent().requestDisallowInterceptTouchEvent(true);
        mCallback.onSelectedChanged(viewHolder, ACTION_STATE_DRAG);
    }

    boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mCallback.isLongPressDragEnabled()) {
                    mRecyclerView.postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getY() - mRecyclerView.mDownY) > ViewConfiguration.get(mRecyclerView.getContext()).getScaledTouchSlop()) {
                    mRecyclerView.removeCallbacks(mLongPress);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mRecyclerView.removeCallbacks(mLongPress);
                break;
        }
        return mSelected != null;
    }

    boolean onTouchEvent(MotionEvent ev) {
        if (mSelected == null) {
            if (ev.getActionMasked() != MotionEvent.ACTION_DOWN) {
                mRecyclerView.removeCallbacks(mLongPress);
            }
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mLastY = ev.getY();
                autoScroll();
                moveSelected();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                RecyclerView.ViewHolder holder = mSelected;
                mSelected = null;
                mCallback.onSelectedChanged(null, ACTION_STATE_IDLE);
                // The row snaps back at once here, unlike AndroidX, which animates it into its
                // slot before calling clearView.
                mCallback.clearView(mRecyclerView, holder);
                mRecyclerView.invalidate();
                break;
        }
        return true;
    }

    private void autoScroll() {
        int edge = mRecyclerView.getHeight() / 8;
        int step = 0;
        if (mLastY < edge) {
            // Speed here grows with depth into an edge band one eighth of the list's height,
            // unlike AndroidX, where Callback.interpolateOutOfBoundsScroll sets it from overshoot
            // and drag time.
            step = -(int) ((edge - mLastY) / 2) - 1;
        } else if (mLastY > mRecyclerView.getHeight() - edge) {
            step = (int) ((mLastY - (mRecyclerView.getHeight() - edge)) / 2) + 1;
        }
        if (step != 0) {
            mRecyclerView.scrollBy(0, step);
        }
    }

    /** Keeps the dragged row under the finger and moves it past every neighbour whose middle it crossed. */
    private void moveSelected() {
        View view = mSelected.itemView;
        boolean moved = true;
        while (moved && mSelected != null) {
            moved = false;
            float dy = mLastY + mRecyclerView.getScrollY() - mStartContentY;
            float translation = dy + mStartTop - view.getTop();
            int dirs = mCallback.getDragDirs(mSelected);
            // Only vertical dragging is done: LEFT and RIGHT are ignored, unlike AndroidX, where
            // rows can also be dragged sideways.
            if ((dirs & UP) == 0) translation = Math.max(translation, 0);
            if ((dirs & DOWN) == 0) translation = Math.min(translation, 0);
            view.setTranslationY(translation);
            float center = view.getTop() + translation + view.getHeight() / 2f;
            int position = mSelected.getAdapterPosition();
            RecyclerView.ViewHolder target = null;
            if (translation < 0 && position > 0) {
                RecyclerView.ViewHolder above = mRecyclerView.mHolders.get(position - 1);
                if (center < above.itemView.getTop() + above.itemView.getHeight() / 2f) target = above;
            } else if (translation > 0 && position < mRecyclerView.mHolders.size() - 1) {
                RecyclerView.ViewHolder below = mRecyclerView.mHolders.get(position + 1);
                if (center > below.itemView.getTop() + below.itemView.getHeight() / 2f) target = below;
            }
            if (target != null && mCallback.onMove(mRecyclerView, mSelected, target)) {
                moved = mSelected.getAdapterPosition() != position;
            }
        }
        mRecyclerView.invalidate();
    }

    private View findChildUnder(float x, float y) {
        float contentY = y + mRecyclerView.getScrollY();
        for (int i = mRecyclerView.getChildCount() - 1; i >= 0; i--) {
            View child = mRecyclerView.getChildAt(i);
            if (x >= child.getLeft() && x < child.getRight() && contentY >= child.getTop() && contentY < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    public abstract static class Callback {

        public abstract boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target);

        public abstract void onSwiped(RecyclerView.ViewHolder viewHolder, int direction);

        public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        }

        public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
            viewHolder.itemView.setTranslationX(0);
            viewHolder.itemView.setTranslationY(0);
            viewHolder.itemView.setTranslationZ(0);
        }

        public boolean isLongPressDragEnabled() {
            return true;
        }

        /** Directions (UP, DOWN) a row may be dragged in. */
        public int getDragDirs(RecyclerView.ViewHolder viewHolder) {
            // Rows may be dragged up and down by default here, unlike AndroidX, where a Callback
            // must implement getMovementFlags.
            return UP | DOWN;
        }
    }

    public abstract static class SimpleCallback extends Callback {
        private final int mDragDirs;

        /** swipeDirs is accepted for the real signature; swiping is not supported here. */
        public SimpleCallback(int dragDirs, int swipeDirs) {
            mDragDirs = dragDirs;
        }

        @Override
        public int getDragDirs(RecyclerView.ViewHolder viewHolder) {
            return mDragDirs;
        }
    }
}
