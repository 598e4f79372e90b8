/*
 * A list adapter shows one row per CustomAllCloseData item. When there is more than one item, it
 * appends a trailing row showing the profit/loss text set by setProfitLoss. Clicks on item rows
 * are passed to the registered listener along with the row index and item.
 */
package jp.ralvovik.v2.ui.order.all_close;

import android.content.Context;
import android.view.View;

import java.util.List;

import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;

public class AllCloseOrderAdapter extends BaseListAdapter {
	interface OnItemClickListener {
		public void onItemClick(View view, int position, CustomAllCloseData item);
	}

	private List<CustomAllCloseData> mItems = null;
	private OnItemClickListener listener = null;
	private String mProfitLoss="";

	public AllCloseOrderAdapter(Context context) {
		super(context);
	}

	@Override
	public int getCount() {
		if (mItems == null) {
			return 0;
		}
		// The extra count is the trailing summary row; with a single item no summary row is shown.
		if(mItems.size() > 1){
			return mItems.size() + 1;
		}else{
			return mItems.size();
		}
	}

	@Override
	public Object getItem(int position) {
		if (mItems == null) {
			return null;
		}
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView) {
		final AllCloseOrderAdapter adapter = this;

		// The index equal to mItems.size() is the summary row. It is always built fresh instead of
		// reusing convertView, and gets no click listener.
		if(position == mItems.size()){
			AllCloseOrderRow row = new AllCloseOrderRow(mContext);
			row.setWithPositionProfitLoss(mProfitLoss);
			return row;
		}else{
			AllCloseOrderRow row;
			if (convertView != null) {
				row = (AllCloseOrderRow) convertView;
			} else {
				row = new AllCloseOrderRow(mContext);
				row.setClickable(true);
				row.setFocusable(true);
			}

			if(position < mItems.size()){
				row.setPosSumData(mItems.get(position));
			}

			if (listener != null) {
				// The listener is read through the adapter when the click happens, and the final
				// position selects the item.
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// 選択したitemをlistenerに通知する
							adapter.listener.onItemClick(v, position, adapter.mItems.get(position));
						}
				});
			}

			return row;
		}
	}

	public void setItems(List<CustomAllCloseData> items) {
		if (mItems != null) {
			mItems = null;
		}
		mItems = items;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void setProfitLoss(String profitLoss){
		this.mProfitLoss=profitLoss;
	}

}
