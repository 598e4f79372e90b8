// Stand-in for androidx.recyclerview.widget.LinearLayoutManager (AndroidX RecyclerView): stacks the
// item views of a RecyclerView vertically at full width.
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

/**
 * Only top-down vertical stacking is done here; AndroidX can also lay out horizontally or
 * reversed.
 */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    @Override
    int measureItems(RecyclerView parent, int width) {
        int height = 0;
        for (RecyclerView.ViewHolder holder : parent.mHolders) {
            Rect insets = parent.getItemDecorInsets(holder.itemView);
            parent.measureItem(holder.itemView, width - insets.left - insets.right);
            height += insets.top + holder.itemView.getMeasuredHeight() + insets.bottom;
        }
        return height;
    }

    @Override
    void placeItems(RecyclerView parent, int left, int top) {
        int y = top;
        for (RecyclerView.ViewHolder holder : parent.mHolders) {
            View child = holder.itemView;
            Rect insets = parent.getItemDecorInsets(child);
            y += insets.top;
            child.layout(left + insets.left, y, left + insets.left + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + insets.bottom;
        }
    }
}
