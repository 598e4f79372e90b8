// Stand-in for StickyListHeadersAdapter (StickyListHeaders library): a list adapter that also gives the
// header view and the header (group) id of each position.
package com.emilsjolander.components.stickylistheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

public interface StickyListHeadersAdapter extends ListAdapter {

    View getHeaderView(int position, View convertView, ViewGroup parent);

    long getHeaderId(int position);
}
