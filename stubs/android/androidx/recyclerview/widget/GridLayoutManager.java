// Stand-in for androidx.recyclerview.widget.GridLayoutManager (AndroidX RecyclerView): places the item
// views of a RecyclerView in rows of spanCount equal columns; an item takes as many columns as its
// span size, and one that does not fit in the current row starts the next row.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

public class GridLayoutManager extends LinearLayoutManager {

    private final int mSpanCount;
    private SpanSizeLookup mSpanSizeLookup = new SpanSizeLookup() {
        @Override
        public int getSpanSize(int position) {
            return 1;
        }
    };

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        // A span count below 1 becomes 1 here, unlike AndroidX, where it throws
        // IllegalArgumentException.
        mSpanCount = Math.max(1, spanCount);
    }

    public void setSpanSizeLookup(SpanSizeLookup spanSizeLookup) {
        mSpanSizeLookup = spanSizeLookup;
    }

    public int getSpanCount() {
        return mSpanCount;
    }

    @Override
    int measureItems(RecyclerView parent, int width) {
        return layoutRows(parent, width, 0, 0, false);
    }

    @Override
    void placeItems(RecyclerView parent, int left, int top) {
        layoutRows(parent, parent.getContentWidth(), left, top, true);
    }

    /** Measures (place == false) or lays out (place == true) the items row by row; returns the height. */
    private int layoutRows(RecyclerView parent, int width, int left, int top, boolean place) {
        int y = top;
        int rowHeight = 0;
        int span = 0;
        for (int position = 0; position < parent.mHolders.size(); position++) {
            View child = parent.mHolders.get(position).itemView;
            // A span size above the span count or below 1 is clamped here, unlike AndroidX, which
            // throws when an item needs more spans than there are.
            int spanSize = Math.max(1, Math.min(mSpanCount, mSpanSizeLookup.getSpanSize(position)));
            if (span + spanSize > mSpanCount) {
                y += rowHeight;
                rowHeight = 0;
                span = 0;
            }
            Rect insets = parent.getItemDecorInsets(child);
            int cellLeft = left + width * span / mSpanCount;
            int cellRight = left + width * (span + spanSize) / mSpanCount;
            if (place) {
                child.layout(cellLeft + insets.left, y + insets.top,
                        cellLeft + insets.left + child.getMeasuredWidth(), y + insets.top + child.getMeasuredHeight());
            } else {
                parent.measureItem(child, cellRight - cellLeft - insets.left - insets.right);
            }
            rowHeight = Math.max(rowHeight, insets.top + child.getMeasuredHeight() + insets.bottom);
            span += spanSize;
        }
        return y + rowHeight - top;
    }

    public abstract static class SpanSizeLookup {
        public abstract int getSpanSize(int position);
    }
}
