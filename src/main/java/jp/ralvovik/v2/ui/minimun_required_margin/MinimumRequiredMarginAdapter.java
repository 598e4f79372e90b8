/*
 * Feeds the required-margin list. setItems stores the market data and the margin calculation mode,
 * then refreshes the list. getView fills one new or recycled row per currency pair, using that
 * same mode.
 */
package jp.ralvovik.v2.ui.minimun_required_margin;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

import jp.ralvovik.model.Dates.IntField;
import jp.ralvovik.model.MarketConditions;
import jp.ralvovik.v2.ui.common.adapter.BaseListAdapter;

/**
 * 必要証拠金Adapter
 */
public class MinimumRequiredMarginAdapter extends BaseListAdapter {
    private MarketConditions mCurrencyPairs;
    private IntField mMarginCalcSystem = null;

    public MinimumRequiredMarginAdapter(Context context) {
        super(context);
    }

    @Override
    public int getCount() {
        // Reports zero rows until setItems has stored data, which also keeps getView from reading
        // the pair array while it is null.
        return (mCurrencyPairs != null) ? mCurrencyPairs.pairs.length : 0;
    }

    @Override
    public View getView(int position, View convertView) {
        final MinimumRequiredMarginRow row = (convertView == null) ? new
                MinimumRequiredMarginRow(mContext) : (MinimumRequiredMarginRow) convertView;
        // Returning true consumes every touch on the row, so rows never react to presses.
        row.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                return true;
            }
        });
        row.setMarginData(mCurrencyPairs.pairs[position], mMarginCalcSystem);
        return row;
    }

    public void setItems(MarketConditions items, IntField marginCalcSystem) {
        if (items == null)
            return;
        mMarginCalcSystem = marginCalcSystem;
        mCurrencyPairs = items;
        notifyDataSetChanged();
    }
}
