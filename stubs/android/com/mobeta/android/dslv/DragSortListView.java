// Stand-in for DragSortListView (DragSortListView library): a ListView whose rows can be dragged to a
// new place. A drag starts at once on a touch of the row's drag handle (a view with the app's id
// drag_handle) or after a long press elsewhere on the row; an image of the row follows the finger, the
// list scrolls when the finger nears its top or bottom edge, and on release the drop listener gets
// the row's old position and the position of the row it was dropped on.
package com.mobeta.android.dslv;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

public class DragSortListView extends ListView {

    public interface DropListener {
        void drop(int from, int to);
    }

    private DropListener mDropListener;
    private final int mHandleId;
    private final int mTouchSlop;
    private int mDragPosition = INVALID_POSITION;
    private Bitmap mDragImage;
    private float mGrabOffsetY;
    private float mDownX;
    private float mDownY;
    private float mLastY;
    private final Paint mDragPaint = new Paint();
    private final Runnable mLongPress = new Runnable() {
        @Override
        public void run() {
            if (startDrag(mDownX, mDownY)) {
                // Let the row that got the touch go; the list now handles it.
                MotionEvent cancel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, mDownX, mDownY, 0);
                super_onTouchEvent(cancel);
                cancel.recycle();
            }
        }
    };

    public DragSortListView(Context context) {
        this(context, null);
    }

    public DragSortListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The library takes the handle id from its drag_handle_id layout attribute through its
        // DragSortController. This stub looks up a resource named drag_handle instead.
        mHandleId = context.getResources().getIdentifier("drag_handle", "id", context.getPackageName());
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        mDragPaint.setAlpha(200);
    }

    public void setDropListener(DropListener listener) {
        mDropListener = listener;
    }

    private void super_onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
    }

    private boolean isOnHandle(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        if (position == INVALID_POSITION || mHandleId == 0) return false;
        View row = getChildAt(position - getFirstVisiblePosition());
        View handle = row == null ? null : row.findViewById(mHandleId);
        if (handle == null || handle.getVisibility() != VISIBLE) return false;
        Rect rect = new Rect();
        handle.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(handle, rect);
        return rect.contains((int) x, (int) y);
    }

    private boolean startDrag(float x, float y) {
        int position = pointToPosition((int) x, (int) y);
        View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
        if (row == null || row.getWidth() == 0 || row.getHeight() == 0) return false;
        mDragPosition = position;
        mGrabOffsetY = y - row.getTop();
        mLastY = y;
        row.setPressed(false);
        mDragImage = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
        row.draw(new Canvas(mDragImage));
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        invalidate();
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = ev.getX();
                mDownY = ev.getY();
                if (isOnHandle(mDownX, mDownY) && startDrag(mDownX, mDownY)) {
                    return true;
                }
                postDelayed(mLongPress, ViewConfiguration.getLongPressTimeout());
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getY() - mDownY) > mTouchSlop || Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    removeCallbacks(mLongPress);
                }
                break;
            default:
                removeCallbacks(mLongPress);
                break;
        }
        return mDragPosition != INVALID_POSITION || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mDragPosition == INVALID_POSITION) {
            if (ev.getActionMasked() != MotionEvent.ACTION_DOWN && (ev.getActionMasked() != MotionEvent.ACTION_MOVE
                    || Math.abs(ev.getY() - mDownY) > mTouchSlop)) {
                removeCallbacks(mLongPress);
            }
            return super.onTouchEvent(ev);
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                mLastY = ev.getY();
                // Near the top or bottom edge the list scrolls along.
                int edge = getHeight() / 8;
                if (mLastY < edge) {
                    smoothScrollBy(-(int) (edge - mLastY), 50);
                } else if (mLastY > getHeight() - edge) {
                    smoothScrollBy((int) (mLastY - (getHeight() - edge)), 50);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int from = mDragPosition;
                int to = dropPosition(mLastY);
                mDragPosition = INVALID_POSITION;
                mDragImage = null;
                invalidate();
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && mDropListener != null) {
                    mDropListener.drop(from, to);
                }
                break;
        }
        return true;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDragImage != null) {
            // Only this image moves. The library also hides the dragged row and shifts the other
            // rows aside to open a gap at the drop spot, while here every row stays in place until
            // the drop.
            canvas.drawBitmap(mDragImage, 0, mLastY - mGrabOffsetY, mDragPaint);
        }
    }

    /** Position of the row under the finger; above the first or below the last row gives that row. */
    private int dropPosition(float y) {
        int lastChild = getChildCount() - 1;
        if (lastChild < 0) return mDragPosition;
        for (int i = 0; i <= lastChild; i++) {
            if (y < getChildAt(i).getBottom()) {
                return Math.min(getCount() - 1, getFirstVisiblePosition() + i);
            }
        }
        return Math.min(getCount() - 1, getFirstVisiblePosition() + lastChild);
    }
}
