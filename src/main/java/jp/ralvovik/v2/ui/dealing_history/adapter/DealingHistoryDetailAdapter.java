/*
 * A deprecated list adapter that shows each OrderConfirmDataInfo in a
 * DealingHistoryDetailtemLayout row. It keeps its own copy of the items, and setItems replaces
 * that copy as a whole and redraws the list.
 */
package jp.ralvovik.v2.ui.dealing_history.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.dealing_history.layout.DealingHistoryDetailtemLayout;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmDataInfo;

@Deprecated
public class DealingHistoryDetailAdapter extends BaseListAdapter {
    private List<OrderConfirmDataInfo> mItemList = null;

    /**
     * The list is copied, so later changes to the caller's list do not affect the rows; a null
     * list becomes an empty one.
     */
    public DealingHistoryDetailAdapter(Context context, List<OrderConfirmDataInfo> itemList) {
        super(context);
        if(itemList != null) {
            this.mItemList = new ArrayList<OrderConfirmDataInfo>(itemList);
        } else {
            this.mItemList = new ArrayList<OrderConfirmDataInfo>();
        }
    }

    @Override
    public int getCount() {
        if (mItemList != null) {
            return mItemList.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (mItemList != null) {
            return mItemList.get(position);
        }
        return super.getItem(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DealingHistoryDetailtemLayout view;
        // A recycled convertView is reused and cast, so it must be a row this adapter created. A
        // new row needs mContext to be a MainActivity, which provides the ThemeManager.
        if (convertView == null) {
            view = new DealingHistoryDetailtemLayout(mContext, ((MainActivity)mContext).getThemeManager());
            view.setClickable(true);
            view.setFocusable(true);
        } else {
            view = (DealingHistoryDetailtemLayout)convertView;
        }

        view.setData(mItemList.get(position));

        return view;
    }

    /**
     * The list is replaced rather than merged, with null clearing it, and notifyDataSetChanged
     * then rebuilds the visible rows.
     */
    public void setItems(List<OrderConfirmDataInfo> itemList) {
        if(itemList != null) {
            this.mItemList = new ArrayList<OrderConfirmDataInfo>(itemList);
        } else {
            this.mItemList = new ArrayList<OrderConfirmDataInfo>();
        }
        this.notifyDataSetChanged();
    }
}
