/*
 * Backs a list view with label/value rows. getView either reuses a recycled row or builds a new
 * clickable, focusable one, then fills it from the item at that position. setItems keeps the
 * caller's list object and notifies observers so the list redraws.
 */
package jp.ralvovik.v2.ui.margin_status;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;

public class MarginStatusAdapter extends BaseListAdapter {

    private ArrayList<MarginStatusInfo> mMarginStatusList = new ArrayList<>();

    public MarginStatusAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // Reports zero rows while no list is held.
        if (mMarginStatusList != null) return mMarginStatusList.size();
        else return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MarginStatusItem item = null;
        if (convertView == null) {
            item = new MarginStatusItem(mContext);
            item.setClickable(true);
            item.setFocusable(true);
        } else {
            item = (MarginStatusItem) convertView;
        }
        item.setMarginStatusData(mMarginStatusList.get(position));
        return item;
    }

    public void setItems(ArrayList<MarginStatusInfo> marginStatusList) {
        // A null list is ignored and the previous list is kept, so the field stays non-null
        // through this path.
        if (marginStatusList == null) return;
        mMarginStatusList = marginStatusList;
        notifyDataSetChanged();
    }
}
