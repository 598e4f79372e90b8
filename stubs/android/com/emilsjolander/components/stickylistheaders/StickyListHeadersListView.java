// Stand-in for StickyListHeadersListView (StickyListHeaders library): a ListView that shows a header
// above the first row of each run of positions with the same header id. Positions, ids, enabled
// state and data-change notices are those of the wrapped adapter.
package com.emilsjolander.components.stickylistheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

public class StickyListHeadersListView extends ListView {

    public StickyListHeadersListView(Context context) {
        super(context);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Here headers only scroll with their rows. The library also pins the current group's
        // header to the top of the list while it scrolls.
        super.setAdapter(adapter instanceof StickyListHeadersAdapter
                ? new HeaderWrapper((StickyListHeadersAdapter) adapter) : adapter);
    }

    /** Row view: the header (shown on the first row of a group) above the wrapped item view. */
    private static final class RowLayout extends LinearLayout {
        View header;
        View item;

        RowLayout(Context context) {
            super(context);
            setOrientation(VERTICAL);
        }
    }

    private final class HeaderWrapper implements ListAdapter {
        private final StickyListHeadersAdapter mDelegate;

        HeaderWrapper(StickyListHeadersAdapter delegate) {
            mDelegate = delegate;
        }

        private boolean startsGroup(int position) {
            return position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            RowLayout row = convertView instanceof RowLayout ? (RowLayout) convertView : new RowLayout(getContext());
            View item = mDelegate.getView(position, row.item, row);
            if (item != row.item) {
                if (row.item != null) row.removeView(row.item);
                row.item = item;
                row.addView(item);
            }
            if (startsGroup(position)) {
                View header = mDelegate.getHeaderView(position, row.header, row);
                if (header != row.header) {
                    if (row.header != null) row.removeView(row.header);
                    row.header = header;
                    row.addView(header, 0);
                }
                header.setVisibility(VISIBLE);
                // Taps on the header do not select the row below it.
                header.setClickable(true);
            } else if (row.header != null) {
                row.header.setVisibility(GONE);
            }
            return row;
        }

        @Override
        public int getCount() {
            return mDelegate.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mDelegate.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return mDelegate.getItemId(position);
        }

        @Override
        public boolean hasStableIds() {
            return mDelegate.hasStableIds();
        }

        @Override
        public int getItemViewType(int position) {
            return mDelegate.getItemViewType(position);
        }

        @Override
        public int getViewTypeCount() {
            return mDelegate.getViewTypeCount();
        }

        @Override
        public boolean isEmpty() {
            return mDelegate.isEmpty();
        }

        @Override
        public boolean areAllItemsEnabled() {
            return mDelegate.areAllItemsEnabled();
        }

        @Override
        public boolean isEnabled(int position) {
            return mDelegate.isEnabled(position);
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            mDelegate.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            mDelegate.unregisterDataSetObserver(observer);
        }
    }
}
