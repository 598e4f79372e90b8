/*
 * Supplies monthly profit-and-loss rows to a list: getCount and getItem read the list given to
 * setItems, and getView builds or reuses a ProfitLossMonthlyItemLayout, fills it from the record
 * at that position and wires its clicks to the listeners, which are read at click time.
 */
package jp.ralvovik.v2.ui.profit_loss_summary_search.adapter;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.ArrayList;

import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;
import jp.ralvovik.v2.ui.profit_loss_summary_search.data.ProfitLossMonthlyData;
import jp.ralvovik.v2.ui.profit_loss_summary_search.layout.ProfitLossMonthlyItemLayout;

public class ProfitLossAdapter extends BaseListAdapter {
	
	/**
	 * Null until setItems is called, and while null getCount reports 0 and getItem returns null.
	 */
	private ArrayList<ProfitLossMonthlyData> mItems = null;
	private AdapterView.OnItemClickListener mOnItemClickListener;
	private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
	
	public ProfitLossAdapter(Context contex){
		super(contex);
	}
	
	public int getCount() {
		if (mItems == null) {
			return 0;
		}
		return mItems.size();
	}

	public Object getItem(int position) {
		if (mItems == null) {
			return null;
		}
		return mItems.get(position);
	}
	
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(final int position, View view) {
		ProfitLossMonthlyItemLayout monthlyItemLayout;
		// Only a freshly made row is set clickable and focusable; a recycled view passed back in
		// already has both.
		if(view == null){
			monthlyItemLayout = new ProfitLossMonthlyItemLayout(mContext);
			monthlyItemLayout.setClickable(true);
			monthlyItemLayout.setFocusable(true);
		}else{
			monthlyItemLayout = (ProfitLossMonthlyItemLayout)view;
		}
		// Handlers are replaced on every call because each captures this call's position; a
		// recycled row would otherwise report the position it was last bound to.
		monthlyItemLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mOnItemClickListener != null){
					// The AdapterView argument is null and the id passed equals the position.
					mOnItemClickListener.onItemClick(null, view, position, position);
				}				
			}
		});
		monthlyItemLayout.setOnLongClickListener(new View.OnLongClickListener() {			
			@Override
			public boolean onLongClick(View view) {
				if(mOnItemLongClickListener != null){
					mOnItemLongClickListener.onItemLongClick(null, view, position, position);
				}
				// Returning true consumes the long press, so no ordinary click follows it.
				return true;
			}
		});
		monthlyItemLayout.setProfitLoss_MonthlyData(mItems.get(position));
		return monthlyItemLayout;
	}
	
	public void setItems(ArrayList<ProfitLossMonthlyData> items){
		if(mItems != null){
			mItems = null;
		}
		// Keeps the caller's list itself, not a copy, so later changes to it show on the next
		// getCount and getView.
		mItems = items;
	}
	
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
		mOnItemClickListener = listener;
	}
	
	public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener){
		mOnItemLongClickListener = listener;
	}

		

}
