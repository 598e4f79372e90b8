/*
 * Shows a list of order confirmation entries, each drawn by an OrderListDetailItemLayout. The
 * adapter keeps its own copy of the entries. The constructor fills that copy, and setItems
 * replaces it and asks the view to redraw. getView reuses a recycled row when one is given and
 * binds the entry at that position.
 */
package jp.ralvovik.v2.ui.order_list.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.ralvovik.v2.MainActivity;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.order.confirm.OrderConfirmDataInfo;
import jp.ralvovik.v2.ui.order_list.layout.OrderListDetailItemLayout;

/**
 * 注文詳細リスト用アダプタ
 *
 */
public class OrderDetailAdapter extends BaseListAdapter {

	/** アイテムリスト */
	private List<OrderConfirmDataInfo> mItemList = null;

	public OrderDetailAdapter(Context context, List<OrderConfirmDataInfo> itemList) {
		super(context);

		if (itemList != null) {
			// Copying keeps later changes to the caller's list away from the adapter. A null list
			// becomes an empty one, so the field is not left null here.
			mItemList = new ArrayList<OrderConfirmDataInfo>(itemList);
		} else {
			mItemList = new ArrayList<OrderConfirmDataInfo>();
		}
	}

	@Override
	public int getCount() {
		if (mItemList != null) {
			return mItemList.size();
		} else {
			return 0;
		}
	}

	@Override
	public Object getItem(int position) {
		if (mItemList != null) {
			return mItemList.get(position);
		} else {
			return super.getItem(position);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		OrderListDetailItemLayout item;
		if (convertView == null) {
			// The context must be a MainActivity because its theme manager is passed to the row.
			// Any other context fails this cast.
			item = new OrderListDetailItemLayout(mContext, ((MainActivity) mContext).getThemeManager());
			item.setClickable(true);
			item.setFocusable(true);
	    } else {
	    	item = (OrderListDetailItemLayout) convertView;
	    }
		item.setData(mItemList.get(position));
		return item;
	}

	/**
	 * 表示するデータを設定します
	 * @param itemList アイテムリスト
	 */
	public void setItems(List<OrderConfirmDataInfo> itemList) {
		if (itemList != null) {
			mItemList = new ArrayList<OrderConfirmDataInfo>(itemList);
		} else {
			mItemList = new ArrayList<OrderConfirmDataInfo>();
		}
		// Redraws the list because the whole backing list was swapped.
		notifyDataSetChanged();
	}

}
